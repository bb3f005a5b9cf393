package com.vellelor.westlifefullalbum;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An album's list of tracks with its cursor, repeat and shuffle modes. The tracks are built by a
 * PlaylistExpander and saved and loaded as JSON by a PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC: one track for each entry of the arrays. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user moved on. TRACK_ENDED: a track finished, so the repeat mode applies. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final String TAG = "Playlist";

    /** Metadata kept on a playlist and its expander; the last four name its resource arrays. */
    private static final String[] METADATA = {"description", "author", "image", "info", "category",
            "version", "language", "website", "attributes", "created", "modified", "subtitle", "album",
            "files", "titles", "descriptions", "trackTypes"};

    /**
     * The folder of each playlist id built so far. A manager expands a playlist knowing only its id
     * and title, and the expanded list must keep the folder of the one it replaces.
     */
    private static final Map<String, String> FOLDERS = new ConcurrentHashMap<>();

    /** The owner screen's class name. */
    public String id;
    public String title;
    /** The assets folder of the tracks. */
    public String folder;
    /**
     * Set and read by name through METADATA; renaming one of these makes getField or setField
     * throw IllegalStateException.
     */
    public String description, author, image, info, category, version, language, website,
            attributes, created, modified, subtitle, album, files, titles, descriptions, trackTypes;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /** Replaced whole, so a reader on another thread sees either order, never a half-made one. */
    private volatile AudioItem[] items = new AudioItem[0];
    /**
     * -1 means no current track; advance from -1 starts at 0.
     */
    private volatile int currentIndex = -1;

    public static void logState() {
        Log.d(TAG, "Playlist folders: " + FOLDERS);
    }

    /**
     * A list with bundled asset files is expandable: it is loaded from its saved copy or expanded by
     * its manager. Without them it is built at once from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        // Stops at the shorter array, so unmatched entries are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An ASSET entry with an empty file name does not make the list expandable.
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.ASSET && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The item at i, or null when i is not a valid index. */
    public AudioItem getItem(int i) {
        // One read of the field, so the bounds check and the lookup use the same array even if
        // another thread replaces it.
        AudioItem[] a = items;
        return i >= 0 && i < a.length ? a[i] : null;
    }

    public int size() {
        return items.length;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.length;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** An invalid index leaves the current index unchanged. */
    public void setCurrentIndex(int i) {
        if (isValidIndex(i)) {
            currentIndex = i;
        }
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // Copies the array, because Arrays.asList is backed by it and shuffling it in place would
        // expose a half-made order.
        List<AudioItem> list = new ArrayList<>(Arrays.asList(items));
        Collections.shuffle(list);
        items = list.toArray(new AudioItem[0]);
        if (current != null) {
            // indexOf uses equals, so with duplicate tracks the first equal one becomes current.
            currentIndex = list.indexOf(current);
        }
    }

    /** Moves to the previous track, from the first to the last. */
    public void previous() {
        int n = items.length;
        if (n > 0) {
            // From 0 or from -1 it goes to the last track: with 5 tracks, 0 becomes 4 and 3
            // becomes 2.
            currentIndex = currentIndex <= 0 ? n - 1 : currentIndex - 1;
        }
    }

    /**
     * Moves to the next track. A manual move wraps to the first track. At a track's end, repeating
     * one track stays on it, and the last track wraps only when repeating all, in a new order when
     * shuffling.
     *
     * @return false when there is no track to play next
     */
    public boolean advance(AdvanceReason reason) {
        int n = items.length;
        if (n == 0) {
            return false;
        }
        boolean ended = reason == AdvanceReason.TRACK_ENDED;
        // Only with a valid current track; with -1 it falls through and starts at 0.
        if (ended && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next = currentIndex + 1;
        if (next >= n) {
            // The index stays on the last track when playback stops.
            if (ended && repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Shuffled before wrapping, so index 0 is the first track of the new order. With 3
            // tracks and ALL_TRACKS, 2 becomes 0.
            if (ended && shuffleMode == ShuffleMode.SHUFFLE) {
                shuffle();
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Looks for the item itself first, then for its uri; -1 when absent. */
    public int indexOf(AudioItem item) {
        int i = Arrays.asList(items).indexOf(item);
        // A null item is not looked up by uri, since item.uri would throw.
        return i != -1 || item == null ? i : indexOf(item.uri);
    }

    public int indexOf(String uri) {
        AudioItem[] a = items;
        for (int i = 0; i < a.length; i++) {
            // Items without a uri never match, so indexOf((String) null) is -1.
            if (a[i].uri != null && a[i].uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The cache key of item i, its uri; null for an invalid index. */
    public String getItemKey(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.uri;
    }

    /** The same playlist by id, even when it is another copy. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very instance. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** This instance, or the same tracks in the same order. */
    public boolean isSameInstance(Playlist other) {
        if (this == other) {
            return true;
        }
        // Two empty playlists count as the same.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areEqual(getItem(i), other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds only public fields; a missing name throws IllegalStateException.
     */
    private static String getField(Object owner, String name) {
        try {
            return (String) owner.getClass().getField(name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Object owner, String name, String value) {
        try {
            owner.getClass().getField(name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds a playlist from the four parallel track arrays. */
    public static class PlaylistExpander {
        /** Becomes the playlist's folder. */
        public String path;
        /** Becomes the playlist's id. */
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String description, author, image, info, category, version, language, website,
                attributes, created, modified, subtitle, album;
        /**
         * The track arrays carry a "Source" suffix here; build maps the last four METADATA names
         * onto them.
         */
        public String filesSource, titlesSource, descriptionsSource, trackTypesSource;

        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Stays true until addTracks is first called.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        /** A new list of this app, titled with the app's name. */
        public PlaylistExpander(Context context) {
            title = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }

        /** Expands the playlist with this id, keeping its folder. */
        public PlaylistExpander(String id, String title) {
            this.ownerClassName = id;
            this.title = title;
            // Null when no playlist with this id has been built or loaded in this process.
            this.path = id == null ? null : FOLDERS.get(id);
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /** One track for each entry; stops early once cancelled. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            // files sets the count; the other arrays must be at least as long or an index throws.
            // A cancel leaves a partial track list.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.of(trackTypes[i])));
            }
            running = false;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.title = title;
            playlist.folder = path;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            for (int i = 0; i < METADATA.length; i++) {
                // The first 13 names are read as they are, the last four with "Source": "files"
                // reads filesSource.
                setField(playlist, METADATA[i], getField(this, i < 13 ? METADATA[i] : METADATA[i] + "Source"));
            }
            playlist.items = tracks.toArray(new AudioItem[0]);
            // Recorded only with both set, so a later expander for this id finds the folder.
            if (ownerClassName != null && path != null) {
                FOLDERS.put(ownerClassName, path);
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }
    }

    /** Saves a playlist to, and loads one from, a JSON file in the app's files folder. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Setting it to CANCELLED from any thread stops load between reads.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded copy was saved, in epoch milliseconds. */
        public long timestamp;

        /**
         * Null from the no-argument constructor; such a loader only loads.
         */
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException. A file that is not a saved
         * playlist fails without throwing.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                // Checked before each read, so a cancel takes effect within one 8192-byte chunk.
                while (!isCancelled() && (n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled load leaves json as it was and state CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp counts as not a saved playlist.
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                Log.w(TAG, "Not a saved playlist: " + filename, e);
                state = LoaderState.FAILED;
            }
        }

        public Playlist getPlaylist(Context context) throws IOException {
            // json is set only by load.
            if (json == null) {
                throw new IOException("No playlist loaded");
            }
            try {
                Playlist p = new Playlist();
                // A null fallback turns an absent key into null, matching save, where put with
                // null removes the key.
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                // An unknown name throws IllegalArgumentException, which becomes the IOException
                // below.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                for (String name : METADATA) {
                    setField(p, name, json.optString(name, null));
                }
                JSONArray tracks = json.getJSONArray("tracks");
                AudioItem[] items = new AudioItem[tracks.length()];
                for (int i = 0; i < items.length; i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    items[i] = new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
                    items[i].artist = t.optString("artist", null);
                    items[i].album = t.optString("album", null);
                    items[i].year = t.optString("year", null);
                }
                p.items = items;
                // Set directly, not through setCurrentIndex, so a saved -1 stays -1.
                p.currentIndex = json.getInt("currentIndex");
                // Refills the folder map, so an expander created later with this id keeps the
                // folder.
                if (p.id != null && p.folder != null) {
                    FOLDERS.put(p.id, p.folder);
                }
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad saved playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                // The value load reads back into timestamp.
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("folder", playlist.folder);
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("currentIndex", playlist.currentIndex);
                for (String name : METADATA) {
                    o.put(name, getField(playlist, name));
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                o.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of this name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes("UTF-8"));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist", e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
