package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.alvavex.svenbenny.mibkit.activities.MediaActivity;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

/**
 * A video on a slide. Media type 1 plays in a window of the block's size, type 2 full screen; at
 * its end the video may close or repeat.
 */
public class MediaBlock extends AbstractBlockItem
{
    private int width;
    private int height;
    private int mediaType;
    private boolean hideMediaAtEnd;
    private boolean repeatMediaAtEnd;

    /**
     * A new block has media type 0, which is neither of the two types the class describes, until
     * setMediaType is called.
     */
    public MediaBlock()
    {
    }

    private MediaBlock(Parcel in)
    {
        // Fields are read in the order writeToParcel writes them; a change to one method must be
        // made in the other.
        uri = in.readParcelable(Uri.class.getClassLoader());
        width = in.readInt();
        height = in.readInt();
        mediaType = in.readInt();
        // Booleans are sent as one byte each, 1 or 0.
        hideMediaAtEnd = in.readByte() > 0;
        repeatMediaAtEnd = in.readByte() > 0;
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
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(mediaType);
        out.writeByte((byte) (hideMediaAtEnd ? 1 : 0));
        out.writeByte((byte) (repeatMediaAtEnd ? 1 : 0));
    }

    public static final Parcelable.Creator<MediaBlock> CREATOR = new Parcelable.Creator<MediaBlock>()
    {
        @Override
        public MediaBlock createFromParcel(Parcel in)
        {
            return new MediaBlock(in);
        }

        @Override
        public MediaBlock[] newArray(int size)
        {
            return new MediaBlock[size];
        }
    };

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public int getMediaType()
    {
        return mediaType;
    }

    public void setMediaType(int mediaType)
    {
        this.mediaType = mediaType;
    }

    public boolean isHideMediaAtEnd()
    {
        return hideMediaAtEnd;
    }

    public void setHideMediaAtEnd(boolean hideMediaAtEnd)
    {
        this.hideMediaAtEnd = hideMediaAtEnd;
    }

    public boolean isRepeatMediaAtEnd()
    {
        return repeatMediaAtEnd;
    }

    public void setRepeatMediaAtEnd(boolean repeatMediaAtEnd)
    {
        this.repeatMediaAtEnd = repeatMediaAtEnd;
    }

    /**
     * The page view is a video view; clicked (DeckViewPager clicks it on a tap), it plays the video
     * in MediaActivity.
     */
    @Override
    public View createView(Context context)
    {
        AlvaVexVideoView view = new AlvaVexVideoView(context);
        // A video view is focusable in touch mode: its first tap would only take the focus.
        view.setFocusableInTouchMode(false);
        // The activity's arguments are built once, when the view is made, and a tap starts
        // MediaActivity with them.
        return startsOnClick(view, MediaActivity.class, MediaActivity.buildArguments(this));
    }
}
