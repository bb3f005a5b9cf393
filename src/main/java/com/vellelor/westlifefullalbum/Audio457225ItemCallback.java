/*
 * Receives the results of an HTML track-info fetch for one item. Raw text is kept on the owner
 * only for codes -3 and -1, and the parsed metadata goes to owner.showTrackInfo.
 */
package com.vellelor.westlifefullalbum;

final class Audio457225ItemCallback implements HtmlFetchTask.ItemCallback {
    final Audio457225 owner;
    final AudioItem item;

    Audio457225ItemCallback(final Audio457225 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResponse(final String text, final int code) {
        if (code == -3 || code == -1) {
            this.owner.lastTrackInfoHtml = text;
        }
    }

    @Override
    public final void onResult(final TrackMetadata itemResult) {
        this.owner.showTrackInfo(this.item, itemResult);
    }
}
