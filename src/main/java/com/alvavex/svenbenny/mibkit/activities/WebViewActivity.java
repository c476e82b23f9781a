/*
 * Shows a single URL in a WebView that fills the window, with a progress bar and a menu of back,
 * forward, reload and an optional external-browser item. buildArguments writes the url and
 * allow_external extras that onCreate reads. The page client tracks load state in pageLoading and
 * calls invalidateOptionsMenu after each page, so onCreateOptionsMenu rebuilds the menu from the
 * current history. onOptionsItemSelected uses pageLoading to choose between stop and reload.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.utils.LinkWebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends Activity {

	private WebView mWebView;
	/**
	 * True from onPageStarted until a page finishes while in the loading state. While it is true
	 * the reload item stops loading instead.
	 */
	private boolean pageLoading;
	/**
	 * Read once from the extras and decides whether the external-browser menu item is switched on.
	 */
	private boolean allowExternal;

	public static Bundle buildArguments(String url, boolean allowExternal) {
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putBoolean("allow_external", allowExternal);
		
		return args;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set before setContentView, which Android requires for the inflated layout
		// to use it.
		setTheme(android.R.style.Theme_DeviceDefault);
		setTitle(null);
    	setFinishOnTouchOutside(true);
		
		Bundle extras = getIntent().getExtras();
		final String url = extras.getString("url");
		allowExternal = extras.getBoolean("allow_external");		

		setContentView(R.layout.webview_dialog);
		mWebView = (WebView) findViewById(R.id.webview_dialog_webview);
		final ProgressBar loadingProgress = (ProgressBar) findViewById(R.id.webview_dialog_loading_progress);
		mWebView.setWebViewClient(new LinkWebViewClient(this) {
			// shouldOverrideUrlLoading moves pageState to BEFORE_LOADING and onPageStarted moves
			// it to LOADING. Only a finish seen in LOADING hides the progress bar and clears
			// pageLoading. For a link tap the order is BEFORE_LOADING, then LOADING, then the bar
			// is hidden.
			private final int LOADING = 1;
			private final int BEFORE_LOADING = 2;
			private int pageState;
			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				pageState = LOADING;
				pageLoading = true;
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				pageState = BEFORE_LOADING;
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
		    	if (pageState == LOADING) {
			    	loadingProgress.setVisibility(View.GONE);
			    	pageLoading = false;
		    	}
		    	invalidateOptionsMenu();
		    }
		});
		
	    mWebView.setWebChromeClient(new WebChromeClient() {
	    	@Override
	    	public void onShowCustomView (View view, CustomViewCallback callback) { 
	    		super.onShowCustomView(view, callback);
	    		WebViewActivity.this.finish();
	    		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));  
    			startActivity(browserIntent);
	    	}
	    });
	    
        WebSettings settings = mWebView.getSettings();
        
        // When the resource flag is set, the page starts at 100 percent scale with a wide viewport
        // and overview mode, so it opens zoomed out to fit the screen width.
        boolean overrideZoomIn = getResources().getBoolean(R.bool.override_zoom_in_web_activity);
        if (overrideZoomIn) {
	        mWebView.setInitialScale(100);
	        settings.setUseWideViewPort(true);
	        settings.setLoadWithOverviewMode(true);
        }
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        // File URLs may load, but scripts on them are barred from reading other file URLs or
        // cross-origin content.
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDomStorageEnabled(true);
         
        mWebView.loadUrl(url);

	}
	
	@Override
    public void onStart() {
        super.onStart();
        
        Window window = getWindow();
        // Runs on every start, so the window is forced to full width and height even if the theme
        // sizes it smaller.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The WebView is paused after the activity, and onResume resumes it after the activity.
		// This pauses work such as animations while the activity is not in front.
		mWebView.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mWebView.onResume();
	}
	
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after the activity's own teardown, and nothing uses mWebView
        // afterwards.
        mWebView.destroy();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.base_web_menu, menu);
		MenuItem mi_back = menu.findItem(R.id.web_menu_back_item);
		MenuItem mi_forward = menu.findItem(R.id.web_menu_forward_item);
		// The external item is only switched on here. When allowExternal is false, it keeps
		// whatever state the menu resource gives it.
		if (allowExternal) {
			MenuItem mi_external = menu.findItem(R.id.web_menu_external_browser_item);
			if (mi_external != null) {
				mi_external.setEnabled(true);
				mi_external.setVisible(true);
			}
		}
		if (mi_back != null) {
			// Back and forward states are read when the menu is created, again after each page load
			// (onPageFinished).
			mi_back.setEnabled(mWebView.canGoBack());
		}
		if (mi_forward != null) {
			mi_forward.setEnabled(mWebView.canGoForward());
		}
		// Returning true makes the menu show.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The checks are independent ifs, and the result always comes from super. The external
		// item opens the WebView's current URL, unlike the custom-view case, which uses the
		// starting url.
		if (item.getItemId() == R.id.web_menu_external_browser_item) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView.getUrl()));  
			startActivity(browserIntent);
		}
		if (item.getItemId() == R.id.web_menu_back_item) {
			mWebView.goBack();
		}
		
		if (item.getItemId() == R.id.web_menu_forward_item) {
			mWebView.goForward();
		}
		
		if (item.getItemId() == R.id.web_menu_reload_item) {
			// The same item acts as stop while pageLoading is true and as reload otherwise.
			if(pageLoading){
				mWebView.stopLoading();
			} else {
				mWebView.reload();
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
}
