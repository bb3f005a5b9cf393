package com.vellelor.westlifefullalbum;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class Audio457220TrackInfoErrorRunnable implements Runnable {

	final /* synthetic */ Audio457220 this$0;

	Audio457220TrackInfoErrorRunnable(Audio457220 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast
				.makeText(this$0, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
