/*
 * Shows the page at uri in a WebView with JavaScript, file access and DOM storage turned on, and
 * routes its touches so long presses are posted on the EventBus and double taps are consumed.
 * createView builds the view and keeps it in webView. notifyViewEntered, pause and resume act on
 * that last view and do nothing before createView has run. Only uri, wideViewport, overviewMode
 * and backgroundMode go through the Parcel, so touchPassThrough is false again after parceling.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.utils.LinkWebViewClient;

import de.greenrobot.event.EventBus;

public class HtmlBlock extends AbstractBlockItem {

	private int backgroundMode = 0;
	private GestureDetector gestureDetector;
	private boolean touchPassThrough = false;
	private WebView webView = null;
	private boolean wideViewport = false;
	private boolean overviewMode = false;

	public HtmlBlock() {
	}

	private HtmlBlock(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match readFromParcel.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(uri, flags);
		out.writeByte((byte) (wideViewport ? 1 : 0));
		out.writeByte((byte) (overviewMode ? 1 : 0));
		out.writeInt(backgroundMode);
	}

	private void readFromParcel(Parcel in) {
		uri = in.readParcelable(Uri.class.getClassLoader());
		wideViewport = (in.readByte() > 0);
		overviewMode = (in.readByte() > 0);
		backgroundMode = in.readInt();
	}

	public static final Parcelable.Creator<HtmlBlock> CREATOR = new Parcelable.Creator<HtmlBlock>() {
		@Override
		public HtmlBlock createFromParcel(Parcel in) {
			return new HtmlBlock(in);
		}

		@Override
		public HtmlBlock[] newArray(int size) {
			return new HtmlBlock[size];
		}
	};

	public void setWideViewport(boolean newValue) {
		wideViewport = newValue;
	}

	public void setOverviewMode(boolean newValue) {
		overviewMode = newValue;
	}

	/**
	 * Because onDoubleTap returns true, the touch listener consumes that event before the WebView
	 * sees it.
	 */
	private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			EventBus.getDefault().post(new LongPressEvent());
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View createView(Context context) {
		webView = new WebView(context);
		// uri must be set before createView is called; a null uri throws here.
		String url = uri.toString();
		WebSettings settings = webView.getSettings();
		settings.setAllowFileAccess(true);
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			settings.setAllowUniversalAccessFromFileURLs(false);
		}
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new LinkWebViewClient(context));

		// Mode 1 makes the view transparent, and any other value keeps the default background.
		// Before Jelly Bean, a software layer is used instead of clearing the background drawable.
		if (backgroundMode == 1) {
			webView.setBackgroundColor(Color.TRANSPARENT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				webView.setBackground(null);
			} else {
				webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			}
			webView.setBackgroundResource(0);
		}

		gestureDetector = new GestureDetector(context, new GestureHandler());

		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				}
				// With pass-through on, the WebView still handles the event but returns false and
				// lets parents intercept, so an enclosing scroller can take the gesture; otherwise
				// parents are asked not to intercept.
				if (touchPassThrough) {
					webView.requestDisallowInterceptTouchEvent(false);
					v.onTouchEvent(event);

					return false;
				} else {
					webView.requestDisallowInterceptTouchEvent(true);

					return v.onTouchEvent(event);
				}

			}
		});

		// Overview loading is switched on only together with the wide viewport.
		if (wideViewport) {
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
		}

		webView.loadUrl(url);
		return webView;
	}

	public void setBackgroundMode(int mode) {
		backgroundMode = mode;
	}

	/**
	 * Calls a JavaScript function on the loaded page through a javascript: URL; it has an effect
	 * only if the page defines onViewEnteredSafeZone or onViewEnteredInside.
	 */
	public void notifyViewEntered(boolean safeZone) {
		if (webView != null) {
			if (safeZone) {
				webView.loadUrl("javascript:onViewEnteredSafeZone(true)");
			} else {
				webView.loadUrl("javascript:onViewEnteredInside(true)");
			}
		}
	}

	public void pause() {
		if (webView != null) {
			webView.onPause();
		}
	}

	public void resume() {
		if (webView != null) {
			webView.onResume();
		}
	}

	public void setTouchPassThrough(boolean touchPassThrough) {
		this.touchPassThrough = touchPassThrough;
	}
}
