/*
 * Describes one playlist entry and carries it across processes as a Parcelable. The uri alone
 * decides the kind of source: an http or https prefix means remote, any other non-empty value
 * means an asset, and a remote non-stream item can be cached. Two items are the same track when
 * their uris match, except the shared EMPTY instance, which matches nothing.
 */
package com.mivorio.dev936288.app1071765;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset file name (under the playlist folder), a URL, or the URL of
 * a live stream. The uri is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of an entry in the track arrays, parsed from its _types string by constant name.
     * A FEED entry is a podcast feed that expansion replaces with its episodes.
     */
    public enum Type {
        TRACK, STREAM, FEED;

        /** Trimmed and case-insensitive; an unknown or missing string is a TRACK. */
        public static Type parse(String name) {
            if (name != null) {
                for (Type type : values()) {
                    // The input is trimmed and upper-cased before comparing, so " stream " gives
                    // STREAM, while an unknown word such as podcast falls through to TRACK.
                    if (type.name().equals(name.trim().toUpperCase(Locale.US))) {
                        return type;
                    }
                }
            }
            return TRACK;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Its uri "" makes it neither remote nor an asset.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.TRACK);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.TRACK;
    }

    /** The shared item that stands for no track; it matches no row. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A file in the app's assets, named relative to the playlist folder. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !isRemote();
    }

    /** A remote file that can be downloaded into the audio cache; a live stream never ends. */
    public boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    /** The same track: the same uri (the empty item matches none). */
    public boolean isSameAs(AudioItem other) {
        // EMPTY is excluded by identity, so two separately built items with uri "" still match
        // each other.
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order uri, title, description, type, album, artist, year must match
        // createFromParcel; type goes by name and comes back through parse, so an unknown name
        // becomes TRACK.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads happen in the order they
            // were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.parse(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
