/*
 * Routes HtmlFetchTask callbacks for one track back to its Audio457216 owner: metadata goes to
 * showTrackInfo together with the track, HTML reported with code -3 or -1 is kept in
 * owner.lastBadHtml, and other codes are ignored.
 */
package com.vellelor.westlifefullalbum;

    final class Audio457216ItemCallback implements HtmlFetchTask.ItemCallback {
        final Audio457216 owner;
        final AudioItem trackItem;

        Audio457216ItemCallback(Audio457216 owner, AudioItem trackItem) {
            this.owner = owner;
            this.trackItem = trackItem;
        }

        @Override
        public final void onMetadata(TrackMetadata trackmetadata) {
            Audio457216.showTrackInfo(owner, trackItem, trackmetadata);
        }

        @Override
        public final void onHtml(String s, int i) {
            if(i == -3 || i == -1)
            {
                owner.lastBadHtml = s;
            }
        }
    }
