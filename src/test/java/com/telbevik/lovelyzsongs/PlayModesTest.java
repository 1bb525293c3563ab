/*
 * Checks shuffle and repeat modes. The first test launches each screen in ScreenHarness.SCREENS in
 * turn, changes the modes through the indicator icons and toolbar submenus, and reads them back
 * from the shared preferences, the activity's private playlist and the service, expecting each
 * screen to start with the modes the one before left. The second drives Playlist objects directly
 * and through the service's play intent. The helpers act on the screen and harness fields.
 */
package com.telbevik.lovelyzsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shuffle and repeat modes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayModesTest {


    /**
     * Set anew for each screen by the first test, so the helpers only work once a screen is
     * launched; the second test replaces harness but never sets screen.
     */
    private ScreenHarness harness;
    private Activity screen;

    /**
     * On each screen the indicators and the submenus set the modes in the shared preferences,
     * the screen's playlist and the service; the next screen starts with the modes the one
     * before chose.
     */
    @Test
    public void indicatorsAndSubmenusSetTheSharedModes() throws Exception {
        for (int i = 0; i < ScreenHarness.SCREENS.length; i++) {
            harness = new ScreenHarness();
            screen = harness.launch(ScreenHarness.SCREENS[i]);
            // The playlist is read by reflection from the activity's private field named playlist,
            // so renaming it breaks here with NoSuchFieldException; assertSame then requires the
            // service to hold that very object, so a mode set through either is seen by both.
            Field field = screen.getClass().getDeclaredField("playlist");
            field.setAccessible(true);
            Playlist playlist = (Playlist) field.get(screen);
            assertSame(playlist, harness.service.getPlaylist());
            // From the second screen on, the new screen starts with the shuffle and repeat-single
            // modes the previous iteration chose last; turning both off gives every screen the
            // same start for the taps below.
            if (i > 0) {
                assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
                assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
                assertShuffle(true);
                assertRepeat(R.drawable.ic_repeat_one_black_24dp, true);
                choose(R.id.shuffle_mode_off);
                choose(R.id.repeat_mode_off);
            }

            tap(R.id.indicator_shuffle, R.string.audio_shuffle_is_on);
            assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
            assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
            assertShuffle(true);
            tap(R.id.indicator_shuffle, R.string.audio_shuffle_is_off);
            assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
            assertShuffle(false);

            // Each tap of the repeat indicator moves one step, OFF to ONE_TRACK to ALL_TRACKS and
            // back to OFF, with a toast each time; only ONE_TRACK shows the repeat-one icon, and
            // only OFF loses the active tint.
            tap(R.id.indicator_repeat, R.string.repeating_current_song);
            assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
            assertRepeat(R.drawable.ic_repeat_one_black_24dp, true);
            tap(R.id.indicator_repeat, R.string.repeating_all_songs);
            assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.service.getRepeatMode());
            assertRepeat(R.drawable.ic_repeat_black_24dp, true);
            tap(R.id.indicator_repeat, R.string.repeat_is_off);
            assertEquals("OFF", pref("REPEAT_MODE"));
            assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
            assertRepeat(R.drawable.ic_repeat_black_24dp, false);

            choose(R.id.shuffle_mode_on);
            choose(R.id.repeat_mode_single);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.service.getRepeatMode());
            // Rebuilding the options menu shows the check marks follow the chosen modes rather
            // than being left over from the click.
            screen.invalidateOptionsMenu();
            harness.idle();
            Toolbar toolbar = screen.findViewById(R.id.toolbar);
            assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
            harness.controller.pause().stop().destroy();
        }
    }

    /**
     * A shuffled pass visits every track once, starting from the track current when shuffle was
     * turned on, or from the one a play without a current track starts; previous walks the same
     * order back. Turned off, the list order is back and the rows never moved.
     */
    @Test
    public void shuffledPassVisitsEveryTrackOnce() {
        // Worked case: 20 tracks with index 7 current when shuffle is drawn. Each pass must count
        // 20 distinct indices before advance reports the wrap, and after two passes the cursor
        // stands on 7 again, so the order begins at the track that was current.
        Playlist playlist = tracks(20);
        playlist.setCurrentIndex(7);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        for (int pass = 0; pass < 2; pass++)
            assertEquals(20, pass(playlist));
        assertEquals(7, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playlist.previous();
        assertEquals(7, playlist.getCurrentIndex());

        // Only the mode is switched, with no reshuffle: uriAt(i) still gives /music/i, so
        // shuffling never moved the items, and advance from 7 lands on 8, the next row in list
        // order.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        for (int i = 0; i < 20; i++)
            assertEquals("/music/" + i, playlist.uriAt(i));
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(8, playlist.getCurrentIndex());

        // Three fresh lists with no current track: TRACK_INDEX -1 in the play intent leaves the
        // service to pick where the pass starts, and the pass from there must still cover all 20.
        for (int i = 0; i < 3; i++) {
            harness = new ScreenHarness();
            playlist = tracks(20);
            playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            playlist.shuffle();
            harness.service.setPlaylist(playlist);
            harness.service.onStartCommand(new Intent(harness.service.getPlayAction())
                    .putExtra("com.telbevik.lovelyzsongs.extra.TRACK_INDEX", -1), 0, 1);
            harness.idle();
            assertEquals(20, pass(playlist));
        }
    }

    private static Playlist tracks(int count) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++)
            items.add(new AudioItem("/music/" + i, "Track " + i, null, AudioItem.TrackType.LOCAL));
        return new Playlist(items);
    }

    /** Advances until the cursor wraps; the number of distinct tracks the pass played. */
    private static int pass(Playlist playlist) {
        // The current track counts as played because a pass starts on it. A duplicate fails the
        // assertTrue before any count is returned, so a result of n means n distinct tracks with
        // no repeats.
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.AdvanceReason.MANUAL))
            assertTrue(played.add(playlist.getCurrentIndex()));
        return played.size();
    }

    /**
     * Idling after the click runs whatever the click queued before the toast text is compared;
     * only the latest toast counts.
     */
    private void tap(int indicator, int toast) {
        screen.findViewById(indicator).performClick();
        harness.idle();
        assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    private void choose(int menuItem) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Flag 0 runs the item's action as if chosen from the menu, which also reaches items
        // inside submenus without opening them.
        toolbar.getMenu().performIdentifierAction(menuItem, 0);
        harness.idle();
    }

    private String pref(String key) {
        SharedPreferences prefs = screen.getSharedPreferences(
                "com.telbevik.lovelyzsongs.AudioActivity", Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    /** Active indicators take the play button's tint; inactive ones another. */
    private void assertShuffle(boolean active) {
        assertTint(R.id.indicator_shuffle, active);
    }

    private void assertRepeat(int image, boolean active) {
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(image, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTint(R.id.indicator_repeat, active);
    }

    /**
     * The play button's color filter is the reference for the active look; inactive means any
     * filter that differs from it, null included.
     */
    private void assertTint(int indicator, boolean active) {
        Object tint = ((ImageView) screen.findViewById(indicator)).getColorFilter();
        Object activeTint = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        if (active)
            assertEquals(activeTint, tint);
        else
            assertNotEquals(activeTint, tint);
    }
}
