package com.ralmevel.niskaapp;

import android.widget.Toast;

/** Closes the progress dialog and reports that the track info could not be obtained. */
final class Audioplayer_1590015513_63c7142126$19 implements Runnable {
	final Audioplayer_1590015513_63c7142126 outer;

	Audioplayer_1590015513_63c7142126$19(Audioplayer_1590015513_63c7142126 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// No track info fields or flags are changed on this path.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
