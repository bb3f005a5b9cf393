/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched; no item state is
 * needed.
 */
package com.vellelor.westlifefullalbum;

import android.widget.Toast;

final class Audio457217TrackInfoErrorRunnable implements Runnable {
    private final Audio457217 owner;

    Audio457217TrackInfoErrorRunnable(Audio457217 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
