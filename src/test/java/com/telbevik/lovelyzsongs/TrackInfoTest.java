/*
 * Checks the Track info entry of a row's context menu for asset tracks and for live streams. Asset
 * tags come from ShadowMediaMetadataRetriever, keyed by a DataSource that names the asset by its
 * offset in the package. Live-stream info comes from a local HttpServer whose status page the test
 * switches between a full page, an empty page and a dropped connection. Both tests go through
 * trackInfo, which selects the entry, expects a ProgressDialog, then alternates idling the main
 * looper with short sleeps until a showing AlertDialog appears. The two shadows in @Config route
 * showDialog and removeDialog to Activity's own code.
 */
package com.telbevik.lovelyzsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A row's "Track info" loads the track's info behind the progress dialog (3) and shows
 * it in the info dialog (2).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TrackInfoTest.ShadowManagedDialogActivity.class,
        TrackInfoTest.ShadowManagedDialogAppCompatActivity.class})
public class TrackInfoTest {


    /** SHOUTcast v1 status page: current, status, peak, max, unique, bitrate, song title. */
    private static final String STATUS_PAGE =
            "<html><head></head><body>3,1,7,100,2,128,Band - Song, live</body></html>";
    // A page that holds no stream data.
    private static final String NO_STREAM_DATA_PAGE = "<html><body></body></html>";

    /**
     * Robolectric's ShadowActivity keeps dialogs in its own map: it runs onPrepareDialog only when
     * it creates a dialog and does not save them across a recreate. This shadow leaves the managed
     * dialogs to Activity's own code, as on a device.
     */
    @Implements(Activity.class)
    public static class ShadowManagedDialogActivity extends ShadowActivity {
        /**
         * Passes the call to Activity's real showDialog through the ManagedDialogs reflector.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The reflector runs on the real Activity this shadow belongs to.
            return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            // Same routing as showDialog, for removal.
            reflector(ManagedDialogs.class, realActivity).removeDialog(id);
        }
    }

    /**
     * Makes the screens get the shadow above even when an earlier test class already created
     * AppCompatActivity objects with the plain ShadowActivity.
     */
    @Implements(AppCompatActivity.class)
    public static class ShadowManagedDialogAppCompatActivity extends ShadowManagedDialogActivity {
    }

    // @Direct makes each call run Activity's own method instead of the shadow's, which is how the
    // overrides above reach the real code.
    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    @After
    public void resetDataSource() {
        // Clears the file-descriptor transform the asset test installs, so it does not reach the
        // tests that follow.
        DataSource.reset();
    }

    @Test
    public void trackInfoOfAnAssetRowShowsItsTags() throws Exception {
        // The retriever is given the asset's descriptor, which the test cannot know in advance;
        // the asset's offset in the package names the data source instead.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // A fresh harness per screen, each with its own service and started intents.
        for (String name : ScreenHarness.SCREENS) {
            ScreenHarness harness = new ScreenHarness();
            Activity screen = harness.launch(name);
            // Entry 1 of the files array is the asset behind row 1, the row opened below.
            String file = stringArray(screen, name + "_track_files")[1];
            try (AssetFileDescriptor afd = screen.getAssets().openFd(file)) {
                // Uses the same descriptor, start offset and length the screen will hand the
                // retriever; with the transform, an asset starting at offset 4096 is keyed "asset
                // at 4096" whatever descriptor is used.
                DataSource source = DataSource.toDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
                ShadowMediaMetadataRetriever.addMetadata(source,
                        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist of " + name);
                ShadowMediaMetadataRetriever.addMetadata(source,
                        MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
                ShadowMediaMetadataRetriever.addMetadata(source,
                        MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            }
            // Dialogs shown so far; the next one shown is the progress dialog of this request.
            int shownBefore = ShadowDialog.getShownDialogs().size();

            Dialog info = trackInfo(harness, 1);

            // The first dialog shown after shownBefore, which is the progress dialog.
            Dialog progress = ShadowDialog.getShownDialogs().get(shownBefore);
            // It must already be dismissed once the info dialog is showing.
            assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
            assertEquals(stringArray(screen, name + "_track_titles")[1],
                    text(info, R.id.title_text));
            assertEquals("Artist of " + name, text(info, R.id.artist_text));
            assertEquals("Album", text(info, R.id.album_text));
            assertEquals("1999", text(info, R.id.year_text));
            assertEquals(stringArray(screen, name + "_track_descriptions")[1],
                    text(info, R.id.description_text));
            // An asset has no server status, so both SHOUTcast views stay gone.
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            harness.controller.pause().stop().destroy();
        }
    }

    @Test
    public void liveStreamInfoComesFromTheServerStatusPage() throws Exception {
        // Counts requests, so the test can show later that a URI is not asked again.
        AtomicInteger requests = new AtomicInteger();
        // The page to send; null means close the connection without an answer.
        AtomicReference<String> page = new AtomicReference<>(NO_STREAM_DATA_PAGE);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The only path with a handler; the test expects the task's requests for the stream URI
        // below to arrive here.
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            String text = page.get();
            if (text == null) {
                // Closed without an answer: a network failure.
                exchange.close();
                return;
            }
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // The declared length equals the body length, so the reply is complete after the
            // write.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The stream URI on the local server, built with the port the server actually got.
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";

            // The task itself: a status page without stream data.
            List<Object> reports = new ArrayList<>();
            // Runs the task without a screen; the listener records errors as "uri type" strings
            // and results as objects, in order.
            new RemoteInfoTask(new RemoteInfoTask.ResultListener() {
                @Override
                public void onResult(LoadedTrack track) {
                    reports.add(track);
                }

                @Override
                public void onError(String badUri, int errorType) {
                    reports.add(badUri + " " + errorType);
                }
            }).execute(uri);
            // At most 1000 rounds of idle plus 10 ms sleep, about 10 seconds, until two reports
            // have come in.
            for (int i = 0; i < 1000 && reports.size() < 2; i++)
                idleAndWait();
            // The first report is an error for the stream URI with type -3.
            assertEquals(uri + " -3", reports.get(0));
            // The second is a result holding the very LoadedTrack.empty() instance.
            assertSame(LoadedTrack.empty(), reports.get(1));

            for (String name : ScreenHarness.SCREENS) {
                ScreenHarness harness = new ScreenHarness();
                // The service keeps one playlist across screens: a screen takes over the service's
                // list when it has the screen's playlist id.
                StringBuilder description = new StringBuilder("Radio station");
                // Sixty extra lines make the description taller than the dialog's ScrollView, so
                // scrollTo(0, 120) is not clamped below.
                for (int i = 0; i < 60; i++)
                    description.append("\nline ").append(i);
                Playlist live = new Playlist(Collections.singletonList(new AudioItem(uri, "Radio",
                        description.toString(), AudioItem.TrackType.LIVE)));
                // For Audio306324 substring(5) gives 306324, so the id reads
                // Audio306324/playlist_788859_702461_306324.
                live.playlistId = name + "/playlist_788859_702461_" + name.substring(5);
                harness.service.setPlaylist(live);
                harness.launch(name);

                // A network failure shows the item alone and is not remembered.
                page.set(null);
                // Row 0 is the single live item of the playlist set above.
                Dialog info = trackInfo(harness, 0);
                assertEquals("Radio", text(info, R.id.title_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                // Closes the dialog before the next request.
                pressOk(harness, info);

                page.set(STATUS_PAGE);
                info = trackInfo(harness, 0);
                // Traced from STATUS_PAGE: 3 current, status 1 shown as Server online, 7 peak, 100
                // maximum, 2 unique, 128 kbps.
                String status = "Server online\nListeners: 3 current, 2 unique\nPeak listeners: 7"
                        + "\nMaximum listeners: 100\nBitrate: 128 kbps";
                // The item's title, a blank line, then the song title; the comma inside the song
                // title is expected to stay part of it.
                assertEquals("Radio\n\nBand - Song, live", text(info, R.id.title_text));
                assertEquals(status, text(info, R.id.shoutcast_text));

                // A rotation keeps the dialog, its text and its scroll position.
                ScrollView scroll = info.findViewById(R.id.scrollview);
                // Scroll position set here must come back after recreate.
                scroll.scrollTo(0, 120);
                assertEquals(120, scroll.getScrollY());
                // Recreates the screen as a rotation does; with the shadows the Activity's own
                // code saves and restores the managed dialog.
                harness.controller.recreate();
                harness.idle();
                // The dialog restored for the new screen instance.
                info = ShadowDialog.getLatestDialog();
                assertTrue(info.isShowing());
                assertEquals("Radio\n\nBand - Song, live", text(info, R.id.title_text));
                assertEquals(status, text(info, R.id.shoutcast_text));
                assertEquals(120, ((ScrollView) info.findViewById(R.id.scrollview)).getScrollY());
                pressOk(harness, info);

                // A page without stream data: that URI is not asked again.
                page.set(NO_STREAM_DATA_PAGE);
                // The empty page only gives the item's title.
                info = trackInfo(harness, 0);
                assertEquals("Radio", text(info, R.id.title_text));
                pressOk(harness, info);
                // Requests so far, after the page without stream data was read.
                int asked = requests.get();
                info = trackInfo(harness, 0);
                // No new request: the screen asks that URI no more.
                assertEquals(asked, requests.get());
                assertEquals("Radio", text(info, R.id.title_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                harness.controller.pause().stop().destroy();
            }
        } finally {
            server.stop(0);
        }
    }

    /**
     * Picks "Track info" from the context menu of row {@code position} and waits (bounded) until
     * the info dialog replaces the progress dialog.
     */
    private static Dialog trackInfo(ScreenHarness harness, int position) throws Exception {
        // Uses the screen the harness currently holds, which after recreate is the new instance.
        Activity screen = harness.controller.get();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the menu from the row's view as a long press would; the title match picks the
        // Track info entry.
        harness.list().getChildAt(position).createContextMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(R.string.audio_context_menu_track_info)
                    .equals(menu.getItem(i).getTitle().toString()))
                item = menu.getItem(i);
        }
        // Fails at once when the row has no Track info entry.
        assertNotNull(item);
        screen.onContextItemSelected(item);
        // Straight after the selection the progress dialog is the latest one.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // At most 1000 rounds of about 10 ms each before giving up.
        for (int i = 0; i < 1000; i++) {
            idleAndWait();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // AlertDialog is the support class imported above, so the progress dialog never
            // matches here.
            if (dialog instanceof AlertDialog && dialog.isShowing())
                return dialog;
        }
        // Reached only when no info dialog showed within the bound.
        throw new AssertionError("no track info dialog");
    }

    /** Runs the main looper, then gives background tasks a moment. */
    private static void idleAndWait() throws InterruptedException {
        // Idling runs the work posted to the main thread; the sleep lets a background task move on
        // before the next round.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private static void pressOk(ScreenHarness harness, Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // harness.idle also hands any service intent started by the click to the AudioService.
        harness.idle();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Doubles as a check that the field is shown, since a hidden field fails here.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static String[] stringArray(Activity screen, String name) {
        // Resolves the array by its name, such as Audio306324_track_titles, for the given screen.
        return screen.getResources().getStringArray(
                screen.getResources().getIdentifier(name, "array", screen.getPackageName()));
    }
}
