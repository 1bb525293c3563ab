/*
 * Launches each screen in ScreenHarness.SCREENS through a fresh ScreenHarness and checks its start
 * state: the action bar title, the list rows against the screen's track titles array, and play
 * shown with pause hidden.
 */
package com.telbevik.lovelyzsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each screen opens through its launcher entry with its title and its tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {

    /**
     * Indexed in step with ScreenHarness.SCREENS and TRACK_TITLES, so TITLES[i] belongs to
     * SCREENS[i].
     */
    private static final int[] TITLES = {R.string.Audio306324_activity_title,
            R.string.Audio306329_activity_title, R.string.Audio306335_activity_title};

    @Test
    public void eachScreenShowsItsTitleAndTracks() throws Exception {
        for (int i = 0; i < ScreenHarness.SCREENS.length; i++) {
            // A new harness per screen gives each launch its own AudioService and start-id count.
            ScreenHarness harness = new ScreenHarness();
            Activity screen = harness.launch(ScreenHarness.SCREENS[i]);

            assertEquals(screen.getString(TITLES[i]),
                    ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
            // rowTitles reads only the rows laid out in the 480x800 list, so this equality also
            // needs every track's row to fit in that area.
            assertArrayEquals(screen.getResources().getStringArray(ScreenHarness.TRACK_TITLES[i]),
                    harness.rowTitles().toArray());
            assertTrue(harness.visible(R.id.play));
            assertFalse(harness.visible(R.id.pause));
            // Tears the screen down before the next iteration launches another.
            harness.controller.pause().stop().destroy();
        }
    }
}
