/*
 * Holds one list of tracks with the play position and the repeat and shuffle settings that the
 * screen and the AudioService share. next and previous walk the list in play order; playIndex maps
 * play positions to item rows, through the shuffled order array when SHUFFLE is on.
 * PlaylistExpander builds a Playlist from resource arrays and fetches RSS feeds for FEED entries.
 * PlaylistLoader saves and restores the list's descriptive fields and items as JSON. Repeat,
 * shuffle, the current index and playerState are not saved, so a restored list starts with OFF,
 * SEQUENTIAL and no current track.
 */
package com.mivorio.dev936288.app1071765;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, a repeat mode and a shuffle mode. The screen and the
 * AudioService share one instance, so both see the same current index. In SHUFFLE mode the
 * tracks keep their rows and only the play order is shuffled.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL is a user's press; COMPLETION is the end of the current track. */
    public enum AdvanceTrigger { MANUAL, COMPLETION }

    public String id;
    public String title;
    /** Asset sub-folder of the asset tracks; empty for the assets' root. */
    public String folder = "";
    public String description;
    public String artist;
    public String imageUrl;
    /**
     * Copied from the expander and saved by the loader. It is separate from currentIndex, which
     * only next, previous and setCurrentIndex move.
     */
    public int trackIndex;
    /** The screen that shows this list, reopened from the player's notification. */
    public String activityClassName;
    /**
     * Volatile, so a write from one thread is seen by readers on other threads without locking.
     */
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    /**
     * Never replaced after construction; its order is the row order that every index refers to.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; every setter leaves it either -1 or a valid row.
     */
    private volatile int currentIndex = -1;
    /** Item indexes in shuffled play order, or null until shuffle() makes one. */
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * True when the arrays hold a podcast feed, which only a background expansion can turn
     * into tracks.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesRes);
        final String[] files = res.getStringArray(filesRes);
        // Only rows present in both arrays are checked; the files array serves only as that bound.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen compares the service's list with a new copy; nothing to do yet. */
    public static void sync() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cache key of a row. */
    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list clears the current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Matches by the item's equals, as List.indexOf does; null gives -1.
     */
    public int indexOf(AudioItem item) {
        return item != null ? items.indexOf(item) : -1;
    }

    /**
     * Returns the first row whose uri equals the given one, so later duplicates are not found;
     * null gives -1.
     */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The same playlist, perhaps another copy of it: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two lists without an id are never the same playlist.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean matches(Playlist other) {
        // Unlike isSamePlaylist, a copy with the same id does not match.
        return other == this;
    }

    /** True when both play their tracks in the same order (always for the same instance). */
    public boolean isIdenticalTo(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Compares uris position by position, each list in its own play order, so the same
            // tracks shuffled differently are not identical. With SHUFFLE on, this may first build
            // a play order for either list.
            final String uri = items.get(playIndex(i)).uri;
            if (uri == null ? other.items.get(other.playIndex(i)).uri != null
                    : !uri.equals(other.items.get(other.playIndex(i)).uri)) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order that starts with the current track. */
    public synchronized void shuffle() {
        // With 4 tracks and current index 2, rows 0, 1 and 3 are shuffled, say to 3, 0, 1, and 2
        // is put in front, giving order 2, 3, 0, 1. With no current track, all rows are shuffled.
        final List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                shuffled.add(i);
            }
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            shuffled.add(0, currentIndex);
        }
        final int[] newOrder = new int[shuffled.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = shuffled.get(i);
        }
        order = newOrder;
    }

    /** The item index played at position pos of the play order. */
    private synchronized int playIndex(int pos) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return pos;
        }
        // An order that is missing or built for another list length is rebuilt, so order[pos]
        // stays in range for every pos below size().
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order[pos];
    }

    private synchronized int playPosition(int index) {
        // A linear search over play positions; it gives -1 only when index is no row of the list.
        for (int pos = 0; pos < items.size(); pos++) {
            if (playIndex(pos) == index) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and returns its index. ONE_TRACK repeats the track
     * when it completes; past the last track ALL_TRACKS starts again, OFF gives -1 and keeps the
     * index. With no current track the first track in play order is chosen.
     */
    public int next(AdvanceTrigger trigger) {
        if (items.isEmpty()) {
            return -1;
        }
        // Under ONE_TRACK, a track that ends is returned again without moving, while a MANUAL
        // press still advances.
        if (trigger == AdvanceTrigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Example: SEQUENTIAL with 3 tracks and current 2 gives pos 3, past the end. OFF then
        // returns -1 and keeps 2, while ALL_TRACKS wraps to pos 0 and makes 0 current. In SHUFFLE
        // with order 2, 0, 1 and current 1, pos is likewise 3.
        int pos = isValidIndex(currentIndex) ? playPosition(currentIndex) + 1 : 0;
        if (pos >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            pos = 0;
        }
        currentIndex = playIndex(pos);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index. Before the first track
     * ALL_TRACKS goes to the last one, other modes give -1 and keep the index.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // At the first play position pos becomes -1, and ALL_TRACKS moves to the last position,
        // e.g. row 2 of 3 in sequential order. With no current track this picks position 0, not
        // the last one.
        int pos = isValidIndex(currentIndex) ? playPosition(currentIndex) - 1 : 0;
        if (pos < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            pos = items.size() - 1;
        }
        currentIndex = playIndex(pos);
        return currentIndex;
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
     * A FEED entry is fetched over HTTP and replaced by its RSS items that have an enclosure, in
     * feed order. Expansion runs on a playlist manager's worker thread and can be cancelled from
     * another thread.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until expand starts, RUNNING while it works and DONE when it finishes
         * uncancelled. CANCELLED, set by cancel() from another thread, stops the loops, which
         * check state between entries and between feed events.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /** The playlist id. */
        public String id;
        public String title;
        public String description;
        public String artist;
        public String imageUrl;
        public int trackIndex;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String activityClassName;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;
        /**
         * Set when any feed could not be read. Expansion goes on with the remaining entries, but
         * build then returns null.
         */
        private boolean failed;

        /**
         * Leaves every field at its default, id and title included.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * The four arrays are parallel by index and files sets the number of entries. A title or
         * description missing from a shorter array becomes an empty string, and a missing type is
         * passed to parse as null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A task cancelled before it started does nothing and stays CANCELLED.
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                final AudioItem.Type type = AudioItem.Type.parse(i < types.length ? types[i] : null);
                if (type == AudioItem.Type.FEED) {
                    try {
                        // A feed's episodes take the place of its row, so item rows stop lining up
                        // with array indexes once a feed adds any number other than one.
                        items.addAll(readFeed(files[i]));
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "", type));
                }
            }
            // Only a run that was not cancelled in the meantime ends as DONE.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            final List<AudioItem> episodes = new ArrayList<AudioItem>();
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                // With a null encoding, the parser takes the encoding from the XML declaration or
                // the stream itself.
                final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(connection.getInputStream(), null);
                String itemTitle = null, itemDescription = null, enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == State.RUNNING;
                     event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        // The fields are reset at each item start, so values never carry from one
                        // item into the next. Title and description elements outside an item, such
                        // as the channel's, are ignored.
                        if ("item".equals(parser.getName())) {
                            inItem = true;
                            itemTitle = itemDescription = enclosure = null;
                        } else if (inItem && "title".equals(parser.getName())) {
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(parser.getName())) {
                            itemDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(parser.getName())) {
                            // Only the enclosure's url attribute is kept; no other attribute is
                            // read.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        // Items without an enclosure have nothing to play and are dropped; a
                        // missing title or description becomes an empty string.
                        if (enclosure != null) {
                            episodes.add(new AudioItem(enclosure, itemTitle != null ? itemTitle : "",
                                    itemDescription != null ? itemDescription : "", AudioItem.Type.TRACK));
                        }
                    }
                }
            } finally {
                // Runs whether parsing ends normally or throws, including the non-200 case, so the
                // connection is released.
                connection.disconnect();
            }
            return episodes;
        }

        /** The playlist, or null when expansion failed or was cancelled. */
        public Playlist build() {
            if (failed || state == State.CANCELLED) {
                return null;
            }
            // Copies the items so the playlist does not share the expander's list. The new
            // playlist starts with no current track; trackIndex is only copied as a field.
            final Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.artist = artist;
            playlist.imageUrl = imageUrl;
            playlist.trackIndex = trackIndex;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.activityClassName = activityClassName;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's files folder, with the time it
     * was written. A read polls state, so another thread can cancel it.
     */
    public static class PlaylistLoader {
        public enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        /** When the file read was written, in epoch milliseconds. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void read(Context context, String fileName) throws IOException {
            state = State.READING;
            // A missing file surfaces as the IOException of the FileInputStream constructor.
            final File file = context.getFileStreamPath(fileName);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final InputStream in = new FileInputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    // Checked once per 8 KB chunk. A cancelled read returns without parsing and
                    // leaves json as it was.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // The timestamp key is required. A file without it fails like malformed JSON, with
                // state FAILED and json null.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
                state = State.FAILED;
                return;
            }
            // A cancel that arrives during parsing keeps state CANCELLED.
            if (state == State.READING) {
                state = State.DONE;
            }
        }

        /** The playlist read, or null when nothing was read. */
        public Playlist getPlaylist(Context context) {
            if (json == null) {
                // json is null until a read has parsed a file, and again after a failed parse.
                return null;
            }
            final JSONArray array = json.optJSONArray("items");
            final List<AudioItem> items = new ArrayList<AudioItem>();
            // A file with no items array gives an empty playlist. Absent album, artist and year
            // stay null.
            for (int i = 0; array != null && i < array.length(); i++) {
                final JSONObject o = array.optJSONObject(i);
                final AudioItem item = new AudioItem(o.optString("uri"), o.optString("title"),
                        o.optString("description"), AudioItem.Type.parse(o.optString("type")));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            final Playlist result = new Playlist(items);
            result.id = json.optString("id", null);
            result.title = json.optString("title", null);
            // folder defaults to the empty string, as Playlist's own field does, rather than null;
            // a missing trackIndex becomes 0.
            result.folder = json.optString("folder", "");
            result.description = json.optString("description", null);
            result.artist = json.optString("artist", null);
            result.imageUrl = json.optString("imageUrl", null);
            result.trackIndex = json.optInt("trackIndex");
            result.activityClassName = json.optString("activityClassName", null);
            return result;
        }

        /** Writes the playlist stamped with the current time, replacing the file at once. */
        public void write(Context context, String fileName) throws IOException {
            state = State.WRITING;
            final JSONObject o = new JSONObject();
            try {
                // Put first so read() finds it. On Android, JSONObject.put removes the key for a
                // null value, so null fields are simply absent and read back as null.
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("folder", playlist.folder);
                o.put("description", playlist.description);
                o.put("artist", playlist.artist);
                o.put("imageUrl", playlist.imageUrl);
                o.put("trackIndex", playlist.trackIndex);
                o.put("activityClassName", playlist.activityClassName);
                final JSONArray array = new JSONArray();
                // Reads the outer class's private items directly, so write needs a loader made
                // with the PlaylistLoader(Playlist) constructor.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                o.put("items", array);
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            final File file = context.getFileStreamPath(fileName);
            // The JSON goes to name.tmp, which is then renamed over the file, so a reader does not
            // see a half-written file under the final name.
            final File temp = new File(file.getPath() + ".tmp");
            final Writer out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
            try {
                out.write(o.toString());
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                state = State.FAILED;
                throw new IOException("Unable to write " + file);
            }
            state = State.DONE;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }
}
