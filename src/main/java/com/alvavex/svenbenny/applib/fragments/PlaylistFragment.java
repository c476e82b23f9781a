package com.alvavex.svenbenny.applib.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvavex.designd.playlist.view.PlaylistView;
import com.alvavex.svenbenny.applib.R;
import com.alvavex.svenbenny.mibkit.utils.AudioPlaylistPlayer;

/**
 * Shows the playlist of the player it is given, full screen. Retained, so that it keeps its
 * player when the activity is recreated.
 */
public class PlaylistFragment extends Fragment {
	private AudioPlaylistPlayer player;

	public static PlaylistFragment newInstance() {
		PlaylistFragment fragment = new PlaylistFragment();
		// Retained, so the player set by setPlayer outlives the activity's recreation.
		fragment.setRetainInstance(true);
		return fragment;
	}

	public void setPlayer(AudioPlaylistPlayer player) {
		this.player = player;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		PlaylistView view = (PlaylistView) inflater.inflate(R.layout.playlist_view, container, false);
		// Null until setPlayer is called.
		view.setPlayer(player);
		return view;
	}

	/**
	 * The view is detached from the player, so the discarded view no longer points at it.
	 */
	@Override
	public void onDestroyView() {
		((PlaylistView) getView()).setPlayer(null);
		super.onDestroyView();
	}
}
