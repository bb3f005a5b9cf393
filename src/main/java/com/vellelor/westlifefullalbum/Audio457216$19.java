package com.vellelor.westlifefullalbum;

import android.widget.Toast;

    final class Audio457216$19 implements Runnable {
        final Audio457216 owner;

        Audio457216$19(Audio457216 audio457216) {
            owner = audio457216;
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
