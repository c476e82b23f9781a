package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Lets UrlClassifier take the links the app handles itself; every other link loads in the WebView.
 */
public class LinkWebViewClient extends WebViewClient
{
    private final Context context;

    public LinkWebViewClient(Context context)
    {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Returning true keeps the WebView from loading the link; false lets it load as usual.
        return UrlClassifier.handleUri(Uri.parse(url), context);
    }
}
