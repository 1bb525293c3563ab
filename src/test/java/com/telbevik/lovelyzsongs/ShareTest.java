package com.telbevik.lovelyzsongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Share from a row's context menu and from the options menu, and "Go to current track".
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {


    @Test
    public void shareNamesTheAppTheRowOrThePlayingTrack() throws Exception {
        for (int i = 0; i < ScreenHarness.SCREENS.length; i++) {
            ScreenHarness harness = new ScreenHarness();
            Activity screen = harness.launch(ScreenHarness.SCREENS[i]);
            String[] titles = screen.getResources().getStringArray(ScreenHarness.TRACK_TITLES[i]);

            // No current track and no prepared service: the app's name.
            options(screen, R.id.share);
            assertEquals(ScreenHarness.SCREENS[i], screen.getString(R.string.listening_to,
                    screen.getString(R.string.app_name)), sharedText(screen));

            // A live stream's row shares its title and its uri.
            Playlist playlist = harness.service.getPlaylist();
            playlist.getItem(1).type = AudioItem.TrackType.LIVE;
            playlist.getItem(1).uri = "http://example.com/live";
            harness.list().getChildAt(1).performLongClick();
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            ListAdapter items = menu.getListView().getAdapter();
            int share = 0;
            while (!screen.getString(R.string.audio_context_menu_share)
                    .equals(items.getItem(share).toString()))
                share++;
            shadowOf(menu).clickOnItem(share);
            assertEquals(ScreenHarness.SCREENS[i], screen.getString(R.string.listening_to, titles[1])
                    + " http://example.com/live", sharedText(screen));

            // While the first row plays, the service's now-playing text; an asset's uri is left out.
            playlist.getItem(0).artist = "Band";
            harness.list().getChildAt(0).performClick();
            harness.idle();
            options(screen, R.id.share);
            assertEquals(ScreenHarness.SCREENS[i], screen.getString(R.string.listening_to, "Band - " + titles[0]),
                    sharedText(screen));

            options(screen, R.id.goto_current_track);
            assertEquals(screen.getString(R.string.no_current_track),
                    ShadowToast.getTextOfLatestToast());
            harness.controller.pause().stop().destroy();
        }
    }

    /** Selects an item of the screen's options menu, as the toolbar does. */
    private static void options(Activity screen, int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /** The text of the ACTION_SEND the screen started last. */
    private static String sharedText(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
