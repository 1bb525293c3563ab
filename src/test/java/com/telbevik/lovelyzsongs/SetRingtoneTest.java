/*
 * Drives a screen's row context menu to set a track as alarm, notification sound or ringtone, and
 * checks what follows, with a fresh ScreenHarness per screen. The app-op and storage grants are
 * set before a screen launches, and decide whether the menu choice goes straight to
 * SetRingtoneService or first through the settings page and permission dialogs. The service intent
 * is taken from the harness's otherStarted list and then run by building the service and calling
 * onHandleIntent directly, so its work finishes before the assertions. Results are read back
 * through RingtoneManager's default URIs, MediaStore rows and the application's broadcast intents.
 */
package com.telbevik.lovelyzsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * A row's context menu sets its track as ringtone, notification sound or alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {


    @Before
    public void setUp() {
        // Runs before every test, so each one starts with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The entry titled titleRes of the menu the row's long press builds. */
    private static MenuItem contextItem(ScreenHarness harness, int row, int titleRes) {
        // Builds the menu as a long press would, by asking the row's view to fill it; entries are
        // matched by their shown title.
        ContextMenuBuilder menu = new ContextMenuBuilder(harness.app);
        harness.list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (harness.app.getString(titleRes).equals(menu.getItem(i).getTitle().toString()))
                return menu.getItem(i);
        }
        // No entry with that title, which the live-stream test uses to show that the ringtone
        // entry is absent.
        return null;
    }

    /** The "modify system settings" grant, as the system settings page switches it. */
    private static void setCanWriteSettings(ScreenHarness harness, boolean allowed) {
        // Allowed maps to MODE_ALLOWED and denied to MODE_ERRORED, both for this process's uid and
        // the app's package.
        shadowOf(harness.app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), harness.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Presses OK on the dialog on screen. */
    private static void clickOk() {
        // button1 is the positive button of the latest dialog; idling afterwards runs whatever the
        // click posted to the main looper.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmSoundCopiesTheAssetAndMakesItTheDefault() throws Exception {
        // Each screen gets its own harness, so grants and started intents don't carry over between
        // screens.
        for (String screen : ScreenHarness.SCREENS) {
            ScreenHarness harness = new ScreenHarness();
            // With the settings grant and storage permission both in place before launch,
            // selecting the entry is expected to start the service without any dialog.
            setCanWriteSettings(harness, true);
            shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity activity = harness.launch(screen);

            // Row 1, so the asset compared below is entry 1 of the screen's track files.
            activity.onContextItemSelected(
                    contextItem(harness, 1, R.string.audio_context_menu_alarm_sound));
            // harness.idle moves the started SetRingtoneService intent into otherStarted, since it
            // is not an AudioService intent.
            harness.idle();
            // The last entry is the intent started most recently.
            Intent intent = harness.otherStarted.get(harness.otherStarted.size() - 1);
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());

            // Calling onHandleIntent directly runs the copy on the test thread, so the copy and
            // its MediaStore row exist on return.
            Robolectric.buildService(SetRingtoneService.class, intent).create().get()
                    .onHandleIntent(intent);
            harness.idle();

            // Looks the array up by name; for Audio306324 that is Audio306324_track_files, entry
            // 1.
            String asset = activity.getResources().getStringArray(
                    activity.getResources().getIdentifier(screen + "_track_files", "array",
                            activity.getPackageName()))[1];
            // The default alarm URI must point at the MediaStore row the service made.
            Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(harness.app,
                    RingtoneManager.TYPE_ALARM);
            ContentResolver resolver = harness.app.getContentResolver();
            // Column order fixes the reads below: DATA at 0, DISPLAY_NAME at 1, IS_ALARM at 2.
            String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.Audio.AudioColumns.IS_ALARM};
            File copy;
            try (Cursor row = resolver.query(alarm, columns, null, null, null)) {
                assertTrue(row.moveToFirst());
                copy = new File(row.getString(0));
                assertEquals(asset, row.getString(1));
                assertEquals(1, row.getInt(2));
            }
            // The copy must sit in a folder named after Environment.DIRECTORY_ALARMS.
            assertEquals(Environment.DIRECTORY_ALARMS, copy.getParentFile().getName());
            try (InputStream in = harness.app.getAssets().open(asset)) {
                // The copy must match the asset byte for byte.
                assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
            }
            // The last broadcast must carry RINGTONE_SET.
            assertEquals(SetRingtoneService.RINGTONE_SET,
                    shadowOf(harness.app).getBroadcastIntents().get(
                            shadowOf(harness.app).getBroadcastIntents().size() - 1).getAction());
            harness.controller.pause().stop().destroy();
        }
    }

    @Test
    public void writeSettingsThenStoragePermissionLeadToTheService() throws Exception {
        for (String screen : ScreenHarness.SCREENS) {
            ScreenHarness harness = new ScreenHarness();
            // Starts with the settings grant denied and storage permission not granted, so both
            // must be obtained through the screen.
            setCanWriteSettings(harness, false);
            Activity activity = harness.launch(screen);
            // With the rationale flag set, the test expects an explanation dialog before the
            // storage request, which the second clickOk dismisses.
            shadowOf(harness.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

            activity.onContextItemSelected(
                    contextItem(harness, 2, R.string.audio_context_menu_alarm_sound));
            // OK on the first dialog is expected to open the system settings page for a result.
            clickOk();
            ShadowActivity.IntentForResult page =
                    shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
            assertEquals("package:" + activity.getPackageName(), page.intent.getDataString());
            // The request code the screen used when it started the settings page.
            assertEquals(50, page.requestCode);

            // The grant is switched on before the result arrives, as if the user had allowed it on
            // that page.
            setCanWriteSettings(harness, true);
            // The page reports RESULT_CANCELED; the test expects the flow to continue only because
            // the app-op now reads allowed.
            shadowOf(activity).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
            clickOk();
            ShadowActivity.PermissionsRequest request =
                    shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    request.requestedPermissions);
            // Answers with the screen's own request code and permissions, granting storage.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            harness.idle();

            Intent intent = harness.otherStarted.get(harness.otherStarted.size() - 1);
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            // The intent carries the row's AudioItem and the ringtone type; the -1 default makes a
            // missing type extra fail the check.
            AudioItem item = intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM);
            // rowTitles().get(2) is the title shown in row 2, the row whose menu was used.
            assertEquals(harness.rowTitles().get(2), item.title);
            assertEquals(RingtoneManager.TYPE_ALARM,
                    intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
            harness.controller.pause().stop().destroy();
        }
    }

    @Test
    public void liveStreamIsRefusedAndRingtoneNeedsTelephony() throws Exception {
        // Paired with SCREENS by index, so ids[i] is the playlist id of SCREENS[i].
        String[] ids = {"Audio306324/playlist_788859_702461_306324",
                "Audio306329/playlist_788859_702461_306329",
                "Audio306335/playlist_788859_702461_306335"};
        for (int i = 0; i < ScreenHarness.SCREENS.length; i++) {
            ScreenHarness harness = new ScreenHarness();
            setCanWriteSettings(harness, true);
            shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // A phone type of none stands for a device without telephony, where the ringtone entry
            // is expected to be missing.
            shadowOf(harness.app.getSystemService(TelephonyManager.class))
                    .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            // The service already holds this screen's playlist, now with a live stream in it.
            harness.service.setPlaylist(new Playlist.PlaylistExpander(ids[i], "Radio").expand(
                    new String[] {"http://radio.invalid/stream"}, new String[] {"Radio"},
                    new String[] {""}, new String[] {"live"}).build());
            // Launched after setPlaylist, so the screen finds its row 0 already a live stream.
            Activity activity = harness.launch(ScreenHarness.SCREENS[i]);
            // Count before the menu choice, so a started service would show as a larger size.
            int started = harness.otherStarted.size();

            assertNull(contextItem(harness, 0, R.string.audio_context_menu_ringtone));
            activity.onContextItemSelected(
                    contextItem(harness, 0, R.string.audio_context_menu_notification_sound));
            harness.idle();
            // The toast names the refused kind through the notification_sound string passed as the
            // format argument.
            assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                    activity.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());
            // Same size as before: no service was started for the live stream.
            assertEquals(started, harness.otherStarted.size());
            harness.controller.pause().stop().destroy();
        }
    }

    @Test
    public void remoteTrackIsDownloadedAndAFailedDownloadLeavesNoSound() throws Exception {
        // The body the local server sends for /bell.mp3.
        byte[] bell = "ID3 bell".getBytes("US-ASCII");
        // Port 0 lets the system choose a free port on the loopback address; the real port is read
        // back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The only path with a handler, so the request for /gone.mp3 gets no file.
        server.createContext("/bell.mp3", exchange -> {
            // The declared length equals the body length, so the response is complete after the
            // write.
            exchange.sendResponseHeaders(200, bell.length);
            exchange.getResponseBody().write(bell);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Application app = RuntimeEnvironment.getApplication();
            ContentResolver resolver = app.getContentResolver();

            // First run: downloads the track and makes it the default notification sound.
            setSound(base + "/bell.mp3");
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app,
                    RingtoneManager.TYPE_NOTIFICATION);
            // Reading through the content resolver must give back exactly the bytes served.
            try (InputStream in = resolver.openInputStream(sound)) {
                assertArrayEquals(bell, in.readAllBytes());
            }

            // Second run with a path that has no file, so the download fails.
            setSound(base + "/gone.mp3");
            // The failure is reported as the last broadcast, an ERROR with a message.
            Intent error = shadowOf(app).getBroadcastIntents().get(
                    shadowOf(app).getBroadcastIntents().size() - 1);
            assertEquals(SetRingtoneService.ERROR, error.getAction());
            assertNotNull(error.getStringExtra(SetRingtoneService.ERROR_MESSAGE));
            // The default stays the sound set by the first run.
            assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app,
                    RingtoneManager.TYPE_NOTIFICATION));
            // No MediaStore row named gone.mp3 is left behind by the failed download.
            try (Cursor rows = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {"gone.mp3"}, null)) {
                assertEquals(0, rows.getCount());
            }
        } finally {
            // Stops the server without waiting, even when an assertion failed.
            server.stop(0);
        }
    }

    /** Runs SetRingtoneService on a remote track as the notification sound. */
    private static void setSound(String url) {
        // No screen is involved: the intent is built here with a REMOTE AudioItem for the URL and
        // the notification type.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(url, "Bell", null,
                        AudioItem.TrackType.REMOTE))
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        // Runs synchronously on the test thread, so the effects are checked right after this call
        // returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get()
                .onHandleIntent(intent);
    }
}
