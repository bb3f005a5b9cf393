/*
 * Removes dialog 3, then shows a long toast telling the user the track info could not be fetched.
 */
package com.vellelor.westlifefullalbum;

import android.widget.Toast;

final class Audio457215TrackInfoErrorRunnable implements Runnable {
	final Audio457215 audio;

	Audio457215TrackInfoErrorRunnable(Audio457215 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
