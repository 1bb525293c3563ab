/*
 * Loads, expands and saves the app's current playlist as an IntentService. LOAD, EXPAND and SAVE
 * intents are handled one at a time on a worker thread by onHandleIntent, while CANCEL is acted on
 * in onStartCommand on the main thread before it is queued. Each step writes a PlaylistStatus both
 * to a field and to SharedPreferences, which lets the static isLoading, isExpanding and isSaving
 * checks answer from any component. The static currentPlaylist is the output of LOAD and EXPAND
 * and the input of EXPAND and SAVE. Outcomes are reported by broadcasts.
 */
package com.telbevik.lovelyzsongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio306324_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. It is replaced only on a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy touch the loader and the expander on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
     * ends as cancelled.
     */
    private volatile boolean cancelled = false;

    public Audio306324_PlaylistManager() {
        super("Audio306324_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on cancel, failure, stale file, missing file or IO error. On cancel the status
     * stays as the caller set it; a failed read sets ERROR_LOADING. A max age of zero or less
     * disables the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist ret = null;
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // The time is taken before the file is opened, so the age is measured from the
                // start of the request. Example: with the default max age of 86400000 ms (24
                // hours), a file modified two hours earlier is FRESH and one modified 25 hours
                // earlier is STALE.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                // A cancel from onStartCommand marks the loader, so the result is dropped without
                // changing the status.
                if (this.loader.isCancelled()) {
                    return null;
                }
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long playlistAgeMillisecs = now - this.loader.lastModified;
                // A negative age, meaning a modification time later than now, fails the check and
                // counts as STALE unless the age check is off.
                if (maxAgeMilliSecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMilliSecs)) {
                    ret = this.loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Reads the status last persisted by setStatus from any instance or component, and gives
     * UNKNOWN when none has been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.telbevik.lovelyzsongs.Audio306324.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED with the filename. A
     * null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                // SAVED is persisted before the broadcast, so a receiver that calls getStatus
                // already sees it.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the status in the field used by broadcasts and persists it with commit, which writes
     * synchronously, so the static getters read the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus value) {
        this.status = value;
        SharedPreferences prefs = getSharedPreferences("com.telbevik.lovelyzsongs.Audio306324.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell the kind of failure from the STATUS extra, so setStatus must run before this.
     * The filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only if it is still loading or saving and the status is not
        // SAVING, so a save in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isLoading() && !this.loader.isSaving()))) {
            this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // A pending or running expander is cancelled, so the cancel check after expanding discards
        // its result.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, so LOAD, EXPAND and
     * SAVE never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            if ("com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME");
                // Without the extra, the max age is 86400000 ms, which is one day.
                long maxAgeMillisecs = intent.getLongExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation wins over any result, so a playlist loaded just before CANCEL is
                // discarded and not made current.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                        return;
                    }
                    return;
                } else {
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    return;
                }
            } else if ("com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is the parent to expand, and without one the expand fails
                // at once.
                Playlist parentPlaylist = currentPlaylist;
                if (parentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The parent id names the playlist in the later error broadcasts of this branch.
                String parentId = parentPlaylist.playlistId;
                // All four extras must name string-array resources, because each id is passed to
                // getStringArray; a missing or wrong id ends in ERROR_EXPANDING.
                int filesResId = intent.getIntExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME");
                // A null filename passes this test because only the empty string is excluded.
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Resources resources = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentPlaylist.playlistId);
                    return;
                } else {
                    if (parentPlaylist != null) {
                        resources = getResources();
                    }
                    if (resources != null) {
                        // The expander gets the parent's id and title here, and its description,
                        // artist, genre and cover art below, before expand and build run.
                        this.expander = new Playlist.PlaylistExpander(parentPlaylist.playlistId, parentPlaylist.title);
                        if (this.expander != null) {
                            try {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander newExpander = this.expander;
                                newExpander.description = parentPlaylist.description;
                                newExpander.artist = parentPlaylist.artist;
                                newExpander.genre = parentPlaylist.genre;
                                newExpander.coverArt = parentPlaylist.coverArt;
                                playlist = newExpander.expand(files, titles, descriptions, trackTypes).build();
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // If CANCEL or onDestroy cancelled the expander while it was expanding, the result
                // is thrown away and CANCELLED_EXPANDING is reported instead.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, the playlist is made current before the broadcast.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving afterwards overwrites the persisted EXPANDED with SAVING, then
                        // with SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, parentId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, parentId);
                return;
            } else if ("com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the current playlist, and if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
                return;
            } else {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && "com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
