package com.zalveto.alishw;

import android.widget.Toast;

final class Audio465193$19 implements Runnable {
	final Audio465193 this$0;

	Audio465193$19(Audio465193 paramAudio465193) {
		this.this$0 = paramAudio465193;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);

		// A duration of 1 is Toast.LENGTH_LONG; dialog 3 is dismissed before the toast.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
