/*
 * Keeps per-URL download state for the audio cache in an access-ordered LinkedHashMap capped at
 * capacity, saves it in a count-prefixed binary form through writeTo and readFrom, and deletes the
 * files of entries it pushes out. Every change runs under the object's monitor and queues evicted
 * entries in a pending list. deleteEvicted then drains that list after the lock is released, so
 * file deletion and the listener callback never run while the monitor is held. All setters go
 * through update, which creates missing entries and calls statusCallback only on a real change.
 */
package com.mivorio.dev936288.app1071765;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: source URL to CacheItem, least recently used first, holding at most capacity
 * entries. The file of an entry pushed out by a new one is deleted and reported to deleteListener.
 * All methods may be called from any thread; the callbacks run outside the map's lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * A placeholder for "no cache yet".
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read once into a local in deleteEvicted, so it can be swapped at any time without a lock.
     */
    public DeleteListener deleteListener;

    public CacheConnection.StatusCallback statusCallback;

    private final int capacity;

    /**
     * Access order means every get() moves the entry to the end, so reads through hasFile,
     * getPath, getItem and getState change the order writeTo saves. Because get() reorders the
     * map, reads need the monitor as well as writes.
     */
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * Pairs of {key, full path}, filled by removeEldestEntry under the lock and emptied by
     * deleteEvicted.
     */
    private final List<String[]> evicted = new ArrayList<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put; with capacity 2, putting a, b, then c gives size 3 > 2 and
                // removes a. Only an entry with a file name is queued, since one without never had
                // a file to delete.
                boolean remove = size() > AudioCacheMap.this.capacity;
                if (remove && eldest.getValue().fileName.length() > 0) {
                    // The path is built now because the entry is gone once this method returns
                    // true.
                    evicted.add(new String[]{eldest.getKey(), pathOf(eldest.getValue())});
                }
                return remove;
            }
        };
    }

    /**
     * The app's folder on external storage, Android/data/(package)/cache, found without a Context.
     */
    public String getDirectory() {
        // Only builds the path; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev936288.app1071765/cache").getPath();
    }

    private String pathOf(CacheItem item) {
        // A file name abc.mp3 becomes the directory followed by /abc.mp3.
        return getDirectory() + "/" + item.fileName;
    }

    /**
     * A new name on each call, keeping the URL's extension.
     */
    public String makeFileName(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // A random UUID makes clashes between keys practically impossible; a key ending in
        // track.mp3 gives the UUID plus .mp3, and a key without an extension gives the bare UUID.
        return UUID.randomUUID().toString() + (extension.length() > 0 ? "." + extension : "");
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        // Checks only the downloaded flag and the name, not the disk; AudioService checks that the
        // file exists itself.
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // A missing entry or an entry without a file gives "" rather than null.
        return item != null && item.fileName.length() > 0 ? pathOf(item) : "";
    }

    /**
     * Where DownloadUtils writes the file until it is complete.
     */
    public String getTemporaryPath(String key) {
        String path = getPath(key);
        // An empty path stays empty, so callers test its length as with getPath.
        return path.length() > 0 ? path + ".tmp" : "";
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty() rather than null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setFileName(String key, String fileName) {
        // Null is turned into "" because update treats null as leave as is; passing null here
        // therefore clears the name.
        update(key, fileName != null ? fileName : "", null, -1, null);
    }

    /**
     * Creates a missing entry, like every setter.
     */
    public void setState(String key, CacheItem.CacheState state) {
        update(key, null, null, -1, state);
    }

    public void setDownloaded(String key, boolean downloaded) {
        update(key, null, downloaded, -1, null);
    }

    public void setProgress(String key, int progress) {
        update(key, null, null, progress, null);
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        update(key, null, null, progress, state);
    }

    /**
     * Null values and a negative progress are left as they are. Only a real change is reported to
     * statusCallback, so a caller that sets the same state again causes no broadcast.
     */
    private void update(String key, String fileName, Boolean downloaded, int progress,
                        CacheItem.CacheState state) {
        // A newly created entry counts as a change even if no field differs from its defaults.
        boolean changed;
        CacheItem.CacheState newState;
        synchronized (this) {
            CacheItem item = items.get(key);
            changed = item == null;
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
            }
            if (fileName != null && !fileName.equals(item.fileName)) {
                item.fileName = fileName;
                changed = true;
            }
            if (downloaded != null && downloaded != item.downloaded) {
                item.downloaded = downloaded;
                changed = true;
            }
            // Only a negative progress means leave as is; 0 is a real value and is stored.
            if (progress >= 0 && progress != item.progress) {
                item.progress = progress;
                changed = true;
            }
            if (state != null && state != item.state) {
                item.state = state;
                changed = true;
            }
            // The state is captured under the lock so the callback reports the state this update
            // left, even if another thread changes it right after.
            newState = item.state;
        }
        // Creating an entry at put may have pushed out the eldest, so its file is deleted here,
        // outside the lock.
        deleteEvicted();
        // Read once into a local so a concurrent change of the field cannot turn it null between
        // the test and the call.
        CacheConnection.StatusCallback callback = statusCallback;
        if (changed && callback != null) {
            callback.onStatusChanged(key, newState);
        }
    }

    /**
     * Copies other's entries into this map; where both have a key, other's entry wins.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock before this one is taken, so the two monitors
        // are never held together.
        LinkedHashMap<String, CacheItem> copies = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                // Each put counts as an access, so merged entries become the most recent in
                // other's order; if there are more than capacity of them, this map's own entries
                // and other's earliest ones are evicted.
                items.put(entry.getKey(), entry.getValue());
            }
        }
        deleteEvicted();
    }

    /**
     * A plain LinkedHashMap keeps insertion order, so the copy preserves the least recently used
     * first order without reordering on later reads.
     */
    private synchronized LinkedHashMap<String, CacheItem> snapshot() {
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.put(entry.getKey(), entry.getValue().copy());
        }
        return copies;
    }

    /**
     * Writes the entries, least recently used first.
     */
    public void writeTo(OutputStream stream) throws IOException {
        // Working from a copy keeps the lock free while the stream is written.
        LinkedHashMap<String, CacheItem> copies = snapshot();
        DataOutputStream out = new DataOutputStream(stream);
        // The format is a count, then per entry key, state name, downloaded flag, file name and
        // progress; readFrom reads exactly this order, so the two must change together. writeUTF
        // throws for a string whose encoded form exceeds 65535 bytes.
        out.writeInt(copies.size());
        for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
        // Flushes the DataOutputStream but leaves closing to the caller, who owns the stream.
        out.flush();
    }

    /**
     * Adds the entries written by writeTo(); an unknown state name throws IllegalArgumentException.
     */
    public void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int count = in.readInt();
        synchronized (this) {
            // Entries are put in file order, so the file's least recent entry stays least recent
            // here; a file with more entries than capacity evicts its earliest ones.
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                // If reading throws midway, the entries already read remain, and any queued
                // evictions wait for the next call that drains them.
                items.put(key, item);
            }
        }
        deleteEvicted();
    }

    /**
     * The list is copied and cleared under the lock, then files are deleted outside it; a file
     * already gone is skipped and not reported.
     */
    private void deleteEvicted() {
        List<String[]> entries;
        synchronized (this) {
            if (evicted.isEmpty()) {
                return;
            }
            entries = new ArrayList<>(evicted);
            evicted.clear();
        }
        for (String[] entry : entries) {
            File file = new File(entry[1]);
            if (file.exists()) {
                boolean success = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(entry[0], entry[1], success);
                }
            }
        }
    }
}
