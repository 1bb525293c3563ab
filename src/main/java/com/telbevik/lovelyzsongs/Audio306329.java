/*
 * Runs a screen that lists audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with play, pause, previous, next, a seek bar, and shuffle and repeat toggles kept
 * in shared preferences. The playlist is either built from resource arrays or loaded and expanded
 * by Audio306329_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new
 * playlist that syncServicePlaylist passes on. onStart binds the service and registers three
 * receivers, and onStop undoes both. Track context menus share a track, open an info dialog fed by
 * background tasks, or set a system sound after a chain of permission steps.
 */
package com.telbevik.lovelyzsongs;

import android.Manifest;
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
import android.content.SharedPreferences.Editor;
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

import com.telbevik.lovelyzsongs.AudioService.PlaybackState;
import com.telbevik.lovelyzsongs.Playlist.AdvanceReason;
import com.telbevik.lovelyzsongs.Playlist.PlaylistExpander;
import com.telbevik.lovelyzsongs.Playlist.PlaylistSource;
import com.telbevik.lovelyzsongs.Playlist.RepeatMode;
import com.telbevik.lovelyzsongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons wired in onCreate. It is also the row click
 * and context menu listener handed to PlaylistAdapter in setupAdapter, so taps and long presses on
 * rows arrive at onItemClick and onItemContextMenu with the row's track index.
 */
public class Audio306329 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Dialog ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
     * runs every time one is shown, so showing DIALOG_GETTING_TRACK_INFO is what starts the info
     * fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     * STATE_GETTING_TRACK_INFO carries pendingTrack as a Parcelable and STATE_LAST_BAD7_HTML
     * carries lastBadUri. The key strings only need to stay stable and distinct from one another.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_PENDING_REQUEST_CODE = "PendingRequestCode";
    private static final String STATE_PENDING_TRACK_INDEX = "PendingRequestExtra";
    /**
     * Codes 1 to 3 serve two purposes. They are the runtime permission request codes returned to
     * onRequestPermissionsResult, and they are the selector in requestStoragePermissionThenSet
     * that picks the ringtone, notification or alarm type. Code 50 is only the
     * startActivityForResult code for the system write-settings screen, and onActivityResult
     * checks for it.
     */
    private static final int REQUEST_SAVE_RINGTONE = 1;
    private static final int REQUEST_SAVE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SAVE_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context menu group ids. onItemContextMenu adds items with one of these as the group id and
     * the track index as the item id, and onContextItemSelected switches on the group, so each
     * value here must stay distinct.
     */
    private static final int CONTEXT_MENU_ITEM_RINGTONE = 1;
    private static final int CONTEXT_MENU_ITEM_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ITEM_ALARM = 3;
    private static final int CONTEXT_MENU_ITEM_SHARE = 4;
    private static final int CONTEXT_MENU_ITEM_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_STREAM_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_STREAM = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;
    private static final int CONTEXT_MENU_ITEM_PLAY = 14;
    private static final int CONTEXT_MENU_ITEM_PLAY_PAUSE = 15;
    private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
    private static final int CONTEXT_MENU_ITEM_STOP = 17;
    private static final int CONTEXT_MENU_ITEM_REWIND = 18;
    private static boolean sRetryAllowed = true;
    /**
     * Static, so one checker is shared by every instance of this screen. isParentReachable asks it
     * with the fixed key "material".
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Text for the track info dialog. showTrackInfo fills these fields, and onCreate restores them
     * from the bundle so a dialog open across recreation comes back with the same content.
     * onPrepareDialog hides any section whose string is null or empty. trackInfoScrollY keeps the
     * description's scroll offset between saves.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrack is the item whose info is being fetched. The info menu action sets it, and
     * onPrepareDialog reads it. It is cleared by showTrackInfo, by cancelling the progress dialog
     * and in onDestroy. It is saved in the bundle, and a non-null value on restore marks track
     * info as being restored. trackInfoTask is the running fetch, which the progress dialog's
     * cancel listener and onDestroy cancel.
     */
    AudioItem pendingTrack;
    InfoLoadTask trackInfoTask;
    /**
     * isNewUri compares against this value to decide whether a live stream is queried for
     * metadata. volatile makes a write from one thread visible to the next read on another. The
     * value is also saved and restored with the instance state.
     */
    volatile String lastBadUri;
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    private boolean refreshOnResume;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private Playlist playlist;
    private CacheClient cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet looked up. onCreate resolves it once through AppInfo, and both share
     * actions use it to name the app when no track label is available.
     */
    int appNameResId = -1;
    /**
     * Both stay -1 while no sound request is in flight. During a request they hold the request
     * code (1 to 3) and the track index across the write-settings screen, the rationale dialog and
     * the system permission prompt. They are saved in the bundle so a recreated screen can still
     * finish the request.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the controls. This starting value is replaced by applyThemeColors, which onCreate
     * calls with -1 and onToolbarSwatchReady calls with the swatch colour. activeColor tints
     * buttons and time texts, and inactiveColor tints the shuffle and repeat indicators while they
     * are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding turns true when bindService is called, and serviceBound turns true once
     * onServiceConnected runs. onStart binds only when both are false, so a bind already under way
     * is not repeated. onStop unbinds when either is true, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Flags that gate the ringtone, notification, alarm and share entries of the context menu and
     * the share action of the options menu. onContextItemSelected checks them again before acting
     * on the matching group.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;
    private boolean blinkOn = false;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity,
     * which is the main thread. showTrackInfo and the info error paths post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder is a ServiceBinder whose serviceRef points at the running AudioService.
            // Holding that object lets this screen call the service directly rather than only
            // sending it intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are bound now that the service is available, because the seek bar,
            // times, title and play and pause buttons all read from audioService.
            bindPlaybackControls();
            // A service that is already paused makes the current time flash, the same as a Paused
            // broadcast does in AudioServiceReceiver.
            if (audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases. A missing or empty service playlist is replaced by this screen's list.
            // A service playlist that matches ours is adopted instead, so the screen and the
            // adapter share the service's object with its current index and state. Any other
            // service playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio306329.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setRestart(false);
                } else if (Audio306329.this.playlist.matches(playlist)) {
                    Audio306329.this.playlist = playlist;
                    audioService.startIndex = 0;
                    audioService.setRestart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // refreshOnResume asks for a fresh start from the first track once the service is
                // known. The flag is cleared so a later reconnect does not restart playback.
                if (refreshOnResume) {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }
            // Both indicators are redrawn from the modes stored in shared preferences, read
            // through getShuffleMode and getRepeatMode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connect, the cache service is pointed at this screen's cache file. On disconnect,
     * cacheClient is dropped along with the binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("Audio306329_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheClient = null;
        }
    };
    /**
     * Each run flips the current time view between visible and invisible, so repeated runs make it
     * flash while playback is paused, and blinkOn records which state comes next. BlinkController
     * decides the timing. Every caller that stops it also sets the view visible, so a stop during
     * the hidden phase does not leave the time hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        public final void run() {

            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time from the service. It then reposts itself on the seek
     * bar every 1000 ms while the service is playing. The loop ends once playback stops or once
     * onStop has set seekBar to null. bindPlaybackControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no known position. The bar still receives the raw
                    // value, but the time text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Formats "title (album, artist, year)", leaving out each empty part. It appends the uri when
     * the item allows sharing it, and wraps the result in R.string.listening_to. Title "Song" with
     * artist "Band" and no album or year gives "Song (Band)". Adding album "LP" gives "Song (LP,
     * Band)". An empty title uses the uri alone with no parentheses. A null item, or one with
     * neither title nor uri, gives an empty string.
     */
    private String buildTrackLabel(AudioItem trackItem) {
        String trackTitle = "";

        if (trackItem != null) {
            trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = trackItem.album;
                String trackArtist = trackItem.artist;
                String trackYear = trackItem.year;
                boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean haveYear = (trackYear != null && trackYear.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    trackTitle += " (";
                    if (haveAlbum) {
                        trackTitle += trackAlbum;
                        if (haveArtist) {
                            trackTitle += ", " + trackArtist;
                        }
                        if (haveYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else {
                        if (haveArtist) {
                            trackTitle += trackArtist;
                            if (haveYear) {
                                trackTitle += ", " + trackYear;
                            }
                        } else {
                            if (haveYear) {
                                trackTitle += trackYear;
                            }
                        }
                    }
                    trackTitle += ")";
                }
                // With a title present, the uri follows after a space only when showsUri is
                // true.
                if (trackItem.showsUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += trackItem.uri;
                }
            } else {
                // An untitled item uses its uri alone as the label, with no album, artist or year
                // even when those are set.
                String url = trackItem.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = trackItem.uri;
                } else {
                    trackTitle = "";
                }
            }
        }
        // listening_to wraps a non-empty label. An empty label returns an empty string, so callers
        // such as the share actions can detect it and fall back to the app name.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Records the request and the track index, then asks for WRITE_EXTERNAL_STORAGE if it is
     * missing. If it is already granted, the sound is set at once. pendingTrackIndex keeps the
     * track index for the permission result. Both pending fields go back to -1 whenever the
     * chain ends without a system request still open.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {

        // Stored before any branch, so the dialog listener, the permission result and
        // onActivityResult can all recover the request. Those run later, possibly after the
        // activity has been recreated.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio306329.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first when the platform reports that the user already
            // refused once. OK then opens the system prompt, while Cancel or dismissing the dialog
            // drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio306329.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode comes back as the requestCode of
                                // onRequestPermissionsResult, which reads the track index from
                                // pendingTrackIndex.
                                ActivityCompat.requestPermissions(Audio306329.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialog) {

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the prompt opens directly. The pending fields stay
                // set until onRequestPermissionsResult reads the track index and clears them.
                ActivityCompat.requestPermissions(Audio306329.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already granted, so the sound is set at once for the matching
            // type. An unknown code sets nothing but still clears the pending fields below.
            switch (requestCode) {
                case REQUEST_SAVE_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SAVE_NOTIFICATION_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SAVE_ALARM_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a copy no older
     * than maxAgeMillisecs. The outcome comes back as a broadcast to PlaylistManagerReceiver,
     * which onStart registers for the loaded and not-loaded actions. A not-loaded result leads to
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {

        Intent intent = new Intent("com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.action.LOAD", null, Audio306329.this,
                Audio306329_PlaylistManager.class);
        intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME", "Audio306329_playlist.json");
        intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Opens the info dialog from the fetched metadata, which may be null or LoadedTrack.empty().
     * The task and pending track are cleared at once, so onSaveInstanceState stops saving a
     * finished request. The dialog work is posted to the handler so it runs on the main thread
     * whichever thread calls this method.
     */
    void showTrackInfo(final AudioItem trackItem, final LoadedTrack metadata) {

        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {

                public final void run() {

                    String delimiter = System.getProperty("line.separator");

                    // removeDialog discards the progress dialog rather than only dismissing it, so
                    // the next info request builds a new one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Metadata counts only when it is neither null nor the shared empty instance,
                    // which is compared by identity. A stream title follows after a blank line:
                    // title "Radio One" with stream title "Song A" shows "Radio One", an empty
                    // line, then "Song A".
                    if (metadata != null && metadata != LoadedTrack.empty()) {
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + delimiter + delimiter + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // Builds the stream block. It starts with online or offline, chosen by
                        // metadata.online being non-zero, then lists current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, each formatted from a
                        // string resource on its own line.
                        trackInfoShoutcast = (metadata.online != 0) ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += delimiter
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + delimiter + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delimiter
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + delimiter
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections; only the title, the stream block and the description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // A new dialog starts at the top. showingTrackInfo tells onSaveInstanceState
                    // to capture the live scroll offset and tells onPrepareDialog to fill the
                    // view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUri(trackItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolours the icon with activeColor and keeps the current drawable. SEQUENTIAL
     * and any other value reset the shuffle drawable and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {

        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each one
     * when the mode turns on. The service copy is shuffled only when there is no local playlist or
     * sameContents says it differs from the local one, which was just shuffled. The mode is then
     * stored, and a toast appears only when a message is given; the options menu passes null.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.sameContents(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored as the enum name, which getShuffleMode reads back with valueOf. commit writes
        // synchronously before returning.
        SharedPreferences settings = getSharedPreferences("com.telbevik.lovelyzsongs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in inactiveColor. ONE_TRACK switches to
     * the repeat-one icon and ALL_TRACKS to the plain icon, both in activeColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {

        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator and stores the
     * enum name under REPEAT_MODE for getRepeatMode. The toast follows the same rule as in
     * setPlaylistMode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.telbevik.lovelyzsongs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel both go to dialogListener, which tells them apart by the which argument. Back
     * press or a touch outside goes to cancelListener, so both listeners must release any pending
     * request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing this screen's own playlist; in every
     * other case the play button shows. Both buttons are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisList = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cache service has a stored file for the given uri
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * False for null, and true for any uri that differs from lastBadUri.
     */
    private boolean isNewUri(String uri) {

        return (uri != null) && (!uri.equals(lastBadUri));
    }

    /**
     * One Toast is created on first use and reused afterwards, with its text replaced on each
     * call.
     */
    private void showToast(String toastMessage) {

        if (toastMessage == null || toastMessage.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(toastMessage);
            toast.show();
        }
    }

    /**
     * Used on M and later when the app cannot yet write system settings. After the user confirms,
     * the system write-settings screen for this package opens. onActivityResult then checks
     * canWriteSettings and, if access was granted, continues with requestStoragePermissionThenSet
     * using the saved code and index. Declining or cancelling clears both pending fields.
     */
    private void requestSettingsPermissionThenSet(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.telbevik.lovelyzsongs"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            public final void onCancel(DialogInterface dialog) {

                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the audio service, keeping the current track position when possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // If the service still holds this screen's previous playlist, the new list
                // replaces it directly. Otherwise the new list is handed over only when it matches
                // the service's list, and the current track is carried across. The service's index
                // is kept while it still points at the playing item; otherwise the new list is
                // searched by item, then by uri. Example: index 3 no longer holds the playing
                // track, which sits at index 5 in the new list, so the result is 5.
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the list, leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist, including on
                // the isSame path. A missing service playlist skips the copy, and the new list is
                // handed over directly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * -1 means no explicit colour. activeColor then comes from the toolbar theme, and without that
     * theme it keeps its previous value. inactiveColor is derived from activeColor through the
     * same theme, or else equals it. Play, pause, previous, next and the title and time texts get
     * activeColor. The shuffle and repeat indicators get inactiveColor, which the indicator
     * updaters switch to activeColor while a mode is on.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getThemeColor(ThemeUtils.loadTheme(this, themeId));
            }
        } else {
            this.activeColor = toolbarColor;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.deriveColor(ThemeUtils.loadTheme(this, themeId), this.activeColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index, an
     * item that is not a live stream, and for ringtones a telephony radio. The first failure shows
     * a long toast. Otherwise SetRingtoneService receives the item, the playlist's audio folder
     * and the type, and its RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // An index outside the playlist yields a null item, which leads to the
            // could-not-get-item toast.
            AudioItem trackItem = (playlist != null) ? ((playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null) : null;
            if (playlist != null) {
                if (trackItem != null) {
                    if (trackItem.type.isLive()) {
                        Toast.makeText(Audio306329.this,
                                Audio306329.this.getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio306329.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio306329.this, SetRingtoneService.class);
                        intent.putExtra("com.telbevik.lovelyzsongs.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.telbevik.lovelyzsongs.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.telbevik.lovelyzsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio306329.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio306329.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio306329.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor, then sends the service's play action with the index. The lookup
     * through the adapter only guards against a missing item, and nothing is sent without a
     * service. The service is bound if it is not bound yet; otherwise the controls are refreshed
     * at once.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setRestart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio306329.this, audioService.getClass());
                intent.putExtra("com.telbevik.lovelyzsongs.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes bindPlaybackControls load the new
                // now-playing text, because it writes the title only while this field is null.
                trackTitleView = null;
                if (!Audio306329.this.serviceBound) {
                    serviceBinding = true;
                    bindService(intent, Audio306329.this.playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    bindPlaybackControls();
                }
            }
        }
    }

    /**
     * statusText keeps the last title written. It is saved in the bundle, and the service receiver
     * compares it with the no-track text.
     */
    private void setTrackTitle(String title) {

        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns "audio_event", built by lowercasing the type name and adding a suffix.
     */
    private static String getEventName() {

        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative indices are ignored; any other index starts that track through playTrack.
     */
    @Override
    public final void onItemClick(int trackIndex) {

        if (trackIndex >= 0) {
            playTrack(trackIndex);
            Audio306329.getEventName();
            Audio306329.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * An invalid index adds nothing. The track index travels as the item id and the action as the
     * group id, which onContextItemSelected decodes. The ringtone entry also needs a telephony
     * radio. A null item leaves out the info entry and uses the generic header.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(CONTEXT_MENU_ITEM_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneItem && hasTelephony()) {
                menu.add(CONTEXT_MENU_ITEM_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(CONTEXT_MENU_ITEM_NOTIFICATION, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(CONTEXT_MENU_ITEM_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(CONTEXT_MENU_ITEM_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio306329_activity_title);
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

        return sParentChecker.isReachable(Audio306329.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * Only the write-settings screen's result is handled here. The result code is ignored, and
     * canWriteSettings is checked instead. If access was granted and a request is pending, the
     * chain moves on to the storage permission step; if not, the request is dropped. Every result
     * also reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        boolean writeSettingsEnabled;
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            writeSettingsEnabled = canWriteSettings();
            if (writeSettingsEnabled) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Play hands this screen's playlist to the service and sends the play action with its current
     * index (0 without a playlist) and player type 0. Previous and next go to the service when it
     * is playing this playlist. Otherwise they only move the local cursor and redraw the rows,
     * without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int i = v.getId();

            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.telbevik.lovelyzsongs.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.telbevik.lovelyzsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio306329.getEventName();
                    Audio306329.this.getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio306329.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio306329.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, and each change shows a toast naming the new mode.
                ShuffleMode playlistMode = this.getShuffleMode();
                if (playlistMode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (i == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id carries the action, as added in
     * onItemContextMenu. An id of -1 and any unknown group go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean menuHandled;
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_ITEM_RINGTONE:
                    if (showRingtoneItem) {

                        // If the OS is before M then no need to request WRITE_SETTINGS permission
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            requestStoragePermissionThenSet(REQUEST_SAVE_RINGTONE, trackIndex);
                        }

                        // If the settings CAN be written to then a storage permission is required
                        else {
                            boolean writeSettingsEnabled = canWriteSettings();
                            if (writeSettingsEnabled) {
                                requestStoragePermissionThenSet(REQUEST_SAVE_RINGTONE, trackIndex);
                            }

                            // Request to change the settings after which the storage request will be generated
                            else {
                                requestSettingsPermissionThenSet(REQUEST_SAVE_RINGTONE, trackIndex);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_ITEM_NOTIFICATION:
                    if (showNotificationItem) {

                        // If the OS is before M then no need to request WRITE_SETTINGS permission
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            requestStoragePermissionThenSet(REQUEST_SAVE_NOTIFICATION_SOUND, trackIndex);
                        }

                        // If the settings CAN be written to then a storage permission is required
                        else {
                            boolean writeSettingsEnabled = canWriteSettings();
                            if (writeSettingsEnabled) {
                                requestStoragePermissionThenSet(REQUEST_SAVE_NOTIFICATION_SOUND, trackIndex);
                            }

                            // Request to change the settings after which the storage request will be generated
                            else {
                                requestSettingsPermissionThenSet(REQUEST_SAVE_NOTIFICATION_SOUND, trackIndex);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_ITEM_ALARM:
                    if (showAlarmItem) {

                        // If the OS is before M then no need to request WRITE_SETTINGS permission
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            requestStoragePermissionThenSet(REQUEST_SAVE_ALARM_SOUND, trackIndex);
                        }

                        // If the settings CAN be written to then a storage permission is required
                        else {
                            boolean writeSettingsEnabled = canWriteSettings();
                            if (writeSettingsEnabled) {
                                requestStoragePermissionThenSet(REQUEST_SAVE_ALARM_SOUND, trackIndex);
                            }

                            // Request to change the settings after which the storage request will be generated
                            else {
                                requestSettingsPermissionThenSet(REQUEST_SAVE_ALARM_SOUND, trackIndex);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_ITEM_SHARE:
                    if (showShareItem) {
                        Intent sendIntent = null;
                        // The share label comes from buildTrackLabel. An empty label is replaced
                        // by the listening-to text with the app name, so the shared text does not
                        // go out empty.
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                String shareText = buildTrackLabel(trackItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio306329.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(Audio306329.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Only records the item and opens the progress dialog. onPrepareDialog for that
                // dialog starts the fetch, and showTrackInfo closes the dialog when the result
                // arrives.
                case CONTEXT_MENU_ITEM_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackItem.type.isLive();
                            pendingTrack = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Only remote items that are not live are downloaded. With a bound cache service
                // the call is direct, and its third argument matches the AUTOPLAY extra. Without
                // one, the same request goes out as a DOWNLOAD intent to AudioCacheService. This
                // entry plays after downloading; the next one does not.
                case CONTEXT_MENU_DOWNLOAD_STREAM_AND_PLAY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if ((trackItem != null) && (trackItem.isRemote() && !trackItem.type.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.telbevik.lovelyzsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.telbevik.lovelyzsongs.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.telbevik.lovelyzsongs.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Audio306329.getEventName();
                            Audio306329.this.getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case CONTEXT_MENU_DOWNLOAD_STREAM:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if ((trackItem != null) && (trackItem.isRemote() && !trackItem.type.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.telbevik.lovelyzsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.telbevik.lovelyzsongs.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.telbevik.lovelyzsongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case CONTEXT_MENU_ITEM_PLAY:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_ITEM_PLAY_PAUSE:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service is playing this screen's playlist and
                // the track is playable. The intent sent carries no track index.
                case CONTEXT_MENU_ITEM_PAUSE:
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setRestart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case CONTEXT_MENU_ITEM_STOP:
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setRestart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Rewind seeks to 0 and resets the stored progress when this playlist is playing.
                // Otherwise it can only reset the cache's stored progress, and without a cache
                // service nothing changes. Rows are redrawn only when something was reset.
                case CONTEXT_MENU_ITEM_REWIND:
                    if ((audioService != null) && (playlist != null)) {
                        boolean rewound;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setRestart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(trackIndex), 0);
                            }
                            rewound = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(trackIndex), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file for the track, directly through the bound cache service
                // or by a DELETE intent when no service is bound.
                case CONTEXT_MENU_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.telbevik.lovelyzsongs.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.telbevik.lovelyzsongs.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown menu item clicked
                    return super.onContextItemSelected(item);
            }
            menuHandled = true;
        } else {
            menuHandled = super.onContextItemSelected(item);
        }

        return menuHandled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The control stub is inflated before the button lookups so that they can find its views.
        // recyclerView and layoutManager exist before setupAdapter or a playlist load can use
        // them.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio306329_activity_title);

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout root already has, instead of assigning a
            // new one.
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // restoringTrackInfo is true when a fetch was pending or the dialog was showing. In that
        // case the load below uses a maximum age of 0 instead of one day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(Audio306329.STATE_SHOWING_TRACK_INFO);
            lastBadUri = savedInstanceState.getString(Audio306329.STATE_LAST_BAD7_HTML);
            pendingTrack = savedInstanceState.getParcelable(Audio306329.STATE_GETTING_TRACK_INFO);
            restoringTrackInfo = (pendingTrack != null) || this.showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(Audio306329.STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(Audio306329.STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(Audio306329.STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(Audio306329.STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(Audio306329.STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(Audio306329.STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(Audio306329.STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(Audio306329.STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(Audio306329.STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(Audio306329.STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(Audio306329.STATE_PLAYLIST_IS_EXPANDABLE);
            // A permission request still open survives a recreation.
            pendingRequestCode = savedInstanceState.getInt(STATE_PENDING_REQUEST_CODE, -1);
            pendingTrackIndex = savedInstanceState.getInt(STATE_PENDING_TRACK_INDEX, -1);
        }
        refreshOnResume = false;

        // When no load is running, the resource arrays decide the path. An expandable playlist is
        // loaded by the manager with a maximum age of 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0
        // while track info is showing or being restored, and the refresh action is kept. A plain
        // playlist is built here from the four arrays with the stored modes and shown at once.
        if (!Audio306329_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio306329_track_types, R.array.Audio306329_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad((!this.showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000 : 0);
            } else {
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.playlistId = "Audio306329/playlist_788859_702461_306329";
                builder = builder.fromResources(this, R.array.Audio306329_track_files, R.array.Audio306329_track_titles,
                        R.array.Audio306329_track_descriptions, R.array.Audio306329_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // A load is already running. Only a fresh start recomputes the flags, and the spinner
            // shows if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio306329_track_types, R.array.Audio306329_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio306329_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 applies the toolbar theme's colours until onToolbarSwatchReady supplies a swatch
        // colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState read it later. OK and cancel both clear showingTrackInfo, so
                // onSaveInstanceState stops saving the scroll offset.
                trackInfoView = LayoutInflater.from(Audio306329.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio306329.this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public final void onClick(DialogInterface dialog, int which) {

                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public final void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio306329.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and drops the pending track,
                // but only when a task exists. A cancel with no task leaves pendingTrack set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialog) {

                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed entirely when
        // disabled.
        if (showShareMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only while needRefreshAction is set. Its reference is stored
        // for the spinner, and a spinner requested before the menu existed, recorded in
        // startProgressWhenReady, is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Cancels any fetch still running, then drops the references to the pending track and the
        // service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {
            // Refresh saves the scroll position first. expandPlaylist replaces the playlist, and
            // setupAdapter scrolls back to the saved listIndex when the result arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                Audio306329.getEventName();
                Audio306329.this.getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            // The share text is chosen in order. First comes the service's now-playing text when
            // the service is prepared and the text is not the no-track string, plus the item's uri
            // when showsUri allows it. Next comes the local current item through buildTrackLabel,
            // and last the app name. The service branch is taken whenever the service is prepared,
            // whichever playlist it plays.
            case R.id.share:
                String label = "";
                if (audioService != null && audioService.isPrepared()) {
                    AudioItem trackItem;
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, title);
                    }
                    trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.showsUri()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += trackItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    label = buildTrackLabel(playlist.getCurrentItem());
                }
                if (label.length() == 0) {
                    label = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(sendIntent);

                result = true;
                break;

            // The repeat entries act only when there is a playlist; without one, result stays
            // false and the item goes to the superclass. The shuffle entries never set result, so
            // they also reach the superclass after applying the mode.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // The list position and player state are written on every pause, so setupAdapter can
        // restore the scroll position later.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // For the info dialog, the title, artist, album, year, stream block and description are
        // each shown with their text, or hidden together with their heading and divider. An empty
        // title shows the no-title string instead.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posted so the saved offset is applied after the new text has been laid
                        // out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The pending item decides the task. Live streams go through RemoteInfoTask, asset
            // items through AssetInfoTask with a descriptor opened from the app's assets, and
            // other items through LocalInfoTask with their uri. trackInfoTask holds whichever one
            // started, so the progress dialog's cancel and onDestroy can stop it.
            final AudioItem trackItem = pendingTrack;
            if (trackItem != null) {
                // If the item is a live stream
                if (trackItem.type.isLive()) {
                    // A live uri is fetched only when it is non-null and differs from lastBadUri,
                    // the last uri that answered without usable stream data. Otherwise the dialog
                    // opens without stream metadata.
                    if (isNewUri(trackItem.uri)) {
                        pendingTrack = trackItem;
                        RemoteInfoTask.ResultListener listener = new Audio306329RemoteInfoListener(this, trackItem);
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, LoadedTrack.empty());
                    }
                } else {
                    pendingTrack = trackItem;
                    TrackInfoListener listener = new Audio306329TagInfoListener(this, trackItem);

                    // If the item is an asset
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetFile = trackItem.uri;
                            String audioFolder = playlist.audioFolder;
                            // A non-empty audio folder prefixes the asset name: folder "audio" and
                            // uri "a.mp3" open "audio/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetFile = audioFolder + "/" + assetFile;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(assetFile);
                            task.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio306329ShowItemInfo(this, trackItem));
                            }
                        }
                    }

                    // Otherwise the item is local
                    else {
                        LocalInfoTask task = new LocalInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // With no pending track, Audio306329ShowInfoError is posted to the handler
                // instead.
                if (handler != null) {
                    handler.post(new Audio306329ShowInfoError(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem subMenuItem = null;
        SubMenu subMenu = null;

        // Checks the radio item that matches the stored shuffle mode; any mode other than
        // SEQUENTIAL checks the on item.
        subMenuItem = menu.findItem(R.id.shuffle_mode);
        subMenu = (subMenuItem != null) ? subMenuItem.getSubMenu() : null;
        if (subMenu != null) {
            ShuffleMode playlistMode = getShuffleMode();
            MenuItem item = subMenu.findItem(
                    (playlistMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null) {
                item.setChecked(true);
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        subMenu = (subMenuItem != null) ? subMenuItem.getSubMenu() : null;
        if (subMenu != null) {
            // ONE_TRACK and ALL_TRACKS check their own items; OFF and any other value check the
            // off item.
            RepeatMode repeatMode = getRepeatMode();

            int resId;
            switch (repeatMode) {
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                default:
                    resId = R.id.repeat_mode_off;
                    break;
            }

            MenuItem item = subMenu.findItem(resId);
            if (item != null) {
                item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted storage permission sets the pending track's sound. An empty grantResults
        // array, which the platform gives when the prompt was interrupted, counts as denied. The
        // pending fields are cleared after every code, including codes passed to the superclass.
        switch (requestCode) {
            case REQUEST_SAVE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SAVE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SAVE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed on return. A manager status of EXPANDED starts a
        // new expansion, SAVED starts a load that accepts a copy up to one day old, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.restart();
            PlaylistStatus playlistStatus = Audio306329_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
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

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
        }

        savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastBadUri);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(Audio306329.STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(Audio306329.STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
        // Saved even when -1, so a restored screen starts with no pending request.
        savedInstanceState.putInt(STATE_PENDING_REQUEST_CODE, pendingRequestCode);
        savedInstanceState.putInt(STATE_PENDING_TRACK_INDEX, pendingTrackIndex);
    }

    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding sends a START action with player type 0 and BIND_AUTO_CREATE, so the service is
        // created if it is not running. onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.telbevik.lovelyzsongs.audio.action.START", null, Audio306329.this, AudioService.class);
            intent.putExtra("com.telbevik.lovelyzsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, so repeated
        // onStart calls do not register it twice. onStop unregisters each one and nulls its field.
        // The service receiver covers the state, text, position, track and error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telbevik.lovelyzsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.telbevik.lovelyzsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telbevik.lovelyzsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.telbevik.lovelyzsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.telbevik.lovelyzsongs.broadcast.ERROR");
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
            IntentFilter filter = new IntentFilter("com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls with whatever audioService holds now. onServiceConnected repeats
        // this once a new binding completes.
        bindPlaybackControls();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved unless the manager is already saving. The binding and
        // receiver fields are then reset so onStart can bind and register again. Cached views are
        // dropped so they are looked up again, and hideRefreshSpinner also clears
        // startProgressWhenReady.
        if (playlistExpandable && !Audio306329_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int lightColor, int normalColor) {

        // lightColor paints the controls' background unless it is -1. normalColor becomes the
        // controls' tint through applyThemeColors, where -1 falls back to the toolbar theme.
        if (lightColor != -1) {
            toolbarColor = lightColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(normalColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {

        String label = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Gives the manager a new playlist skeleton with the id, source, modes and class name, plus
     * the four resource array ids to expand from, and asks it to save the result to the JSON file.
     * A PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast later hides the spinner shown here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio306329_PlaylistManager.class);
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.playlistId = "Audio306329/playlist_788859_702461_306329";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio306329_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio306329_track_files);
        intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio306329_track_titles);
        intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio306329_track_descriptions);
        intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio306329_track_types);
        intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME", "Audio306329_playlist.json");
        intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the row saved by saveListState (0 if none was saved). With refreshOnResume set, the first
     * track plays when the service is stopped, or when it is paused on a different playlist, since
     * && binds tighter than ||. The flag is then cleared either way.
     */
    void setupAdapter() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio306329));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshOnResume && (playlist != null) && (audioService != null)) {
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
                refreshOnResume = false;
            }
        }
    }

    /**
     * Only the scroll offset is reset; the text fields keep their values until showTrackInfo
     * overwrites them.
     */
    void resetTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Shared preferences come first, with OFF as the default when nothing is stored. A stored name
     * that is not a RepeatMode constant makes valueOf throw IllegalArgumentException. The fallback
     * to the playlist, the service or OFF applies only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {

        RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences("com.telbevik.lovelyzsongs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeString = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {

        ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences("com.telbevik.lovelyzsongs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeString = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, storing -1 (no row fully visible) as 0, plus the
     * playlist's player state name and current index. These go to the activity's own preferences,
     * which are separate from the modes file that getShuffleMode reads.
     */
    private void saveListState() {

        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and reports a playlist that matches this screen's. Most
     * controls and the service receiver use it to ignore other playlists.
     */
    private boolean isPlayingThisPlaylist() {

        return (audioService != null) && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before M there is no write-settings grant, so this returns true and the chain goes straight
     * to the storage permission.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when the telephony service is missing, and also when the device reports a phone type.
     * Only a reported PHONE_TYPE_NONE counts as no telephony.
     */
    private boolean hasTelephony() {

        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the menu item does not exist yet, the request is remembered in startProgressWhenReady,
     * and onCreateOptionsMenu shows the spinner when it runs.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a later menu build shows no spinner.
     */
    void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Enables the seek bar only while the service is playing this screen's playlist. With a
     * prepared track, the bar's range is the duration, the times read 0:00 when the position or
     * duration is -1, and progressUpdater starts if playback is running. Each call replaces the
     * previous seek listener. A user drag updates the time text, and it seeks the service only
     * while this playlist is playing.
     */
    private void bindPlaybackControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                boolean isLoaded = audioService.isPrepared();
                if (isLoaded) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTimeText(TimeFormat.format(length));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist rather than the intent,
     * so it is set before the SAVE action starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.action.SAVE", null, Audio306329.this,
                Audio306329_PlaylistManager.class);
        intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME", "Audio306329_playlist.json");
        Audio306329_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // another screen's playback does not move these controls.
            if (Audio306329.this.isPlayingThisPlaylist()) {

                if ("com.telbevik.lovelyzsongs.broadcast.STATE_CHANGED".equals(action)) {

                    String stateString = intent.getStringExtra("com.telbevik.lovelyzsongs.extra.STATE");
                    intent.getIntExtra("com.telbevik.lovelyzsongs.extra.PLAYER_TYPE", 0);
                    // The state name is parsed with valueOf, so a missing or unknown name throws.
                    // Preparing resets the bar and time and shows the now-playing title. Playing
                    // rebinds the controls so progressUpdater runs, and Paused starts the blinker.
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // After a stop the title is cleared, unless it already shows the
                            // no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            bindPlaybackControls();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                    }
                    // The rows are redrawn after every state change, so they reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telbevik.lovelyzsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.telbevik.lovelyzsongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.telbevik.lovelyzsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no-track string. Non-empty text is blanked while the
                    // service is stopped, unless the title currently shows the no-track string, in
                    // which case the text is shown as received.
                    String text = intent.getStringExtra("com.telbevik.lovelyzsongs.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.telbevik.lovelyzsongs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.telbevik.lovelyzsongs.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title when one is present.
                    String error = intent.getStringExtra("com.telbevik.lovelyzsongs.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * AudioCacheService cache receiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * PlaylistManager load receiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            RepeatMode repeatMode = null;
            ShuffleMode shuffleMode = null;
            boolean updateServicePlaylist = false;
            Playlist newPlaylist = null;
            String action = intent.getAction();

            // updateServicePlaylist is decided before playlist is replaced, because it compares
            // the service's list with the old local one. It is true when the service has no list
            // or its list matches, and it can be true only if audioService was non-null at that
            // check. The modes come from preferences, the service is synced, the adapter is
            // rebuilt, and the loaded list is saved again.
            if ("com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                updateServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateServicePlaylist = (servicePlaylist == null) || (servicePlaylist.matches(playlist));
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio306329_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    bindPlaybackControls();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not loaded, so initiate an expansion process and save the result
                expandPlaylist();
            } else if ("com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that the expanded list is not saved here,
                // because expandPlaylist already asked the manager to save after expanding. The
                // spinner is hidden even when no playlist came back.
                updateServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateServicePlaylist = (servicePlaylist == null) || (servicePlaylist.matches(playlist));
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio306329_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, which is to hide the spinner. An unknown
                // status name makes valueOf throw.
                String playlistStatusString = intent.getStringExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * SetRingtoneService receiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telbevik.lovelyzsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.telbevik.lovelyzsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Refreshes the cache state of the playlist's tracks from the playback state and the stored files.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio306329 activity;

        /**
         * Runs off the main thread and reads the activity's playlist, cache service and audio
         * service directly. For each track it clears a downloaded flag whose file is gone, starts
         * queued downloads when the network allows, and aligns the playing, streaming and paused
         * states with the service.
         */
        protected final Object doInBackground(Object[] params) {
            AudioItem currentTrack = null;
            String trackUri = null;
            int i = 0;
            boolean anyChanged = false;
            boolean updateTrackState = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // When allowsCleanup is false, fileExists stays false below, so every downloaded
                // flag on the list is cleared.
                boolean cacheUsable = NetworkState.allowsCleanup();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                // With the audio service available, also sync the playing, streaming and paused states
                if (activity.audioService != null) {
                    boolean isPlayingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, currentTrack becomes
                    // AudioItem.empty() and isPlayingThis is false. Every PLAYING or STREAMING
                    // entry is then reset to STOPPED, and no track gets a new state.
                    currentTrack = isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (i = 0; i < size && !isCancelled(); i += 1) {

                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            trackUri = trackItem.uri;
                            updateTrackState = trackItem.matches(currentTrack);
                            if (activity.cacheService.contains(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cacheUsable) {
                                        fileExists = activity.cachedFileExists(trackUri);
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(trackUri, false);
                                        anyChanged = true;
                                    }
                                }
                                CacheItem.CacheState updateState = cacheItem.state;
                                // A queued entry starts downloading only when downloads are
                                // allowed and the track is remote and not live. A queued entry
                                // while downloads are not allowed keeps its state.
                                if (downloadAllowed && updateState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isRemote() && !trackItem.type.isLive()) {
                                        activity.cacheService.download(trackItem.uri, false, false);
                                    }
                                } else if (updateState == CacheItem.CacheState.PLAYING || updateState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThis || !updateTrackState) {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }
                            // The current track's state is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and unchanged when
                            // stopped. These writes count as changes even if the state was already
                            // the same.
                            if (isPlayingThis && updateTrackState) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                        anyChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                        anyChanged = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                        anyChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }

                // Otherwise only clear the download flags whose files are gone
                else {
                    int size = activity.playlist.size();
                    for (i = 0; i < size && !isCancelled(); i += 1) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            trackUri = trackItem.uri;
                            if (activity.cacheService.contains(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cacheUsable) {
                                        fileExists = activity.cachedFileExists(trackUri);
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(trackUri, false);
                                        anyChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService ignored = activity.cacheService;
                }
            }
            // The Boolean result feeds onPostExecute, which redraws the rows only when something
            // changed and the task was not cancelled.
            return new Boolean(anyChanged);
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object result) {
            boolean anyChanged = ((Boolean) result).booleanValue();
            if (!isCancelled() && anyChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
