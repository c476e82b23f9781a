package com.alvavex.svenbenny.applib;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * The drawer toggle of the action bar. The action bar's background turns black while the drawer
 * is open and gets its colour back when it closes, unless another colour was set meanwhile.
 */
public class DrawerToggle extends ActionBarDrawerToggle {
	private final ColorDrawable actionBarBackground;
	/**
	 * Stays 0 until the drawer first opens.
	 */
	private int closedColor;

	public DrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes,
			int closeDrawerContentDescRes, ColorDrawable actionBarBackground) {
		super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
		this.actionBarBackground = actionBarBackground;
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		super.onDrawerOpened(drawerView);
		// The colour is taken before blacking out, so the close can put it back.
		closedColor = actionBarBackground.getColor();
		actionBarBackground.setColor(Color.BLACK);
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		super.onDrawerClosed(drawerView);
		// A colour set while the drawer was open is no longer black, so it is kept rather than
		// overwritten.
		if (actionBarBackground.getColor() == Color.BLACK) {
			actionBarBackground.setColor(closedColor);
		}
	}
}
