package com.vellelor.westlifefullalbum;

import android.widget.Toast;

final class Audio457227TrackInfoErrorRunnable implements Runnable {
	final Audio457227 audio;

	Audio457227TrackInfoErrorRunnable(final Audio457227 audio) {
		this.audio = audio;
	}

  @Override
	public void run() {
		// Only the loading dialog is removed; the pending task is not cleared here.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
