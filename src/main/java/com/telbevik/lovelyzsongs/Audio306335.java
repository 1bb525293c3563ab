/*
 * Shows a track list with a control bar and seek bar, and drives playback through a bound
 * AudioService. onCreate builds the playlist from resource arrays or asks
 * Audio306335_PlaylistManager to load or expand it. The manager answers by broadcast, and
 * PlaylistManagerReceiver hands the result to the service via adoptPlaylist and to the list via
 * refreshAdapter. onStart binds the service and registers the receivers, onStop undoes both, and
 * player broadcasts change the controls only while the service plays this playlist. Shuffle and
 * repeat modes persist in shared preferences, and long-pressing a row runs ringtone, share, cache
 * and track-info actions.
 */
package com.telbevik.lovelyzsongs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio306335 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog (id 2) is meant to be on screen. The dialog's OK button and
     * cancel clear it. It is kept in saved state, and onCreate reloads the playlist with a zero
     * max age when it was set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * from the live view, and onPrepareDialog posts a scrollTo with it. showTrackInfo sets it to 0
     * so each new item opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in the track info dialog sections. populateTrackInfo fills them,
     * onPrepareDialog shows a section only when its text is non-empty, and all six survive
     * recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row item whose info is being fetched, set before showDialog(3) so onPrepareDialog knows
     * what to load. It is cleared when the fetch ends, fails or is cancelled. A non-null value
     * restored in onCreate marks a recreation during a fetch.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task, kept so cancelling the progress dialog or destroying the activity can
     * stop it. It is cleared in showTrackInfo once a result is ready.
     */
    InfoLoadTask trackInfoTask;
    /**
     * URI of the last live item whose remote info was unusable. isNewUri refuses that URI, so
     * the next request shows empty metadata without loading again.
     */
    volatile String lastBadUri;
    /**
     * Each receiver is non-null only while registered, from onStart to onStop; the null checks in
     * onStart keep a receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and cleared in onStop so a cache pass does not outlive the visible screen.
     */
    private Audio306335.CacheRefreshTask cacheTask;

    /**
     * The refresh action of the options menu. It is null before the menu exists or when the
     * refresh item was removed, and the refresh spinner is set as its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable
     * and survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * Computed from the track type and file arrays. When true, the playlist goes through the
     * manager service: loaded or expanded in onCreate, saved in onStop and reloaded in onRestart.
     * When false it is built in place from resources.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
     * it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's instance when
     * the two match, so both then share one object.
     */
    private Playlist playlist;
    /**
     * Last text given to setTitleText, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether to blank the title on stop.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef in onServiceConnected. It is null until the first
     * connection and again after onDestroy, so every use checks it.
     */
    private AudioService audioService;
    /**
     * Set as soon as bindService is called and cleared in onStop. With serviceBound it keeps
     * onStart from binding twice and tells onStop whether to unbind.
     */
    private boolean serviceBindRequested;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheClient cacheClient;
    /**
     * The view fields below are looked up lazily by id. onStop resets seekBar and titleView, and
     * playTrack resets titleView, so the next access finds the view again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Inflated once in onCreateDialog(2) and reused; onPrepareDialog writes the current texts into
     * it on every show.
     */
    private View trackInfoView;
    /**
     * Asks for track 0 to start once both playlist and service are ready. onServiceConnected and
     * refreshAdapter consume it; onCreate sets it false.
     */
    private boolean startPlaybackPending;
    /**
     * Set when the activity is retained across a configuration change and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * The muted swatch color last applied as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Resource id of the app name used in the share fallback text; -1 until onCreate resolves it.
     */
    int sharePrefixResId = -1;
    /**
     * The pending ringtone action (1 ringtone, 2 notification, 3 alarm) and its row index. They
     * are carried across the permission dialog, the system settings screen and recreation; -1 in
     * either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM; // Requested player type
    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast.
     */
    private Toast toast = null;

    // Stuff for toolbar icons
    private int themeColor = 0xdfffffff;
    private int activeTintColor = 0xdfffffff;

    // Context menu enable/disable
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Blinking time when paused
    private boolean blinkOn = false;
    private boolean serviceBound = false;

    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * On connect the activity stores the service, refreshes the seek bar and restarts the blink if
     * paused. It then reconciles playlists: a matching non-empty service playlist is adopted by
     * the activity, while a missing or empty one is replaced by the activity's. A non-empty
     * service playlist that does not match is left alone. A pending playback request then starts
     * track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                // See if the service already has a playlist
                Playlist tempPlaylist = audioService.getPlaylist();
                // A service playlist of size 0 counts as none, so the activity's playlist is sent
                // instead.
                if ((tempPlaylist != null) && (tempPlaylist.size() != 0)) {
                    if (playlist.matches(tempPlaylist)) {
                        // Adopt the service's playlist
                        playlist = tempPlaylist;
                        audioService.startIndex = 0;
                        audioService.setRestart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tempPlaylist);
                        }
                    }
                } else {
                    // There wasn't a playlist set in the service. Send it our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setRestart(false);
                }
                if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Icons follow the modes stored in preferences, not the service's own state.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; the audioService reference is left as it is.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("Audio306335_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops the cache client.
            cacheServiceBound = false;
            cacheClient = null;
        }
    };
    /**
     * Each run shows or hides the current-time label and flips blinkOn, so repeated runs make it
     * blink. It is started when playback pauses; other states stop it and set the label VISIBLE so
     * the time is never left hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = (!blinkOn);
            }
        }
    });

    /**
     * Polls the service position. It reposts itself after 1000 ms only while the service reports
     * playing, so the poll ends by itself on pause or stop; updateSeekBar starts it again. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Handles the player's broadcasts, but only while isPlayingPlaylist holds, so news about
     * another playlist leaves this screen as it is. STATE_CHANGED maps each playback state to the
     * seek bar, time label, title and play/pause buttons, then redraws the list so row markers
     * follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.telbevik.lovelyzsongs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.telbevik.lovelyzsongs.extra.STATE");
                    intent.getIntExtra("com.telbevik.lovelyzsongs.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for a
                    // missing or unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        case Stopped:
                            // The seek bar may have been cleared in onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseVisibility(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no_track
                            // placeholder, which then stays.
                            if ((statusText != null) &&
                                    (!statusText.equals(getString(R.string.no_track)))) {
                                setTitleText("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Preparing shows the service's now-playing text and resets progress to
                        // 0:00 before the new track has a position.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telbevik.lovelyzsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.telbevik.lovelyzsongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.telbevik.lovelyzsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.telbevik.lovelyzsongs.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder. A non-empty text arriving
                    // while the service is stopped is replaced by "" unless the title shows the
                    // placeholder: with title "Song" and state Stopped the title goes blank.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() ==
                            AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                    setTitleText(nowPlaying);
                } else if ("com.telbevik.lovelyzsongs.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do for track changes
                } else if ("com.telbevik.lovelyzsongs.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.telbevik.lovelyzsongs.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTitleText(msg);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result of setting a ringtone is not shown
            String action = intent.getAction();
            if ("com.telbevik.lovelyzsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.telbevik.lovelyzsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. Loaded or expanded playlists replace the activity's, get the
     * modes stored in preferences, go to the service through adoptPlaylist and redraw the list. A
     * failed load triggers a fresh expansion, and the spinner is hidden when an expansion ends or
     * fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The requested playlist has been loaded
                boolean playlistMatchesService = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                ((audioService.getPlaylist().matches(playlist)))));
                // Modes come from preferences so a loaded file cannot override the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio306335_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back through the manager with the modes just
                    // applied.
                    savePlaylist();
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingPlaylist() &&
                            (audioService.getState() ==
                                    AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist is not available; expand it again
                expandPlaylist();
            } else if ("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for PLAYLIST_LOADED, made before playlist is replaced. An
                // expansion is not saved here because the expand intent asks the manager to save
                // after expanding.
                boolean playlistMatchesService = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                ((audioService.getPlaylist().matches(playlist)))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio306335_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner always stops.
                hideRefreshProgress();
            } else if ("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the playlist and the service.
     * Downloaded flags are cleared where the file may not be used, queued items start downloading,
     * and stale playing or streaming marks become STOPPED. The current track is marked streaming,
     * playing or paused. The result tells onPostExecute whether to redraw. activity must be set
     * before execute, since every field is read through it.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio306335 activity;

        @Override
        final protected void onCancelled() {
        }

        @Override
        final protected Object doInBackground(Object[] objects) {
            boolean changedVisibility = false;
            // Nothing is done without both a playlist and a cache service; the result is then
            // false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cachingAllowed = NetworkState.allowsCleanup();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean showingCurrent =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem stays the empty item,
                    // so isCurrent is false for every row.
                    AudioItem currentItem = AudioItem.empty();
                    if (showingCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    int count = activity.playlist.size();
                    // The loop checks cancellation each step so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            CacheItem cacheItem = null;
                            if (activity.cacheService.contains(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded item whose file may not be used is marked as not downloaded
                                if (cacheItem.downloaded) {
                                    boolean needDelete = false;
                                    // The downloaded flag is cleared unless cleanup is allowed and
                                    // the cache file exists on disk.
                                    if (!(cachingAllowed && activity.isCacheFileReady(uri))) {
                                        needDelete = true;
                                    }
                                    if (needDelete) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changedVisibility = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Only remote items that are not live are queued for download. A
                                // QUEUED item while downloads are not allowed matches neither
                                // branch and is left queued.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !(item.type.isLive())) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark stays only on the row the
                                    // service is playing from this same playlist.
                                    if (!(showingCurrent && isCurrent)) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changedVisibility = true;
                                    }
                                }
                            }
                            // The current row's status is set on every pass, whether or not the
                            // cache had an entry for it.
                            if (showingCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changedVisibility = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changedVisibility = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changedVisibility = true;
                                }
                            }
                        }
                    }
                } else { // audioService == null
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            CacheItem cacheItem = null;
                            if (activity.cacheService.contains(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean needDelete = false;
                                    if (!(cachingAllowed && activity.isCacheFileReady(uri))) {
                                        needDelete = true;
                                    }
                                    if (needDelete) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changedVisibility = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changedVisibility);
        }

        @Override
        final protected void onPostExecute(Object result) {
            Boolean changedVisibility = (Boolean)result;
            // A cancelled pass changes nothing on screen, even if it found changes.
            if (!isCancelled() && changedVisibility) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for one item. Title "Song", artist "Ann" and album "Live" give "Song
     * (Ann, Live)"; album "Live" alone gives "Song (Live)". A URI is appended after a space when
     * showsUri is true. An item with no title uses its URI alone, and no title and no URI give "".
     */
    private String buildListeningText(AudioItem item) {
        String trackStr = "";
        if (item != null) {
            trackStr = item.title;
            if ((trackStr != null) && (trackStr.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                if (haveArtist || haveAlbum || haveYear) {
                    trackStr += " (";
                    if (haveArtist) {
                        trackStr += artist;
                        if (haveAlbum) {
                            trackStr += ", " + album;
                        }
                        if (haveYear) {
                            trackStr += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackStr += album;
                        if (haveYear) {
                            trackStr += ", " + year;
                        }
                    } else if (haveYear) {
                        trackStr += year;
                    }
                    trackStr += ")";
                }
                if (item.showsUri()) {
                    if (trackStr.length() > 0) {
                        trackStr += " ";
                    }
                    trackStr += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackStr = item.uri;
                } else {
                    trackStr = "";
                }
            }
        }
        // An empty track text gives an empty string, so callers fall back to the app name.
        return trackStr.length() > 0 ? getString(R.string.listening_to, trackStr) : "";
    }

    /**
     * Saves the code and row first because a grant arrives later in onRequestPermissionsResult.
     * Without the storage permission it shows a rationale dialog or asks the system directly. With
     * it, the ringtone service starts at once and the pending fields are reset. Codes 1 to 3
     * choose ringtone, notification and alarm; any other code does nothing.
     */
    private void requestStoragePermission(final int tempRequestCode, final int index) {
        permissionRequestCode = tempRequestCode;
        permissionRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request uses the saved field, not the parameter, so
                                        // the code that reaches onRequestPermissionsResult is the
                                        // one still pending.
                                        ActivityCompat.requestPermissions(Audio306335.this,
                                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionRequestIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        tempRequestCode);
            }
        } else {
            // Reached only when the permission is already granted, so no callback will follow and
            // the pending fields are reset below.
            switch (tempRequestCode) {
                case 1:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file if it is no older than ageInMillis.
     * Callers pass 0 or 24 * 60 * 60 * 1000 = 86,400,000 ms. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long ageInMillis) {
        Intent loadIntent = new Intent("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.action.LOAD",
                null, Audio306335.this, Audio306335_PlaylistManager.class);
        loadIntent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME", "Audio306335_playlist.json");
        loadIntent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
        startService(loadIntent);
    }

    /**
     * Fills the dialog texts from the item and optional stream metadata. meta is compared by
     * identity with LoadedTrack.empty(), so any other instance is treated as real data. A stream
     * title is appended after a blank line. The status block has five lines: online state, current
     * and unique listeners, peak, max and bitrate. Artist, album and year are cleared, so their
     * dialog sections stay hidden.
     */
    private void populateTrackInfo(AudioItem item, LoadedTrack meta) {
        if ((meta != null) && meta != LoadedTrack.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (meta.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + meta.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = "";
            String statusStr;
            if (meta.online != 0) {
                statusStr = getString(R.string.metadata_status_online);
            } else {
                statusStr = getString(R.string.metadata_status_offline);
            }
            trackInfoShoutcast += statusStr + lineSep + getString(R.string.
                    metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) +
                    lineSep + getString(R.string.metadata_peak_listeners, meta.peakListeners) +
                    lineSep + getString(R.string.metadata_max_listeners, meta.maxListeners) +
                    lineSep + getString(R.string.metadata_bitrate, meta.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog work so it runs after the current
     * callback returns. The posted step removes the progress dialog (id 3), so the next
     * showDialog(3) builds and prepares it anew. It then fills the texts, resets the scroll and
     * shows the info dialog (id 2).
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack meta) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                         @Override
                         public final void run() {
                             removeDialog(3);
                             populateTrackInfo(item, meta);
                             trackInfoScrollY = 0;
                             showingTrackInfo = true;
                             showDialog(2);
                             String uri = item.uri;
                             isNewUri(uri);
                         }
                     });
        }
    }

    /**
     * The next track-info dialog opens scrolled to the top.
     */
    void resetTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Sets the mode on the activity's playlist and shuffles it when turning shuffle on. The
     * service's playlist gets the same mode and is shuffled only when its contents differ from the
     * activity's, so a shared or equal list is not shuffled twice. Switching to SEQUENTIAL only
     * changes the mode field here. The mode is committed to preferences, and msg is toasted when
     * non-empty; the options menu passes null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist tempList = null;
        if (audioService != null) {
            tempList = audioService.getPlaylist();
        }
        if (tempList != null) {
            tempList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same = false;
                if (playlist != null) {
                    same = tempList.sameContents(playlist);
                }
                if (!same) {
                    tempList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.telbevik.lovelyzsongs.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the on tint; every other mode restores the
     * shuffle drawable with the off tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imgView = findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            switch (mode) {
                case SHUFFLE:
                    imgView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imgView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the activity playlist, updates the icon and commits
     * REPEAT_MODE. A non-empty msg is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.telbevik.lovelyzsongs.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable, and ALL_TRACKS and OFF use the plain repeat
     * drawable. Only OFF and unknown modes get the off tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imgView = findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            switch (mode) {
                case ONE_TRACK:
                    imgView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imgView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imgView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imgView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * a touch outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when playing is true and the
     * service plays this playlist, so playback of another list shows the play button here.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean playingTrack = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-empty URI whose cache path exists as a file while the cache service is
     * bound.
     */
    private boolean isCacheFileReady(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Null is never new. With lastBadUri null every non-null URI is new; with lastBadUri "x", "x"
     * is refused and any other URI passes.
     */
    private boolean isNewUri(String uri) {
        return ((uri != null) && !uri.equals(lastBadUri));
    }

    /**
     * Empty or null messages are skipped. The toast is created once with empty text and then
     * reused for every later message.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Saves the pending action, then explains why settings access is needed. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult picks up
     * from there. Cancel, back or a touch outside drop the pending action.
     */
    private void requestWriteSettingsPermission(final int curRequestCode, final int index) {
        permissionRequestCode = curRequestCode;
        permissionRequestIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intentSetting = new Intent(android.provider.Settings.
                                        ACTION_MANAGE_WRITE_SETTINGS);
                                intentSetting.setData(Uri.parse("package:com.telbevik.lovelyzsongs"));
                                startActivityForResult(intentSetting, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
                    }
                });
    }

    /**
     * Hands tempList to the service, first carrying over the service's position when the service
     * already holds another instance of the same list. When the service's list is neither the
     * activity's nor a match for tempList, the method returns and the service keeps its own list.
     * Receivers call this after playlist = tempList, so isSame compares the service list with
     * tempList itself.
     */
    private void adoptPlaylist(Playlist tempList) {
        if ((audioService != null) && (tempList != null)) {
            Playlist serverList = audioService.getPlaylist();
            if (serverList != null) {
                // There is already a playlist
                Playlist.prepareComparison();
                if (!serverList.isSame(playlist)) {
                    // The service doesn't use the same playlist as the activity.
                    if (!serverList.matches(tempList)) {
                        return;
                    }
                    // Take over the selected index from the service
                    int index = serverList.getCurrentIndex();
                    if ((index == -1) ||
                            !(AudioItem.sameTrack(serverList.getItem(index),
                                    audioService.getCurrentItem()))) {
                        // The index is not set. There might be a current track; get that.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = tempList.indexOf(currentItem);
                            if (index == -1) {
                                String uri = currentItem.uri;
                                index = tempList.indexOf(uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves tempList's current index unchanged.
                    if (tempList.isValidIndex(index)) {
                        tempList.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the incoming list whenever the service
                // already has a playlist.
                tempList.playerState = audioService.getState();
            }
            audioService.setPlaylist(tempList);
            audioService.startIndex = 0;
        }
    }

    /**
     * A rootColor of -1 takes the main color from the toolbar theme; any other value is used as
     * is. The off tint is derived from the theme and the main color, or equals the main color when
     * the theme attribute does not resolve. Transport buttons and time and title texts get the
     * main color, and both mode indicators get the off tint.
     */
    private void applyToolbarColors(int rootColor) {
        if (rootColor == -1) {
            int themeRes = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                themeColor = ThemeUtils.getThemeColor(ThemeUtils.loadTheme(this, themeRes));
            }
        } else {
            themeColor = rootColor;
        }
        activeTintColor = themeColor;
        int themeRes = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            activeTintColor = ThemeUtils.deriveColor(ThemeUtils.loadTheme(this, themeRes), themeColor);
        }
        ImageView imgView;
        // Colorize the main onscreen controls
        imgView = findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imgView = findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item exists, it is not a live stream, and a ringtone needs telephony. Each failure shows a
     * toast instead. Passing all checks sends the item, the playlist's audio folder and the type
     * to SetRingtoneService.
     */
    private void startSetRingtoneService(int selectedIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(selectedIndex)) {
                    item = playlist.getItem(selectedIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.telbevik.lovelyzsongs.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.telbevik.lovelyzsongs.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.telbevik.lovelyzsongs.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The position is a list row: the activity playlist's current index is set to it and the item
     * is read through the adapter. With no service yet nothing plays. Otherwise the service gets
     * the playlist and a play intent with the index. titleView is cleared so the next
     * updateSeekBar refreshes the title, and the service is bound if it is not already.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setRestart(false);
                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                startIntent.putExtra("com.telbevik.lovelyzsongs.extra.TRACK_INDEX", position);
                startService(startIntent);
                titleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types above are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String result = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * statusText is stored even when the title view cannot be found, so saved state still carries
     * the text.
     */
    private void setTitleText(String str) {
        statusText = str;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(str);
        }
    }

    /**
     * Builds an empty playlist shell with the current modes and stores it as the manager's current
     * playlist. It then sends the resource array ids and file name in an EXPAND request that asks
     * the manager to save afterwards, and starts the spinner. The local playlist variable shadows
     * the field, which is not changed here. The answer arrives as PLAYLIST_EXPANDED or an ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.action.EXPAND",
                null, Audio306335.this.getApplicationContext(), Audio306335_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio306335/playlist_788859_702461_306335";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist playlist = expander.build();
        Audio306335_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio306335_track_files);
        expandIntent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio306335_track_titles);
        expandIntent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio306335_track_descriptions);
        expandIntent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio306335_track_types);

        expandIntent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME",
                "Audio306335_playlist.json");
        expandIntent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the row
     * stored under listIndex by savePlaybackPosition, defaulting to 0. A pending start plays track
     * 0 only when the service is stopped, or is paused on a different playlist; the request is
     * dropped in every other case.
     */
    void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio306335));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if ((startPlaybackPending && (playlist != null) && (audioService != null))) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * With preferences available the stored name decides, and a missing key yields OFF; valueOf
     * throws for a stored name that is not a RepeatMode constant. The playlist, service and OFF
     * fallbacks apply only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.telbevik.lovelyzsongs.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String str = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(str);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.telbevik.lovelyzsongs.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String str = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(str);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (for example an empty
     * list), in the activity's private preferences. These are separate from the shared mode file.
     * The playlist's player state and current track are added when a playlist exists.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int track = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list matching the activity's, whether or not audio is actually
     * playing.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so no check is made.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device without a TelephonyManager is assumed to have telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        final TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            // If the phone type is PHONE_TYPE_NONE, there is no telephony.
            result = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Swaps the refresh action's view for the progress layout, or records the request until
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else { // The menu is not created yet; start the progress when it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any recorded request, so a later menu creation does not start the spinner.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Always looks the seek bar up again. When the service plays this playlist the bar is enabled
     * and, for a prepared track, gets duration as max plus position, times and the 1-second poll.
     * The title is filled only when titleView is null. Otherwise the bar is disabled and keeps its
     * last values. A new change listener is installed on every call.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                // The service is running and a playlist is set in the service
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // A track is set for playback
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Seeking reaches the service only if it still plays this playlist at the
                        // moment of the drag; the time label follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            // If the service has a different playlist, seeking here should not
                            // work.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                boolean playing = false;
                if (audioService != null) {
                    playing = audioService.isPlaying();
                }
                updatePlayPauseVisibility(playing);
            } else { // The service is not playing this playlist
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The save intent carries only the file name; the playlist itself goes to the manager through
     * setCurrentPlaylist just before.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.action.SAVE",
                null, this, Audio306335_PlaylistManager.class);
        saveIntent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME",
                "Audio306335_playlist.json");
        Audio306335_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int menuPos) {
        if ((playlist != null) && playlist.isValidIndex(menuPos)) {
            AudioItem currentItem = playlist.getItem(menuPos);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6, menuPos, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (contextRingtoneEnabled && hasTelephony()) {
                menu.add(1, menuPos, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled) {
                menu.add(2, menuPos, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled) {
                menu.add(3, menuPos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, menuPos, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio306335_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parent checker about the "material" parent.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened in
     * requestWriteSettingsPermission. The result code is ignored and the permission is checked
     * again directly. When it is granted and an action is pending, the storage permission step
     * follows; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requesting permission to write settings will get the result here
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Got the permission
                // Check if the storage permission is needed
                if ((permissionRequestCode != -1) && (permissionRequestIndex != -1)) {
                    // Chain to the storage permission test code
                    requestStoragePermission(permissionRequestCode, permissionRequestIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and starts it at the playlist's current
     * index, or 0 without a playlist. Previous and next go to the service when it plays this
     * playlist; otherwise they only move the local selection and redraw the list. Shuffle toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    startIntent.putExtra("com.telbevik.lovelyzsongs.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.telbevik.lovelyzsongs.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode curMode = getShuffleMode();
                if (curMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode curMode = getRepeatMode();
                switch (curMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu (press and hold on list items)
        boolean result = false;
        // The item id is the row position set in onItemContextMenu; -1 marks an item that does not
        // belong to a row.
        int menuPos = item.getItemId();
        if (menuPos == -1) {
            result = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Write-settings access comes first when missing, and the same code is saved so
                // onActivityResult can chain to the storage step for the same action and row.
                case 1: // Ringtone
                    if (contextRingtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, menuPos);
                        } else {
                            requestWriteSettingsPermission(1, menuPos);
                        }
                    }
                    result = true;
                    break;
                case 2: // Notification sound
                    if (contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, menuPos);
                        } else {
                            requestWriteSettingsPermission(2, menuPos);
                        }
                    }
                    result = true;
                    break;
                case 3: // Alarm sound
                    if (contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, menuPos);
                        } else {
                            requestWriteSettingsPermission(3, menuPos);
                        }
                    }
                    result = true;
                    break;
                // Builds the text from the row's item and falls back to "listening to" plus the
                // app name when buildListeningText returns "".
                case 4: // Share
                    if (contextShareEnabled) {
                        String shareText;
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem listeningTo = playlist.getItem(menuPos);
                            if (listeningTo != null) {
                                shareText = buildListeningText(listeningTo);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, sharePrefixResId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    result = true;
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog for id 3
                // starts the actual fetch.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(menuPos);
                        if (currentItem != null) {
                            currentItem.type.isLive();
                            gettingTrackInfoItem = currentItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                // Remote, non-live items are downloaded with autoplay on: directly through the
                // bound cache service, or by an intent that starts it.
                case 11: // Play and cache
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(menuPos);
                        if ((currentItem != null) && (currentItem.isRemote())
                                && !(currentItem.type.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri, false, true);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.telbevik.lovelyzsongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.telbevik.lovelyzsongs.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.telbevik.lovelyzsongs.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;
                // Same as play-and-cache but with autoplay off.
                case 12: // Cache
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(menuPos);
                        if ((currentItem != null) && (currentItem.isRemote())
                                && !(currentItem.type.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri, false, false);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.telbevik.lovelyzsongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.telbevik.lovelyzsongs.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.telbevik.lovelyzsongs.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: // Cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem currentItem = playlist.getItem(menuPos);
                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    result = true;
                    break;
                case 14:
                    playTrack(menuPos);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 15:
                    playTrack(menuPos);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                // The pause intent goes out only when the service plays this playlist and the row
                // is playable; it acts on the service, not on the chosen row.
                case 16: // Pause
                    if (audioService != null) {
                        boolean canPause = false;
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist())) {
                                canPause = playlist.isPlayable(menuPos);
                            }
                        }
                        if (canPause) {
                            audioService.startIndex = 0;
                            audioService.setRestart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    result = true;
                    break;
                case 17: // Stop
                    if (audioService != null) {
                        boolean canStop = false;
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist())) {
                                canStop = playlist.isPlayable(menuPos);
                            }
                        }
                        if (canStop) {
                            audioService.startIndex = 0;
                            audioService.setRestart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    result = true;
                    break;
                // For the playing list and a playable row the service seeks to 0 and the row's
                // cached progress is reset. Otherwise only the cached progress is reset, when a
                // cache service exists. The list redraws after either.
                case 18: // Reset
                    if ((audioService != null) && (playlist != null)) {
                        boolean doNotify = false;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isPlayable(menuPos)) {
                            audioService.startIndex = 0;
                            audioService.setRestart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String uri = playlist.uriAt(menuPos);
                                cacheService.setProgress(uri, 0);
                            }
                            doNotify = true;
                        } else if (cacheService != null) {
                            String uri = playlist.uriAt(menuPos);
                            cacheService.setProgress(uri, 0);
                            doNotify = true;
                        }
                        if (doNotify) {
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case 19: // Delete local file
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(menuPos);
                        if (currentItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(currentItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.telbevik.lovelyzsongs.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.telbevik.lovelyzsongs.extra.FROM_URI", currentItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                // Every handled group returns true even when its checks stop the action; unknown
                // groups go to the base class.
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        return result;
    }

    /**
     * Inflates the controls, wires the buttons and list, and restores the saved fields. When the
     * manager is idle it decides how to get the playlist: an expandable one is loaded through the
     * manager, any other is built here from resource arrays. When the manager is busy only the
     * spinner state is restored. Ads, volume stream, rotation and colors are set up at the end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio306335_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                // Hide the stub so its space is not wasted
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (sharePrefixResId == -1) {
            sharePrefixResId = AppInfo.getAppNameResId(this);
        }

        boolean orientationChanged = false;
        if (savedInstanceState != null) {
            // Restore the state saved in onSaveInstanceState()
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState.
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                orientationChanged = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // A permission request still open survives recreation.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // A permission request still open survives a recreation.
            permissionRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            permissionRequestIndex = savedInstanceState.getInt("PendingRequestExtra", -1);
        }
        // No start is requested at creation.
        startPlaybackPending = false;

        // A load starts here only while the manager is not loading or expanding. Otherwise the
        // spinner is restored.
        if (!Audio306335_PlaylistManager.isLoadingOrExpanding(this)) {
            // If the playlist is expandable, call the load action and let the broadcast receiver
            // handle the results
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio306335_track_types, R.array.Audio306335_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0;
                // A zero max age forces a fresh load after a recreation that had the info dialog
                // or a fetch open; otherwise a saved file up to 24 * 60 * 60 * 1000 = 86,400,000
                // ms old is accepted.
                if (showingTrackInfo || orientationChanged) {
                    maxAgeMillis = 0;
                }
                else {
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // No need to save a playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio306335/playlist_788859_702461_306335";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio306335_track_files, R.array.Audio306335_track_titles,
                        R.array.Audio306335_track_descriptions, R.array.Audio306335_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // Without saved state these flags would be false, so they are recomputed for the
            // options menu.
            if (savedInstanceState == null) {
                // The playlist manager has a status, but this instance doesn't know
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio306335_track_types, R.array.Audio306335_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio306335_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer =
                findViewById(com.telbevik.lovelyzsongs.R.id.contentAdLayout);
        AdManager.loadAds(this, adContainer);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Id 2 is the track info dialog, whose OK button and cancel clear showingTrackInfo. Id 3 is
     * the indeterminate progress shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) { // Dialog-specific data should be set in
        // onPrepareDialog()! onCreateDialog() is only called the first time.
        Dialog dialog = null;
        switch (id) {
            case 2: // Track info
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            final public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3: // Getting track info
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            final public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the fetch and removes the dialog, so the next
                                // request recreates it and onPrepareDialog starts a fresh fetch.
                                // Without a running task the cancel does nothing more.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                dialog = dlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced into the toolbar with its own icon, or removed when disabled. The refresh
     * item is kept, and its reference stored for the spinner, only when needRefreshAction is set;
     * a spinner request recorded earlier is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops any running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Repeat items act only with a playlist. The shuffle items leave result false, so they also
     * reach the base class. Refresh stores the list position, then expands the playlist anew.
     * Share prefers the service's now-playing text when a track is prepared, then the playlist's
     * current item, then "listening to" plus the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                savePlaybackPosition();
                // Expand the playlist again; the receiver refreshes the list when it is done
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.share:
                String lastListeningToText = "";
                // This branch uses the service's text even when the service plays another
                // playlist.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            (!nowPlayingText.equals(this.getString(R.string.no_track)))) {
                        lastListeningToText = this.getString(R.string.
                                        listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.showsUri())) {
                        if (lastListeningToText.length() > 0) {
                            lastListeningToText += " ";
                        }
                        lastListeningToText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {

                    AudioItem listeningTo = playlist.getCurrentItem();
                    lastListeningToText = buildListeningText(listeningTo);
                }
                String shareText = lastListeningToText;
                if (lastListeningToText.length() == 0) {
                    shareText = this.getString(R.string.listening_to,
                            AppInfo.getAppName(this, sharePrefixResId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                result = true;
                break;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause lets refreshAdapter return to the same row later.
        savePlaybackPosition();
        configChanging = false;
    }

    /**
     * For id 2 each section (artist, album, year, status, description) shows its heading, divider
     * and text only when its text is non-empty. The scroll restore is posted so it runs after
     * layout. For id 3 this starts the fetch: remote info for live items, an asset task for
     * bundled files, or a local task for other files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView trackTitleView = trackInfoView.
                        findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        trackTitleView.setText(trackInfoTitle);
                    } else {
                        trackTitleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistBody = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistBody != null) {
                        artistBody.setText(trackInfoArtist);
                        artistBody.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistBody != null) {
                        artistBody.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumBody = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumBody != null) {
                        albumBody.setText(trackInfoAlbum);
                        albumBody.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumBody != null) {
                        albumBody.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearBody = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearBody != null) {
                        yearBody.setText(trackInfoYear);
                        yearBody.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearBody != null) {
                        yearBody.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastBody = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastBody != null) {
                        shoutcastBody.setText(trackInfoShoutcast);
                        shoutcastBody.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastBody != null) {
                        shoutcastBody.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionBody = trackInfoView.
                        findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionBody != null) {
                        descriptionBody.setText(trackInfoDescription);
                        descriptionBody.setVisibility(View.VISIBLE);
                        final ScrollView scroll = trackInfoView.
                                findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                final public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionBody != null) {
                        descriptionBody.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // Getting track info
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // A live URI marked bad shows the dialog with empty metadata instead of fetching
                // again.
                if (item.type.isLive()) {
                    if (isNewUri(item.uri)) {
                        gettingTrackInfoItem = item;
                        RemoteInfoTask.ResultListener listener = new Audio306335RemoteInfoListener(this, item);
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    } else {
                        showTrackInfo(item, LoadedTrack.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    TrackInfoListener listener = new Audio306335TagInfoListener(this, item);
                    boolean isAsset = item.isAsset();
                    if (isAsset) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            // Bundled files live under the playlist's audio folder, so "a.mp3" in
                            // folder "audio" opens "audio/a.mp3".
                            if ((playlist.audioFolder != null) && !("".equals(playlist.audioFolder))) {
                                uri = playlist.audioFolder + "/" + uri;
                            }
                            AssetFileDescriptor descriptor = null;
                            descriptor = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{ descriptor });
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                // The fallback is posted because this runs inside onPrepareDialog.
                                handler.post(new Audio306335ShowItemInfo(this, item));
                            }
                        }
                    } else {
                        LocalInfoTask task = new LocalInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            }
            else {
                // No item to fetch, for example after a recreation, so an error is shown after
                // this callback returns.
                if (handler != null) {
                    handler.post(new Audio306335ShowInfoError(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is prepared; an
     * unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                int shuffleCheckedItem;
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleCheckedItem = R.id.shuffle_mode_off;
                } else {
                    shuffleCheckedItem = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = shuffleModeSubmenu.findItem(shuffleCheckedItem);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                int repeatCheckedItem;
                Playlist.RepeatMode playlistMode = getRepeatMode();
                switch (playlistMode) {
                    case OFF:
                        repeatCheckedItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatCheckedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatCheckedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatCheckedItem = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = repeatModeSubmenu.findItem(repeatCheckedItem);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission, and the row index is taken from
     * permissionRequestIndex saved then. An empty grantResults means the request was interrupted
     * and counts as denied. Both fields are reset afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: // Ringtone
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification sound
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm sound
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed from the manager's last
     * status: EXPANDED expands again, and SAVED reloads a file up to 86,400,000 ms old. Any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.restart();
            PlaylistStatus status = Audio306335_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void
    onRestoreInstanceState(Bundle savedInstanceState) {
        super.
                onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field onCreate restores, with the same keys. The scroll offset is read from the
     * live dialog only when it is shown. The pending permission request is saved so a grant after
     * recreation still finds its row.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View contentView = trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                trackInfoScrollY = contentView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", permissionRequestCode);
        outState.putInt("PendingRequestExtra", permissionRequestIndex);
    }

    /**
     * Binds the service with a START intent, creating it if needed, unless a bind is already done
     * or requested. It then registers the player, ringtone and playlist receivers, each once, and
     * refreshes the seek bar for a service that may already be connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.telbevik.lovelyzsongs.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.telbevik.lovelyzsongs.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.telbevik.lovelyzsongs.broadcast.STATE_CHANGED");
            String action = "com.telbevik.lovelyzsongs.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filter.addAction(action);
            action = "com.telbevik.lovelyzsongs.broadcast.POSITION_CHANGED";
            filter.addAction(action);
            action = "com.telbevik.lovelyzsongs.broadcast.TRACK_CHANGED";
            filter.addAction(action);
            action = "com.telbevik.lovelyzsongs.broadcast.ERROR";
            filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telbevik.lovelyzsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telbevik.lovelyzsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, and cancels the cache pass. It
     * unbinds whenever a bind was requested, even if not yet connected, and unregisters the
     * receivers. Cached views are cleared so they are found again, and the spinner is hidden along
     * with any recorded request.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio306335_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A muted color of -1 leaves the controls background unchanged. The theme color is passed on
     * as is, so -1 makes applyToolbarColors use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int themeColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout as the activity's content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
