package com.telbevik.lovelyzsongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist. Parcelable so it can travel as an intent extra and in saved state;
 * deliberately not Serializable, so putExtra(String, item) picks the Parcelable overload.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, parsed case-insensitively from the words of the *_track_types arrays.
     */
    public enum TrackType {
        /** bundled file in assets/&lt;audioFolder&gt;/&lt;uri&gt; */
        ASSET,
        /** a file path on the device */
        LOCAL,
        /** a downloadable file URL */
        REMOTE,
        /** a live stream URL */
        LIVE,
        /** a remote .m3u playlist file, replaced by its tracks when expanded */
        M3U,
        /** a remote .pls playlist file, replaced by its tracks when expanded */
        PLS;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * The track-type word for this type ("asset", "live", ...), as the arrays and the
         * playlist file spell it.
         */
        String word() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * The type named by a track-type word; a missing or unknown word gives ASSET.
         */
        static TrackType parse(String word) {
            if (word != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(word.trim()))
                        return type;
                }
            }
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType type = TrackType.ASSET;

    AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A sentinel with no uri: it matches no row.
     */
    static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * Same track: equal, non-null uris.
     */
    boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * Null-safe matches: false when either item is null.
     */
    static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    /**
     * A network file that can be downloaded into the cache.
     */
    boolean isRemote() {
        return type == TrackType.REMOTE;
    }

    /**
     * A bundled asset, opened with getAssets().openFd(audioFolder + "/" + uri).
     */
    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True when the uri means something to a person and is appended to share text: network
     * items (remote files, live streams, remote playlists). Assets and local paths are not.
     */
    boolean showsUri() {
        return type != TrackType.ASSET && type != TrackType.LOCAL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.type = TrackType.parse(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
