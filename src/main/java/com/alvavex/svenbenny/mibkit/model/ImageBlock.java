/*
 * Parcels only its URI and makes its page view by decoding the file at the URI's path into an
 * ImageView.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

/**
 * An image file on a slide, stretched to its frame.
 */
public class ImageBlock extends AbstractBlockItem
{
    /**
     * Leaves the URI null until setUri is called.
     */
    public ImageBlock()
    {
    }

    /**
     * Reads back exactly what writeToParcel writes: the URI alone.
     */
    private ImageBlock(Parcel in)
    {
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeParcelable(uri, flags);
    }

    public static final Parcelable.Creator<ImageBlock> CREATOR = new Parcelable.Creator<ImageBlock>()
    {
        @Override
        public ImageBlock createFromParcel(Parcel in)
        {
            return new ImageBlock(in);
        }

        @Override
        public ImageBlock[] newArray(int size)
        {
            return new ImageBlock[size];
        }
    };

    @Override
    public View createView(Context context)
    {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        // Decodes the whole file on the calling thread; a file that cannot be decoded gives a null
        // bitmap and an empty view.
        view.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
        return view;
    }
}
