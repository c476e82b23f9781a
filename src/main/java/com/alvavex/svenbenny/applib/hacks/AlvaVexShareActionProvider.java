/*
 * Fills a sub menu with one item per activity that handles the share intent, each carrying a copy
 * of that intent aimed at the activity. A click first goes to the listener; when it does not take
 * the click, the activity is started. setShareIntent must have been called before the sub menu is
 * prepared.
 */
package com.alvavex.svenbenny.applib.hacks;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * A share item whose sub menu lists the apps that take the share intent. The listener hears the
 * chosen target (the intent with its component) first; unless it returns true, the app is started.
 */
public class AlvaVexShareActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {

	/**
	 * Returning true takes over the share; false lets the provider start the chosen app.
	 */
	public interface ShareListener {
		boolean onShareTargetSelected(AlvaVexShareActionProvider source, Intent intent);
	}

	private final Context context;
	private Intent shareIntent;
	private ShareListener shareListener;

	public AlvaVexShareActionProvider(Context context) {
		super(context);
		this.context = context;
	}

	public void setShareIntent(Intent shareIntent) {
		this.shareIntent = shareIntent;
	}

	public void setShareListener(ShareListener shareListener) {
		this.shareListener = shareListener;
	}

	@Override
	public View onCreateActionView() {
		// No action view, so the item shows the sub menu instead.
		return null;
	}

	@Override
	public boolean hasSubMenu() {
		return true;
	}

	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {
		// Cleared each time so entries from an earlier opening are not repeated.
		subMenu.clear();
		PackageManager pm = context.getPackageManager();
		for (ResolveInfo info : pm.queryIntentActivities(shareIntent, 0)) {
			// Each item gets its own copy with an explicit component, so it starts exactly that
			// activity.
			Intent target = new Intent(shareIntent).setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
			subMenu.add(info.loadLabel(pm)).setIcon(info.loadIcon(pm)).setIntent(target).setOnMenuItemClickListener(this);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// With no listener, the app is started directly.
		if (shareListener == null || !shareListener.onShareTargetSelected(this, item.getIntent())) {
			context.startActivity(item.getIntent());
		}
		// Returns true so the click counts as handled.
		return true;
	}
}
