package com.telbevik.lovelyzsongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore as that kind of sound and makes it the default sound of the type. Broadcasts
 * RINGTONE_SET when done, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /** The AudioItem (Parcelable) to copy. */
    public static final String AUDIO_ITEM = "com.telbevik.lovelyzsongs.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's asset folder, for bundled tracks. */
    public static final String AUDIO_FOLDER = "com.telbevik.lovelyzsongs.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = "com.telbevik.lovelyzsongs.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.telbevik.lovelyzsongs.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.telbevik.lovelyzsongs.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.telbevik.lovelyzsongs.SetRingtoneService.ERROR_MESSAGE";

    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            Uri soundUri = saveSound(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            Intent done = new Intent(RINGTONE_SET);
            done.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            Intent error = new Intent(ERROR);
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra(ERROR_MESSAGE, e.toString());
            sendBroadcast(error);
        }
    }

    /**
     * Copies the track into the public folder of the sound type, under the name of its uri's
     * last segment, and adds it to the MediaStore as that kind of sound. From Android 10 the
     * MediaStore owns the shared folders: the row is added first and the audio written through
     * it. Before, the file is written to the folder and added by its path; without a row its
     * file uri is returned. A partial copy is deleted.
     */
    private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
            Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try {
                copyAudio(item, folder, resolver.openOutputStream(soundUri));
            } catch (IOException e) {
                resolver.delete(soundUri, null, null);
                throw e;
            }
            return soundUri;
        }

        File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        dir.mkdirs();
        File file = new File(dir, name);
        try {
            copyAudio(item, folder, new FileOutputStream(file));
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Uri soundUri = resolver.insert(
                MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        return soundUri != null ? soundUri : Uri.fromFile(file);
    }

    /**
     * Writes the track's audio to out and closes it.
     */
    private void copyAudio(AudioItem item, String folder, OutputStream out) throws IOException {
        try {
            InputStream in = openAudio(item, folder);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        } finally {
            out.close();
        }
    }

    /**
     * The track's audio: a bundled asset under the playlist folder, a downloadable URL, or a
     * file path on the device.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = folder != null && folder.length() > 0 ?
                    folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        if (item.isRemote()) {
            URLConnection connection = new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return connection.getInputStream();
        }
        return new FileInputStream(item.uri);
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * From the file name's extension; tracks without a known one are taken as MP3.
     */
    private static String getMimeType(String name) {
        int dot = name.lastIndexOf('.');
        String mimeType = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(dot + 1).toLowerCase(java.util.Locale.US)) : null;
        return mimeType != null ? mimeType : "audio/mpeg";
    }
}
