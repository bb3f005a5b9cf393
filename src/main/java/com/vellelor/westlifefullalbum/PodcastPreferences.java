package com.vellelor.westlifefullalbum;

import android.content.Context;

/** Playback preferences. No setting chooses another player, so every track streams. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // Always STREAM, whatever the context holds.
        return PlayerType.STREAM;
    }
}
