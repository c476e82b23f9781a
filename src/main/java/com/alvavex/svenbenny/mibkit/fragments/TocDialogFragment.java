/*
 * newInstance flattens the issue's TOC into two parallel string lists in the arguments, so the
 * dialog can be rebuilt from its arguments alone; onCreateDialog shows the titles as a list and
 * maps a tapped index back to the vertical id at the same index.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * The table of contents of an issue; a tap on an entry posts a JumpEvent to its vertical.
 */
public class TocDialogFragment extends DialogFragment {

	public static TocDialogFragment newInstance(MIBIssue issue) {
		ArrayList<String> titles = new ArrayList<>();
		ArrayList<String> verticals = new ArrayList<>();
		// Expects an issue with a TOC, since getToc returns null when issue.xml has no toc
		// element.
		for (VerticalListElement entry : issue.getToc()) {
			titles.add(entry.getTitle());
			verticals.add(entry.getId());
		}
		Bundle args = new Bundle();
		args.putStringArrayList("titles", titles);
		args.putStringArrayList("verticals", verticals);
		TocDialogFragment fragment = new TocDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Final so the click listener can read it.
		final ArrayList<String> verticals = getArguments().getStringArrayList("verticals");
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.toc_title)
				.setItems(getArguments().getStringArrayList("titles").toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						JumpEvent event = new JumpEvent();
						// An entry for vertical "v3" posts the path "/v3".
						event.mPath = "/" + verticals.get(which);
						EventBus.getDefault().post(event);
					}
				})
				.create();
	}
}
