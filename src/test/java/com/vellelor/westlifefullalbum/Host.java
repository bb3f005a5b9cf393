/*
 * Plays the system's part for screen tests. The constructor fakes media info and binds
 * AudioService, so a Host must be made before any activity binds to that service. runServices
 * drains the queue of started-service intents, idling the main looper after each so that starts
 * made by a service are picked up too. screenshot renders a window off-screen at a fixed size.
 */
package com.vellelor.westlifefullalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * Does the host's part for the app under Robolectric: AudioService answers binds, every started
 * service runs, and MediaPlayer knows every data source as a three-second track.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;

    Host() {
        // MediaInfo(3000, 0) gives every source a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        // One AudioService is created up front and its binder is returned for every bind to that
        // component. Binds and the starts in runServices therefore reach the same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service started so far, and those they start, as the system would. */
    @SuppressWarnings("unchecked")
    void runServices() throws Exception {
        idle();
        // Pops one intent at a time and idles after each, so work a service posts, including new
        // starts, is queued before the next check. The loop ends when no start is pending.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (IntentService.class.isAssignableFrom(cls)) {
                Service service = Robolectric.buildService(cls, intent).create().get();
                Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            } else {
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs at 480x800 make every image the same size, whatever display the test runs
        // with.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
