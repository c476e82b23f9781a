package com.alvavex.svenbenny.applib.views;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvavex.designd.playlist.view.PlaylistView;
import com.alvavex.svenbenny.applib.R;
import com.alvavex.svenbenny.mibkit.utils.AudioPlaylistPlayer;

/**
 * Shows the playlist of the player it is given in a dialog. Retained, so that it keeps its
 * player when the activity is recreated.
 */
public class PlaylistDialogFragment extends DialogFragment {
	private AudioPlaylistPlayer player;

	public static PlaylistDialogFragment newInstance() {
		PlaylistDialogFragment fragment = new PlaylistDialogFragment();
		// A retained fragment keeps its fields, so the player given once is still there after the
		// activity is recreated.
		fragment.setRetainInstance(true);
		return fragment;
	}

	public void setPlayer(AudioPlaylistPlayer player) {
		this.player = player;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		PlaylistView view = (PlaylistView) inflater.inflate(R.layout.playlist_view, container, false);
		// Each new view gets the player held in the field, including views made after recreation.
		view.setPlayer(player);
		return view;
	}

	@Override
	public void onDestroyView() {
		// The old dialog's dismiss message would otherwise remove this retained fragment after
		// the activity is recreated.
		if (getDialog() != null) {
			getDialog().setDismissMessage(null);
		}
		((PlaylistView) getView()).setPlayer(null);
		// The player is taken off the view before this point, while getView() still returns it;
		// the fragment keeps the player for its next view.
		super.onDestroyView();
	}
}
