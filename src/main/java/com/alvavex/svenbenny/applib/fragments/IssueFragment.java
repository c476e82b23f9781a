package com.alvavex.svenbenny.applib.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.R;
import com.alvavex.svenbenny.applib.events.MIBIssueAvailableEvent;
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent;
import com.alvavex.svenbenny.applib.events.ToggleMenuItemVisibilityEvent;
import com.alvavex.svenbenny.applib.events.UpdateShareEvent;
import com.alvavex.svenbenny.applib.utils.FulfillmentUtils;
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.fragments.ReaderFragment;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.mibkit.utils.FileUtils2;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;
import com.alvavex.svenbenny.mibkit.views.ScrubberView;

import de.greenrobot.event.EventBus;

import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;

/**
 * The reader of one issue: its verticals side by side in a pager, one ReaderFragment each, added
 * through the activity's fragment manager. It starts at the vertical stored under the issue path
 * in the "StartingPosition" preferences, where it also keeps the current one, and goes where a
 * JumpEvent ("/<verticalId>[/<slide number>]") says. An issue folder without issue.xml is first
 * fetched from the issue URL by MIBDownloadService.
 */
public class IssueFragment extends Fragment implements ViewPager.OnPageChangeListener, MIBDownloadService.IssueListener {
	private static final String TAG = IssueFragment.class.getSimpleName();

	private String path;
	private String url;
	private MIBIssue issue;
	private ViewPager pager;
	/**
	 * A jump that arrived before the issue was read; open() carries it out.
	 */
	private String pendingJump;
	/**
	 * True only inside registerSticky, which hands over sticky events on the spot.
	 */
	private boolean registering;
	/**
	 * -1 means no reader is waiting for a slide; getItem uses jumpSlide for this vertical only
	 * once.
	 */
	private int jumpVertical = -1;
	private int jumpSlide;
	private boolean downloadBound;
	private MIBDownloadService downloadService;
	/**
	 * A page selected mid-scroll leaves the share update to the settle to idle.
	 */
	private int scrollState;

	private final ServiceConnection downloadConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			downloadService = ((MIBDownloadService.LocalBinder) binder).getService();
			// The listener is added before the download starts, so no progress report is missed.
			downloadService.addListener(IssueFragment.this);
			downloadService.downloadIssue(url, path);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadService = null;
		}
	};

	public static IssueFragment newInstance(String mibPath, String mibUrl) {
		Bundle args = new Bundle();
		args.putString("path", mibPath);
		args.putString("url", mibUrl);
		IssueFragment fragment = new IssueFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The open issue, or null while it is not read yet.
	 */
	public MIBIssue getIssue() {
		return issue;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		path = getArguments().getString("path");
		url = getArguments().getString("url");
		getActivity().getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", Context.MODE_PRIVATE).edit()
				.putString("issue", path).putString("MIBUrl", url).apply();
		// Hidden until open() shows the menu again.
		postMenuVisibility(View.INVISIBLE);
		registering = true;
		EventBus.getDefault().registerSticky(this);
		registering = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.issue_fragment, container, false);
		pager = (ViewPager) view.findViewById(R.id.pager);
		// A folder is complete once it has issue.xml. Without it and without a URL, the frame
		// stays empty.
		if (new File(path, "issue.xml").exists()) {
			open();
		} else if (url != null) {
			downloadBound = getActivity().bindService(new Intent(getActivity(), MIBDownloadService.class), downloadConnection, Context.BIND_AUTO_CREATE);
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		if (downloadBound) {
			// The service may not be connected yet; the binding is still released.
			if (downloadService != null) {
				downloadService.removeListener(this);
			}
			getActivity().unbindService(downloadConnection);
			downloadBound = false;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Matches the registration in onCreate, so events also reach this fragment while its view
		// is being made again.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	private void open() {
		try {
			// If reading fails, issue stays null and the pager stays empty.
			issue = MIBIssue.parse(path);
		} catch (IOException | XmlPullParserException e) {
			Logger.e(TAG, "Unable to read issue " + path, e);
			return;
		}
		pager.setAdapter(new FragmentStatePagerAdapter(getFragmentManager()) {
			@Override
			public int getCount() {
				return issue.getVerticals().size();
			}

			@Override
			public Fragment getItem(int position) {
				int slide = 0;
				if (position == jumpVertical) {
					slide = jumpSlide;
					// Consumed, so a reader made again later for this vertical starts at slide 0.
					jumpVertical = -1;
				}
				return ReaderFragment.newInstance(issue, position, slide);
			}
		});
		// The stored position, or 0 the first time this path is opened.
		pager.setCurrentItem(getActivity().getSharedPreferences("StartingPosition", Context.MODE_PRIVATE).getInt(path, 0));
		if (pendingJump != null) {
			// Run after the restore, so a pending jump wins over the stored position.
			jump(pendingJump);
		}
		// Added after the setCurrentItem calls above, so onPageSelected runs once, from the
		// explicit call at the end.
		pager.addOnPageChangeListener(this);

		ScrubberView scrubber = (ScrubberView) getActivity().findViewById(R.id.scrubber);
		if (scrubber != null) {
			scrubber.setVerticals(issue.getVerticals());
		}
		postMenuVisibility(View.VISIBLE);
		// Posted only once the pager has its adapter and position.
		EventBus.getDefault().post(new MIBIssueAvailableEvent());
		// The player follows the open issue: one without a playlist leaves no track playing.
		AudioPlaylistEvent load = new AudioPlaylistEvent();
		load.mAction = AudioPlaylistEvent.LOAD;
		load.mMIBPath = path;
		EventBus.getDefault().post(load);
		onPageSelected(pager.getCurrentItem());
	}

	private void postMenuVisibility(int visibility) {
		ToggleMenuItemVisibilityEvent event = new ToggleMenuItemVisibilityEvent();
		event.visibility = visibility;
		EventBus.getDefault().post(event);
	}

	/**
	 * Goes to the vertical the path names, and to the slide it numbers, with that slide's
	 * transition: at once in a reader already made, else once the reader made for it is laid out.
	 */
	private void jump(String jumpPath) {
		// "/abc/3" splits into "", "abc", "3"; the path must start with "/" so that parts[1] is
		// the id.
		String[] parts = jumpPath.split("/");
		for (int i = 0; i < issue.getVerticals().size(); i++) {
			if (issue.getVerticals().get(i).getId().equals(parts[1])) {
				// A slide part that is not all digits is ignored, and the jump goes to the
				// vertical only.
				if (parts.length > 2 && TextUtils.isDigitsOnly(parts[2])) {
					// The deck is found only when the reader's view for that vertical exists.
					DeckViewPager deck = (DeckViewPager) pager.findViewById(ReaderFragment.deckId(i));
					jumpSlide = Integer.parseInt(parts[2]);
					if (deck == null) {
						jumpVertical = i;
					} else {
						deck.startTransition(jumpSlide);
					}
				}
				// An id that no vertical has changes nothing.
				pager.setCurrentItem(i);
			}
		}
	}

	public void onEventMainThread(JumpEvent event) {
		// Only the sticky jump found on registering is taken off the bus: one posted later may be
		// meant for the issue that replaces this one.
		if (registering) {
			EventBus.getDefault().removeStickyEvent(event);
		}
		if (issue == null) {
			pendingJump = event.mPath;
		} else {
			jump(event.mPath);
		}
	}

	/**
	 * A tap on the page's middle is a single tap for the chrome; the side zones turn the vertical.
	 */
	public void onEvent(HotZoneEvent event) {
		// Only the middle zone is handled before the issue is read.
		if (event.mZone == FileUtils2.HOT_ZONE_MIDDLE) {
			EventBus.getDefault().post(new SingleTapEvent());
		} else if (issue != null) {
			// At the first or last vertical, ViewPager clamps the item, so the tap changes
			// nothing.
			pager.setCurrentItem(pager.getCurrentItem() + (event.mZone == FileUtils2.HOT_ZONE_LEFT ? -1 : 1));
		}
	}

	/**
	 * Retries a download that failed offline once the network is back.
	 */
	public void onEvent(NetworkConnectivityEvent event) {
		// This only acts while the download service is connected and the issue is not read.
		if (event.isConnected && issue == null && downloadService != null) {
			downloadService.downloadIssue(url, path);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Stored per issue path; this is where open() starts next time.
		getActivity().getSharedPreferences("StartingPosition", Context.MODE_PRIVATE).edit().putInt(path, position).apply();
		VerticalSelectedEvent selected = new VerticalSelectedEvent();
		selected.mPosition = position;
		EventBus.getDefault().post(selected);
		if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
			postShareUpdate();
		}
	}

	/**
	 * The share is made from the page in view, so it is updated once the pager has settled and
	 * after the frame's layout (a posted runnable runs after the pending layout).
	 */
	private void postShareUpdate() {
		pager.post(new Runnable() {
			@Override
			public void run() {
				EventBus.getDefault().post(new UpdateShareEvent());
			}
		});
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		scrollState = state;
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			postShareUpdate();
		}
	}

	@Override
	public void onIssueProgress(String issueUrl, long done, long total) {
		// done 30 of total 120 gives 25; when total is 0 or unknown, 0 is shown.
		showStatus(issueUrl, getString(R.string.issue_download_progress, total > 0 ? done * 100 / total : 0));
	}

	/**
	 * Shows how the download of this issue stands as a line of text on the empty frame.
	 */
	private void showStatus(String issueUrl, String text) {
		// The service reports every download; only the one for this fragment's URL is shown.
		if (issueUrl.equals(url)) {
			((TextView) getView().findViewById(R.id.issueStatus)).setText(text);
		}
	}

	/**
	 * The error is shown; offline, the activity is also asked to watch the network (see
	 * onEvent(NetworkConnectivityEvent)).
	 */
	@Override
	public void onIssueError(String issueUrl, int code) {
		showStatus(issueUrl, getString(R.string.issue_download_error, code));
		// Only when this issue's download failed and the device is offline.
		if (issueUrl.equals(url) && !FulfillmentUtils.isConnected(getActivity())) {
			NetworkConnectivityEvent event = new NetworkConnectivityEvent(false);
			event.startBroadcastReceiver = true;
			EventBus.getDefault().post(event);
		}
	}

	@Override
	public void onIssueExtracting(String issueUrl) {
		showStatus(issueUrl, getString(R.string.issue_extracting));
	}

	@Override
	public void onIssueDownloaded(String issueUrl) {
		// Null clears the status line before the reader shows.
		showStatus(issueUrl, null);
		if (issueUrl.equals(url)) {
			// Another issue's download finishing does not open this one.
			open();
		}
	}
}
