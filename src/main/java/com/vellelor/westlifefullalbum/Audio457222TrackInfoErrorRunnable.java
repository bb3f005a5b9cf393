/*
 * Runnable that removes dialog 3 on the Audio457222 activity and shows a long toast saying the
 * track info could not be fetched.
 */
package com.vellelor.westlifefullalbum;

import android.widget.Toast;

final class Audio457222TrackInfoErrorRunnable implements Runnable {

    final Audio457222 outer;

    Audio457222TrackInfoErrorRunnable(final Audio457222 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
