/*
 * Robolectric tests that drive AudioCacheService by calling onStartCommand directly with action
 * intents. One receiver records every cache broadcast into a list. Robolectric only records the
 * services the cache starts; runNextStarted pops each one and runs it, then await idles the main
 * looper until the matching broadcast arrives. A local HttpServer answers /song.mp3 with SONG as
 * audio and /page.mp3 with an HTML page, giving one download that succeeds and one that fails.
 */
package com.telbevik.lovelyzsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telbevik.lovelyzsongs.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioCacheService's jobs, with the test playing the system's part for the services it
 * starts (FileDownloader, AudioCacheLoader, AudioCacheSaver) and a file server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.telbevik.lovelyzsongs.AudioCache.action.";
    private static final String BROADCAST = "com.telbevik.lovelyzsongs.AudioCache.broadcast.";
    private static final String EXTRA = "com.telbevik.lovelyzsongs.extra.";
    /**
     * Only compared byte for byte with the downloaded file; nothing here reads it as audio.
     */
    private static final byte[] SONG = "ID3 not really an mp3".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final List<ServiceController<? extends Service>> helpers = new ArrayList<>();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Raised before every command so each one gets a new start id, as the system would give.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> answer(exchange, "audio/mpeg", SONG));
        server.createContext("/page.mp3",
                exchange -> answer(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(BROADCAST + name);
        // An intent matches only if all its categories are in the filter, so this lets broadcasts
        // carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Created but never started through the controller; each test feeds commands to
        // onStartCommand itself.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        for (ServiceController<? extends Service> helper : helpers)
            helper.destroy();
    }

    @Test
    public void downloadLandsInCacheThenDeleteRemovesIt() throws Exception {
        String uri = url("/song.mp3");
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true), 0, ++startId);
        // The cache's start of FileDownloader is only recorded; running it here is what performs
        // the download.
        runNextStarted(FileDownloader.class);
        Intent downloaded = await("DOWNLOADED");
        String path = service.getPath(uri);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertTrue(path.startsWith(app.getFilesDir().getPath()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.getItem(uri).downloaded);
        // The status broadcasts arrive in the order the entry passed through those states.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());

        start("DOWNLOAD", "FROM_URI", uri);
        await("ALREADY_IN_CACHE");
        // A uri already in the cache is answered at once, without starting any helper service.
        assertNull(shadowOf(app).getNextStartedService());

        start("DELETE", "FROM_URI", uri);
        await("DELETED");
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(uri).downloaded);
        assertEquals(CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void cancelRightAfterQueuingReachesTheDownloader() {
        String uri = url("/song.mp3");
        start("DOWNLOAD", "FROM_URI", uri);
        service.cancelDownload(uri);
        // Cancelling before the downloader has run leaves the entry QUEUED; the cancel is passed
        // on as a second start of FileDownloader.
        assertEquals(CacheState.QUEUED, service.getStatus(uri));
        shadowOf(app).getNextStartedService(); // the download request
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.telbevik.lovelyzsongs.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(uri, cancel.getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void failuresLeaveNoFileAndNoCrash() throws Exception {
        String page = url("/page.mp3");
        start("DOWNLOAD", "FROM_URI", page);
        runNextStarted(FileDownloader.class);
        await("ERROR");
        assertEquals(CacheState.ERROR, service.getStatus(page));
        assertFalse(new File(service.getPath(page)).exists());
        // Neither the final file nor the temporary download file may remain after the failed
        // download.
        assertFalse(new File(service.getTempPath(page)).exists());

        // A delete whose result arrives after the service is gone.
        File file = new File(app.getFilesDir(), "gone.mp3");
        Files.write(file.toPath(), SONG);
        // The entry is set up directly, so the delete has a file to remove without a download
        // first.
        service.setPath("gone", file.getPath());
        service.setDownloaded("gone", true);
        // This executor makes the task's background work run inline. The main looper is idled only
        // after destroy, so whatever the task posts back arrives after the service is gone.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start("DELETE", "FROM_URI", "gone");
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());

        // Without a network nothing is queued.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        start("DOWNLOAD", "FROM_URI", url("/song.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.contains(url("/song.mp3")));
    }

    @Test
    public void cacheFilesSaveLoadAndSwitch() throws Exception {
        service.selectCache("a.dat");
        // Loading a.dat must end in LOADED even before this test has saved anything under that
        // name.
        runNextStarted(AudioCacheLoader.class);
        await("LOADED");
        service.setPath("u", "/somewhere/u.mp3");
        service.setDownloaded("u", true);
        service.setStatus("u", CacheState.PAUSED);
        service.setProgress("u", 1234);

        start("SAVE_CACHE", "FILENAME", "a.dat");
        runNextStarted(AudioCacheSaver.class);
        await("SAVED");
        // These changes after the save must be undone by loading a.dat again, which shows the
        // values come from the file.
        service.setProgress("u", 0);
        service.setStatus("u", CacheState.STOPPED);
        start("LOAD_CACHE", "FILENAME", "a.dat");
        runNextStarted(AudioCacheLoader.class);
        await("LOADED");
        CacheItem item = service.getItem("u");
        assertEquals("/somewhere/u.mp3", item.path);
        assertTrue(item.downloaded);
        assertEquals(CacheState.PAUSED, item.state);
        assertEquals(1234, item.progress);
        // Clearing first means only the next change is counted: after a load the entry still
        // reports a status change, exactly once.
        received.clear();
        service.setStatus("u", CacheState.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("QUEUED"), statuses());

        service.selectCache("b.dat");
        // Switching caches first saves the current file under its old name, then loads the new
        // one.
        Intent save = runNextStarted(AudioCacheSaver.class);
        assertEquals("a.dat", save.getStringExtra(EXTRA + "FILENAME"));
        await("SAVED");
        Intent load = runNextStarted(AudioCacheLoader.class);
        assertEquals("b.dat", load.getStringExtra(EXTRA + "FILENAME"));
        await("LOADED");
        // After loading b.dat, the entries of a.dat are no longer held.
        assertFalse(service.contains("u"));
    }

    private String url(String path) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + path;
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The fixed content length equals the body, so the client reads exactly these bytes and
        // the response ends cleanly.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Hands the service an AudioCache command as the screens send it. */
    private void start(String action, String extra, String value) {
        Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class);
        service.onStartCommand(intent.putExtra(EXTRA + extra, value), 0, ++startId);
    }

    /**
     * Starts the next service the cache started, as the system would: from a parcelled copy of
     * the intent, with the app's class loader for its extras.
     */
    private Intent runNextStarted(Class<? extends Service> expected) {
        // Takes the oldest recorded start, so calls must follow the order in which the cache
        // started services.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The round trip through a Parcel gives the helper a copy, as across processes, so extras
        // that do not survive parcelling fail here too.
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without the app's class loader, Parcelable extras of app classes in the copy could not
        // be unparcelled.
        copy.setExtrasClassLoader(expected.getClassLoader());
        // Flags 0 and start id 1; the controller is kept so tearDown can destroy the service.
        helpers.add(Robolectric.buildService(expected, copy).create().startCommand(0, 1));
        return copy;
    }

    /** Runs the main looper until the cache broadcasts the action; bounded to 10 s. */
    private Intent await(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling runs everything posted to the main looper, which is where broadcasts reach
            // the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < received.size(); i++)
                if ((BROADCAST + name).equals(received.get(i).getAction()))
                    return received.remove(i);
            // Work off the main thread, such as a download, may still be running, so the loop
            // waits briefly before looking again.
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " broadcast");
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        // Collects the STATUS extra of each status broadcast still in received, in arrival order.
        for (Intent intent : received)
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction()))
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        return statuses;
    }
}
