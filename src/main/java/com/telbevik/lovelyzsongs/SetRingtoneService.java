package com.telbevik.lovelyzsongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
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
            File file = copyAudio(item, folder, type);
            Uri soundUri = addToMediaStore(file, item, type);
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
     * last segment. A partial copy is deleted.
     */
    private File copyAudio(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name != null ? name : item.title);

        InputStream in = openAudio(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * The track's audio: a bundled asset under the playlist folder, a downloadable URL, or a
     * local file (a path, or a file: or content: uri).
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
        Uri uri = Uri.parse(item.uri);
        if (uri.getScheme() == null) {
            return new FileInputStream(item.uri);
        }
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + item.uri);
        }
        return in;
    }

    /**
     * Marks the file in the MediaStore as a sound of the type: updates its row when the file is
     * already known (set before, or indexed when it was written), otherwise inserts one.
     * Without a row the file's own uri is returned.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri soundUri = null;
        Cursor cursor = resolver.query(contentUri, new String[] { BaseColumns._ID },
                MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    soundUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        if (soundUri != null) {
            resolver.update(soundUri, values, null, null);
        } else {
            values.put(MediaStore.MediaColumns.DATA, path);
            soundUri = resolver.insert(contentUri, values);
        }
        return soundUri != null ? soundUri : Uri.fromFile(file);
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
     * From the file's extension; tracks without a known one are taken as MP3.
     */
    private static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mimeType = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(dot + 1).toLowerCase(java.util.Locale.US)) : null;
        return mimeType != null ? mimeType : "audio/mpeg";
    }
}
