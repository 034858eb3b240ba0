package com.zalveto.alishw;

final class Audio465193$16 implements MetadataFetchTask.ResultListener {
	final AudioItem val$item;

	final Audio465193 this$0;

	Audio465193$16(Audio465193 paramAudio465193, AudioItem paramAudioItem) {
		this$0 = paramAudio465193;

		val$item = paramAudioItem;
	}

	@Override
	public final void onResult(TrackMetadata paramTrackMetadata) {
		// Shows metadata for the item captured when this listener was made, not whichever item is
		// current when the fetch ends.
		this$0.showTrackInfo(val$item, paramTrackMetadata);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only these two error codes keep the returned text.
		if ((paramInt == -3) || (paramInt == -1))
			this$0.lastBad7Html = paramString;

	}
}
