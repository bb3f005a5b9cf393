/*
 * Ends a failed track-info lookup by removing dialog 3 and showing a long toast with the
 * unable-to-get-track-info message.
 */
package com.vellelor.westlifefullalbum;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio457219 owner;

	TrackInfoErrorTask(Audio457219 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
