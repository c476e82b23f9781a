package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;

/**
 * A live window of the app config: its page in a web view. The window is found by its name; the
 * position only tells the windows' fragments apart in the tags the activity gives them.
 */
public class LiveFragment extends Fragment {

    /**
     * position is not stored. Only the window name identifies the page.
     */
    public static Fragment newInstance(int position, String windowName) {
        Bundle args = new Bundle();
        // Arguments survive the fragment being recreated, unlike constructor fields.
        args.putString("name", windowName);
        LiveFragment fragment = new LiveFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // Links followed inside the page stay in the web view.
        webView.setWebViewClient(new WebViewClient());
        // The config is read on each view creation. With no window of that name the web view stays
        // blank.
        for (AppConfig.LiveWindow window : FulfillmentService.getInstance().getAppConfig().getLiveWindowData()) {
            // Compared by exact name.
            if (getArguments().getString("name").equals(window.getLiveWindowName())) {
                webView.loadUrl(window.getLiveWindowUrl());
            }
        }
        return webView;
    }
}
