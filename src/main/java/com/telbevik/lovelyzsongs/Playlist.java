package com.telbevik.lovelyzsongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a cursor (the current index, in list order) and the play modes.
 * One object is shared by reference by the PlaylistManager, the screen and AudioService.
 * <p>
 * The items always keep their list order (the rows). While shuffleMode is SHUFFLE, advance and
 * previous walk a shuffled order of the same items instead; shuffle() draws a new one.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum PlaylistSource {AUTOMATIC}

    public enum AdvanceReason {MANUAL}

    public String playlistId;
    public String title;
    public String description;
    public String artist;
    public String genre;
    public String coverArt;
    public String albumName;
    public String tag;
    public int sortOrder;
    public int version;
    public boolean shuffle;
    /**
     * Asset subfolder of the ASSET items; null or empty when they lie at the root of assets/.
     */
    public String audioFolder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Never null; the rows show it on the current item.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private static final Random random = new Random();

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /**
     * List indexes in shuffled play order; drawn by shuffle(), or on first need in SHUFFLE mode
     * (a playlist built or read with that mode).
     */
    private int[] shuffleOrder;

    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<AudioItem>(items);
    }

    /**
     * Same playlist: equal playlist ids. A null other gives false.
     */
    public boolean matches(Playlist other) {
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * The very same object.
     */
    public boolean isSame(Object o) {
        return this == o;
    }

    /**
     * Called before isSame/matches. The comparisons keep no cached state, so there is nothing to
     * prepare.
     */
    public static void prepareComparison() {
    }

    /**
     * Same items (AudioItem.matches) in the same list order.
     */
    public boolean sameContents(Playlist other) {
        if (other == null || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i)))
                return false;
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    /**
     * The item of row i, or null when i is out of range.
     */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /**
     * Row (list order) of the current item; -1 = none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /**
     * Makes row i current; an index out of range leaves no current item (-1).
     */
    public void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    /**
     * Row holding this very item object; -1 = none. Use indexOf(uri) to find an equal track.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item)
                return i;
        }
        return -1;
    }

    /**
     * First row whose item has this uri; -1 = none.
     */
    public int indexOf(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Uri of row i, or null when i is out of range.
     */
    public String uriAt(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /**
     * True only for the current row. No side effect.
     */
    public boolean isPlayable(int i) {
        return i != -1 && i == getCurrentIndex();
    }

    /**
     * Moves the cursor to the next item of the current mode's order (list order, or the shuffled
     * order while shuffleMode is SHUFFLE). With no current item it goes to the first of that
     * order. From the last it wraps to the first and returns false, so a caller can stop there
     * (repeat OFF) or play on (ALL_TRACKS). An empty list returns false and keeps no cursor.
     * The reason does not change the move.
     *
     * @return true when the cursor moved forward without wrapping
     */
    public boolean advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0)
            return false;
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        boolean wrapped = position + 1 >= count;
        currentIndex = order[wrapped ? 0 : position + 1];
        return !wrapped;
    }

    /**
     * Moves the cursor to the previous item of the current mode's order, wrapping from the first
     * to the last. With no current item it goes to the first of that order.
     */
    public void previous() {
        int count = items.size();
        if (count == 0)
            return;
        int[] order = playOrder();
        int position;
        if (currentIndex == -1) {
            position = 0;
        }
        else {
            position = positionOf(order, currentIndex) - 1;
            if (position < 0)
                position = count - 1;
        }
        currentIndex = order[position];
    }

    /**
     * Draws a new random play order of the same items; the list order is left as it is. The
     * current item leads the new order, so a pass from it plays every other item once before
     * advance wraps.
     */
    public void shuffle() {
        int[] order = listOrder();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        if (isValidIndex(currentIndex)) {
            int position = positionOf(order, currentIndex);
            order[position] = order[0];
            order[0] = currentIndex;
        }
        shuffleOrder = order;
    }

    /**
     * True when any entry of the arrays is a remote playlist (m3u or pls), so the list must be
     * built by the manager's EXPAND and cached.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < files.length; i++) {
            AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i));
            if (type == AudioItem.TrackType.M3U || type == AudioItem.TrackType.PLS)
                return true;
        }
        return false;
    }

    /**
     * List indexes in the order advance/previous follow for the current shuffle mode.
     */
    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return listOrder();
        if (shuffleOrder == null)
            shuffle();
        return shuffleOrder;
    }

    private int[] listOrder() {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    private static String at(String[] array, int i) {
        return array != null && i < array.length ? array[i] : null;
    }

    /**
     * Builds a Playlist from track arrays. expand runs on the manager's worker thread and fetches
     * remote playlists; cancel() comes from the main thread.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 15000;

        private enum Stage {PENDING, RUNNING, DONE}

        public String playlistId;
        public String className;
        public String description;
        public String artist;
        public String genre;
        public String coverArt;
        public String albumName;
        public String tag;
        public int sortOrder;
        public int version;
        public boolean shuffle;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile Stage stage = Stage.PENDING;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * Reads the four string-arrays and adds their tracks (see expand). Callers use it for
         * lists that are not expandable, so nothing is fetched.
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                                              int descsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes),
                    resources.getStringArray(titlesRes),
                    resources.getStringArray(descsRes),
                    resources.getStringArray(typesRes));
        }

        /**
         * Adds one item per entry of the arrays, in order. An m3u or pls entry is fetched over
         * HTTP and replaced by the tracks it lists. Blocks: worker thread only. A fetch that
         * fails ends the expansion as failed (build then gives null); cancel() stops it between
         * entries and lines.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descs,
                                       String[] types) {
            stage = Stage.RUNNING;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    String entryTitle = at(titles, i);
                    String entryDescription = at(descs, i);
                    AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i));
                    if (type == AudioItem.TrackType.M3U || type == AudioItem.TrackType.PLS) {
                        try {
                            fetchTracks(files[i], type, entryTitle, entryDescription);
                        } catch (IOException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    }
                    else {
                        items.add(new AudioItem(files[i], entryTitle, entryDescription, type));
                    }
                }
            } finally {
                stage = Stage.DONE;
            }
            return this;
        }

        /**
         * The Playlist with the tracks added so far and this builder's metadata; with no tracks,
         * the empty placeholder. Null when a remote playlist could not be fetched.
         */
        public Playlist build() {
            if (failed)
                return null;
            Playlist playlist = new Playlist(items);
            playlist.playlistId = playlistId;
            playlist.title = title;
            playlist.description = description;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.coverArt = coverArt;
            playlist.albumName = albumName;
            playlist.tag = tag;
            playlist.sortOrder = sortOrder;
            playlist.version = version;
            playlist.shuffle = shuffle;
            if (shuffleMode != null)
                playlist.shuffleMode = shuffleMode;
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * Created, expand not started yet.
         */
        public boolean isPending() {
            return stage == Stage.PENDING;
        }

        /**
         * expand under way.
         */
        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Safe from any thread: a running expand stops at its next entry or line.
         */
        public void cancel() {
            cancelled = true;
        }

        /**
         * Fetches a remote playlist file and adds the tracks it lists. m3u: every non-comment
         * line is a track, titled by the #EXTINF line before it. pls: FileN, TitleN and LengthN
         * keys. Relative entries are resolved against the playlist's URL. A track with a known
         * positive length is a downloadable REMOTE file; one with length -1 or none is a LIVE
         * stream. A track without a title of its own takes the entry's title.
         */
        private void fetchTracks(String address, AudioItem.TrackType type, String entryTitle,
                                 String entryDescription) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            List<String> lines = new ArrayList<String>();
            URL base;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8));
                // After redirects: relative entries resolve against the final address.
                base = connection.getURL();
                try {
                    String line;
                    while (!cancelled && (line = reader.readLine()) != null) {
                        line = line.replace("\uFEFF", "").trim();
                        if (line.length() > 0)
                            lines.add(line);
                    }
                } finally {
                    reader.close();
                }
            } finally {
                connection.disconnect();
            }

            if (type == AudioItem.TrackType.M3U) {
                String trackTitle = null;
                int length = -1;
                for (String line : lines) {
                    if (line.startsWith("#EXTINF:")) {
                        String info = line.substring("#EXTINF:".length());
                        int comma = info.indexOf(',');
                        length = parseLength(comma >= 0 ? info.substring(0, comma) : info);
                        trackTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                    }
                    else if (!line.startsWith("#")) {
                        addTrack(base, line, trackTitle, length, entryTitle, entryDescription);
                        trackTitle = null;
                        length = -1;
                    }
                }
            }
            else {
                // entry number -> {file, title, length}
                TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
                for (String line : lines) {
                    int equals = line.indexOf('=');
                    if (equals < 0)
                        continue;
                    String key = line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
                    String value = line.substring(equals + 1).trim();
                    int field;
                    String number;
                    if (key.startsWith("file")) {
                        field = 0;
                        number = key.substring(4);
                    }
                    else if (key.startsWith("title")) {
                        field = 1;
                        number = key.substring(5);
                    }
                    else if (key.startsWith("length")) {
                        field = 2;
                        number = key.substring(6);
                    }
                    else {
                        continue;
                    }
                    int n;
                    try {
                        n = Integer.parseInt(number);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    String[] entry = entries.get(n);
                    if (entry == null) {
                        entry = new String[3];
                        entries.put(n, entry);
                    }
                    entry[field] = value;
                }
                for (Map.Entry<Integer, String[]> entry : entries.entrySet()) {
                    String[] fields = entry.getValue();
                    if (fields[0] != null && fields[0].length() > 0)
                        addTrack(base, fields[0], fields[1], parseLength(fields[2]),
                                entryTitle, entryDescription);
                }
            }
        }

        private void addTrack(URL base, String ref, String trackTitle, int length,
                              String entryTitle, String entryDescription) throws IOException {
            String uri = new URL(base, ref).toString();
            String itemTitle = trackTitle != null && trackTitle.length() > 0 ? trackTitle : entryTitle;
            AudioItem.TrackType itemType =
                    length > 0 ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.LIVE;
            items.add(new AudioItem(uri, itemTitle, entryDescription, itemType));
        }

        /**
         * Seconds from an #EXTINF or LengthN value (its first word); -1 when unknown.
         */
        private static int parseLength(String value) {
            if (value == null)
                return -1;
            String word = value.trim().split("\\s+")[0];
            try {
                return (int) Float.parseFloat(word);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    /**
     * The playlist as a JSON file in the app's files dir. Its state is volatile because the
     * main thread writes CANCELLED while the worker thread opens or saves.
     * <p>
     * Format: {"lastModified": save time in epoch ms, "playlistId", "title", "description",
     * "artist", "genre", "coverArt", "albumName", "tag", "sortOrder", "version", "shuffle",
     * "audioFolder", "repeatMode", "shuffleMode", "playerState" (enum names), "currentIndex",
     * "items": [{"uri", "title", "artist", "album", "year", "description", "type" (the
     * track-type word)}]}. Null strings are left out.
     */
    public static class PlaylistFile {

        public enum FileState {IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED}

        public volatile FileState state = FileState.IDLE;
        /**
         * Save time, epoch ms, as open read it.
         */
        public long lastModified;

        private Playlist playlist;

        /**
         * Reader: open, then toPlaylist.
         */
        public PlaylistFile() {
        }

        /**
         * Writer: save.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that holds no
         * usable playlist leaves the state FAILED (hasFailed) without throwing.
         */
        public void open(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            String text;
            try {
                text = readText(new File(context.getFilesDir(), filename));
            } catch (IOException e) {
                finish(FileState.FAILED);
                throw e;
            }
            if (state == FileState.CANCELLED)
                return;
            try {
                JSONObject json = new JSONObject(text);
                lastModified = json.getLong("lastModified");
                playlist = fromJson(json);
                finish(FileState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                playlist = null;
                finish(FileState.FAILED);
            }
        }

        /**
         * The Playlist open read, or null when nothing was read.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the whole playlist, stamped with the current time as lastModified.
         */
        public void save(Context context, String filename) throws IOException {
            state = FileState.SAVING;
            try {
                byte[] bytes = toJson(playlist, System.currentTimeMillis()).toString()
                        .getBytes(StandardCharsets.UTF_8);
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                finish(FileState.DONE);
            } catch (JSONException e) {
                finish(FileState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(FileState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * open read nothing usable (or the file could not be read or written).
         */
        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }

        /**
         * A CANCELLED set by the main thread is kept.
         */
        private void finish(FileState end) {
            if (state != FileState.CANCELLED)
                state = end;
        }

        private static String readText(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int count;
                while ((count = in.read(chunk)) != -1)
                    buffer.write(chunk, 0, count);
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist, long savedAt) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("lastModified", savedAt);
            json.put("playlistId", playlist.playlistId);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("artist", playlist.artist);
            json.put("genre", playlist.genre);
            json.put("coverArt", playlist.coverArt);
            json.put("albumName", playlist.albumName);
            json.put("tag", playlist.tag);
            json.put("sortOrder", playlist.sortOrder);
            json.put("version", playlist.version);
            json.put("shuffle", playlist.shuffle);
            json.put("audioFolder", playlist.audioFolder);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("playerState", playlist.playerState.name());
            json.put("currentIndex", playlist.getCurrentIndex());
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("description", item.description);
                entry.put("type", item.type.word());
                array.put(entry);
            }
            json.put("items", array);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.uri = text(entry, "uri");
                item.title = text(entry, "title");
                item.artist = text(entry, "artist");
                item.album = text(entry, "album");
                item.year = text(entry, "year");
                item.description = text(entry, "description");
                item.type = AudioItem.TrackType.parse(text(entry, "type"));
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.playlistId = text(json, "playlistId");
            playlist.title = text(json, "title");
            playlist.description = text(json, "description");
            playlist.artist = text(json, "artist");
            playlist.genre = text(json, "genre");
            playlist.coverArt = text(json, "coverArt");
            playlist.albumName = text(json, "albumName");
            playlist.tag = text(json, "tag");
            playlist.sortOrder = json.optInt("sortOrder");
            playlist.version = json.optInt("version");
            playlist.shuffle = json.optBoolean("shuffle");
            playlist.audioFolder = text(json, "audioFolder");
            playlist.repeatMode = RepeatMode.valueOf(
                    json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(
                    json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.playerState = AudioService.PlaybackState.valueOf(
                    json.optString("playerState", AudioService.PlaybackState.Stopped.name()));
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
