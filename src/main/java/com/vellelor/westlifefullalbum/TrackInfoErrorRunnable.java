package com.vellelor.westlifefullalbum;

import android.widget.Toast;

/**
 * {@link Runnable} for showing an error message indicating
 * the current track info is not available.
 */
final class TrackInfoErrorRunnable implements Runnable {

TrackInfoErrorRunnable(final Audio457218 owner) {
  this.owner = owner;
}

@Override
public final void run() {
  // The loading dialog is removed first so the toast is not hidden behind it.
  owner.removeDialog(3);
  Toast.makeText(owner, R.string.unable_to_get_track_info,
                 Toast.LENGTH_LONG).show();
}

private final Audio457218 owner;

} // class TrackInfoErrorRunnable
