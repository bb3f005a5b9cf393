/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast of duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.vellelor.westlifefullalbum;

import android.widget.Toast;

final class Audio457226TrackInfoErrorRunnable implements Runnable {

    final Audio457226 owner;

    Audio457226TrackInfoErrorRunnable(Audio457226 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
