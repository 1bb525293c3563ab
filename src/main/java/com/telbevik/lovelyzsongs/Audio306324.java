package com.telbevik.lovelyzsongs;

import android.app.AlarmManager;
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

/**
 * Acts as the click listener for every transport button and for the adapter's row taps and
 * long-press menus, so all user input arrives in onClick, onItemClick and onItemContextMenu.
 */
public class Audio306324 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Ids for the managed dialogs. showDialog creates each one once through onCreateDialog, and
     * onPrepareDialog refills it every time it is shown.
     */
    static final int DIALOG_ITEM_INFO = 2;
    static final int DIALOG_GETTING_ITEM_INFO = 3;

    // Context menu groups; the first three also serve as permission request codes
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    /**
     * In every group the menu item id is the playlist row index, and onContextItemSelected reads
     * it back with getItemId. The group id alone decides the action.
     */
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_STREAM = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAYBACK = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE_PLAYBACK = 16;
    private static final int CONTEXT_STOP_PLAYBACK = 17;
    private static final int CONTEXT_RESET_PLAYBACK = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from codes 1 to 3, which go to the storage permission request and come back in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so service broadcasts only touch the views
     * while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String state_text;
            String action = intent.getAction();

            // Broadcasts about some other playlist the service may be playing are dropped, so the
            // controls only mirror playback of this activity's list.
            if (!isCurrentPlaylistActive())
                return;

            // The STATE extra must hold the exact name of a PlaybackState constant. Enum valueOf
            // throws IllegalArgumentException for an unknown name and NullPointerException when
            // the extra is missing.
            if ("com.telbevik.lovelyzsongs.broadcast.STATE_CHANGED".equals(action)) {
                state_text = intent.getStringExtra(
                        "com.telbevik.lovelyzsongs.extra.STATE");
                intent.getIntExtra("com.telbevik.lovelyzsongs.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(state_text);

                switch (state) {
                    // Preparing: the title comes from the service, and updatePlayButtons(true)
                    // shows pause if the playlist is active. The paused blinking stops with the
                    // time left visible, and the seek bar and clock go back to zero for the new
                    // track.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;
                    // onStop nulls seekBar, so it is looked up again here before the reset.
                    // Otherwise a Stopped broadcast after a restart could leave a stale position
                    // showing.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it shows real text. If statusText already
                        // holds the no_track placeholder, that placeholder stays on screen.
                        if (Audio306324.this.statusText != null &&
                                !Audio306324.this.statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    // Paused keeps the last position and starts the blinker, which toggles the
                    // current-time view on each tick until another state stops it.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null)
                            blinker.start();

                        break;
                    // refreshSeekBar reloads duration and position and, while the service plays,
                    // posts progressUpdater, which then updates the bar every second.
                    case Playing:
                        refreshSeekBar();
                        updatePlayButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so per-row playing, paused or stopped
                // markers follow the service. onCreate sets recyclerView before onStart registers
                // this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.telbevik.lovelyzsongs.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra is in the same units as the seek bar maximum set from
                // getDuration. A missing extra moves the bar to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.telbevik.lovelyzsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.telbevik.lovelyzsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String now_playing_text = intent.getStringExtra(
                        "com.telbevik.lovelyzsongs.extra.NOW_PLAYING_TEXT");
                // Title choice: an empty or missing text shows the no_track string. A non-empty
                // text arriving while the service is Stopped and the title shows something other
                // than no_track becomes an empty title. For example, "Song A" sent after a stop,
                // while the screen still shows "Song A", clears the title.
                if (now_playing_text == null || now_playing_text.length() == 0) {
                    now_playing_text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Audio306324.this.statusText != null &&
                        !Audio306324.this.statusText.equals(getString(R.string.no_track))) {
                    now_playing_text = "";
                }

                setTrackTitle(now_playing_text);
            }
            else if ("com.telbevik.lovelyzsongs.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are handled through the state changes
            }
            else if ("com.telbevik.lovelyzsongs.broadcast.ERROR".equals(action)) {
                // A message, when present, replaces the track title. There is no toast or dialog,
                // so a null message leaves the title unchanged.
                String message = intent.getStringExtra(
                        "com.telbevik.lovelyzsongs.extra.ERROR_MESSAGE"
                );

                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.telbevik.lovelyzsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telbevik.lovelyzsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from Audio306324_PlaylistManager. The loaded playlist itself is not in the
     * intent; it is read from the manager's static getCurrentPlaylist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list. It is true when the service has no playlist or already plays the one this
                // screen showed, and only then is the service switched to the reloaded copy below.
                boolean service_auto_start = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // The user's current modes, read from preferences, override whatever modes the
                // stored playlist carried.
                final Playlist.RepeatMode repeat_mode = getRepeatMode();
                final Playlist.ShuffleMode shuffle_mode = getShuffleMode();

                Playlist loaded_playlist = Audio306324_PlaylistManager.getCurrentPlaylist();
                if (loaded_playlist != null) {
                    playlist = loaded_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    // syncServicePlaylist may move the new playlist's current index onto the track
                    // the service is playing. It runs before setupList so the adapter shows that
                    // position.
                    syncServicePlaylist(playlist);

                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Sends the playlist straight back to the manager for saving. This also makes
                    // it the manager's current playlist again, now carrying the mode values
                    // applied above.
                    savePlaylist();

                    // startIndex is reset to 0 after every setPlaylist call in this class, here
                    // and in the other call sites.
                    if (service_auto_start) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshSeekBar();

                    // When the service is paused on this playlist, the blinking clock resumes,
                    // because the Paused broadcast may have come before the list was loaded.
                    if (audioService != null && isCurrentPlaylistActive() &&
                            audioService.getState() ==
                            AudioService.PlaybackState.Paused &&
                            blinker != null) {
                        blinker.start();
                    }
                }
            }
            else if ("com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built again from the resource
                // arrays. Its result comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that no save is sent here, because
                // expandPlaylist already asked the manager to save after expanding. The spinner is
                // hidden even when no playlist came back.
                boolean service_auto_start = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeat_mode = getRepeatMode();
                final Playlist.ShuffleMode shuffle_mode = getShuffleMode();

                Playlist loaded_playlist = Audio306324_PlaylistManager.getCurrentPlaylist();
                if (loaded_playlist != null) {
                    playlist = loaded_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    syncServicePlaylist(playlist);

                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (service_auto_start) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden on every EXPANDED broadcast, and on ERROR only for
                // ERROR_EXPANDING, so other errors leave it spinning.
                hideRefreshSpinner();
            }
            else if ("com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after saving
            }
            else if ("com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; valueOf throws on an
                // unknown name. A missing extra is ignored.
                String status_text = intent.getStringExtra(
                        "com.telbevik.lovelyzsongs.PlaylistManager.extra.STATUS");

                if (status_text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(status_text);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the live playback
     * state. doInBackground returns a Boolean telling whether any record changed, and
     * onPostExecute then redraws the list. The activity field must be set before execute, because
     * every access goes through it.
     */
    final class CacheStateTask extends AsyncTask {
        Audio306324 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] none) {
            boolean updated_cache_state_somewhere;

            // Both a playlist and a bound cache service are needed. Otherwise nothing is checked
            // and the result is false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean allows_cleanup = NetworkState.allowsCleanup();
                boolean allows_download = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // For an inactive playlist, AudioItem.empty() is the comparison target for
                    // item_is_active.
                    boolean is_active = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem service_item =
                            is_active ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    CacheItem.CacheState item_state;
                    String item_uri;
                    AudioItem audio_item;

                    int track_count = activity.playlist.size();
                    boolean item_is_active;

                    updated_cache_state_somewhere = false;

                    // isCancelled is checked on each iteration, so cancel(true) from onStop ends
                    // the loop at the next track.
                    for (int i = 0; i < track_count && !isCancelled(); i++) {
                        audio_item = activity.playlist.getItem(i);
                        if (audio_item != null) {
                            item_uri = audio_item.uri;
                            item_is_active = audio_item.matches(service_item);

                            if (activity.audioCacheService.contains(item_uri)) {
                                final CacheItem cache_item = activity.audioCacheService.getItem(item_uri);

                                // Files removed from outside the app are marked as not downloaded
                                if (cache_item.downloaded &&
                                        !(allows_cleanup && activity.cacheItemExists(item_uri))) {
                                    // The downloaded flag is cleared when the file is missing or
                                    // when NetworkState.allowsCleanup() is false. With cleanup
                                    // disallowed, an existing file also loses its flag.
                                    activity.audioCacheService.setDownloaded(item_uri, false);
                                    updated_cache_state_somewhere = true;
                                }

                                item_state = cache_item.state;

                                // Start downloading queued items
                                if (allows_download && item_state == CacheItem.CacheState.QUEUED) {
                                    // Only remote, non-live items are fetched. download(uri,
                                    // false, false) is the same call the Download menu entry
                                    // makes; the Stream entry passes true as the third argument.
                                    if (audio_item.isRemote() &&
                                            !audio_item.type.isLive()) {
                                        activity.audioCacheService.download(audio_item.uri,
                                                false, false);
                                    }
                                }
                                else if ((item_state == CacheItem.CacheState.PLAYING ||
                                        item_state == CacheItem.CacheState.STREAMING) &&
                                        !(is_active && item_is_active)) {
                                    // A PLAYING or STREAMING marker on any track other than the
                                    // one the service is on is reset to STOPPED, so only one row
                                    // keeps a playing marker.
                                    activity.audioCacheService.setStatus(item_uri, CacheItem.CacheState.STOPPED);
                                    updated_cache_state_somewhere = true;
                                }
                            }

                            // This runs after the reset above, so the service's current item ends
                            // with its live state. For example, while the service streams track 2,
                            // its record becomes STREAMING and a stale PLAYING on track 5 becomes
                            // STOPPED.
                            if (is_active && item_is_active) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(item_uri, CacheItem.CacheState.STREAMING);
                                        updated_cache_state_somewhere = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(item_uri, CacheItem.CacheState.PLAYING);
                                        updated_cache_state_somewhere = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(item_uri, CacheItem.CacheState.PAUSED);
                                    updated_cache_state_somewhere = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound playback service, only the downloaded-flag check runs.
                    // Playback markers are left as they are.
                    AudioItem audio_item;
                    String item_uri;

                    int track_count = activity.playlist.size();

                    updated_cache_state_somewhere = false;

                    for (int i = 0; i < track_count && !isCancelled(); i++) {
                        audio_item = activity.playlist.getItem(i);
                        if (audio_item != null) {
                            item_uri = audio_item.uri;

                            if (activity.audioCacheService.contains(item_uri) &&
                                    activity.audioCacheService.getItem(item_uri).downloaded &&
                                    !(allows_cleanup && activity.cacheItemExists(item_uri))) {
                                activity.audioCacheService.setDownloaded(item_uri, false);
                                updated_cache_state_somewhere = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService cache_service = activity.audioCacheService;
                }
                // No cache service is bound, so no record can change.
                updated_cache_state_somewhere = false;
            }

            // The result is boxed because AsyncTask here is the raw type and passes an Object to
            // onPostExecute.
            return new Boolean(updated_cache_state_somewhere);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated_cache_state_somewhere = (Boolean) result;

            // The redraw is skipped when the task was cancelled, when nothing changed, or when the
            // list view does not exist.
            if (!isCancelled() && updated_cache_state_somewhere &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Looked up lazily. updatePlayButtons keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Placeholder until applyTheme runs at the end of onCreate. activeColor tints the transport
     * buttons and times; inactiveColor tints the shuffle and repeat indicators when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * -1 means not loaded yet. onCreate fills it with the app's label resource.
     */
    int appNameResId = -1;

    /**
     * Set from the toolbar swatch's primary colour and painted behind the inflated music controls.
     */
    private int swatchColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and compared with the no_track string when deciding whether to blank the title.
     */
    private String statusText;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStateTask cacheStateTask;

    /**
     * -1 means nothing is pending. Otherwise these hold the context-menu group and row index while
     * the permission dialogs or the settings screen are open. Every path that finishes or abandons
     * a request resets both together, and both survive recreation through the bundle.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;

    /**
     * Compared by isNewUri before a live stream's info is fetched, and saved under the
     * "LastBad7Html" key. It is volatile so a write made on another thread is seen on the UI
     * thread.
     */
    volatile String lastBadUri;

    /**
     * True when the track resource arrays need expanding; the playlist then comes from the manager
     * service instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once the service is connected or the list is set up, and
     * the flag is then cleared. onCreate starts it false.
     */
    private boolean refreshPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * May be swapped for the service's own instance in onServiceConnected, after which the
     * activity and the service share one Playlist object and its current index.
     */
    private Playlist playlist;

    private CacheClient cacheClient;

    /**
     * Views are cached on first lookup. onStop drops seekBar and trackTitleView, so they are found
     * again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * One Toast is reused by showToast, so each new message replaces the text of the one on
     * screen.
     */
    private Toast toast = null;

    /**
     * Set when the binding connects and cleared in onDestroy. A disconnect only clears audioBound
     * and keeps this reference.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * audioBindRequested is set when bindService is called and audioBound when the connection
     * arrives. onStop unbinds if either is set, so a bind that has not connected yet is also
     * released.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * State of the track info dialog. The strings are what onPrepareDialog shows, and all of them
     * are saved and restored across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Each flag gates both the context menu entry and its handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareOptionShown = true;

    /**
     * Flipped on every blinker tick; it decides whether the next tick shows or hides the
     * current-time view.
     */
    private boolean blinkOn = false;

    /**
     * refreshNeeded keeps the refresh item in the options menu. refreshSpinning records that the
     * spinner should appear once that menu item exists.
     */
    private boolean refreshNeeded;
    private boolean refreshSpinning;
    private MenuItem refreshItem;

    /**
     * The item whose info is loading. It is non-null from the Track info action until
     * showTrackInfo or a cancel clears it, and it is saved as a parcelable so the load can restart
     * after recreation.
     */
    AudioItem trackItem;
    InfoLoadTask infoLoadTask;

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     * showTrackInfo relies on this for dialog work.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Connection for the playback service, bound in onStart and in playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            // The seek bar can now read duration and position, and it becomes enabled if the
            // service plays this playlist.
            refreshSeekBar();

            if (audioService.getState() ==
                    AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();

                // A service with no tracks adopts this playlist from index 0 without restarting.
                if (service_playlist == null || service_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setRestart(false);
                }
                else if (playlist.matches(service_playlist)) {
                    // When the service already holds a matching playlist, its instance is adopted
                    // here and given to the adapter. Current index and player state are then
                    // shared instead of copied.
                    playlist = service_playlist;
                    audioService.startIndex = 0;
                    audioService.setRestart(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(service_playlist);
                }

                // A pending start plays track 0 now that the service exists, and clearing the flag
                // keeps it to one start.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators come from the stored preferences rather than the service, so they
            // match what the user last chose.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes. audioService stays set until onDestroy, so calls through it
            // still reach the old object.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects "Audio306324_cache.dat" as the cache this activity's records are read from
            // and written to.
            audioCacheService.selectCache("Audio306324_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheClient is dropped along with the binding flag; audioCacheService itself is not
            // cleared here.
            cacheClient = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds "title (artist, album, year)" and drops empty parts. Title "Song" with only album
     * "Live" gives "Song (Live)". With no title, the URI is used. The result is passed through the
     * listening_to string; with neither title nor URI it is empty.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String track_label = "";

        if (audioItem != null) {
            track_label = audioItem.title;

            if (track_label != null && track_label.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean show_artist = artist != null &&
                        artist.length() > 0;
                boolean show_album = album != null &&
                        album.length() > 0;
                boolean show_year = year != null &&
                        year.length() > 0;

                // Parentheses are added only when at least one of artist, album and year is
                // non-empty, in that order and separated by commas. For example, artist "A", no
                // album and year "2001" gives "Song (A, 2001)".
                if (show_artist || show_album || show_year) {
                    track_label += " (";

                    if (show_artist) {
                        track_label += artist;
                        if (show_album)
                            track_label += ", " + album;
                        if (show_year)
                            track_label += ", " + year;
                    }
                    else if (show_album) {
                        track_label += album;
                        if (show_year)
                            track_label += ", " + year;
                    }
                    else if (show_year) {
                        track_label += year;
                    }

                    track_label += ")";
                }

                // The URI is appended after a space even when no parentheses were added, so title
                // "Song" with showsUri gives "Song <uri>".
                if (audioItem.showsUri())
                    track_label += " " + audioItem.uri;
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    track_label = audioItem.uri;
                else
                    track_label = "";
            }
        }

        // An empty label stays empty instead of being wrapped, so callers can test its length and
        // fall back to the app name.
        return track_label.length() > 0 ? getString(R.string.listening_to, track_label) : "";
    }

    /**
     * Second stage of the ringtone, notification and alarm actions, reached once write-settings
     * access is settled. The pending fields are stored first because onRequestPermissionsResult
     * reads the row from pendingRequestExtra. The context group doubles as the permission request
     * code, so the result arrives under case 1, 2 or 3.
     */
    private void saveWithPermission(int requestCode, final int extraValue) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestExtra = extraValue;

        if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirmation is shown first. OK starts the
            // real request, and Cancel, the back key or any other button drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog, final int whichButton) {
                        switch (whichButton) {
                            // showConfirmDialog passes this one listener to both buttons, so
                            // whichButton tells them apart.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio306324.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission already granted: the action runs at once. For example, group 2 with row 5
            // calls setAsSound(5, TYPE_NOTIFICATION).
            switch (requestCode) {
                case CONTEXT_RINGTONE:
                    setAsSound(extraValue, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_NOTIFICATION_SOUND:
                    setAsSound(extraValue, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_ALARM_SOUND:
                    setAsSound(extraValue, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // No known request code
                    break;
            }

            // Cleared after the immediate run so a later settings result cannot repeat it.
            this.pendingRequestCode = -1;
            this.pendingRequestExtra = -1;
        }
    }

    /**
     * Asks the manager service to read "Audio306324_playlist.json". expiration_interval becomes
     * the MAX_AGE_MILLISECS extra; onCreate passes 0 or AlarmManager.INTERVAL_DAY, and onRestart
     * passes the day. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiration_interval) {
        final Intent intent = new Intent(
                "com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.action.LOAD",
                null, this, Audio306324_PlaylistManager.class);

        intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME", "Audio306324_playlist.json");
        intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration_interval);

        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio306324_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if access is now granted and both pending
        // values are set, the flow resumes at the storage permission stage with the same group and
        // row. Otherwise the pending action is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestExtra != -1)
                    saveWithPermission(pendingRequestCode, pendingRequestExtra);
            }
            else {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 with no playlist. The intent targets audioService.getClass(), so it
            // reaches the class that is actually bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass()
                    );

                    int track_index = playlist != null ?
                            playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.telbevik.lovelyzsongs.extra.TRACK_INDEX", track_index);
                    intent.putExtra("com.telbevik.lovelyzsongs.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and Stop only send the service's own action. With no service bound the tap
                // is ignored.
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass()
                    );
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass()
                    );
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, it moves. Otherwise only the local current
                // index changes and the list redraws, so a later Play starts from the new
                // position. With no playlist a toast is shown.
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass()
                    );
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass()
                    );
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // This is NOT playlist.shuffleMode because setShuffleMode
                // is what sets that variable
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE using the stored mode, with a
                    // toast naming the new state.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // This is NOT playlist.repeatMode because setRepeatMode
                // is what sets that variable
                Playlist.RepeatMode repeat_mode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeat_mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 means the item did not come from the playlist menu, which always uses a row
        // index of 0 or more as the id.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int group_id = item.getGroupId();
        switch (group_id) {
            case CONTEXT_RINGTONE:
                if (ringtoneEnabled) {
                    // Three-stage flow: write-settings access, then the storage permission, then
                    // setAsSound. For example, long-pressing row 3 and choosing Ringtone without
                    // settings access stores (1, 3), opens the settings screen, and
                    // onActivityResult resumes with saveWithPermission(1, 3).
                    if (canWriteSettings()) {
                        saveWithPermission(CONTEXT_RINGTONE, index);
                    }
                    else {
                        requestSettingsPermission(CONTEXT_RINGTONE, index);
                    }
                }
                break;

            case CONTEXT_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(CONTEXT_NOTIFICATION_SOUND, index);
                    }
                    else {
                        requestSettingsPermission(CONTEXT_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case CONTEXT_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(CONTEXT_ALARM_SOUND, index);
                    }
                    else {
                        requestSettingsPermission(CONTEXT_ALARM_SOUND, index);
                    }
                }
                break;

            case CONTEXT_SHARE:
                if (shareEnabled) {
                    Intent intent;
                    // The row's label is built the same way as for the toolbar share. An empty
                    // label becomes listening_to with the app name, and the text is offered
                    // through a plain-text ACTION_SEND chooser.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String track_label = buildTrackLabel(audioItem);
                            if (track_label.length() == 0)
                                track_label = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, track_label);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        intent = null;
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // Only the item is stored here. onPrepareDialog for
                        // DIALOG_GETTING_ITEM_INFO reads trackItem and starts the actual load, so
                        // showing the progress dialog is what triggers it.
                        trackItem = audioItem;
                        showDialog(DIALOG_GETTING_ITEM_INFO);
                    }
                }
                break;

            // Stream downloads with autoplay. A bound cache service is called directly with true
            // as the third argument; otherwise the same request goes to AudioCacheService as a
            // DOWNLOAD intent with AUTOPLAY true. Local and live items are skipped.
            case CONTEXT_STREAM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isRemote() &&
                            !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.telbevik.lovelyzsongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telbevik.lovelyzsongs.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.telbevik.lovelyzsongs.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same as Stream but without autoplay.
            case CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isRemote() &&
                            !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.telbevik.lovelyzsongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telbevik.lovelyzsongs.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.telbevik.lovelyzsongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_CANCEL_DOWNLOAD:
                // Cancel needs a bound cache service; unlike Download and Delete it has no intent
                // fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Both play groups take the same path as tapping the row.
            case CONTEXT_PLAYBACK:
                playTrack(index);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_PLAY:
                playTrack(index);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_PAUSE_PLAYBACK:
                // The row index only gates the action: the row must be playable and the service
                // must hold this playlist. The pause or stop then applies to whatever the service
                // is playing.
                if (audioService != null && playlist != null && playlist.matches(
                            audioService.getPlaylist()) &&
                        playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setRestart(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass()
                    );
                    startService(intent);
                }
                break;

            case CONTEXT_STOP_PLAYBACK:
                if (audioService != null && playlist != null && playlist.matches(
                            audioService.getPlaylist()) &&
                        playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setRestart(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass()
                    );
                    startService(intent);
                }
                break;

            case CONTEXT_RESET_PLAYBACK:
                // When the service plays this playlist, the current track is rewound and the row's
                // stored progress zeroed. Otherwise only the stored progress is reset, and that
                // needs a bound cache service. The list redraws only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean notify_changed = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setRestart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.uriAt(index), 0);
                        notify_changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.uriAt(index), 0);
                        notify_changed = true;
                    }

                    if (notify_changed) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case CONTEXT_DELETE:
                // Removes the cached file for the row's URI, directly or by a DELETE intent to
                // AudioCacheService when the service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.telbevik.lovelyzsongs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telbevik.lovelyzsongs.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                // not the playlist context menu
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the selection, even when its checks let nothing happen.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first and calls the setContentView override, so audio_main's
        // views exist for the lookups below.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio306324_activity_title);

        ViewStub background_stub =
                findViewById(R.id.music_controls);
        if (background_stub != null) {
            background_stub.setLayoutResource(R.layout.music_controls);

            // NO_ID keeps the id from the music_controls layout's root, so later lookups of
            // R.id.music_controls find the inflated controls, for instance when painting the
            // swatch colour.
            background_stub.setInflatedId(View.NO_ID);
            View contents = background_stub.inflate();
            if (contents == null)
                background_stub.setVisibility(View.GONE);
        }

        // Each control is optional; a missing view is skipped instead of failing. All of them
        // route to onClick.
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // The recycler view must exist in audio_main, because it is used without a null check here
        // and throughout the class.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; it is used when a share has no track text to fall back to the app name.
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        boolean restart_getting_info;

        if (savedInstanceState != null) {
            // These keys match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            trackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A load that was under way or a dialog that was open is restarted. It also makes
            // loadPlaylist below pass a max age of 0.
            restart_getting_info = trackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // The pending pair is restored, so the storage or settings result that arrives after
            // recreation still finds its row.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // A permission request still open survives a recreation.
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRequestExtra = savedInstanceState.getInt("PendingRequestExtra", -1);
        }
        else {
            restart_getting_info = false;
        }

        refreshPending = false;

        // If the manager is still expanding, another load is not started; only the spinner is
        // shown. On a fresh start the expandable flag is also computed, which decides whether the
        // refresh menu item appears.
        if (Audio306324_PlaylistManager.isExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio306324_track_types,
                        R.array.Audio306324_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio306324_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio306324_track_types,
                    R.array.Audio306324_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The saved playlist is loaded with a one-day max age, or 0 when track info is
                // being restored. The list is set up later, when the PLAYLIST_LOADED broadcast
                // arrives.
                loadPlaylist(showingTrackInfo || restart_getting_info ? 0 : AlarmManager.INTERVAL_DAY);
            }
            else {
                // Non-expandable lists are built straight from the four parallel resource arrays
                // with a fixed playlist id and the stored modes. The list is set up at once with
                // no service round trip.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio306324/playlist_788859_702461_306324";
                builder = builder.fromResources(this,
                    R.array.Audio306324_track_files,
                    R.array.Audio306324_track_titles,
                    R.array.Audio306324_track_descriptions,
                    R.array.Audio306324_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();

                playlist = builder.build();

                setupList();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout content_area = findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, content_area);

        // Rotation is recorded once here.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyTheme to take colours from the toolbar theme, because the toolbar swatch
        // may not be ready yet.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and kept until removeDialog, so per-show content
        // belongs in onPrepareDialog.
        Dialog dialog;

        switch(id) {
            case DIALOG_ITEM_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Dismissing the dialog clears the flag, so it is not shown again
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case DIALOG_GETTING_ITEM_INFO: {
                ProgressDialog progress_dialog = new ProgressDialog(this);
                dialog = progress_dialog;

                progress_dialog.setMessage(getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);
                progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the load and removes the dialog, so
                        // the next request builds a fresh one. With no load task, cancelling
                        // leaves trackItem and the dialog as they are.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            trackItem = null;
                            removeDialog(DIALOG_GETTING_ITEM_INFO);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the action bar with its icon when sharing is shown, and
        // removed otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so showRefreshSpinner can attach a progress view. A spin requested
        // before the menu existed is shown now; without refreshNeeded the item is removed and
        // refreshItem cleared.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshSpinner();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // A running info load is cancelled, and the service reference is dropped so this destroyed
        // activity no longer holds it.
        super.onDestroy();

        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        trackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch(item.getItemId()) {
            // The scroll position is saved before the list is rebuilt, so setupList can scroll
            // back to it.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                consumed = true;
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass()
                    );
                    startService(intent);
                }
                consumed = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists; without one, the selection
                // falls through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // Shuffle choices apply the mode but leave consumed false, so the base class's
                // onOptionsItemSelected also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share:
                {
                    String track_label = "";

                    // A prepared service gives the now-playing text, unless it is the no_track
                    // placeholder, plus the URI when the item shows it. Otherwise the playlist's
                    // current item is labelled. For example, a prepared service playing "Song"
                    // gives listening_to with "Song"; with nothing playing and no current index
                    // the app name is used.
                    if (audioService != null &&
                            audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 &&
                                !title.equals(getString(R.string.no_track)))
                            track_label = getString(R.string.listening_to, title);

                        AudioItem audioItem =
                                audioService.getCurrentItem();
                        if (audioItem != null && audioItem.showsUri()) {
                            if (track_label.length() > 0)
                                track_label += " ";
                            track_label += audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        track_label = buildTrackLabel(playlist.getCurrentItem());
                    }

                    if (track_label.length() == 0)
                        track_label = getString(R.string.listening_to,
                                AppInfo.getAppName(Audio306324.this, appNameResId));

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, track_label);
                    startActivity(intent);
                }

                consumed = true;
                break;

            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                consumed = true;
                break;
        }

        // Anything not consumed above goes to the base activity.
        if (!consumed)
            consumed = super.onOptionsItemSelected(item);

        return consumed;
    }

    @Override
    protected void onPause() {
        // Called on every pause, so the list position and player state in preferences stay
        // current.
        super.onPause();

        savePosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ITEM_INFO) {
            // Each optional section (heading, divider line and text) is shown only when its text
            // is non-empty and hidden completely otherwise. The title always shows and falls back
            // to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text_view;
                View heading_view;
                View line_view;
                ScrollView scroll_view;

                text_view = trackInfoView.findViewById(R.id.title_text);
                if (text_view != null) {
                    String title_text = trackInfoTitle;

                    if (title_text == null || title_text.length() <= 0)
                        text_view.setText(getString(R.string.track_has_no_title));
                    else
                        text_view.setText(title_text);
                }

                heading_view = trackInfoView.findViewById(R.id.artist_heading);
                line_view = trackInfoView.findViewById(R.id.artist_line);
                text_view = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading_view != null)
                        heading_view.setVisibility(View.VISIBLE);
                    if (line_view != null)
                        line_view.setVisibility(View.VISIBLE);
                    if (text_view != null) {
                        text_view.setText(trackInfoArtist);
                        text_view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading_view != null)
                        heading_view.setVisibility(View.GONE);
                    if (line_view != null)
                        line_view.setVisibility(View.GONE);
                    if (text_view != null)
                        text_view.setVisibility(View.GONE);
                }

                heading_view = trackInfoView.findViewById(R.id.album_heading);
                line_view = trackInfoView.findViewById(R.id.album_line);
                text_view = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading_view != null)
                        heading_view.setVisibility(View.VISIBLE);
                    if (line_view != null)
                        line_view.setVisibility(View.VISIBLE);
                    if (text_view != null) {
                        text_view.setText(trackInfoAlbum);
                        text_view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading_view != null)
                        heading_view.setVisibility(View.GONE);
                    if (line_view != null)
                        line_view.setVisibility(View.GONE);
                    if (text_view != null)
                        text_view.setVisibility(View.GONE);
                }

                heading_view = trackInfoView.findViewById(R.id.year_heading);
                line_view = trackInfoView.findViewById(R.id.year_line);
                text_view = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading_view != null)
                        heading_view.setVisibility(View.VISIBLE);
                    if (line_view != null)
                        line_view.setVisibility(View.VISIBLE);
                    if (text_view != null) {
                        text_view.setText(trackInfoYear);
                        text_view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading_view != null)
                        heading_view.setVisibility(View.GONE);
                    if (line_view != null)
                        line_view.setVisibility(View.GONE);
                    if (text_view != null)
                        text_view.setVisibility(View.GONE);
                }

                heading_view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line_view = trackInfoView.findViewById(R.id.shoutcast_line);
                text_view = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading_view != null)
                        heading_view.setVisibility(View.VISIBLE);
                    if (line_view != null)
                        line_view.setVisibility(View.VISIBLE);
                    if (text_view != null) {
                        text_view.setText(trackInfoShoutcast);
                        text_view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading_view != null)
                        heading_view.setVisibility(View.GONE);
                    if (line_view != null)
                        line_view.setVisibility(View.GONE);
                    if (text_view != null)
                        text_view.setVisibility(View.GONE);
                }

                heading_view = trackInfoView.findViewById(R.id.description_heading);
                line_view = trackInfoView.findViewById(R.id.description_line);
                text_view = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading_view != null)
                        heading_view.setVisibility(View.VISIBLE);
                    if (line_view != null)
                        line_view.setVisibility(View.VISIBLE);
                    if (text_view != null) {
                        text_view.setText(trackInfoDescription);
                        text_view.setVisibility(View.VISIBLE);

                        scroll_view = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll_view != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text. An immediate scrollTo would be limited by the old content
                            // height.
                            final ScrollView scrollView = scroll_view;
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading_view != null)
                        heading_view.setVisibility(View.GONE);
                    if (line_view != null)
                        line_view.setVisibility(View.GONE);
                    if (text_view != null)
                        text_view.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_ITEM_INFO) {
            final AudioItem info_item = trackItem;
            if (info_item != null) {
                // Live streams are queried remotely unless their URI equals lastBadUri. In that
                // case the dialog opens at once with LoadedTrack.empty(), so only the title and
                // description show.
                if (info_item.type.isLive()) {
                    if (isNewUri(info_item.uri)) {
                        trackItem = info_item;

                        RemoteInfoTask remote_task = new RemoteInfoTask(
                                new Audio306324RemoteInfoListener(this, info_item));
                        infoLoadTask = remote_task;
                        remote_task.execute(new String[] { info_item.uri });
                    }
                    else {
                        showTrackInfo(info_item, LoadedTrack.empty());
                    }
                }
                else {
                    trackItem = info_item;

                    final TrackInfoListener infoStatusListener = new Audio306324TagInfoListener(this, info_item);

                    // Asset tracks are read through an AssetFileDescriptor under the playlist's
                    // audio folder. Other non-live items pass their URI to LocalInfoTask.
                    if (info_item.isAsset()) {
                        AssetInfoTask asset_task = new AssetInfoTask(
                                infoStatusListener);
                        infoLoadTask = asset_task;
                        try {
                            String item_uri = info_item.uri;
                            String item_folder = playlist.audioFolder;
                            // For example, folder "audio" with URI "a.mp3" gives "audio/a.mp3",
                            // and a null or empty folder leaves "a.mp3".
                            String asset_path = item_folder != null && !"".equals(item_folder) ?
                                    item_folder + "/" + item_uri : item_uri;

                            asset_task.execute(
                                    new AssetFileDescriptor[] { getAssets().openFd(asset_path) });
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the load state is cleared and an
                            // Audio306324ShowItemInfo runnable for the item is posted.
                            e.printStackTrace();
                            infoLoadTask = null;
                            trackItem = null;

                            if (handler != null) {
                                handler.post(new Audio306324ShowItemInfo(this, info_item));
                            }
                        }
                    }
                    else {
                        LocalInfoTask local_task = new LocalInfoTask(
                                infoStatusListener);
                        infoLoadTask = local_task;
                        local_task.execute(new String[] { info_item.uri });
                    }
                }
            }
            else if (handler != null) {
                // With no item to load, for example after a restore where the dialog was open but
                // nothing was loading, an Audio306324ShowInfoError runnable is posted.
                handler.post(new Audio306324ShowInfoError(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes. An unexpected repeat mode checks
        // the "off" entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat_mode = getRepeatMode();

                switch (repeat_mode)
                {
                    case OFF:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {

            case CONTEXT_RINGTONE: {
                // The request code is the context group, and the row comes from
                // pendingRequestExtra. Android may deliver empty grantResults when the request is
                // interrupted, and that is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case CONTEXT_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case CONTEXT_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, granted or not, including codes passed
        // to the base class.
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return from the background. EXPANDED status
        // triggers a new expansion, SAVED a reload with a one-day max age, and other statuses
        // nothing.
        if (playlistExpandable) {
            AdManager.restart();

            PlaylistStatus playlist_status = Audio306324_PlaylistManager.getStatus(this);
            if (playlist_status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlist_status == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackItem);

        savedInstanceState.putString("LastBad7Html", lastBadUri);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read from the live view only while it is showing.
        // Otherwise no offset is written and the restore defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll_view = trackInfoView.findViewById(R.id.scrollview);
            if (scroll_view != null) {
                trackInfoScrollY = scroll_view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingRequestExtra", pendingRequestExtra);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on every start, though playback intents here send
        // type 0.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // The guard flags keep onStart from binding twice before the first connection arrives.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent(
                    "com.telbevik.lovelyzsongs.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.telbevik.lovelyzsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if the field is null. onStop unregisters
        // and nulls them, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.telbevik.lovelyzsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.telbevik.lovelyzsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telbevik.lovelyzsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.telbevik.lovelyzsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.telbevik.lovelyzsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.telbevik.lovelyzsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telbevik.lovelyzsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                        "com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Brings the seek bar up to date with a service that may have kept playing while the
        // activity was stopped.
        refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio306324_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinds on every stop, even before a connection arrived, and resets both flags so the
        // next onStart binds again.
        if (audioBound || audioBindRequested) {
            unbindService(playbackConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after restart. A null trackTitleView also lets
        // refreshSeekBar refill the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshSpinning.
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int primary_color, int accent_color) {
        // -1 means no primary colour was found, so the controls keep their background. The accent,
        // which may also be -1, goes to applyTheme.
        if (primary_color != -1) {
            swatchColor = primary_color;

            LinearLayout background_area =
                    findViewById(R.id.music_controls);
            if (background_area != null)
                background_area.setBackgroundColor(swatchColor);
        }

        applyTheme(accent_color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main supplies the recycler view, the music_controls stub and the ad container used
        // in onCreate.
        setContentView(R.layout.audio_main);
    }

    private void applyTheme(int accent_color) {
        // The active colour is the accent or, for -1, the toolbar theme's colour; if the theme
        // cannot be resolved it keeps its previous value. The inactive colour is derived from the
        // theme and the active colour, and equals the active colour when no theme resolves.
        if (accent_color == -1) {
            int theme_id = ThemeUtils.resolveThemeRef(this,
                    R.attr.toolbar_theme);
            if (theme_id != 0) {
                this.activeColor = ThemeUtils.getThemeColor(
                        ThemeUtils.loadTheme(this, theme_id));
            }
        }
        else {
            this.activeColor = accent_color;
        }

        this.inactiveColor = this.activeColor;
        int theme_id = ThemeUtils.resolveThemeRef(this,
                R.attr.toolbar_theme);
        if (theme_id != 0) {
            this.inactiveColor = ThemeUtils.deriveColor(
                    ThemeUtils.loadTheme(this, theme_id),
                    this.activeColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        TextView text_view = findViewById(R.id.track_title);
        if (text_view != null)
            text_view.setTextColor(this.activeColor);

        text_view = findViewById(R.id.time_current);
        if (text_view != null)
            text_view.setTextColor(this.activeColor);

        view = findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        text_view = findViewById(R.id.time_total);
        if (text_view != null)
            text_view.setTextColor(this.activeColor);
    }

    private void expandPlaylist() {
        // Stores an empty playlist shell carrying id, modes and class name as the manager's
        // current playlist before starting EXPAND. The resource array ids travel as extras, and
        // SAVE_AFTER_EXPANDING asks the manager to write the file afterwards.
        Intent intent = new Intent(
            "com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio306324_PlaylistManager.class
        );

        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio306324/playlist_788859_702461_306324";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio306324_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio306324_track_files);
        intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio306324_track_titles);
        intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio306324_track_descriptions);
        intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio306324_track_types);

        intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME", "Audio306324_playlist.json");
        intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner appears now, or on the next options menu build if the menu does not exist
        // yet.
        showRefreshSpinner();
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat_mode = null;

        // A missing key means OFF. Enum valueOf either returns a constant or throws, so the
        // fallback chain below runs only when prefs is null.
        SharedPreferences prefs = getSharedPreferences("com.telbevik.lovelyzsongs.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
            repeat_mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeat_mode == null) {
            if (playlist != null)
                repeat_mode = playlist.repeatMode;
            else if (audioService != null)
                repeat_mode = audioService.getRepeatMode();
            else
                repeat_mode = Playlist.RepeatMode.OFF;
        }

        return repeat_mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle_mode = null;

        // Same lookup as getRepeatMode, under the "PLAYLIST_MODE" key, with SEQUENTIAL as the
        // default.
        SharedPreferences prefs = getSharedPreferences("com.telbevik.lovelyzsongs.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
            shuffle_mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffle_mode == null) {
            if (playlist != null)
                shuffle_mode = playlist.shuffleMode;
            else if (audioService != null)
                shuffle_mode = audioService.getShuffleMode();
            else
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle_mode;
    }

    private boolean isCurrentPlaylistActive() {
        // Gate for most controls: true only when the bound service holds a playlist that matches
        // this one.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
        // passes.
        boolean can_write_settings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            can_write_settings = Settings.System.canWrite(this);
        return can_write_settings;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on
        // devices without a phone radio, hides the ringtone entry and blocks ringtones in
        // setAsSound.
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isNewUri(String requestedUri) {
        // A null URI is never new. Any other URI is new unless it equals lastBadUri.
        return requestedUri != null &&
                !requestedUri.equals(lastBadUri);
    }

    private boolean cacheItemExists(String uri) {
        // Needs a bound cache service and a non-empty URI. The file is checked at the path the
        // cache service reports for that URI.
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getPath(uri)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track when
    // the service already plays a matching playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist service_playlist = audioService.getPlaylist();

            if (service_playlist != null) {
                Playlist.prepareComparison();

                // The check is against the old playlist field, not newPlaylist. When the service
                // still holds the screen's previous playlist, no index is copied and only the
                // player state and the handover below happen.
                if (!service_playlist.isSame(playlist)) {
                    // A service playing an unrelated playlist is left alone, so loading this
                    // screen does not replace its queue.
                    if (!service_playlist.matches(newPlaylist))
                        return;

                    int new_index = service_playlist.getCurrentIndex();

                    // The service's index is trusted only if it points at the item actually
                    // playing. Otherwise that item is searched in the new list, first by item and
                    // then by URI. For example, index 3 holding another track while the playing
                    // item sits at 5 in the new list gives index 5.
                    if (new_index == -1 || !AudioItem.sameTrack(
                            service_playlist.getItem(new_index), audioService.getCurrentItem())) {
                        AudioItem current_item = audioService.getCurrentItem();

                        if (current_item != null) {
                            new_index = newPlaylist.indexOf(current_item);
                            if (new_index == -1)
                                new_index = newPlaylist.indexOf(current_item.uri);
                        }
                        else {
                            new_index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(new_index))
                        newPlaylist.setCurrentIndex(new_index);
                }

                // The new list inherits the service's playing, paused or stopped state so rows
                // show it at once.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void requestSettingsPermission(int requestCode, final int extraValue) {
        // First stage of the sound actions when settings access is missing. The pending pair is
        // stored before the dialog so onActivityResult can resume it.
        this.pendingRequestCode = requestCode;
        this.pendingRequestExtra = extraValue;

        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(final DialogInterface dialog, final int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen that grants this package permission to modify
                        // settings. Its result returns under REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.telbevik.lovelyzsongs"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    private void savePosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is, under "listIndex"; setupList
            // scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The playlist's player state name and current index go into the same
                        // private preferences.
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist goes to the manager through its static current-playlist slot, and the
        // intent names only the file. The manager answers with PLAYLIST_SAVED.
        Intent intent = new Intent(
                "com.telbevik.lovelyzsongs.Audio306324.PlaylistManager.action.SAVE",
                null, this, Audio306324_PlaylistManager.class);
        intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME", "Audio306324_playlist.json");

        Audio306324_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    void hideRefreshSpinner() {
        // Removing the action view brings back the plain refresh icon.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        refreshSpinning = false;
    }

    private void refreshSeekBar() {
        int duration;
        int position;
        final SeekBar.OnSeekBarChangeListener seekListener;

        // Looked up again on every call, so a view dropped in onStop is found again.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this playlist. Otherwise it is
            // disabled and keeps its last values.
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);

                AudioService audio_service = audioService;

                // Before the service is prepared, duration and position are not read; the bar just
                // goes to 0.
                if (audio_service.isPrepared()) {
                    seekBar.setMax(audio_service.getDuration());

                    if (trackTitleView == null)
                        setTrackTitle(audio_service.getNowPlayingText());

                    position = audio_service.getPosition();
                    // A position of -1 means the service has none, and the clock shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    if ((duration =
                            audio_service.getDuration()) != -1)
                        setTotalTime(TimeFormat.format(duration));
                    else
                        setTotalTime("0:00");

                    // Starts the one-second progress chain while playing; progressUpdater posts
                    // itself again as long as the service keeps playing.
                    if (audio_service.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                seekListener =
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(
                                SeekBar seekBar, int progress, boolean fromUser) {

                            // Only user drags seek, and only when this playlist is active.
                            // Progress set in code, as by progressUpdater, updates nothing here.
                            if (fromUser && audioService != null) {
                                if (isCurrentPlaylistActive())
                                    audioService.seekTo(progress);

                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) { }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) { }
                    };

                seekBar.setOnSeekBarChangeListener(seekListener);

                // The buttons follow the service's playing state each time the bar is refreshed.
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause replaces Play only when the service plays this playlist, so another list playing
        // in the service still shows Play here.
        boolean show_pause = playing && isCurrentPlaylistActive();

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null) {
            if (show_pause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null) {
            if (show_pause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    void showTrackInfo(final AudioItem item,
                       final LoadedTrack info) {
        // Load state is cleared at once, so a cancel or a new request no longer sees a running
        // task.
        infoLoadTask = null;
        trackItem = null;

        // The dialog work is posted to the handler, so it runs on the main thread whatever thread
        // the info listener calls from.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_ITEM_INFO);

                    // The comparison is by identity with the shared empty instance, which marks
                    // "no info". With a stream title, the title becomes the item title, two line
                    // separators, then the stream title.
                    if (info != null &&
                            info != LoadedTrack.empty()) {
                        String line_separator = System.getProperty("line.separator");

                        if (info.getStreamTitle().length() > 0) {
                            String streamTitle = info.getStreamTitle();
                            trackInfoTitle = item.title +
                                    line_separator + line_separator +
                                    streamTitle;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // The stream-status text is "online" or "offline", then listener counts
                        // (current and unique), peak, maximum and bitrate, each on its own line.
                        trackInfoShoutcast = info.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += line_separator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners);
                        trackInfoShoutcast += line_separator +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners);
                        trackInfoShoutcast += line_separator +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners);
                        trackInfoShoutcast += line_separator +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for items shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills the fields
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_ITEM_INFO);
                    isNewUri(item.uri);
                }
            });
        }
    }

    void resetTrackInfo() {
        trackInfoScrollY = 0;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffle_mode,
                                   String toastMessage) {
        if (playlist != null) {
            // Switching to SHUFFLE reshuffles the local list; switching to SEQUENTIAL only sets
            // the field here.
            playlist.shuffleMode = shuffle_mode;
            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist service_playlist = audioService != null ?
                audioService.getPlaylist() : null;
        if (service_playlist != null) {
            service_playlist.shuffleMode = shuffle_mode;
            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local playlist or
                // sameContents reports a difference. Otherwise just its mode field is set.
                if (playlist == null || !service_playlist.sameContents(playlist))
                    service_playlist.shuffle();
            }
        }

        updateShuffleIndicator(shuffle_mode);

        // The choice is stored under "PLAYLIST_MODE", which getShuffleMode reads first from then
        // on.
        SharedPreferences prefs = getSharedPreferences("com.telbevik.lovelyzsongs.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle_mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle_mode) {
        ImageButton shuffle_indicator =
                findViewById(R.id.indicator_shuffle);

        if (shuffle_indicator != null) {
            // SHUFFLE keeps the current icon and takes the active tint. Every other mode resets
            // the icon and uses the inactive tint.
            switch (shuffle_mode) {
                case SEQUENTIAL:
                    shuffle_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle_indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeat_mode) {
        ImageView repeat_indicator =
                findViewById(R.id.indicator_repeat);

        if (repeat_indicator != null) {
            // ONE_TRACK swaps in the repeat-one icon, and ONE_TRACK and ALL_TRACKS both use the
            // active tint. In ALL_TRACKS the second setColorFilter replaces the first, so the
            // final tint is the active colour.
            switch (repeat_mode) {
                case OFF:
                    repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat_indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat_indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeat_mode,
                                   String toastMessage) {
        // The mode goes to the service and the local playlist separately, then to preferences
        // under "REPEAT_MODE".
        if (audioService != null)
            audioService.setRepeatMode(repeat_mode);
        if (playlist != null)
            playlist.repeatMode = repeat_mode;

        updateRepeatIndicator(repeat_mode);

        SharedPreferences prefs = getSharedPreferences("com.telbevik.lovelyzsongs.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat_mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void showRefreshSpinner() {
        // Without a menu item yet, the request is remembered in refreshSpinning and
        // onCreateOptionsMenu shows the spinner later.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which must check whichButton. Back or an outside tap
        // goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Empty messages are ignored. The Toast is created once and only its text changes
            // afterwards.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setAsSound(int index, int type) {
        // Requirements are checked in order, each with its own toast: mounted external storage, a
        // playlist, a valid row, a non-live track, and telephony when the type is ringtone.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLive()) {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone needs it.
                        if (hasTelephony() ||
                                type != RingtoneManager.TYPE_RINGTONE) {
                            // The item, its audio folder and the RingtoneManager type go to
                            // SetRingtoneService, which reports back with RINGTONE_SET or ERROR
                            // broadcasts.
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.telbevik.lovelyzsongs.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                "com.telbevik.lovelyzsongs.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.audioFolder);
                            intent.putExtra(
                                    "com.telbevik.lovelyzsongs.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void playTrack(int index) {
        // The current index is set even when nothing can be played, so the row is marked as
        // selected anyway.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so without an adapter or a bound service nothing is
        // sent to the service.
        AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setRestart(false);
            // The service gets the playlist again before the play intent, so TRACK_INDEX refers to
            // this list.
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                            null, this, audioService.getClass()
            );
            intent.putExtra("com.telbevik.lovelyzsongs.extra.TRACK_INDEX", index);
            startService(intent);

            // A null title view lets refreshSeekBar fetch the new now-playing text.
            trackTitleView = null;
            // Binding with the play intent covers a service reference kept after a disconnect.
            // Once connected, onServiceConnected refreshes the bar.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Each run reads the position, updates the bar and clock, and posts itself again one
            // second later while the service plays. Stopping playback ends the chain.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // On -1 the bar receives -1, which a SeekBar clamps to its minimum of 0, and
                    // the clock shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private BlinkController blinker =
            new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick alternates the current-time view between visible and invisible. blinkOn
            // starts false, so the first tick hides it.
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    private static String getEventPrefix() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int index) {
        // Builds the menu only for a valid row. Every entry uses the row index as its item id and
        // its context group as the group, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);

                // Track info appears only when the row has an item; otherwise the header falls
                // back to the generic title.
                contextMenu.add(CONTEXT_TRACK_INFO, index, Menu.NONE,
                            R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the flag and telephony. The other sound entries depend only on
            // their flags.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(CONTEXT_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(CONTEXT_NOTIFICATION_SOUND, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(CONTEXT_ALARM_SOUND, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(CONTEXT_SHARE, index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    private String getSoundTypeName(int type) {
        String sound_type_name;
        // Only the three RingtoneManager types are accepted, and any other value throws
        // IllegalArgumentException. setAsSound receives only these three from the shown callers.
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                sound_type_name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                sound_type_name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                sound_type_name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return sound_type_name;
    }

    private void setTrackTitle(String titleString) {
        // statusText is updated even when the view is missing, so the saved state and the no_track
        // comparisons see the latest text.
        this.statusText = titleString;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(titleString);
    }

    void setupList() {
        if (recyclerView != null) {
            // The adapter is created once and later only given the new playlist, so scroll state
            // and view holders are kept.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio306324));
            }
            else {
                PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // The list scrolls to the row stored by savePosition, or to row 0.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // A pending start needs a playlist and a service. It clears the flag even when nothing
            // is played.
            if (refreshPending && playlist != null && audioService != null) {
                boolean is_active = playlist.matches(audioService.getPlaylist());

                // Track 0 starts only if the service is stopped, or paused on some other playlist.
                // A pause on this playlist is left for the user to resume.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !is_active)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }
}
