package com.alvavex.svenbenny.applib.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * A fragment without a view that keeps one object across configuration changes.
 */
public class RetainedFragment extends Fragment {
	private Object retained;

	/**
	 * The retained fragment under tag, added when there is none yet.
	 */
	public static RetainedFragment getOrCreate(FragmentManager fm, String tag) {
		RetainedFragment fragment = (RetainedFragment) fm.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = new RetainedFragment();
			// commit() runs later; until then findFragmentByTag finds nothing, so call this once
			// per tag in the meantime.
			fm.beginTransaction().add(fragment, tag).commit();
		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The held object outlives configuration changes, but not the process.
		setRetainInstance(true);
	}

	public Object getRetained() {
		return retained;
	}

	public void setRetained(Object retained) {
		this.retained = retained;
	}
}
