/*
 * onCreate opens the file named by the "path" extra into a PdfRenderer held for the activity's
 * life, then sets a ListView whose adapter renders a page into a new bitmap whenever the list asks
 * for that row; onDestroy closes the renderer. createExtras builds the bundle with the two keys
 * onCreate reads.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Shows a local PDF file, one page under the other, rendered with the platform's PdfRenderer.
 */
public class AlvaVexPdfViewerActivity extends Activity {

	private PdfRenderer renderer;

	public static Bundle createExtras(String path, String title) {
		Bundle args = new Bundle();
		args.putString("path", path);
		args.putString("title", title);
		return args;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras.getString("title") != null) {
			setTitle(extras.getString("title"));
		}
		try {
			renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(extras.getString("path")), ParcelFileDescriptor.MODE_READ_ONLY));
		} catch (IOException e) {
			Toast.makeText(this, "Unable to open the PDF.", Toast.LENGTH_LONG).show();
			// Returns right away so no list is built without a renderer; onDestroy then finds it
			// null and skips the close.
			finish();
			return;
		}
		ListView pages = new ListView(this);
		pages.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return renderer.getPageCount();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView view = convertView != null ? (ImageView) convertView : new ImageView(AlvaVexPdfViewerActivity.this);
				view.setAdjustViewBounds(true);
				// Each page is rendered at the screen's width, keeping its proportions.
				PdfRenderer.Page page = renderer.openPage(position);
				int width = getResources().getDisplayMetrics().widthPixels;
				// Height keeps the page's ratio in integer math, e.g. a 612 by 792 page on a
				// 1080-pixel screen gives 1080 * 792 / 612 = 1397, rounded down.
				Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
				// Painted white first so areas the page leaves transparent show as white.
				bitmap.eraseColor(Color.WHITE);
				page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				// PdfRenderer allows one open page at a time, so the page is closed before the
				// next row is rendered.
				page.close();
				view.setImageBitmap(bitmap);
				return view;
			}
		});
		setContentView(pages);
	}

	@Override
	protected void onDestroy() {
		if (renderer != null) {
			renderer.close();
		}
		super.onDestroy();
	}
}
