package com.vellelor.westlifefullalbum;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by key (a track's uri). Saved as one line per entry in a file of the app's
 * files folder: key, state, saved, file name and progress, separated by tabs.
 */
class AudioCacheMap {

    /**
     * Called after mergeFrom tries to remove a file. filename is the full path, and success is
     * what File.delete returned.
     */
    interface FileDeleteListener {
        void onFileDeleted(String key, String filename, boolean success);
    }

    /**
     * A shared map with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheListener.StatusListener statusListener;
    FileDeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Reads a saved map; a missing file throws FileNotFoundException. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // A map read from file has no listeners; callers set them if they need them.
        AudioCacheMap map = new AudioCacheMap(null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                // The limit -1 keeps trailing empty fields, so an entry with no file name still
                // splits into five fields.
                String[] f = line.split("\t", -1);
                // One bad line fails the whole read, and no partial map is returned.
                if (f.length != 5) {
                    throw new IOException("Bad cache line: " + line);
                }
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(f[1]);
                item.saved = Boolean.parseBoolean(f[2]);
                item.fileName = f[3].isEmpty() ? null : f[3];
                item.progress = Integer.parseInt(f[4]);
                map.items.put(f[0], item);
            }
        } catch (IllegalArgumentException e) {
            // An unknown state name and a bad number both throw IllegalArgumentException, so any
            // malformed field comes out as an IOException that names the file.
            throw new IOException("Bad cache file " + filename, e);
        }
        return map;
    }

    synchronized void write(Context context, String filename) throws IOException {
        // The whole text is built under the lock before the file is opened. MODE_PRIVATE replaces
        // the old file's content.
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // A null file name is written as an empty field, which read turns back into null. Keys
            // must hold no tab or line break, or the line no longer splits into five fields.
            text.append(e.getKey()).append('\t').append(item.state.name()).append('\t').append(item.saved)
                    .append('\t').append(item.fileName != null ? item.fileName : "").append('\t')
                    .append(item.progress).append('\n');
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Creates and stores a default entry for a new key, so every setter adds its key.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Keeps the other map's entries. Where both have the key, this map's entry stays, and a file of
     * the other's that this one does not use is deleted.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem mine = items.get(e.getKey());
            CacheItem theirs = e.getValue();
            if (mine == null) {
                // Their entry object itself is stored here.
                items.put(e.getKey(), theirs);
            } else if (theirs.saved && theirs.fileName != null && !theirs.fileName.equals(mine.fileName)) {
                // Only a kept file that this map's entry does not also name is removed. An unkept
                // file, or one both entries share, stays on disk.
                File file = new File(getPath(theirs.fileName));
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(e.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    /**
     * For a missing key this returns a fresh default entry that is not stored, so changes made to
     * it are lost.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /** Adds the entry if it is new. */
    synchronized void setState(String key, CacheItem.CacheState state) {
        entry(key).state = state;
        if (statusListener != null) {
            statusListener.onStateChanged(key, state);
        }
    }

    synchronized void setSaved(String key, boolean saved) {
        entry(key).saved = saved;
    }

    synchronized boolean hasFile(String key) {
        return getItem(key).saved;
    }

    synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * The cache folder, under java.io.tmpdir, which Android points at the app's cache folder.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A file name for the key that no file in the folder and no entry uses yet. */
    synchronized String createPath(String key) {
        // Takes the last path segment and turns other characters into underscores: "x/My Song.mp3"
        // gives "My_Song.mp3", then "1_My_Song.mp3", "2_My_Song.mp3" while those are taken. A key
        // ending in '/' gives "audio".
        String base = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (base.isEmpty()) {
            base = "audio";
        }
        String name = base;
        // Checks entries as well as the disk, since setPath can record a name before its file is
        // written.
        for (int i = 1; new File(getDirectory(), name).exists() || isUsed(name); i++) {
            name = i + "_" + base;
        }
        return name;
    }

    private boolean isUsed(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    synchronized void setPath(String key, String name) {
        entry(key).fileName = name;
    }

    /** The path of the key's file; for an argument that is no key, the path of that file name. */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // An existing entry with no file name gives null, not the folder path.
        String name = item != null ? item.fileName : key;
        return name != null ? new File(getDirectory(), name).getPath() : null;
    }
}
