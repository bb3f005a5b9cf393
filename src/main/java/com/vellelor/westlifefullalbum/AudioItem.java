package com.vellelor.westlifefullalbum;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * The words of the R.array.Audio4572NN_track_types arrays, in any case: "asset" is a file in
     * the album's assets folder, "url" a remote file, "stream" a live stream.
     */
    public enum TrackType {
        /**
         * Parcels carry the constant's name, so renaming a constant breaks unparcelling.
         */
        ASSET, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType of(String word) {
            // Locale.US keeps upper-casing independent of the device language. An unknown word
            // throws IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(Locale.US));
        }
    }

    /** The file name under the playlist's folder, or the URL. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type = TrackType.ASSET;

    AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A stand-in current item that no track is the same as. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** Null-safe: true only when both are the same track. */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        // False when a is null or has no uri, even if b is the same object.
        return a != null && a.isSameAs(b);
    }

    /** The same track: the same non-empty uri. */
    public boolean isSameAs(AudioItem other) {
        // A null or empty uri matches nothing, not even itself.
        return other != null && uri != null && !uri.isEmpty() && uri.equals(other.uri);
    }

    /** A bundled file, opened from the assets. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote track, which can be downloaded to the cache. */
    public boolean isCacheable() {
        // URL and STREAM both count, so live streams pass this test too.
        return type != TrackType.ASSET;
    }

    /** The uri is a URL worth sharing. */
    public boolean hasUrl() {
        return uri != null && uri.contains("://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // The type is passed as null and set below, after the strings before it are read in
            // order.
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), null);
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            item.type = TrackType.valueOf(source.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
