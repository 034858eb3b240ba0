package com.zalveto.alishw;

final class Audio465193$18 implements Runnable {
	final AudioItem val$item;

	final Audio465193 this$0;

	Audio465193$18(Audio465193 paramAudio465193, AudioItem paramAudioItem) {
		this$0 = paramAudio465193;

		val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);

		this$0.resetTrackInfoState();

		this$0.prepareTrackInfoDialog();

		this$0.trackInfoTitle = val$item.title;

		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;

		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;

		this$0.showDialog(2);
	}
}
