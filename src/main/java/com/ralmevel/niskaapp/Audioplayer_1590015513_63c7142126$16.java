package com.ralmevel.niskaapp;

/** Passes the result of resolving a track back to the player activity. */
final class Audioplayer_1590015513_63c7142126$16 implements TrackResolver.ResolveCallback {
	final Audioplayer_1590015513_63c7142126 outer;
	final AudioItem item;

	Audioplayer_1590015513_63c7142126$16(Audioplayer_1590015513_63c7142126 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onItemResolved(TrackInfo result) {
		// Delegates with the activity and item captured when the callback was made.
		Audioplayer_1590015513_63c7142126.handleTrackResolved(this.outer, this.item, result);
	}

	@Override
	public final void onItemError(String message, int errorCode) {
		// Only error codes -3 and -1 keep the message for display.
		if (errorCode == -3 || errorCode == -1) {
			// Other codes leave any earlier message in place.
			this.outer.trackErrorMessage = message;
		}
	}
}
