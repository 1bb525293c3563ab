package com.telbevik.lovelyzsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map as JSON to the file FILENAME in the app's files directory, one
 * request at a time on the worker thread, and answers with AudioCacheSaver.broadcast.SAVED{FILENAME}
 * or ERROR{FILENAME} (no map, or the file cannot be written). The protocol also has
 * CANCELLED{FILENAME}, but nothing asks this service to cancel.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.telbevik.lovelyzsongs.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.telbevik.lovelyzsongs.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra("com.telbevik.lovelyzsongs.extra.AUDIO_CACHE");
        Intent result;
        try {
            byte[] json = map.toJson().toString().getBytes("UTF-8");
            FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json);
            } finally {
                out.close();
            }
            result = new Intent(BROADCAST + "SAVED");
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(BROADCAST + "ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
