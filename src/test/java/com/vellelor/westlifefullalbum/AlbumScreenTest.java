/*
 * Runs every test once per album screen. Before each test the launcher's list is clicked at the
 * row whose class name matches the album, the screen is built from the intent the launcher
 * started, and the screen's title and track titles are read from resources named after the album.
 * Tests then drive the screen through small helpers: click, menu and contextMenu each act and then
 * call host.runServices(), so every assertion sees the state after the services have answered. The
 * host, controller, screen and titles fields are rebuilt in @Before, and @After tears down the
 * screen and the audio service.
 */
package com.vellelor.westlifefullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * Opens each album screen from the launcher and runs its jobs through its own code, with the real
 * services joined as the host joins them. A new screen joins with one line in screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {

    /**
     * The run name joins the prefix and the album, so album "15" is reported as Audio457215.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio4572{0}")
    public static Collection<Object[]> screens() {
        // Each row is a single-element array handed to the constructor as the album string.
        return Arrays.asList(new Object[][]{
                {"15"},
                {"17"},
                {"18"},
                {"19"},
                {"20"},
                {"23"},
                {"25"},
                {"26"},
                {"27"},
        });
    }

    private final String album;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private String[] titles;

    public AlbumScreenTest(String album) {
        this.album = album;
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        host = new Host();
        AlbumListActivity launcher = Robolectric.buildActivity(AlbumListActivity.class).setup().get();
        String name = "com.vellelor.westlifefullalbum.Audio4572" + album;
        // The index of the class name in the launcher's class array is used as the row to click.
        // The assertion below checks that this row really starts that class.
        int position = Arrays.asList(host.app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(name);
        ListView albums = launcher.getListView();
        albums.performItemClick(null, position, 0);
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(name, open.getComponent().getClassName());
        // setup() takes the screen through create, start and resume with the launcher's own
        // intent, as the platform would.
        controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), open).setup();
        screen = controller.get();
        host.runServices();
        // Resource names follow the album, e.g. Audio457215_track_titles, so titles[i] is the text
        // row i should show.
        titles = host.app.getResources().getStringArray(host.app.getResources()
                .getIdentifier("Audio4572" + album + "_track_titles", "array", host.app.getPackageName()));
        assertEquals(screen.getString(host.app.getResources().getIdentifier("Audio4572" + album + "_activity_title",
                "string", host.app.getPackageName())), screen.getTitle().toString());
    }

    @After
    public void close() {
        // The audio service is destroyed as well, so playback from one test does not carry into
        // the next.
        controller.pause().stop().destroy();
        host.audio.destroy();
    }

    /**
     * Under Robolectric the list has no size until it is measured and laid out. Without this,
     * findViewHolderForAdapterPosition returns null, and it still does for rows that fall outside
     * the laid-out area.
     */
    private View row(int index) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        rows.measure(480, 600);
        rows.layout(0, 0, 480, 600);
        return rows.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runServices();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.runServices();
    }

    /** Long-presses a row and picks the context menu entry with the given text. */
    private void contextMenu(int row, int entry) throws Exception {
        // The long press opens a platform AlertDialog listing the entries. Entries are matched by
        // their text, and a missing one fails the test.
        row(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        String wanted = screen.getString(entry);
        for (int i = 0; i < entries.getCount(); i++) {
            if (wanted.equals(String.valueOf(entries.getItemAtPosition(i)))) {
                entries.performItemClick(null, i, 0);
                host.runServices();
                return;
            }
        }
        throw new AssertionError("No context menu entry " + wanted);
    }

    /**
     * Shuffle and repeat modes are kept in this preferences file under their enum names.
     */
    private SharedPreferences modes() {
        return screen.getSharedPreferences("com.vellelor.westlifefullalbum.AudioActivity", 0);
    }

    @Test
    public void playsPausesResumesSkipsSeeksAndStops() throws Exception {
        // Play on a fresh screen, with no track chosen yet, starts the first track.
        click(R.id.play);
        // The service is fetched only after the first play, once the screen has started it.
        AudioService service = host.audio.get();
        assertTrue(service.isPlaying());
        assertEquals(titles[0], text(R.id.track_title));

        row(1).performClick();
        host.runServices();
        assertEquals(titles[1], text(R.id.track_title));
        // Previous from the second track goes back to the first and keeps playing.
        click(R.id.prev);
        assertTrue(service.isPlaying());
        assertEquals(titles[0], text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The first track lasts between 3000 and 3999 ms: 3000 / 1000 = 3 seconds, formatted as
        // "0:03".
        assertEquals("0:03", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused the current time blinks; after 600 ms it is in its hidden phase.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());

        click(R.id.next);
        assertEquals(titles[1], text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag to 2000 ms would call it.
        // 2000 / 1000 = 2 seconds, shown as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        Host.idle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Playback goes on while the screen is away, and the screen finds it again.
        controller.pause().stop();
        assertTrue(service.isPlaying());
        controller.start().resume();
        host.runServices();
        assertEquals(titles[1], text(R.id.track_title));

        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatAreKeptAndShown() throws Exception {
        // One click on the repeat indicator moves to ONE_TRACK, and the test checks the stored
        // name, the toast and the icon.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The menu entry sets ALL_TRACKS directly, and the same indicator's icon follows it.
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheTrack() throws Exception {
        // The share menu sends a plain ACTION_SEND whose text starts with "Listening to". The
        // context-menu share below names the chosen row's track.
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to"));

        contextMenu(1, R.string.audio_context_menu_share);
        share = shadowOf(screen).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titles[1]));
    }

    private Dialog trackInfo(int row) throws Exception {
        contextMenu(row, R.string.audio_context_menu_track_info);
        // The tags are read on AsyncTask's thread.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    @Test
    public void showsTrackInfoAndKeepsItOnRecreation() throws Exception {
        Dialog info = trackInfo(0);
        assertEquals(titles[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());

        controller.recreate();
        screen = controller.get();
        host.runServices();
        // The platform shows a managed dialog again after recreation; Robolectric leaves that to the host.
        screen.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // A different dialog instance that still shows the first title proves the info was rebuilt
        // from the saved state, not carried over.
        assertTrue(restored != info && restored.isShowing());
        assertEquals(titles[0], ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void restoresTheLoadingDialogBeforeThePlaylistIsLoaded() throws Exception {
        // The tags are still being read when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        contextMenu(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        // The platform shows the loading dialog again before the playlist manager has answered.
        screen.showDialog(3);
        host.runServices();
        // The playlist must still be loaded in full after the dialog is shown before the manager
        // answers.
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void setsATrackAsTheNotificationSound() throws Exception {
        // Both permissions and mounted storage are needed before SetRingtoneService can write the
        // file and change the setting.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        // A non-null default notification URI means SetRingtoneService reached
        // setActualDefaultRingtoneUri.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refreshRebuildsAndSavesThePlaylist() throws Exception {
        // Each album's playlist manager keeps its PlaylistStatus name in its own preferences file.
        SharedPreferences status = screen.getSharedPreferences(
                "com.vellelor.westlifefullalbum.Audio4572" + album + ".PlaylistManager", 0);
        assertEquals("SAVED", status.getString("STATUS", null));
        // With the saved playlist file gone, refresh must build the playlist again and write the
        // file back.
        host.app.deleteFile("Audio4572" + album + "_playlist.json");
        menu(R.id.refresh);
        assertEquals("SAVED", status.getString("STATUS", null));
        assertTrue(host.app.getFileStreamPath("Audio4572" + album + "_playlist.json").exists());
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
