package com.alvavex.svenbenny.mibkit.utils;

import android.media.AudioManager;

/**
 * Base of the audio players: the stream they play on by default and the listener told when
 * playback starts, pauses or stops.
 */
public abstract class AudioDefaults
{
    /** The audio stream players are built with. */
    public static final int DEFAULTS = AudioManager.STREAM_MUSIC;

    /**
     * Told of playback changes; each call passes the player whose state changed.
     */
    public interface PlaybackListener
    {
        void onPlaybackStarted(AudioDefaults player);

        void onPlaybackPaused(AudioDefaults player);

        void onPlaybackStopped(AudioDefaults player);
    }

    /**
     * Null means no listener, so subclasses check before each call.
     */
    protected PlaybackListener playbackListener;

    public void setPlaybackListener(PlaybackListener listener)
    {
        playbackListener = listener;
    }
}
