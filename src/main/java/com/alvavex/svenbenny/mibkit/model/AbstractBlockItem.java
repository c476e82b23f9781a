package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

    /**
     * Makes the view start the activity with the given arguments when it is clicked.
     */
    protected static View startsOnClick(View view, final Class<?> activity, final Bundle arguments)
    {
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(v.getContext(), activity);
                intent.putExtras(arguments);
                // The view's context need not be an Activity, and starting an activity from any
                // other context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
            }
        });
        // Returns the same view, so createView can return this call directly.
        return view;
    }
}
