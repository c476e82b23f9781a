package com.alvavex.svenbenny.mibkit.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.adapters.SlideAdapter;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser;
import com.alvavex.svenbenny.mibkit.utils.DisplayUtils;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;

import org.xml.sax.SAXException;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one vertical of an issue: its slides in a DeckViewPager as large as the page fitted to
 * the screen, centred. A vertical that cannot be read shows no slides.
 */
public class ReaderFragment extends Fragment {
	private static final String TAG = ReaderFragment.class.getSimpleName();

	/**
	 * The vertical at position of the issue, moving to the given slide once shown.
	 */
	public static ReaderFragment newInstance(MIBIssue issue, int position, int slide) {
		Bundle args = new Bundle();
		args.putString("basePath", issue.getBasePath());
		args.putString("issueId", issue.getIssueId());
		// position must be an index into the issue's verticals. The vertical's id, not its index,
		// is what locates vertical.xml.
		args.putString("verticalId", issue.getVerticals().get(position).getId());
		args.putInt("pageWidth", issue.getPageWidth());
		args.putInt("pageHeight", issue.getPageHeight());
		args.putInt("position", position);
		args.putInt("slide", slide);
		ReaderFragment fragment = new ReaderFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The view id of the deck of the vertical at position, by which the deck's slide is saved. Below
	 * zero, it is no page's id (a page's position) nor a resource's.
	 */
	public static int deckId(int position) {
		// Position 0 gives -2 and position 3 gives -5. The value -1 is skipped because it is
		// View.NO_ID, and a view with that id does not save its state.
		return -2 - position;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int pageWidth = args.getInt("pageWidth");
		int pageHeight = args.getInt("pageHeight");
		float scale = DisplayUtils.calculateScale(metrics, new IssueSize(pageWidth, pageHeight));
		String basePath = args.getString("basePath");
		List<Slide> slides = new ArrayList<>();
		try {
			slides = VerticalParser.parse(basePath + "/verticals/" + args.getString("verticalId") + "/vertical.xml",
					getResources().getConfiguration().orientation, false, scale, basePath, args.getString("issueId")).getSlides();
		} catch (SAXException e) {
			// Reading failed, so the deck is built with an empty slide list.
			Logger.e(TAG, "Unable to read vertical " + args.getString("verticalId"), e);
		}

		// Slides are as tall as the page, so the deck is too: its transitions move by slide heights.
		int width = (int) (pageWidth * scale);
		// The screen is wider than the deck by twice this border. For example, a 1080 px screen
		// and a 920 px deck leave 80 px on each side.
		int border = (metrics.widthPixels - width) / 2;
		DeckViewPager deck = new DeckViewPager(getActivity());
		deck.setId(deckId(args.getInt("position")));
		deck.setAdapter(new SlideAdapter(slides));
		// The deck moves to the slide asked for, with its transition, once laid out. It is asked
		// once: a recreated reader's deck keeps the slide it saved.
		final int slide = args.getInt("slide");
		// The removal stays in the arguments the fragment saves, so a recreated reader reads 0
		// here.
		args.remove("slide");
		// Slide 0 is where the deck starts anyway, so no transition is needed.
		if (slide > 0) {
			deck.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
					// Removed first, so later layouts of the same deck do not start the transition
					// again.
					v.removeOnLayoutChangeListener(this);
					((DeckViewPager) v).startTransition(slide);
				}
			});
		}
		deck.setVerticalPosition(args.getInt("position"));
		deck.setHotZoneMargin(DisplayUtils.getHotZoneMargin());
		deck.setIssueBorder(new IssueBorder(border, border));
		FrameLayout frame = new FrameLayout(getActivity());
		// The deck is the page size times the scale, and Gravity.CENTER places it so the border
		// computed above falls on each side.
		frame.addView(deck, new FrameLayout.LayoutParams(width, (int) (pageHeight * scale), Gravity.CENTER));
		return frame;
	}
}
