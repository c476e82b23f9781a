/*
 * The constructor builds three buttons in code and adds them in the order previous, play/pause,
 * next. The player is attached with setMediaPlayer. refresh only reads the player's state, so the
 * owner has to call it after play or pause for the icon to follow.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.utils.AudioPlaylistPlayer;

/**
 * Previous, play/pause and next buttons for an AudioPlaylistPlayer. The owner sets what the
 * buttons do; refresh shows pause while playback is active and play otherwise.
 */
public class AlvavexMediaControllerView extends LinearLayout
{
    private final Button previousButton;
    private final ImageButton playPauseButton;
    private final Button nextButton;
    private AudioPlaylistPlayer player;

    public AlvavexMediaControllerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        previousButton = new Button(context);
        previousButton.setText(R.string.playlist_previous);
        addView(previousButton);
        playPauseButton = new ImageButton(context);
        addView(playPauseButton);
        nextButton = new Button(context);
        nextButton.setText(R.string.playlist_next);
        addView(nextButton);
    }

    /**
     * Refreshes at once so the icon matches a player that may already be playing. A null player
     * shows play.
     */
    public void setMediaPlayer(AudioPlaylistPlayer player)
    {
        this.player = player;
        refresh();
    }

    /**
     * Takes next first, then previous, the reverse of the buttons' order on screen.
     */
    public void setSkipListeners(OnClickListener next, OnClickListener previous)
    {
        nextButton.setOnClickListener(next);
        previousButton.setOnClickListener(previous);
    }

    public void setPlayPauseButtonListener(OnClickListener listener)
    {
        playPauseButton.setOnClickListener(listener);
    }

    /**
     * Needs setMediaPlayer to have been given a player. pause itself does nothing while playback
     * is not active.
     */
    public void pausePlayback()
    {
        player.pause();
    }

    public void refresh()
    {
        // Reads isPlaybackActive rather than isPlaying, so pause shows while a track is still
        // preparing after play.
        playPauseButton.setImageResource(player != null && player.isPlaybackActive()
                ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
    }
}
