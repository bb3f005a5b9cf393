package com.vellelor.westlifefullalbum;

/**
 * Metadata callback for one audio item; forwards metadata to the activity for display.
 */
final class Audio457220ItemCallback implements HtmlFetchTask.ItemCallback {

	final /* synthetic */ Audio457220 this$0;
	final /* synthetic */ AudioItem paramItem;

	Audio457220ItemCallback(Audio457220 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		paramItem = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		this$0.showTrackInfo(paramItem, trackmetadata);
	}

	@Override
	public final void onResponse(String s, int i) {
		// Codes -3 and -1 keep the response text in lastBadHtml; other codes are ignored.
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = s;
		}
	}
}
