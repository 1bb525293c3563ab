package com.telbevik.lovelyzsongs;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the JSON file FILENAME in the app's files directory (written by
 * AudioCacheSaver), one request at a time on the worker thread. It answers with
 * AudioCacheLoader.broadcast.LOADED{FILENAME, AUDIO_CACHE}, where a missing file gives an empty
 * map, or ERROR{FILENAME} when the file cannot be read or parsed. The protocol also has
 * CANCELLED{FILENAME}, but nothing asks this service to cancel.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.telbevik.lovelyzsongs.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.telbevik.lovelyzsongs.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent result;
        try {
            AudioCacheMap map = load(filename);
            result = new Intent(BROADCAST + "LOADED");
            result.putExtra("com.telbevik.lovelyzsongs.extra.AUDIO_CACHE", map);
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(BROADCAST + "ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }

    private AudioCacheMap load(String filename) throws IOException, JSONException {
        FileInputStream in;
        try {
            in = openFileInput(filename);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap();
        }
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                text.write(buffer, 0, count);
            return AudioCacheMap.fromJson(new JSONObject(text.toString("UTF-8")));
        } finally {
            in.close();
        }
    }
}
