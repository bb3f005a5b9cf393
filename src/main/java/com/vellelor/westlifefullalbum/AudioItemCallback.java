package com.vellelor.westlifefullalbum;

import com.vellelor.westlifefullalbum.HtmlFetchTask.ItemCallback;

/**
 * Callback for a track info request on an item.
 * Shows the result, or keeps the HTML of a request that failed
 * with error code -3 or -1.
 */
final class AudioItemCallback implements ItemCallback {

/**
 * The item is kept so the result can be shown against the request that made it.
 */
AudioItemCallback(final Audio457218 owner, final AudioItem item) {
  this.owner = owner;
  this.item = item;
}

@Override
public final void onResult(final TrackMetadata trackMetadata) {
  owner.showTrackInfo(item, trackMetadata);
}

@Override
public final void onResponse(final String html, final int code) {
  // Only codes -3 and -1 keep the HTML; other errors are dropped with no effect.
  switch (code) {
  case -3:
  case -1:
    owner.lastBadHtml = html;
    break;
  }
}

private final Audio457218 owner;
private final AudioItem item;

} // class AudioItemCallback
