/*
 * Shows the app name with the installed version name below it, in one centred text view on a white
 * background built in code rather than from a layout.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.ligonier.tabletalk.R;

/**
 * About: the app's name and version.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String version;
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package can't be found, the version text is formatted with null instead of
            // failing.
            version = null;
        }
        TextView text = new TextView(getActivity());
        text.setGravity(Gravity.CENTER);
        text.setBackgroundResource(android.R.color.white);
        text.setText(getString(R.string.app_name) + "\n" + getString(R.string.about_version, version));
        return text;
    }
}
