package com.zalveto.alishw;

final class Audio465193$17 implements TrackInfoCallback {
	final AudioItem val$item;

	final Audio465193 this$0;

	Audio465193$17(Audio465193 paramAudio465193, AudioItem paramAudioItem) {
		this$0 = paramAudio465193;

		val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this$0.removeDialog(3);

		this$0.resetTrackInfoState();

		this$0.trackInfoTitle = val$item.title;

		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (paramTrackInfo != null) {
			this$0.trackInfoArtist = paramTrackInfo.artist;
			this$0.trackInfoAlbum = paramTrackInfo.album;
			this$0.trackInfoYear = paramTrackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;

		this$0.updateTrackInfoViews();
		// The flag is set only after the views are filled, just before dialog 2 is shown.
		this$0.showingTrackInfo = true;

		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
