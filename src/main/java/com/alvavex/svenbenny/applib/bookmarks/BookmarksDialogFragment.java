/*
 * Builds the bookmarks dialog from the open issue and the pager's current page. A bookmark is
 * looked up for each vertical in order. A tap on a title posts a JumpEvent to that vertical, and
 * the single button adds or removes the current vertical's bookmark, as decided when the dialog
 * was built.
 */
package com.alvavex.svenbenny.applib.bookmarks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;

import com.alvavex.svenbenny.applib.BaseIssueActivity;
import com.alvavex.svenbenny.applib.R;
import com.alvavex.svenbenny.applib.fragments.IssueFragment;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.interfaces.BookmarkListener;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookmarked verticals of the open issue, kept by the activity as BookmarkListener under the
 * issue folder and the vertical id. A tap jumps to one; the button bookmarks the current vertical,
 * or removes its bookmark.
 */
public class BookmarksDialogFragment extends DialogFragment {

	public static BookmarksDialogFragment newInstance() {
		return new BookmarksDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The hosting activity must implement BookmarkListener, or this cast throws.
		final BookmarkListener bookmarks = (BookmarkListener) getActivity();
		// The dialog must only be opened after the IssueFragment under this tag has read its
		// issue, since getIssue returns null before that.
		final MIBIssue issue = ((IssueFragment) getFragmentManager().findFragmentByTag(BaseIssueActivity.issueFragmentTag)).getIssue();
		// The pager's page index is the index into the issue's verticals, as in IssueFragment's
		// adapter.
		final int position = ((ViewPager) getActivity().findViewById(R.id.pager)).getCurrentItem();
		final VerticalListElement current = issue.getVerticals().get(position);
		// marked and titles are filled together, so the list index a tap reports picks the same
		// vertical in marked.
		final List<VerticalListElement> marked = new ArrayList<>();
		List<String> titles = new ArrayList<>();
		for (VerticalListElement vertical : issue.getVerticals()) {
			if (bookmarks.isBookmarked(issue.getBasePath(), vertical.getId())) {
				marked.add(vertical);
				titles.add(vertical.getTitle());
			}
		}
		// current comes from the same verticals list, so it is found here exactly when its
		// bookmark exists.
		final boolean currentMarked = marked.contains(current);

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.bookmarks_title)
				.setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						JumpEvent event = new JumpEvent();
						// A path of only "/<id>" has no slide part, so the jump only changes the
						// vertical.
						event.mPath = "/" + marked.get(which).getId();
						EventBus.getDefault().post(event);
					}
				})
				.setPositiveButton(currentMarked ? R.string.bookmark_remove : R.string.bookmark_add, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// currentMarked was fixed when the dialog was built, so the label and the
						// action always agree.
						if (currentMarked) {
							bookmarks.removeBookmark(issue.getBasePath(), current.getId());
						} else {
							// The pager position is stored with the bookmark alongside its title.
							bookmarks.addBookmark(issue.getBasePath(), current.getId(), current.getTitle(), position, 2, false);
						}
					}
				})
				.create();
	}
}
