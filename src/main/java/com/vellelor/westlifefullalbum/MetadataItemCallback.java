/*
 * Passes fetched metadata for one item to the outer activity's showTrackInfo, and keeps cached
 * HTML for some errors.
 */
package com.vellelor.westlifefullalbum;

final class MetadataItemCallback implements HtmlFetchTask.ItemCallback {

    final Audio457222 outer;
    final AudioItem item;

    MetadataItemCallback(final Audio457222 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onItemLoaded(final TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onItemError(final String cachedHtml, final int error) {
        // Only codes -3 and -1 store the cached HTML in lastStatusHtml; every other error is
        // ignored.
        switch (error) {
        case -3:
        case -1:
            outer.lastStatusHtml = cachedHtml;
            break;
        default:
            break;
        }
    }
}
