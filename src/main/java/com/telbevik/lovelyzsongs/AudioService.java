package com.telbevik.lovelyzsongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the tracks of one playlist, shared by reference with the screens, with a MediaPlayer.
 * Screens bind to it (ServiceBinder) and send commands with startService; it reports back with
 * broadcasts. Everything runs on the main thread.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing,
        Stopped,
        Paused,
        Playing
    }

    private static final String ACTION_PLAY = "com.telbevik.lovelyzsongs.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.telbevik.lovelyzsongs.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.telbevik.lovelyzsongs.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.telbevik.lovelyzsongs.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.telbevik.lovelyzsongs.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.telbevik.lovelyzsongs.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.telbevik.lovelyzsongs.extra.PLAYER_TYPE";

    /**
     * Automatic starts (the next track after one ended) made since the last handover or command.
     * The screens reset it to 0 whenever they hand over a playlist or send a command.
     */
    public int startIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean streaming;
    private boolean playWhenPrepared;
    private int playerType;

    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /** True while restartTask is posted to start restartIndex after a track ended. */
    private boolean restart;
    private int restartIndex;

    private final Runnable restartTask = new Runnable() {
        @Override
        public final void run() {
            if (restart) {
                restart = false;
                startIndex++;
                load(restartIndex);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener =
            new MediaPlayer.OnPreparedListener() {
        @Override
        public final void onPrepared(MediaPlayer mp) {
            prepared = true;
            if (playWhenPrepared) {
                mp.start();
                setState(PlaybackState.Playing);
            }
            else {
                setState(PlaybackState.Paused);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer mp) {
            onTrackEnded();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener =
            new MediaPlayer.OnErrorListener() {
        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            fail(what + ", " + extra);
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // Every command replaces whatever the service was about to start by itself.
        startIndex = 0;
        setRestart(false);
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : -1);
            play(index);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playAt(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playAt(playlist.getCurrentIndex());
            }
        }

        // Not sticky: the system never restarts the service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(restartTask);
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * The playlist the service plays, or null. It is the same object the screen holds.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands over a playlist. The track being played, if any, goes on playing; the next command or
     * track change acts on the new list, which takes the service's state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null)
            playlist.playerState = state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the current track comes from the network (a remote file or a live stream).
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * True once the current track is loaded, so its duration and position are known.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * With false, drops the start of the next track that is pending after a track ended, so an
     * explicit command is not overtaken by it.
     */
    public void setRestart(boolean restart) {
        this.restart = restart;
        if (!restart)
            handler.removeCallbacks(restartTask);
    }

    /**
     * The current track's text: "artist - title", or the title alone without an artist, or the
     * uri without a title. "" when there is no track.
     */
    public String getNowPlayingText() {
        if (currentItem == null)
            return "";

        String text = currentItem.title;
        if (text == null || text.length() == 0)
            text = currentItem.uri != null ? currentItem.uri : "";
        if (currentItem.artist != null && currentItem.artist.length() > 0)
            text = currentItem.artist + " - " + text;
        return text;
    }

    /**
     * Duration of the current track in ms, -1 while unknown.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Playback position in ms, -1 while unknown.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks the loaded track and broadcasts the new position. Does nothing without a loaded
     * track.
     */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);

            Intent intent = newBroadcast("com.telbevik.lovelyzsongs.broadcast.POSITION_CHANGED");
            intent.putExtra("com.telbevik.lovelyzsongs.extra.SEEK_POSITION", ms);
            sendBroadcast(intent);
        }
    }

    /**
     * The repeat mode in effect: the playlist's, or the service default without one.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    /**
     * The shuffle mode in effect: the playlist's, or SEQUENTIAL without one.
     */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Sets the service default and the playlist's mode; it applies from the end of the current
     * track.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    /**
     * Plays the track at index, or for -1 (no current track) the first of the play order, which
     * is shuffled under SHUFFLE. The track already loaded resumes instead of starting over.
     */
    private void play(int index) {
        if (playlist == null)
            return;

        if (index == -1) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }

        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;

        if (player != null && AudioItem.sameTrack(item, currentItem)) {
            playlist.setCurrentIndex(index);
            resume();
        }
        else {
            load(index);
        }
    }

    /**
     * Loads the track at index (after previous or next), or stops when there is none.
     */
    private void playAt(int index) {
        if (playlist.isValidIndex(index))
            load(index);
        else
            stop();
    }

    /**
     * End of a track: ONE_TRACK plays it again, otherwise the next track of the play order
     * follows. Past the last one advance wraps the cursor to the first of the order: that one
     * plays under ALL_TRACKS, and OFF stops there. The start is posted, so a command arriving
     * first can cancel it with setRestart(false).
     */
    private void onTrackEnded() {
        int index = -1;

        if (playlist != null) {
            if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK ||
                    playlist.advance(Playlist.AdvanceReason.MANUAL) ||
                    getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS)
                index = playlist.getCurrentIndex();
        }

        if (playlist != null && playlist.isValidIndex(index)) {
            restartIndex = index;
            restart = true;
            handler.post(restartTask);
        }
        else {
            stop();
        }
    }

    /**
     * Loads the track at index into a new MediaPlayer and starts it once prepared: an asset from
     * the playlist's audio folder, anything else from its uri.
     */
    private void load(int index) {
        releasePlayer();

        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        boolean track_changed = !AudioItem.sameTrack(item, currentItem);

        currentItem = item;
        streaming = item.isRemote() || item.type.isLive();
        playWhenPrepared = true;

        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);

        setState(PlaybackState.Preparing);
        if (track_changed)
            sendBroadcast(newBroadcast("com.telbevik.lovelyzsongs.broadcast.TRACK_CHANGED"));

        Intent text_intent = newBroadcast("com.telbevik.lovelyzsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text_intent.putExtra("com.telbevik.lovelyzsongs.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(text_intent);

        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                String path = folder != null && folder.length() > 0 ?
                        folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                afd.close();
            }
            else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException e) {
            fail(e.getMessage());
        }
    }

    /**
     * Starts or continues the loaded track (a finished one starts over); while it is still
     * preparing, it starts when ready.
     */
    private void resume() {
        if (prepared) {
            if (!player.isPlaying()) {
                player.start();
                setState(PlaybackState.Playing);
            }
        }
        else {
            playWhenPrepared = true;
        }
    }

    /**
     * Pauses a playing track; a track still preparing stays paused once ready.
     */
    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing) {
            playWhenPrepared = false;
        }
    }

    private void stop() {
        setRestart(false);
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * The player failed: stop, then report "Unable to play <track>" with the detail (after the
     * Stopped broadcast, which clears the screens' title line, so the message stays shown).
     */
    private void fail(String detail) {
        String message = getString(R.string.unable_to_play, getNowPlayingText(), detail);
        stop();

        Intent intent = newBroadcast("com.telbevik.lovelyzsongs.broadcast.ERROR");
        intent.putExtra("com.telbevik.lovelyzsongs.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        prepared = false;
        streaming = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Sets the state, mirrors it into the playlist and broadcasts it.
     */
    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null)
            playlist.playerState = state;

        Intent intent = newBroadcast("com.telbevik.lovelyzsongs.broadcast.STATE_CHANGED");
        intent.putExtra("com.telbevik.lovelyzsongs.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
