/*
 * Plays tracks through each screen's buttons, menu and seek bar and checks the results on the
 * AudioService and the visible views. Simulated time moves only when the test advances the main
 * looper: idleFor by a set number of milliseconds, playTracks by whole tracks of
 * ScreenHarness.TRACK_MS so that their ends are reached. One test covers play, seek, pause,
 * resume, next and stop on every screen, one walks the three repeat modes on one screen, and one
 * makes the media player fail partway through a track.
 */
package com.telbevik.lovelyzsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * Playing tracks through each screen's controls and AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {


    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets this many tracks play to their end (the looper clock runs a little ahead). */
    private static void playTracks(int tracks) {
        // Example: playTracks(3) advances 3 × (TRACK_MS + 100) ms, so each of the three track ends
        // falls inside the window.
        idleFor(tracks * (ScreenHarness.TRACK_MS + 100));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsActOnIt() throws Exception {
        for (int i = 0; i < ScreenHarness.SCREENS.length; i++) {
            ScreenHarness harness = new ScreenHarness();
            Activity screen = harness.launch(ScreenHarness.SCREENS[i]);
            String[] titles = screen.getResources().getStringArray(ScreenHarness.TRACK_TITLES[i]);
            AudioService service = harness.service;

            // The second visible row is expected to play the second title in the screen's string
            // array, so rows are assumed to follow array order.
            harness.list().getChildAt(1).performClick();
            harness.idle();
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            assertEquals(titles[1], service.getCurrentItem().title);
            assertFalse(harness.visible(R.id.play));
            assertTrue(harness.visible(R.id.pause));
            assertEquals(titles[1], harness.text(R.id.track_title));
            assertEquals("0:01", harness.text(R.id.time_total));

            // The seek bar follows the track every second; dragging it seeks.
            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            idleFor(1000);
            // Progress is in milliseconds here: one second of playback puts it at 1000 or more.
            assertTrue(seekBar.getProgress() >= 1000);
            assertEquals("0:01", harness.text(R.id.time_current));
            // Calling the listener directly with fromUser true stands in for a drag; 200 ms seeks
            // the service there, and the current time drops to "0:00".
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 200, true);
            harness.idle();
            assertEquals(200, service.getPosition());
            assertEquals(200, seekBar.getProgress());
            assertEquals("0:00", harness.text(R.id.time_current));

            screen.findViewById(R.id.pause).performClick();
            harness.idle();
            assertEquals(AudioService.PlaybackState.Paused, service.getState());
            assertTrue(harness.visible(R.id.play));
            // While paused, the current time is hidden after half a second; it is visible again
            // once play resumes.
            idleFor(500);
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

            // Play resumes the paused track where it was.
            screen.findViewById(R.id.play).performClick();
            harness.idle();
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            assertTrue(service.getPosition() >= 200);
            assertTrue(harness.visible(R.id.time_current));

            screen.findViewById(R.id.next).performClick();
            harness.idle();
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            assertEquals(titles[2], service.getCurrentItem().title);
            assertEquals(titles[2], harness.text(R.id.track_title));

            // Stop is reached through the options menu, not among the buttons.
            shadowOf(screen).clickMenuItem(R.id.stop);
            harness.idle();
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());
            assertEquals("", harness.text(R.id.track_title));
            assertTrue(harness.visible(R.id.play));
            // Paused, stopped and destroyed before the next screen is launched on a new harness.
            harness.controller.pause().stop().destroy();
        }
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
        ScreenHarness harness = new ScreenHarness();
        Activity screen = harness.launch("Audio306324");
        AudioService service = harness.service;
        Playlist playlist = service.getPlaylist();

        // OFF: play with no current track starts the first, the next one follows its end, and
        // the end of the last one ends playback. Next and prev wrap whatever the mode.
        screen.findViewById(R.id.play).performClick();
        harness.idle();
        // Trace with three rows: play starts row 0; its end moves to 1; next twice goes to 2 then
        // wraps to 0; prev wraps back to 2; the end of row 2, the last one, stops playback under
        // OFF.
        assertEquals(0, playlist.getCurrentIndex());
        playTracks(1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        harness.idle();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        screen.findViewById(R.id.prev).performClick();
        harness.idle();
        assertEquals(2, playlist.getCurrentIndex());
        playTracks(1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", harness.text(R.id.track_title));
        assertTrue(harness.visible(R.id.play));

        // ONE_TRACK: the same track again.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // Repeat is switched while stopped; tapping row 1 and playing it to its end leaves the
        // cursor on 1 and still playing.
        harness.list().getChildAt(1).performClick();
        harness.idle();
        playTracks(1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, service.startIndex);

        // ALL_TRACKS: past the last track of the order, the first of the order follows. The
        // shuffled order drawn while row 2 is current starts with row 2.
        harness.list().getChildAt(2).performClick();
        harness.idle();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // With three rows the shuffled order is row 2 then the other two; three track ends reach
        // the end of the order and wrap back to its first entry, row 2, still playing.
        playTracks(3);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(3, service.startIndex);
        harness.controller.pause().stop().destroy();
    }

    @Test
    public void aPlayerErrorShowsInTheTitleLine() throws Exception {
        for (int i = 0; i < ScreenHarness.SCREENS.length; i++) {
            ScreenHarness harness = new ScreenHarness();
            // Every media player whose source is set from now on gets a track of TRACK_MS with an
            // unknown error carrying an I/O extra at 500 ms; installing it before launch means the
            // screen's player uses it.
            ShadowMediaPlayer.setMediaInfoProvider(source -> {
                ShadowMediaPlayer.MediaInfo info =
                        new ShadowMediaPlayer.MediaInfo(ScreenHarness.TRACK_MS, 0);
                info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN,
                        MediaPlayer.MEDIA_ERROR_IO);
                return info;
            });
            Activity screen = harness.launch(ScreenHarness.SCREENS[i]);
            String title = screen.getResources().getStringArray(ScreenHarness.TRACK_TITLES[i])[1];

            harness.list().getChildAt(1).performClick();
            harness.idle();
            // Half a second of playback reaches the scheduled error; the title line then shows
            // unable_to_play with the track title and both error codes joined by ", ".
            idleFor(500);
            assertEquals(AudioService.PlaybackState.Stopped, harness.service.getState());
            assertEquals(screen.getString(R.string.unable_to_play, title,
                    MediaPlayer.MEDIA_ERROR_UNKNOWN + ", " + MediaPlayer.MEDIA_ERROR_IO),
                    harness.text(R.id.track_title));
            assertTrue(harness.visible(R.id.play));
            harness.controller.pause().stop().destroy();
        }
    }
}
