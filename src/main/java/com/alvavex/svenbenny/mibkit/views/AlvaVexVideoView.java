/*
 * Stores the looping choice in a field and copies it onto the MediaPlayer each time a video is
 * prepared.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that takes its source as a Uri and can loop at the end.
 */
public class AlvaVexVideoView extends VideoView
{
    private boolean looping;

    public AlvaVexVideoView(Context context)
    {
        this(context, null);
    }

    public AlvaVexVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // If this view is later given another OnPreparedListener, it replaces this one and looping
        // is no longer applied.
        setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                mp.setLooping(looping);
            }
        });
    }

    public void setSource(Uri uri)
    {
        setVideoURI(uri);
    }

    /**
     * Only read at the next prepare, so a video that is already prepared keeps its current looping
     * state.
     */
    public void setLooping(boolean looping)
    {
        this.looping = looping;
    }

    public boolean isLooping()
    {
        return looping;
    }
}
