/*
 * Runs each screen's PlaylistManager by hand and checks what it leaves behind: the STATUS string
 * in the manager's own preferences, the broadcasts it sends, the file it writes and the rows the
 * screen shows. TrackArraysShadow replaces a screen's track arrays, so a screen can be given
 * remote playlist entries. Each manager is found by class name, built with Robolectric and fed an
 * intent through a reflective onHandleIntent call, so every action finishes before the next
 * assertion; intents the screen started are taken out of harness.otherStarted and fed the same
 * way.
 */
package com.telbevik.lovelyzsongs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Each screen keeps its playlist in a JSON file through its PlaylistManager, which the
 * test runs as the Android host would (one intent at a time, on the test thread).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArraysShadow.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager's extra keys; FILENAME and STATUS are appended to it.
     */
    private static final String EXTRA = "com.telbevik.lovelyzsongs.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started only by the refresh test; tearDown stops it with no delay.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        // The shadow's set and clear are static, so clearing after each test keeps one test's
        // arrays out of the next.
        TrackArraysShadow.clear();
        if (server != null)
            server.stop(0);
    }

    @Test
    public void screenShowsFreshSavedPlaylistElseExpands() throws Exception {
        for (String screen : ScreenHarness.SCREENS) {
            // One remote playlist entry makes the screen expandable, so it asks its manager to
            // LOAD; the entry is never fetched here.
            TrackArraysShadow.set(screen, new String[]{"http://localhost/list.m3u"},
                    new String[]{"Radio"}, new String[]{""}, new String[]{"m3u"});
            // A two-item playlist under the screen's own id is saved before launch, so the LOAD
            // the screen starts finds a fresh file.
            setCurrentPlaylist(screen, new Playlist.PlaylistExpander(playlistId(screen), "Saved")
                    .expand(new String[]{"http://localhost/a.mp3", "http://localhost/b"},
                            new String[]{"Saved A", "Saved B"}, new String[]{"", ""},
                            new String[]{"remote", "live"}).build());
            runManager(screen, action(screen, "SAVE")
                    .putExtra(EXTRA + "FILENAME", file(screen).getName()));
            assertEquals("SAVED", status(screen));
            // Written after the save, so the ALL_TRACKS repeat mode found on the loaded playlist
            // can only come from these preferences.
            app.getSharedPreferences("com.telbevik.lovelyzsongs.AudioActivity", 0).edit()
                    .putString("REPEAT_MODE", "ALL_TRACKS").commit();

            ScreenHarness harness = new ScreenHarness();
            harness.launch(screen);
            // started removes the LOAD intent from the harness list, and the same intent is run
            // again below for the stale and missing cases.
            Intent load = started(harness, screen, "LOAD");
            runManager(screen, load);
            harness.idle();
            assertEquals(asList("Saved A", "Saved B"), harness.rowTitles());
            assertEquals("Saved B", harness.service.getPlaylist().getItem(1).title);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.service.getPlaylist().repeatMode);
            runManager(screen, started(harness, screen, "SAVE"));
            assertEquals("SAVED", status(screen));

            JSONObject json = new JSONObject(new String(Files.readAllBytes(file(screen).toPath()),
                    StandardCharsets.UTF_8));
            // Backdating lastModified by 25 hours turns the same file from fresh into STALE.
            json.put("lastModified", System.currentTimeMillis() - 25 * 3600 * 1000L);
            Files.write(file(screen).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            runManager(screen, load);
            harness.idle();
            assertEquals("STALE", lastBroadcast(screen, "PLAYLIST_NOT_LOADED")
                    .getStringExtra(EXTRA + "STATUS"));
            assertNotNull(started(harness, screen, "EXPAND"));

            assertTrue(file(screen).delete());
            runManager(screen, load);
            harness.idle();
            assertEquals("NOT_FOUND", lastBroadcast(screen, "PLAYLIST_NOT_LOADED")
                    .getStringExtra(EXTRA + "STATUS"));
            // This EXPAND is taken out of the list so that the pause and stop can be checked for a
            // single SAVE.
            started(harness, screen, "EXPAND");
            harness.controller.pause().stop();
            harness.idle();
            assertNotNull(started(harness, screen, "SAVE"));
            harness.controller.destroy();
        }
    }

    @Test
    public void refreshExpandsRemotePlaylistAndSavesIt() throws Exception {
        // Port 0 lets the system choose a free port, bound to the loopback address only; a backlog
        // of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /list.m3u answers two entries, a relative path and a live stream with length -1;
            // every other path gets a one-entry pls with no title, and /missing.m3u gets that body
            // with status 404.
            byte[] body = (path.equals("/list.m3u")
                    ? "#EXTM3U\n#EXTINF:120,Song One\nsongs/one.mp3\n"
                            + "#EXTINF:-1,Live Two\nhttp://localhost/live\n"
                    : "[playlist]\nFile1=http://localhost/three\nLength1=-1\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/missing.m3u") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        for (String screen : ScreenHarness.SCREENS) {
            TrackArraysShadow.set(screen, new String[]{base + "list.m3u", base + "list.pls"},
                    new String[]{"Radio", "Radio B"}, new String[]{"", ""},
                    new String[]{"m3u", "pls"});
            ScreenHarness harness = new ScreenHarness();
            Activity activity = harness.launch(screen);
            harness.otherStarted.clear(); // the create-time LOAD: Refresh expands without it
            MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                    .findItem(R.id.refresh);
            shadowOf(activity).clickMenuItem(R.id.refresh);
            harness.idle();
            // While expanding, the refresh item carries an action view; it is null again once the
            // expansion is handled.
            assertNotNull(refresh.getActionView());

            runManager(screen, started(harness, screen, "EXPAND"));
            harness.idle();
            // The m3u's two titles replace "Radio", and the pls, which has no title line, keeps
            // its array title "Radio B"; rows follow the order of the arrays.
            assertEquals(asList("Song One", "Live Two", "Radio B"), harness.rowTitles());
            assertNull(refresh.getActionView());
            assertEquals("SAVED", status(screen));
            Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
            saved.open(app, file(screen).getName());
            Playlist playlist = saved.toPlaylist(app);
            // The relative songs/one.mp3 is resolved against the playlist's URL to base plus
            // songs/one.mp3; the entry of length 120 is REMOTE and the one of length -1 is LIVE.
            assertEquals(base + "songs/one.mp3", playlist.getItem(0).uri);
            assertEquals(AudioItem.TrackType.REMOTE, playlist.getItem(0).type);
            assertEquals(AudioItem.TrackType.LIVE, playlist.getItem(1).type);

            // A playlist that cannot be fetched ends the spinner and keeps the rows.
            TrackArraysShadow.set(screen, new String[]{base + "missing.m3u"},
                    new String[]{"Radio"}, new String[]{""}, new String[]{"m3u"});
            // The same activity refreshes again, now with its arrays pointing at the 404 path.
            shadowOf(activity).clickMenuItem(R.id.refresh);
            harness.idle();
            runManager(screen, started(harness, screen, "EXPAND"));
            harness.idle();
            assertEquals("ERROR_EXPANDING", status(screen));
            assertNull(refresh.getActionView());
            assertEquals(asList("Song One", "Live Two", "Radio B"), harness.rowTitles());
            harness.controller.pause().stop().destroy();
        }
    }

    @Test
    public void saveWithoutPlaylistFailsAndExpandStopsOnCancelOrMissingArrays() throws Exception {
        for (String screen : ScreenHarness.SCREENS) {
            // A null current playlist leaves SAVE nothing to write.
            setCurrentPlaylist(screen, null);
            runManager(screen, action(screen, "SAVE")
                    .putExtra(EXTRA + "FILENAME", file(screen).getName()));
            assertEquals("ERROR_SAVING", status(screen));
            assertEquals("ERROR_SAVING",
                    lastBroadcast(screen, "ERROR").getStringExtra(EXTRA + "STATUS"));

            // A playlist built without expanding any tracks, under the screen's id and titled "x".
            setCurrentPlaylist(screen,
                    new Playlist.PlaylistExpander(playlistId(screen), "x").build());
            Intent expand = action(screen, "EXPAND");
            // The service is created with EXPAND but not yet handled; CANCEL arrives through
            // onStartCommand first, and handling the EXPAND afterwards ends CANCELLED_EXPANDING.
            ServiceController<IntentService> controller = manager(screen, expand);
            controller.get().onStartCommand(action(screen, "CANCEL"), 0, 1);
            handle(controller, expand);
            assertEquals("CANCELLED_EXPANDING", status(screen));

            // An EXPAND without the track array ids ends in an error, not a crash.
            runManager(screen, expand);
            assertEquals("ERROR_EXPANDING", status(screen));
        }
    }

    private static String playlistId(String screen) {
        // Example: Audio306324 gives Audio306324/playlist_788859_702461_306324, the screen name, a
        // fixed middle and the screen name without "Audio".
        return screen + "/playlist_788859_702461_" + screen.substring("Audio".length());
    }

    private File file(String screen) {
        // Example: Audio306324_playlist.json in the app's files directory; SAVE intents carry only
        // the name.
        return new File(app.getFilesDir(), screen + "_playlist.json");
    }

    private Intent action(String screen, String name) throws ClassNotFoundException {
        // Both an action and the manager class are set, so the intent names its component
        // explicitly.
        return new Intent("com.telbevik.lovelyzsongs." + screen + ".PlaylistManager.action." + name,
                null, app, managerClass(screen));
    }

    private String status(String screen) {
        // Each screen's manager keeps STATUS in its own preferences file named after the screen.
        return app.getSharedPreferences(
                "com.telbevik.lovelyzsongs." + screen + ".PlaylistManager", 0)
                .getString("STATUS", null);
    }

    /** The one intent the screen started for its manager with this action. */
    private static Intent started(ScreenHarness harness, String screen, String name) {
        // Fails when no intent or more than one matches; the match is removed, so asking again for
        // the same action needs a new start.
        Intent found = null;
        for (Intent intent : harness.otherStarted) {
            if (("com.telbevik.lovelyzsongs." + screen + ".PlaylistManager.action." + name)
                    .equals(intent.getAction())) {
                assertNull(name + " started twice", found);
                found = intent;
            }
        }
        assertNotNull(name + " not started", found);
        harness.otherStarted.remove(found);
        return found;
    }

    private Intent lastBroadcast(String screen, String name) {
        // Robolectric keeps every broadcast sent from the application; searching from the newest
        // lets an older one with the same action be ignored.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (("com.telbevik.lovelyzsongs." + screen + ".PlaylistManager.broadcast." + name)
                    .equals(sent.get(i).getAction()))
                return sent.get(i);
        }
        throw new AssertionError(name + " not broadcast");
    }

    @SuppressWarnings("unchecked")
    private static Class<IntentService> managerClass(String screen) throws ClassNotFoundException {
        // Example: Audio306324 maps to the class Audio306324_PlaylistManager in this package.
        return (Class<IntentService>) Class.forName(
                "com.telbevik.lovelyzsongs." + screen + "_PlaylistManager");
    }

    private static void setCurrentPlaylist(String screen, Playlist playlist) throws Exception {
        // Invoked with a null receiver, so setCurrentPlaylist must be static and can be called
        // before any manager is built.
        Method set = managerClass(screen).getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        set.invoke(null, playlist);
    }

    private static ServiceController<IntentService> manager(String screen, Intent intent)
            throws ClassNotFoundException {
        // create runs onCreate only; the intent becomes the service's intent but onStartCommand is
        // not called, so nothing is queued.
        return Robolectric.buildService(managerClass(screen), intent).create();
    }

    /** Hands the intent to onHandleIntent on this thread, as the worker thread would. */
    private static void handle(ServiceController<IntentService> controller, Intent intent)
            throws Exception {
        // getDeclaredMethod looks only at the manager class itself, so each manager must declare
        // its own onHandleIntent; setAccessible opens the protected method to reflection.
        Method onHandleIntent = controller.get().getClass()
                .getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(controller.get(), intent);
        // Destroying after every intent gives each runManager call a fresh service.
        controller.destroy();
    }

    private static void runManager(String screen, Intent intent) throws Exception {
        handle(manager(screen, intent), intent);
    }
}
