/*
 * Walks the app from its launcher the way a user would. It lists the albums, clicks the first,
 * builds the activity that click asked for and taps the first track row. Between steps, Host runs
 * the services each step started, so the album screen can show the chosen track. The results are
 * printed, and both screens are drawn into PNG files.
 */
package com.vellelor.westlifefullalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start example (README): opens the launcher, opens the first album, taps its first track and
 * prints what the screen shows, doing only the host's part. Writes target/launcher.png and
 * target/album.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Made before any activity, so binds to AudioService are answered from the start.
        Host host = new Host();
        AlbumListActivity launcher = Robolectric.buildActivity(AlbumListActivity.class).setup().get();
        ListView albums = launcher.getListView();
        for (int i = 0; i < albums.getCount(); i++) {
            System.out.println("Album: " + albums.getItemAtPosition(i));
        }
        Host.screenshot(launcher, new File("target/launcher.png"));

        albums.performItemClick(null, 0, 0);
        // Robolectric records the click's startActivity intent without launching it, so the album
        // activity is built from that intent by hand.
        Intent open = shadowOf(launcher).getNextStartedActivity();
        Activity album = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName())
                .asSubclass(Activity.class), open).setup().get();
        host.runServices();
        System.out.println("Opened: " + album.getTitle());

        RecyclerView rows = (RecyclerView) album.findViewById(R.id.recycler);
        // Measured and laid out by hand so that row 0 has a view holder to click. 480 and 600 are
        // passed as raw measure specs, whose zero mode bits decode as UNSPECIFIED.
        rows.measure(480, 600);
        rows.layout(0, 0, 480, 600);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Runs the services the tap started before the track title, pause button and times are
        // read.
        host.runServices();

        System.out.println("Now playing: " + ((TextView) album.findViewById(R.id.track_title)).getText());
        System.out.println("Pause button shown: " + (album.findViewById(R.id.pause).getVisibility() == View.VISIBLE));
        System.out.println("Time: " + ((TextView) album.findViewById(R.id.time_current)).getText()
                + " of " + ((TextView) album.findViewById(R.id.time_total)).getText());
        Host.screenshot(album, new File("target/album.png"));
    }
}
