/*
 * Unit tests of Playlist, its PlaylistExpander and PlaylistLoader, and AudioItem, run on
 * Robolectric so that app file storage and Parcel work. Most tests start from threeTracks, a
 * playlist of an asset, a url and a stream track. They check building, saving and loading through
 * the app's files folder, moving the current index under each repeat mode, shuffling, index bounds
 * and parceling.
 */
package com.vellelor.westlifefullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String FOLDER = "Audio457215/playlist_884254_495624_457215";

    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist threeTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.example.Owner", "Album");
        expander.path = FOLDER;
        expander.author = "Author";
        // Entries at the same index of the four arrays form one track: a.wav as asset, b.mp3 as
        // url, live as stream.
        return expander.addTracks(new String[]{"a.wav", "http://h/b.mp3", "http://h/live"},
                new String[]{"A", "B", "C"}, new String[]{"da", "db", "dc"},
                new String[]{"asset", "url", "stream"}).build();
    }

    @Test
    public void expanderBuildsOneTrackPerEntryAndKeepsTheFolderOnExpansion() {
        Playlist p = threeTracks();
        assertEquals(3, p.size());
        assertEquals("com.example.Owner", p.id);
        assertEquals(FOLDER, p.folder);
        assertEquals("Author", p.author);
        assertEquals("http://h/b.mp3", p.getItem(1).uri);
        assertEquals("B", p.getItem(1).title);
        assertTrue(p.getItem(0).isAsset());
        assertTrue(p.getItem(2).type.isLiveStream());
        // A new playlist has no current track, reported as -1.
        assertEquals(-1, p.getCurrentIndex());

        // This expander gets only the id and title and no path, yet the built playlist must still
        // report FOLDER.
        Playlist expanded = new Playlist.PlaylistExpander(p.id, p.title)
                .addTracks(new String[]{"x.wav"}, new String[]{"X"}, new String[]{""}, new String[]{"ASSET"}).build();
        assertEquals(FOLDER, expanded.folder);
    }

    @Test
    public void cancelledExpanderAddsNoTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "t");
        // A new expander is pending; after cancel, addTracks adds nothing and build gives an empty
        // playlist.
        assertTrue(expander.isPending());
        expander.cancel();
        Playlist p = expander.addTracks(new String[]{"a"}, new String[]{"A"}, new String[]{""}, new String[]{"asset"}).build();
        assertTrue(expander.isCancelled());
        assertEquals(0, p.size());
    }

    @Test
    public void saveThenLoadRoundTripsThePlaylist() throws IOException {
        Playlist p = threeTracks();
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        // Taken before saving, so a stored timestamp at least this large shows it was written by
        // this save.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "Audio457215_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio457215_playlist.json");
        assertFalse(loader.isFailed());
        assertTrue(loader.timestamp >= before);
        Playlist loaded = loader.getPlaylist(context);

        assertTrue(loaded.isSamePlaylist(p));
        assertTrue(loaded.isSameInstance(p));
        // isEqualTo must reject the loaded copy, while the looser isSamePlaylist and
        // isSameInstance accept it.
        assertFalse(loaded.isEqualTo(p));
        assertEquals(FOLDER, loaded.folder);
        assertEquals("Author", loaded.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("dc", loaded.getItem(2).description);
        assertEquals(AudioItem.TrackType.STREAM, loaded.getItem(2).type);
    }

    @Test
    public void missingFileThrowsAndAFileThatIsNoPlaylistFails() throws IOException {
        try {
            // A missing file throws FileNotFoundException from load itself. A present but
            // unparsable file only sets isFailed, and getPlaylist then throws.
            new Playlist.PlaylistLoader().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.json");
        assertTrue(loader.isFailed());
        try {
            loader.getPlaylist(context);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void advanceFollowsTheRepeatModeAtTheEnds() {
        Playlist p = threeTracks();
        p.setCurrentIndex(2);
        // At the last index, a track ending under the default repeat mode stays put. A manual
        // advance wraps to 0.
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // previous from index 0 wraps to the last index, 2.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // When a track ends, ONE_TRACK keeps index 2, while ALL_TRACKS wraps to 0.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheTracksAndTheCurrentOne() {
        Playlist p = threeTracks();
        Playlist before = threeTracks();
        p.setCurrentIndex(1);
        AudioItem current = p.getCurrentItem();
        p.shuffle();
        assertEquals(3, p.size());
        // Identity check: the very same AudioItem object must still be current after shuffling.
        assertTrue(current == p.getCurrentItem());
        for (int i = 0; i < 3; i++) {
            // The items come from a separately built playlist, so indexOf has to match by content,
            // not by reference.
            assertTrue(p.indexOf(before.getItem(i)) != -1);
        }
    }

    @Test
    public void badIndicesGiveNothingAndChangeNothing() {
        Playlist p = threeTracks();
        p.setCurrentIndex(1);
        // Indices 3 and -1 are out of range and are ignored, so 1 stays current. The getters below
        // return null instead of throwing.
        p.setCurrentIndex(3);
        p.setCurrentIndex(-1);
        assertEquals(1, p.getCurrentIndex());
        assertNull(p.getItem(3));
        assertNull(p.getItem(-1));
        assertNull(p.getItemKey(5));
        assertFalse(p.isValidIndex(3));
        assertEquals(-1, p.indexOf("http://h/none"));
        // areEqual takes a null side and answers false.
        assertFalse(AudioItem.areEqual(null, p.getItem(0)));
        assertFalse(p.getItem(0).isSameAs(AudioItem.empty()));
        assertFalse(p.isSamePlaylist(null));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // Item 2 is the stream track, so the parcel must carry its type as well as the artist set
        // after building.
        AudioItem item = threeTracks().getItem(2);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to 0 is needed because writing left the position after the data; reading would
        // otherwise start at the end.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertEquals("C", copy.title);
        assertEquals("Artist", copy.artist);
        assertTrue(copy.type.isLiveStream());
    }
}
