package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Xml;

import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the playlist of an issue (the tracks of the playlist element of its issue.xml, files
 * relative to the issue folder) one track after the other with the platform MediaPlayer.
 * The current index is -1 while no track is loaded; after the last track playback stops.
 */
public class AudioPlaylistPlayer extends AudioDefaults implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
    private static final String TAG = "AudioPlaylistPlayer";

    private final Context context;
    private final int streamType;
    private final List<MediaMetaData> items = new ArrayList<>();
    private String issuePath;
    private MediaPlayer mediaPlayer;
    /**
     * -1 while no track is loaded; stop sets it back to -1.
     */
    private int currentIndex = -1;
    /**
     * Set only by onPrepared. Until then, play and pause change only the active flag, and
     * onPrepared starts the track if it is still active.
     */
    private boolean prepared;
    /** Playback was asked for and not paused since; the track may still be preparing. */
    private boolean active;

    public AudioPlaylistPlayer(Context context, int streamType)
    {
        this.context = context;
        this.streamType = streamType;
    }

    public int getSize()
    {
        return items.size();
    }

    public MediaMetaData getItem(int index)
    {
        return items.get(index);
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public boolean isPlaying()
    {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean isPlaybackActive()
    {
        return active;
    }

    /** Resumes the current track, or starts the first one when none is loaded. */
    public void play()
    {
        // With no track loaded this starts the first one. On an empty playlist nothing happens,
        // since playAt ignores index 0.
        if (mediaPlayer == null)
        {
            playAt(0);
        }
        else if (!active)
        {
            active = true;
            if (prepared)
                start();
        }
    }

    public void pause()
    {
        // Nothing to pause, so the listener is not told a second time.
        if (!active)
            return;
        active = false;
        if (prepared)
            mediaPlayer.pause();
        if (playbackListener != null)
            playbackListener.onPlaybackPaused(this);
    }

    /** Starts the track at index; an index outside the list is ignored. */
    public void playAt(int index)
    {
        if (index < 0 || index >= items.size())
            return;
        // Releases the previous MediaPlayer before a new one is made, so only one track holds a
        // player at a time.
        releaseTrack();
        currentIndex = index;
        // Set before preparing so that onPrepared starts the track at once.
        active = true;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(streamType);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        try
        {
            mediaPlayer.setDataSource(context, Uri.fromFile(new File(items.get(index).mPath)));
            // Preparing is asynchronous; playback begins in onPrepared.
            mediaPlayer.prepareAsync();
        }
        catch (IOException e)
        {
            Logger.error(TAG, "Cannot play " + items.get(index).mPath, e);
            // A track that cannot be opened stops playback and tells the listener; it does not
            // skip to the next track.
            stop();
        }
    }

    /** Starts the next track; past the last one playback stops. */
    public void skipNext()
    {
        // From index -1 this starts the first track. On the last track it stops.
        if (currentIndex + 1 < items.size())
            playAt(currentIndex + 1);
        else
            stop();
    }

    /** Starts the previous track; at the first one it starts that one again. */
    public void skipPrevious()
    {
        // From index -1 or 0 this plays track 0.
        playAt(Math.max(currentIndex - 1, 0));
    }

    /** LOAD reads the playlist of the event's issue unless that issue is already loaded. */
    public void handleEvent(AudioPlaylistEvent event)
    {
        if (AudioPlaylistEvent.LOAD.equals(event.mAction))
        {
            // A repeated LOAD for the loaded issue keeps the current playback and list. Actions
            // other than LOAD, PLAY and PAUSE are ignored.
            if (!event.mMIBPath.equals(issuePath))
                load(event.mMIBPath);
        }
        else if (AudioPlaylistEvent.PLAY.equals(event.mAction))
        {
            play();
        }
        else if (AudioPlaylistEvent.PAUSE.equals(event.mAction))
        {
            pause();
        }
    }

    /** Stops playback and empties the playlist. */
    public void release()
    {
        // stop also tells the listener that playback stopped.
        stop();
        items.clear();
        issuePath = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        if (active)
            start();
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Advancing on completion plays the list through; after the last track this stops.
        skipNext();
    }

    private void load(String path)
    {
        // Stops playback and clears the old list first. The issue counts as loaded even if reading
        // fails, so a repeated LOAD will not retry it.
        release();
        issuePath = path;
        try (InputStream in = new FileInputStream(new File(path, "issue.xml")))
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
            {
                if (type == XmlPullParser.START_TAG && "track".equals(parser.getName()))
                {
                    MediaMetaData item = new MediaMetaData();
                    // The file attribute is relative to the issue folder.
                    item.mPath = new File(path, parser.getAttributeValue(null, "file")).getPath();
                    item.mTitle = parser.getAttributeValue(null, "title");
                    item.mArtist = parser.getAttributeValue(null, "artist");
                    item.mAlbum = parser.getAttributeValue(null, "album");
                    item.mDuration = parser.getAttributeValue(null, "duration");
                    items.add(item);
                }
            }
        }
        catch (IOException | XmlPullParserException e)
        {
            // Tracks read before the failure stay in the list.
            Logger.error(TAG, "Cannot read the playlist of " + path, e);
        }
    }

    private void start()
    {
        mediaPlayer.start();
        if (playbackListener != null)
            playbackListener.onPlaybackStarted(this);
    }

    private void stop()
    {
        releaseTrack();
        currentIndex = -1;
        if (playbackListener != null)
            playbackListener.onPlaybackStopped(this);
    }

    private void releaseTrack()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Cleared even when there is no player, so these flags never outlive a track.
        prepared = false;
        active = false;
    }
}
