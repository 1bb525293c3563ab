/*
 * Runs an Android service that owns an in-memory audio cache map and coordinates three helper
 * services (a loader and a saver for cache files, and a file downloader) through start intents and
 * result broadcasts. Callers reach it through a binder or through action intents in
 * onStartCommand, which lead to download, deleteFile, cancelDownload, loadCache and saveCache.
 * Each helper reports back by broadcast to one of three inner receivers, which update the map and
 * re-announce the outcome as AudioCache broadcasts. The cache map and the loaded, loading, saving
 * and pending file names are shared by all of these paths. Switching cache files is ordered: the
 * loaded file is saved first, and the pending file is loaded only once the saver reports a result.
 */
package com.telbevik.lovelyzsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.telbevik.lovelyzsongs.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Every CacheClient accessor forwards to the current cache map. Each one falls back to an empty or
 * default value when the map is null, which is the case after onDestroy, so late callers get
 * defaults instead of an exception.
 */
public class AudioCacheService extends Service implements CacheClient {
    /**
     * Set when the loader service is started and cleared when a result for loadingFile arrives or
     * a receiver is registered or unregistered.
     */
    private boolean loading;
    /**
     * loadedFile names the file whose map is current and is set only by a LOADED result, so an
     * empty value means nothing is loaded yet. loadingFile and savingFile name the file with a
     * request in flight. Receivers drop results for any other name, and loadCache and saveCache
     * refuse to restart the same name while it is recorded.
     */
    private String loadedFile = "",
                   loadingFile,
                   savingFile;
    /**
     * Cache file to load once the currently loaded one has been saved.
     */
    private String pendingFile = "";
    /**
     * Set when the saver service is started and cleared when a result for savingFile arrives or
     * the saver receiver is registered or unregistered.
     */
    private boolean saving;
    /**
     * Begins as a fresh map, is replaced by the map parcelled back from the loader, and is set to
     * null in onDestroy.
     */
    private CacheClient cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    /**
     * A single extra observer: each setListener call replaces it, and it is notified after the
     * STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener listener;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, which
     * prevents a second registration, and is unregistered and nulled in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    public AudioCacheService() {
    }

    /**
     * From API 33 a runtime-registered receiver must declare whether other apps may reach it, and
     * RECEIVER_NOT_EXPORTED refuses their broadcasts. Older platforms lack the three-argument
     * overload, so the plain call is used there.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Sends the whole map, as a parcelable extra, to the AudioCacheSaver service together with the
     * target name. Null or empty names, a null map and a name already being saved are ignored, so
     * repeated requests during one save collapse into one. The cast requires the map to be an
     * AudioCacheMap. The result returns to AudioCacheSaverReceiver, which matches it against
     * savingFile.
     */
    private void saveCache(String filename) {
        if (null != filename && filename.length() > 0
                && null != cache && !filename.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            saverIntent.putExtra("com.telbevik.lovelyzsongs.extra.AUDIO_CACHE",
                    (AudioCacheMap) cache);
            saverIntent.putExtra("com.telbevik.lovelyzsongs.extra.FILENAME", filename);
            saving = true;
            // Recorded before startService so that the result broadcast can be matched even if it
            // arrives quickly.
            savingFile = filename;
            startService(saverIntent);
        }
    }

    @Override
    public final CacheItem getItem(String uri) {
        return null != cache ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        return null != cache ? cache.getCacheFolder() : "";
    }

    /**
     * Only stores the observer; the map's own listener, attached in onCreate and after each load,
     * calls it.
     */
    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (null != cache)
            cache.setProgress(uri, progress);
    }

    @Override
    public final void setItemStatus(String uri, int progress, CacheState status) {
        if (null != cache)
            cache.setItemStatus(uri, progress, status);
    }

    @Override
    public final void setStatus(String uri, CacheState status) {
        if (null != cache)
            cache.setStatus(uri, status);
    }

    @Override
    public final void setPath(String uri, String filePath) {
        if (null != cache)
            cache.setPath(uri, filePath);
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (null != cache)
            cache.setDownloaded(uri, downloaded);
    }

    /**
     * Returns true when a usable cached copy exists or a download was started. Returns false for a
     * null map, a null or empty uri, or no network with no usable copy. For example, with
     * overwrite false and an existing cached file, the result is READY plus an ALREADY_IN_CACHE
     * broadcast and no network is needed. If the file behind a cached entry is gone, the code
     * falls through to a fresh download.
     */
    public final boolean download(String fromUri, boolean overwrite,
                                  boolean playback) {
        if (null != cache && null != fromUri && fromUri.length() > 0) {
            // With overwrite true the cache check is skipped and a new download always follows
            // when the network is up.
            if (!overwrite && cache.isCached(fromUri)) {
                String filePath = cache.getPath(fromUri);
                File audioFile = new File(filePath);
                if (audioFile.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent downloaded = new Intent();
                    downloaded.setAction("com.telbevik.lovelyzsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra("com.telbevik.lovelyzsongs.extra.FROM_URI", fromUri);
                    downloaded.putExtra("com.telbevik.lovelyzsongs.extra.TO_PATH", filePath);
                    downloaded.putExtra("com.telbevik.lovelyzsongs.extra.AUTOPLAY", playback);
                    sendBroadcast(downloaded);
                    return true;
                }
            }
            // The network is checked only here, so an existing cached copy is served even when
            // offline.
            if(NetworkState.isAvailable()){
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The result of mkdirs is not checked; it also returns false when the folder
                // already exists.
                File cacheFolder = new File(cache.getCacheFolder());
                cacheFolder.mkdirs();
                // The path is generated and stored before the downloader starts, so TO_PATH,
                // getPath and the later receiver messages all name the same file.
                String toPath = cache.generatePath(fromUri);
                cache.setPath(fromUri, toPath);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.telbevik.lovelyzsongs.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.telbevik.lovelyzsongs.extra.TO_PATH",
                        cache.getPath(fromUri));
                downloaderIntent.putExtra("com.telbevik.lovelyzsongs.extra.ACCEPT_HEADER",
                        "audio/*");
                downloaderIntent.putExtra("com.telbevik.lovelyzsongs.extra.AUTOPLAY",
                        playback);
                downloaderIntent.putExtra("com.telbevik.lovelyzsongs.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.telbevik.lovelyzsongs.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(downloaderIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * A generic error with an empty FILE extra and no message. It is used for loader and saver
     * failures and for downloader errors that carry no message text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.telbevik.lovelyzsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telbevik.lovelyzsongs.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name, so a receiver can rebuild it with
     * CacheState.valueOf.
     */
    final void broadcastStatusChange(String uri, CacheItem.CacheState status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.telbevik.lovelyzsongs.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.telbevik.lovelyzsongs.extra.STATUS", status.name());
        statusIntent.putExtra("com.telbevik.lovelyzsongs.extra.FILE", uri);
        sendBroadcast(statusIntent);
    }

    @Override
    public final boolean contains(String uri) {
        return null != cache && cache.contains(uri);
    }

    @Override
    public final boolean isCached(String uri) {
        return null != cache && cache.isCached(uri);
    }

    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        return null != cache ? cache.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(String uri) {
        return null != cache ? cache.getPath(uri) : "";
    }

    @Override
    public final String getTempPath(String uri) {
        return null != cache ? cache.getTempPath(uri) : "";
    }

    @Override
    public final String generatePath(String uri) {
        return null != cache ? cache.generatePath(uri) : "";
    }

    /**
     * Starts AudioCacheLoader for the named file, with the same guards as saveCache. The new map
     * arrives later in AudioCacheLoaderReceiver, and only then does loadedFile change.
     */
    final void loadCache(String filename) {
        if (null != filename && filename.length() > 0
                && null != cache && !filename.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.telbevik.lovelyzsongs.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(loaderIntent);
            // Clearing a matching pendingFile stops the saver receiver from starting the same load
            // a second time.
            if (filename.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * filename must not be null. With nothing loaded, the file is loaded at once. For example,
     * with "a.dat" loaded, selecting "b.dat" sets pendingFile to "b.dat" and saves "a.dat", and
     * any saver result for "a.dat" then loads "b.dat". Selecting "a.dat" again clears pendingFile,
     * which drops a queued switch.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (null == loadedFile
                    || loadedFile.length() == 0)
                loadCache(filename);
            else if (!filename.equals(loadedFile)) {
                pendingFile = filename;
                // If a save of loadedFile is already in flight, saveCache ignores this call, and
                // that earlier save's result still starts the pending load.
                saveCache(loadedFile);
            } else
                pendingFile = "";
        }
    }

    public final void cancelDownload(String fromUri) {
        if (null != cache && null != fromUri && fromUri.length() > 0) {
            CacheState cacheState = cache.getStatus(fromUri);
            // A queued or running download is cancelled: download() starts the downloader at
            // once, so a QUEUED item already has a request under way. Every other state leaves
            // nothing to do.
            if (cacheState == CacheState.QUEUED
                    || cacheState == CacheState.DOWNLOADING) {
                // Only the request is sent here; the item's status becomes CANCELLED later, when
                // the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
                Intent msg = new Intent(
                        "com.telbevik.lovelyzsongs.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                msg.putExtra("com.telbevik.lovelyzsongs.extra.FROM_URI", fromUri);
                startService(msg);
            }
        }
    }

    /**
     * Returns true whenever the uri is cached and the network is available, even if the stored
     * path is empty or the file is already gone; otherwise it returns false. An existing file is
     * deleted asynchronously and the outcome is reported by broadcast. A missing file is marked
     * not downloaded and READY at once, and no DELETED broadcast is sent.
     */
    public final boolean deleteFile(final String fromUri) {
        if (null != cache && null != fromUri && fromUri.length() > 0 && NetworkState.isAvailable()) {
            if (cache.isCached(fromUri)) {
                final String toPath = cache.getPath(fromUri);
                if (null != toPath && toPath.length() > 0) {
                    File file = new File(toPath);
                    if (file.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean fileDeleted) {
                                if (null == cache) // the service was destroyed meanwhile
                                    return;
                                // On success the item is marked not downloaded and set back to
                                // READY, which also triggers STATUS_CHANGE through the map's
                                // listener, and then DELETED is sent with the uri and the path. On
                                // failure a localized message naming the path goes out as ERROR.
                                if (fileDeleted) {
                                    cache.setDownloaded(fromUri, false /* downloaded */);
                                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                    Intent deletedIntent = new Intent();
                                    deletedIntent.setAction("com.telbevik.lovelyzsongs.AudioCache.broadcast.DELETED");
                                    deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    deletedIntent.putExtra("com.telbevik.lovelyzsongs.extra.FROM_URI", fromUri);
                                    deletedIntent.putExtra("com.telbevik.lovelyzsongs.extra.TO_PATH", toPath);
                                    sendBroadcast(deletedIntent);
                                } else {
                                    String errMsg = getString(R.string.unable_to_delete_file, toPath);
                                    Intent errorIntent = new Intent();
                                    errorIntent.setAction("com.telbevik.lovelyzsongs.AudioCache.broadcast.ERROR");
                                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    errorIntent.putExtra("com.telbevik.lovelyzsongs.extra.ERROR_MESSAGE", errMsg);
                                    errorIntent.putExtra("com.telbevik.lovelyzsongs.extra.FILE", fromUri);
                                    sendBroadcast(errorIntent);
                                }
                            }
                        });

                        // Deletion runs off the calling thread, and the callback above handles the
                        // outcome.
                        deleteTask.execute(toPath);
                    } else {
                        cache.setDownloaded(fromUri, false /* downloaded */);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * In the shown code this is used only for cancelled loads and saves, so the FILENAME extra
     * holds a cache file name; download cancellations change only the item status.
     */
    final void broadcastCancelled(String fromUri) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.telbevik.lovelyzsongs.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.telbevik.lovelyzsongs.extra.FILENAME", fromUri);
        sendBroadcast(cancelledIntent);
    }

    /**
     * Each bind returns a new binder that wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Replaces a null map or the EMPTY map with a fresh one, attaches the status forwarder, and
     * registers each receiver not already registered.
     */
    @Override
    public void onCreate() {
        if (null == cache
                || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Each status change is broadcast first and then passed to the observer set through
        // setListener.
        cache.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheState status) {
                broadcastStatusChange(uri, status);
                if (null != listener)
                    listener.onStatusChanged(uri, status);
            }
        });

        if (null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter("com.telbevik.lovelyzsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.telbevik.lovelyzsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.telbevik.lovelyzsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telbevik.lovelyzsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver)
                registerAppReceiver(downloaderReceiver, filter);
        }
        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.telbevik.lovelyzsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.telbevik.lovelyzsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.telbevik.lovelyzsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(null != saverReceiver) {
                registerAppReceiver(saverReceiver, filter);
                // No save or load can be outstanding for a newly registered receiver, so the
                // matching state is reset.
                saving = false;
                savingFile = "";
            }
        }

        if(null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.telbevik.lovelyzsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.telbevik.lovelyzsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.telbevik.lovelyzsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(null != loaderReceiver) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * The receivers are unregistered first, so nothing here will see the result of the final save.
     * saving and savingFile are cleared before saveCache, so its duplicate guard cannot drop the
     * save of loadedFile. saveCache needs a non-null map, so it runs before the map is detached
     * and set to null, after which the forwarders return defaults.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if(null != loaderReceiver) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        saveCache(loadedFile);
        if(null != cache)
            cache.setListener(null);
        cache = null;
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing beyond the service being
     * started. START_NOT_STICKY means the system does not restart the service after killing it
     * while these commands are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.telbevik.lovelyzsongs.AudioCache.action.START")) {
        } else if (action.equals("com.telbevik.lovelyzsongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent
                    .getStringExtra("com.telbevik.lovelyzsongs.extra.FILENAME");
            // With no name given, saving and loading both use the same default cache file name.
            if (null == filename || filename.length() == 0)
                filename = "com.telbevik.lovelyzsongs_cache.dat";
            saveCache(filename);
        } else if (action.equals("com.telbevik.lovelyzsongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent
                    .getStringExtra("com.telbevik.lovelyzsongs.extra.FILENAME");
            if (null == filename || filename.length() == 0)
                filename = "com.telbevik.lovelyzsongs_cache.dat";
            loadCache(filename);
        }else if(action.equals("com.telbevik.lovelyzsongs.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.telbevik.lovelyzsongs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent
                    .getStringExtra("com.telbevik.lovelyzsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.telbevik.lovelyzsongs.extra.OVERWRITE", false);
            boolean playback = intent.getBooleanExtra("com.telbevik.lovelyzsongs.extra.AUTOPLAY", false);

            // The boolean result is ignored; a failed request shows only as the absence of any
            // later broadcast.
            download(fromUri, overwrite, playback);
        }
        else if (action.equals("com.telbevik.lovelyzsongs.AudioCache.action.DELETE")) {
            String fromUri = intent
                    .getStringExtra("com.telbevik.lovelyzsongs.extra.FROM_URI");
            deleteFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind for later binds instead of onBind.
        return true;
    }

    /**
     * Accepts loader results only for loadingFile, so results for a superseded name are ignored.
     * All three outcomes end the load, but only LOADED changes the map and loadedFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if("com.telbevik.lovelyzsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.telbevik.lovelyzsongs.extra.FILENAME");
                if(null != filename && filename.equals(loadingFile)) {
                    loadedFile = filename;
                    // The current map is replaced without being saved here; selectCache is the
                    // path that saves it before loading a different file.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.telbevik.lovelyzsongs.extra.AUDIO_CACHE");
                    if(filename.equals(pendingFile))
                        pendingFile = "";
                    // The status forwarder attached in onCreate belongs to the replaced map
                    // object, so one is attached to the new map here.
                    cache.setListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheState status) {
                            broadcastStatusChange(uri, status);
                            if(null != listener)
                                listener.onStatusChanged(uri, status);
                        }
                    });
                    Intent loadIntent = new Intent();
                    loadIntent.setAction("com.telbevik.lovelyzsongs.AudioCache.broadcast.LOADED");
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadIntent.putExtra("com.telbevik.lovelyzsongs.extra.FILENAME", filename);
                    sendBroadcast(loadIntent);
                    loading = false;
                    loadingFile = "";
                }
            } else if("com.telbevik.lovelyzsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telbevik.lovelyzsongs.extra.FILENAME");
                if(null != filename && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if("com.telbevik.lovelyzsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telbevik.lovelyzsongs.extra.FILENAME");
                if(null != filename && filename.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Saved, cancelled and failed saves all end the save and then start any pending load, so a
     * failed save does not block a switch requested through selectCache.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if("com.telbevik.lovelyzsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.telbevik.lovelyzsongs.extra.FILENAME");
                if(null != filename && filename.equals(savingFile)) {
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.telbevik.lovelyzsongs.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.telbevik.lovelyzsongs.extra.FILENAME", filename);
                    sendBroadcast(saveIntent);
                    saving = false;
                    savingFile = "";
                    if(null != pendingFile
                            && pendingFile.length() > 0) {
                        // loadCache already clears pendingFile when it starts this load, so the
                        // next line only covers the case where loadCache returns without starting,
                        // and the pending switch is then dropped.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.telbevik.lovelyzsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telbevik.lovelyzsongs.extra.FILENAME");
                if(null != filename && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if(null != pendingFile
                            && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.telbevik.lovelyzsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telbevik.lovelyzsongs.extra.FILENAME");
                if (null != filename && filename.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (null != pendingFile
                            && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Only uris already present in the map are handled; broadcasts for other uris leave the cache
     * untouched.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            // Marks the item DOWNLOADING and forwards the downloader's uri and target path as an
            // AudioCache DOWNLOADING broadcast.
            if ("com.telbevik.lovelyzsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.telbevik.lovelyzsongs.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.telbevik.lovelyzsongs.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    Intent msg = new Intent();
                    msg.setAction("com.telbevik.lovelyzsongs.AudioCache.broadcast.DOWNLOADING");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.telbevik.lovelyzsongs.extra.FROM_URI", fromUri);
                    msg.putExtra("com.telbevik.lovelyzsongs.extra.TO_PATH", toPath);
                    sendBroadcast(msg);
                }
            }
            if ("com.telbevik.lovelyzsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.telbevik.lovelyzsongs.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.telbevik.lovelyzsongs.extra.TO_PATH");
                    // The downloaded flag is set before the status becomes DOWNLOADED. The
                    // AUTOPLAY value that download put into the downloader intent is passed on
                    // unchanged.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean playback = intent.getBooleanExtra("com.telbevik.lovelyzsongs.extra.AUTOPLAY", false);
                    Intent msg = new Intent();
                    msg.setAction("com.telbevik.lovelyzsongs.AudioCache.broadcast.DOWNLOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.telbevik.lovelyzsongs.extra.FROM_URI", fromUri);
                    msg.putExtra("com.telbevik.lovelyzsongs.extra.TO_PATH", toPath);
                    msg.putExtra("com.telbevik.lovelyzsongs.extra.AUTOPLAY", playback);
                    sendBroadcast(msg);
                }
            } else if ("com.telbevik.lovelyzsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.telbevik.lovelyzsongs.extra.FROM_URI");
                if (null != fromUri
                        && fromUri.length() > 0
                        && cache.contains(fromUri)) {
                    // Only the item status changes here; no AudioCache CANCELLED broadcast is sent
                    // for a download.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.telbevik.lovelyzsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                // The status is set to ERROR before any error broadcast is sent.
                String fromUri = intent.getStringExtra("com.telbevik.lovelyzsongs.extra.FROM_URI");
                if (null != fromUri
                        && fromUri.length() > 0
                        && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errMsg = intent.getStringExtra("com.telbevik.lovelyzsongs.extra.ERROR_MESSAGE");
                    // A downloader message, when present, goes out as ERROR_MESSAGE with the uri in
                    // FILE. Without one, the generic error with an empty FILE is sent.
                    if (null != errMsg
                            && errMsg.length() > 0) {
                        Intent msg = new Intent();
                        msg.setAction("com.telbevik.lovelyzsongs.AudioCache.broadcast.ERROR");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra("com.telbevik.lovelyzsongs.extra.ERROR_MESSAGE", errMsg);
                        msg.putExtra("com.telbevik.lovelyzsongs.extra.FILE", fromUri);
                        sendBroadcast(msg);
                    } else
                        broadcastError();
                }
            }
        }
    }
}
