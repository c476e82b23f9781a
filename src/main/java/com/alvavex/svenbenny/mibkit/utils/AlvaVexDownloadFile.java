/*
 * Activity whose only screen is a spinner while a worker thread copies the URL to the local path;
 * the outcome goes back to the UI thread. Callers put createExtras into the starting intent, and
 * onCreate reads those keys into the two fields that the worker and onDownloaded share. Success
 * opens the viewer on the local file, failure shows a toast, and either way this activity ends.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alvavex.svenbenny.mibkit.activities.AlvaVexPdfViewerActivity;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Downloads a PDF from its URL to the given local path while showing a spinner, then opens it in
 * AlvaVexPdfViewerActivity.
 */
public class AlvaVexDownloadFile extends Activity {

	private String localPath;
	private String url;

	/**
	 * The keys written here must be the same ones onCreate reads back.
	 */
	public static Bundle createExtras(String localPath, String url) {
		Bundle args = new Bundle();
		args.putString("localPath", localPath);
		args.putString("url", url);
		return args;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new ProgressBar(this));
		localPath = getIntent().getStringExtra("localPath");
		url = getIntent().getStringExtra("url");
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean downloaded = false;
				try {
					// The timeouts are in milliseconds: 15 s to connect and 30 s to read.
					// copyURLToFile creates any missing parent folders of the target.
					FileUtils.copyURLToFile(new URL(url), new File(localPath), 15000, 30000);
					downloaded = true;
				} catch (IOException e) {
					Logger.e("AlvaVexDownloadFile", "Unable to download " + url, e);
				}
				// The inner Runnable can only capture a final value, so the flag is copied here.
				// The hop to the UI thread is needed because onDownloaded starts an activity and
				// shows a toast.
				final boolean result = downloaded;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onDownloaded(result);
					}
				});
			}
		}).start();
	}

	private void onDownloaded(boolean downloaded) {
		if (downloaded) {
			Intent intent = new Intent(this, AlvaVexPdfViewerActivity.class);
			intent.putExtras(AlvaVexPdfViewerActivity.createExtras(localPath, null));
			startActivity(intent);
		} else {
			Toast.makeText(this, "Unable to download the PDF.", Toast.LENGTH_LONG).show();
		}
		// Finishing in both branches takes the spinner off the back stack, so going back from the
		// viewer does not return here.
		finish();
	}
}
