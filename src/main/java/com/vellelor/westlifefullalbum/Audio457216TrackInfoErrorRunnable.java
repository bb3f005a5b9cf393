/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving all
 * track info fields unchanged.
 */
package com.vellelor.westlifefullalbum;

import android.widget.Toast;

    final class Audio457216TrackInfoErrorRunnable implements Runnable {
        final Audio457216 owner;

        Audio457216TrackInfoErrorRunnable(Audio457216 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(
                    owner,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
