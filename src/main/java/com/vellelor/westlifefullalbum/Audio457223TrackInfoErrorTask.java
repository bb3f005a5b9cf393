/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.vellelor.westlifefullalbum;

import android.widget.Toast;

final class Audio457223TrackInfoErrorTask implements Runnable {

    final Audio457223 activity;

    Audio457223TrackInfoErrorTask(Audio457223 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
