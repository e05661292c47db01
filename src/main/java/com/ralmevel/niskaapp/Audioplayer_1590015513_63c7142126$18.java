package com.ralmevel.niskaapp;

/** Shows the track info dialog using only the item's own data. */
final class Audioplayer_1590015513_63c7142126$18 implements Runnable {
	final Audioplayer_1590015513_63c7142126 outer;
	final AudioItem item;

	Audioplayer_1590015513_63c7142126$18(Audioplayer_1590015513_63c7142126 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audioplayer_1590015513_63c7142126.clearTrackState(this.outer);
		// Unlike the metadata callback, the panel is prepared before the info fields are filled
		// and before trackInfoShown is set.
		Audioplayer_1590015513_63c7142126.prepareTrackPanel(this.outer);
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoLocation = this.item.location;
		Audioplayer_1590015513_63c7142126.refreshTrackViews(this.outer);
		this.outer.trackInfoShown = true;
		this.outer.showDialog(2);
	}
}
