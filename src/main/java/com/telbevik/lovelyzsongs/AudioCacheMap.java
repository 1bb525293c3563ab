package com.telbevik.lovelyzsongs;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbevik.lovelyzsongs.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: track uri → CacheItem. Downloaded files go into the folder "audio_cache" of
 * the app's files directory. Every method is synchronized, because the screens' background tasks
 * use the map while the main thread changes it. The listener is told about every status change
 * (outside the lock); it is not parcelled or saved.
 */
public class AudioCacheMap implements CacheClient, Parcelable {
    /**
     * Placeholder for "no map"; compared by identity.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private static final String FOLDER_NAME = "audio_cache";

    private final Map<String, CacheItem> items = new HashMap<>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * The cache folder, or null while the app context cannot be found.
     */
    static File cacheFolder() {
        Context context = NetworkState.getAppContext();
        return context != null ? new File(context.getFilesDir(), FOLDER_NAME) : null;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    @Override
    public String getCacheFolder() {
        File folder = cacheFolder();
        return folder != null ? folder.getPath() : "";
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uri, int playbackPos) {
        CacheItem item = items.get(uri);
        if (item != null)
            item.progress = playbackPos;
    }

    @Override
    public void setItemStatus(String uri, int progress, CacheState status) {
        StatusListener changed;
        synchronized (this) {
            CacheItem item = getOrCreate(uri);
            item.progress = progress;
            changed = changeState(item, status);
        }
        if (changed != null)
            changed.onStatusChanged(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheState status) {
        StatusListener changed;
        synchronized (this) {
            changed = changeState(getOrCreate(uri), status);
        }
        if (changed != null)
            changed.onStatusChanged(uri, status);
    }

    /**
     * Also sets the path the downloader writes to before the file is complete.
     */
    @Override
    public synchronized void setPath(String uri, String filePath) {
        CacheItem item = getOrCreate(uri);
        item.path = filePath;
        item.tempPath = FileDownloader.getTempPath(filePath);
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = items.get(uri);
        if (item != null)
            item.downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheState.NONE;
    }

    @Override
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    @Override
    public synchronized String getTempPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.tempPath : "";
    }

    /**
     * The uri's hash code in hex, then the last 64 characters at most of its last path segment
     * (query and fragment dropped) with every character other than letters, digits, '.', '-' and
     * '_' replaced by '_', so the file keeps its extension.
     */
    @Override
    public String generatePath(String uri) {
        String name = uri.split("[?#]", 2)[0];
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64)
            name = name.substring(name.length() - 64);
        return new File(getCacheFolder(), String.format("%08x-%s", uri.hashCode(), name)).getPath();
    }

    private CacheItem getOrCreate(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Sets the state; returns the listener to tell when the state really changed, else null.
     */
    private StatusListener changeState(CacheItem item, CacheState status) {
        if (item.state == status)
            return null;
        item.state = status;
        return listener;
    }

    /**
     * The entries as {"items": [{"uri", "path", "tempPath", "progress", "downloaded", "state"}]}.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("uri", entry.getKey());
            json.put("path", item.path);
            json.put("tempPath", item.tempPath);
            json.put("progress", item.progress);
            json.put("downloaded", item.downloaded);
            json.put("state", item.state.name());
            array.put(json);
        }
        return new JSONObject().put("items", array);
    }

    /**
     * Reads what toJson wrote. An unknown state name throws IllegalArgumentException.
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = entry.optString("path", "");
            item.tempPath = entry.optString("tempPath", "");
            item.progress = entry.getInt("progress");
            item.downloaded = entry.getBoolean("downloaded");
            item.state = CacheState.valueOf(entry.getString("state"));
            map.items.put(entry.getString("uri"), item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeString(item.tempPath);
            dest.writeInt(item.progress);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int size = source.readInt();
            for (int i = 0; i < size; i++) {
                String uri = source.readString();
                CacheItem item = new CacheItem();
                item.path = source.readString();
                item.tempPath = source.readString();
                item.progress = source.readInt();
                item.downloaded = source.readInt() != 0;
                item.state = CacheState.valueOf(source.readString());
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
