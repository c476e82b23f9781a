package com.alvavex.svenbenny.applib.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavex.designd.playlist.view.PlaylistView;
import com.alvavex.svenbenny.applib.R;
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;
import com.alvavex.svenbenny.mibkit.utils.AudioDefaults;
import com.alvavex.svenbenny.mibkit.utils.AudioPlaylistPlayer;
import com.alvavex.svenbenny.mibkit.views.AlvavexMediaControllerView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaylistDialogFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AudioPlaylistPlayer player;

    @Before
    public void loadThreeTracks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File issue = tmp.newFolder("issue");
        // Each track leaves out a different field, so every fallback text is exercised.
        Files.write(new File(issue, "issue.xml").toPath(), ("<issue id=\"i\"><playlist>"
                + "<track file=\"a/1.mp3\" title=\"One\" album=\"Alb\" duration=\"185000\"/>"
                + "<track file=\"a/2.mp3\" title=\"Two\" artist=\"Art\" duration=\"3725000\"/>"
                + "<track file=\"a/3.mp3\" artist=\"Art\" album=\"Alb\"/></playlist></issue>").getBytes());
        // Each file is given a 1000ms duration and no preparation delay, so tracks start at once
        // and end within the idles below.
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(new File(issue, "a/" + i + ".mp3"))),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        player = new AudioPlaylistPlayer(context, AudioDefaults.DEFAULTS);
        player.handleEvent(event(AudioPlaylistEvent.LOAD, issue.getPath()));
    }

    @Test
    public void dialogListsTracksAndDrivesThePlayer() {
        new PlaylistView(RuntimeEnvironment.getApplication()).setPlayer(player); // before inflation
        ActivityController<FragmentActivity> activity = Robolectric.buildActivity(FragmentActivity.class).setup();
        PlaylistDialogFragment pdf = PlaylistDialogFragment.newInstance();
        pdf.setPlayer(player);
        pdf.show(activity.get().getSupportFragmentManager(), "playlist");
        ShadowLooper.idleMainLooper();
        ListView list = pdf.getView().findViewById(R.id.playlistList);
        AlvavexMediaControllerView controller = pdf.getView().findViewById(R.id.playlistMediaController);

        // 185000ms shows as "03:05" and 3725000ms as "1:02:05". A missing duration shows "00:00",
        // and missing names use the "Unknown" texts.
        assertEquals("One|Unknown artist – Alb|03:05", row(list, 0));
        assertEquals("Two|Art – Unknown album|1:02:05", row(list, 1));
        assertEquals("Unknown title|Art – Alb|00:00", row(list, 2));
        // With nothing playing, every indicator is hidden and the controller shows play.
        assertEquals("- - - play", state(list, controller));

        // A row plays, then toggles; the controller's next, previous, play/pause (which resumes
        // when paused); the track's end goes on to the next, the last track's end stops.
        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("- pause - pause", state(list, controller));
        list.performItemClick(null, 1, 1);
        assertEquals("- play - play", state(list, controller));
        // Controller child 2 skips to the next track, child 0 to the previous one, and child 1
        // toggles play and pause.
        controller.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("- - pause pause", state(list, controller));
        controller.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("- pause - pause", state(list, controller));
        controller.getChildAt(1).performClick();
        assertEquals("- play - play", state(list, controller));
        controller.getChildAt(1).performClick();
        assertEquals("- pause - pause", state(list, controller));
        // Two seconds outlasts two 1000ms tracks: track 1 ends, track 2 plays and ends, and
        // playback stops.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("- - - play", state(list, controller));

        // Recreated, the activity shows the same dialog with the same player.
        activity.recreate();
        ShadowLooper.idleMainLooper();
        // The recreated dialog is found again by its tag.
        pdf = (PlaylistDialogFragment) activity.get().getSupportFragmentManager().findFragmentByTag("playlist");
        assertTrue(pdf.getDialog().isShowing());
        assertEquals("Two|Art – Unknown album|1:02:05", row((ListView) pdf.getView().findViewById(R.id.playlistList), 1));
    }

    @Test
    public void indexRulesAtBothEndsAndAfterRelease() {
        // -1 while none is loaded; previous stays at the first, next past the last stops.
        assertEquals(-1, player.getCurrentIndex());
        player.skipPrevious();
        assertEquals(0, player.getCurrentIndex());
        player.skipPrevious();
        // Index 3 is past the three tracks, so the call is ignored and the index stays 0.
        player.playAt(3);
        assertEquals(0, player.getCurrentIndex());
        player.playAt(2);
        // Skipping past the last track stops playback and resets the index to -1.
        player.skipNext();
        assertEquals(-1, player.getCurrentIndex());
        assertFalse(player.isPlaybackActive());
        // Playing after a stop starts again from the first track.
        player.play();
        assertEquals(0, player.getCurrentIndex());

        // After release the list is empty, and play and skip have no effect.
        player.release();
        player.play();
        player.skipNext();
        assertEquals(0, player.getSize());
        assertEquals(-1, player.getCurrentIndex());
        assertFalse(player.isPlaybackActive());
    }

    @Test
    public void handleEventLoadsPlaysAndPauses() throws Exception {
        // Paused while preparing, the track does not start.
        player.handleEvent(event(AudioPlaylistEvent.PLAY, null));
        // The pause comes before the looper idles, so it arrives while the track is still
        // preparing.
        player.handleEvent(event(AudioPlaylistEvent.PAUSE, null));
        ShadowLooper.idleMainLooper();
        assertFalse(player.isPlaybackActive() || player.isPlaying());
        player.handleEvent(event(AudioPlaylistEvent.PLAY, null));
        assertTrue(player.isPlaying());
        // The same issue again keeps playing; another one (no issue.xml here) replaces the list.
        player.handleEvent(event(AudioPlaylistEvent.LOAD, tmp.getRoot() + "/issue"));
        assertTrue(player.isPlaying());
        // A folder without issue.xml empties the list and stops playback.
        player.handleEvent(event(AudioPlaylistEvent.LOAD, tmp.newFolder("other").getPath()));
        assertFalse(player.isPlaying());
        assertEquals(0, player.getSize());
    }

    private static AudioPlaylistEvent event(String action, String issue) {
        AudioPlaylistEvent event = new AudioPlaylistEvent();
        event.mAction = action;
        event.mMIBPath = issue;
        return event;
    }

    private static String row(ListView list, int i) {
        View v = list.getAdapter().getView(i, null, list);
        return v.<TextView>findViewById(R.id.playlistItemTextTopLine).getText() + "|"
                + v.<TextView>findViewById(R.id.playlistItemTextBottomLine).getText() + "|"
                + v.<TextView>findViewById(R.id.playlistItemTotalTime).getText();
    }

    /** Each row's indicator ("-" when hidden), then the controller's play/pause image. */
    private static String state(ListView list, AlvavexMediaControllerView controller) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            ImageView v = list.getAdapter().getView(i, null, list).findViewById(R.id.playlistItemPlayingIndicator);
            s.append(v.getVisibility() == View.VISIBLE ? image(v) : "-").append(' ');
        }
        // Child 1 of the controller is the play/pause button.
        return s.append(image((ImageView) controller.getChildAt(1))).toString();
    }

    private static String image(ImageView v) {
        // The image is told apart by the resource its drawable was created from.
        return shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause_black_24dp ? "pause" : "play";
    }
}
