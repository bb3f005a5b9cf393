/*
 * Dismisses dialog 3 on the owner activity, then shows a long toast saying track info could not be
 * fetched.
 */
package com.vellelor.westlifefullalbum;

import android.widget.Toast;

final class Audio457225TrackInfoErrorRunnable implements Runnable {
    final Audio457225 owner;

    Audio457225TrackInfoErrorRunnable(final Audio457225 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
