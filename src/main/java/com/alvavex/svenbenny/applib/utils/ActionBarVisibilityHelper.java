package com.alvavex.svenbenny.applib.utils;

import android.app.Activity;
import android.view.View;

/**
 * Shows and hides the system bars around the reader's action bar, in the manner of the SDK's
 * SystemUiHider sample; hide() adds the given system UI flags to full screen and low profile.
 */
public class ActionBarVisibilityHelper implements View.OnSystemUiVisibilityChangeListener {
	private final View decorView;
	private final int flags;
	private boolean visible = true;

	public static ActionBarVisibilityHelper create(Activity activity, View decorView, int flags) {
		return new ActionBarVisibilityHelper(decorView, flags);
	}

	private ActionBarVisibilityHelper(View decorView, int flags) {
		this.decorView = decorView;
		this.flags = flags;
	}

	/**
	 * Follows the system bars when the system shows or hides them.
	 */
	public void setup() {
		decorView.setOnSystemUiVisibilityChangeListener(this);
	}

	public void show() {
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		// Set here as well as in the listener, so isVisible() is right at once without waiting for
		// the system to report back.
		visible = true;
	}

	public void hide() {
		// The caller's flags are added to full screen and low profile, never put in their place.
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE | flags);
		visible = false;
	}

	public boolean isVisible() {
		return visible;
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		// Only the full screen bit decides visibility, so low profile or the caller's flags alone
		// still count as visible.
		visible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
	}
}
