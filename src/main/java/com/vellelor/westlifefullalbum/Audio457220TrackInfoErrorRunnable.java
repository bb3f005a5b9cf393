/*
 * Closes dialog 3 on the owner and shows a long toast from the unable_to_get_track_info string.
 */
package com.vellelor.westlifefullalbum;

import android.widget.Toast;

final class Audio457220TrackInfoErrorRunnable implements Runnable {

	final Audio457220 owner;

	Audio457220TrackInfoErrorRunnable(Audio457220 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast
				.makeText(owner, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
