/*
 * Holds one clickable rectangle of an issue page (position, size, link uri, link type, trigger and
 * highlight color) and turns it into a touchable view. createView builds the view, and for Tap
 * areas a tap calls activate. activate picks how to open uri: a local PDF, a link UrlClassifier
 * handles, a web page, or a linked PDF that is downloaded or opened directly. It then posts
 * analytics and long-press events on the default EventBus. The Parcel methods write and read the
 * same fields in the same order, so both must change together.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.alvavex.svenbenny.mibkit.activities.AlvaVexPdfViewerActivity;
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.utils.FileUtils2;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFile;
import com.alvavex.svenbenny.mibkit.utils.UrlClassifier;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

/**
 * Represents a Clickable Area item within the issue configuration. Has a link
 * type (internal/external), position (x, y, width, height) and link URL.
 * 
 */
public class ClickableAreaBlock extends AbstractBlockItem {

	/**
	 * Parsed from a numeric string by parseType: zero gives INTERNAL and any other number gives
	 * EXTERNAL. For web links, activate uses it to choose between the in-app WebViewActivity and a
	 * system ACTION_VIEW intent.
	 */
	public enum ClickableAreaType {
		INTERNAL, EXTERNAL
	}

	/**
	 * Only Tap gets touch listeners in createView; None and Visible yield a view with no handlers
	 * there.
	 */
	public enum ClickableAreaTrigger {
		None, Tap, Visible
	}

	/**
	 * Null when no type was parsed; toString then reports it as external, and activate sends any
	 * non-INTERNAL value down the ACTION_VIEW path.
	 */
	private ClickableAreaType type = null;
	private boolean allowExternalBrowser = false;
	private int x = 0;
	private int y = 0;
	private int height = 0;
	private int width = 0;
	private ClickableAreaTrigger trigger;
	/**
	 * Zero turns off the fade played after a tap.
	 */
	private int highlightColor = 0;
	private String label = null;
	private String issue;
	private String linkUrl = null;

	/**
	 * Parse Area type.
	 */
	public static ClickableAreaType parseType(String arg) {
		// Null input yields null; otherwise the string must be an integer, because Integer.valueOf
		// throws NumberFormatException for anything else. For example "1" or "-3" give EXTERNAL
		// and "0" gives INTERNAL.
		if (arg != null) {
			Integer argInt = Integer.valueOf(arg);
			if (argInt != 0) {
				return ClickableAreaType.EXTERNAL;
			} else {
				return ClickableAreaType.INTERNAL;
			}
		} else {
			return null;
		}
	}

	public static ClickableAreaTrigger parseTrigger(String arg) {
		// Matching ignores case; null or an unknown word such as "swipe" returns null, which
		// createView treats like None.
		ClickableAreaTrigger result = null;
		if (arg != null) {
			if (arg.equalsIgnoreCase("none")) {
				result = ClickableAreaTrigger.None;
			} else if (arg.equalsIgnoreCase("tap")) {
				result = ClickableAreaTrigger.Tap;
			} else if (arg.equalsIgnoreCase("visible")) {
				result = ClickableAreaTrigger.Visible;
			}
		}
		return result;
	}

	public ClickableAreaBlock() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcel data is read back by position, so the write order here must match readFromParcel
	 * exactly; a new field has to be appended in both places.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// URI
		out.writeParcelable(uri, flags);
		// Enum
		FileUtils2.writeEnum(type, out);
		// Enum
		FileUtils2.writeEnum(trigger, out);
		out.writeByte((byte) (allowExternalBrowser ? 1 : 0));
		out.writeInt(x);
		out.writeInt(y);
		out.writeInt(height);
		out.writeInt(width);
		out.writeString(label);
		out.writeInt(highlightColor);
		out.writeString(issue);
		out.writeString(linkUrl);
	}

	public static final Parcelable.Creator<ClickableAreaBlock> CREATOR = new Parcelable.Creator<ClickableAreaBlock>() {
		@Override
		public ClickableAreaBlock createFromParcel(Parcel in) {
			return new ClickableAreaBlock(in);
		}

		@Override
		public ClickableAreaBlock[] newArray(int size) {
			return new ClickableAreaBlock[size];
		}
	};

	private ClickableAreaBlock(Parcel in) {
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		// URI
		uri = in.readParcelable(Uri.class.getClassLoader());
		// Enum
		type = (in.readByte() > 0) ? ClickableAreaType.valueOf(in.readString()) : null;
		// Enum
		trigger = (in.readByte() > 0) ? ClickableAreaTrigger.valueOf(in.readString()) : null;
		// boolean
		allowExternalBrowser = (in.readByte() > 0);
		x = in.readInt();
		y = in.readInt();
		height = in.readInt();
		width = in.readInt();
		label = in.readString();
		highlightColor = in.readInt();
		issue = in.readString();
		linkUrl = in.readString();
	}

	public void setType(ClickableAreaType type) {
		this.type = type;
	}

	public void setAllowExternalBrowser(boolean allowExternalBrowser) {
		this.allowExternalBrowser = allowExternalBrowser;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setIssue(String issue) {
		this.issue = issue;
	}

	public ClickableAreaTrigger getTrigger() {
		return trigger;
	}

	public void setTrigger(ClickableAreaTrigger trigger) {
		this.trigger = trigger;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	/**
	 * A plain View with no drawing of its own, used by createView as the hit area that carries the
	 * click listeners.
	 */
	public class AreaView extends View {

		public AreaView(Context context) {
			this(context, null, 0);
		}

		public AreaView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
	}

	/**
	 * Does nothing when uri is null; otherwise exactly one of the branches below handles it.
	 */
	public void activate(Context context) {
		Logger.log("ClickableArea", "I was triggered! " + toString());
		// Any uri containing ".pdf" takes this branch; if no file exists at its path nothing
		// happens, and no analytics event is posted here in either case.
		if (uri != null && uri.toString().contains(".pdf")) {
			File file = new File(uri.getPath());
			if (file.exists()) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/pdf");
					intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The chooser lets the user pick a PDF app; when no app can handle it, the
					// resulting ActivityNotFoundException is shown as a toast.
					Intent chooser = Intent.createChooser(intent, "Open File");
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(chooser);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, "Please install PDF reader.", Toast.LENGTH_LONG).show();
				}
			}
		} else {
			if (uri != null) {
				// When UrlClassifier reports that it handled the uri, no intent is started here,
				// but the analytics event below is still posted.
				if (!UrlClassifier.handleUri(uri, context)) {
					int pathType = UrlClassifier.getPathType(uri);
					// Path types 6 and 7 open the uri as a web page.
					if (pathType == 6 || pathType == 7) {
						Intent intent = null;
						if (type == ClickableAreaType.INTERNAL) {
							intent = new Intent(context, WebViewActivity.class);
							intent.putExtras(
									WebViewActivity.buildArguments(uri.toString(), allowExternalBrowser));

						} else {// ClickableAreaType.EXTERNAL
							intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
							intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
						}
						// NEW_TASK lets the intent start even when context is not an Activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
					// Open a PDF from its link, downloading it first when it is a web URL
					if (pathType == 12) {
						if (!TextUtils.isEmpty(getLinkUrl())) {
							if (getLinkUrl().length() > 0) {
								if (getLinkUrl() != null) {
									// Valid URLs are downloaded: for a link ending in
									// /docs/report.pdf the name is report.pdf, the extension is
									// pdf, and the target is shared-files/report.pdf under the
									// app's data directory.
									if (URLUtil.isValidUrl(getLinkUrl())) {
										String tmpPdfFileDownloadName = getLinkUrl()
												.substring(getLinkUrl().lastIndexOf('/') + 1, getLinkUrl().length());

										// The extension is everything after the last dot; the
										// check is case-sensitive, so a name ending in .PDF is not
										// downloaded.
										String tmpPdfFileEntension = tmpPdfFileDownloadName.substring(tmpPdfFileDownloadName.lastIndexOf(".") + 1);

										if (tmpPdfFileEntension.equals("pdf")) {
											String sharedFilesDir = "/data/data/" + context.getPackageName() + "/shared-files/";
											Uri tmpPdf_uri = Uri.parse(sharedFilesDir + tmpPdfFileDownloadName);
											File file = new File(tmpPdf_uri.getPath());
											// The canonical comparison keeps a name such as ".."
											// from resolving outside shared-files; if it would,
											// nothing is downloaded.
											if (isInsideFolder(new File(sharedFilesDir), file)) {
												// Any earlier copy is deleted so the download writes
												// a fresh file.
												if (file.exists()) {
													file.delete();
												}

												Intent ClickableAreaBlockIntent = new Intent(context, AlvaVexDownloadFile.class);
												ClickableAreaBlockIntent.putExtras(AlvaVexDownloadFile.createExtras(tmpPdf_uri.getPath(), getLinkUrl()));
												ClickableAreaBlockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												context.startActivity(ClickableAreaBlockIntent);
											}
										}
									} else {
										// Strings that are not valid URLs, such as a local path
										// ending in .pdf, go straight to the in-app PDF viewer
										// without a download.
										String tmpPdfFileExtension = getLinkUrl().substring(getLinkUrl().lastIndexOf(".") + 1);
										if (tmpPdfFileExtension.equals("pdf")) {
											Intent ClickableAreaBlockIntent = new Intent(context, AlvaVexPdfViewerActivity.class);
											ClickableAreaBlockIntent.putExtras(AlvaVexPdfViewerActivity.createExtras(getLinkUrl(), null));
											ClickableAreaBlockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											context.startActivity(ClickableAreaBlockIntent);
										}
									}
								}
							}
						}
					}
				}

				// Posted for every non-PDF uri, whether or not an intent was started above.
				AnalyticsEvent analyticsEvent = new AnalyticsEvent();
				analyticsEvent.mEventDescription = "Link Area";
				analyticsEvent.mParameters.put("issue", issue);
				analyticsEvent.mParameters.put("link", uri.toString());
				EventBus.getDefault().post(analyticsEvent);
			}
		}

	}

	/**
	 * The trailing separator stops a sibling such as shared-files2 from matching the prefix; an
	 * IOException while resolving either path counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public View createView(final Context context) {
		View areaView = new AreaView(context);
		if (Logger.debugMode) {
			areaView.setBackgroundColor(0x22FF0000);
		}
		// Only Tap areas respond to touch; other triggers return a view without listeners.
		if (trigger == ClickableAreaTrigger.Tap) {
			areaView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activate(context);

					// Fades the background from the highlight color to 0, which is fully
					// transparent, over 2000 ms.
					if (getHighlightColor() != 0) {
						animateBackground(v, getHighlightColor(), 0, 2000);
					}
				}
			});

			areaView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Returning true consumes the long press, so onClick does not also fire for
					// it.
					EventBus.getDefault().post(new LongPressEvent());
					return true;
				}
			});
		}

		return areaView;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[type: ");
		sb.append(type == ClickableAreaType.INTERNAL ? "internal], " : "external], ");
		sb.append("allowExternalBrowser: " + allowExternalBrowser + ", ");
		sb.append("x: " + x + ", y: " + y + ", height: " + height + ", width: " + width + ", ");
		sb.append("uri: " + uri + ", trigger: " + trigger + ", highlightColor: " + highlightColor);

		return sb.toString();
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getHighlightColor() {
		return highlightColor;
	}

	public void setHighlightColor(int highlightColor) {
		this.highlightColor = highlightColor;
	}

	/**
	 * ArgbEvaluator blends each color channel between from and to, and one ColorDrawable is
	 * recolored and reassigned on every frame. A negative duration keeps the animator's default
	 * length.
	 */
	public static void animateBackground(final View view, final int from, int to, int duration) {
		ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			ColorDrawable drawable = new ColorDrawable(from);

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				drawable.setColor(((Integer) animation.getAnimatedValue()).intValue());
				view.setBackgroundDrawable(drawable);
			}
		});
		if (duration >= 0) {
			anim.setDuration(duration);
		}
		anim.start();
	}
}
