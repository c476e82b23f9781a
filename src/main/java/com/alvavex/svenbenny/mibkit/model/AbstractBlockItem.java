package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

/**
 * A block of a slide: it holds the URI of its content and makes the view that shows it on the page.
 */
public abstract class AbstractBlockItem implements Parcelable
{
    protected Uri uri;

    public Uri getUri()
    {
        return uri;
    }

    public void setUri(Uri uri)
    {
        this.uri = uri;
    }

    public abstract View createView(Context context);
}
