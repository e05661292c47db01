package com.ralmevel.niskaapp;

/** Fills the track info fields from loaded metadata and shows the track info dialog. */
final class Audioplayer_1590015513_63c7142126$17 implements TrackMetadataCallback {
	final Audioplayer_1590015513_63c7142126 outer;
	final AudioItem item;

	Audioplayer_1590015513_63c7142126$17(Audioplayer_1590015513_63c7142126 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.outer.removeDialog(3);
		Audioplayer_1590015513_63c7142126.clearTrackState(this.outer);
		this.outer.infoTitle = this.item.title;
		// With null metadata, artist, album and genre are set empty so values from a previous
		// track are not shown.
		if (metadata != null) {
			this.outer.infoArtist = metadata.artist;
			this.outer.infoAlbum = metadata.album;
			this.outer.infoGenre = metadata.genre;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
		this.outer.infoComment = "";
		this.outer.infoLocation = this.item.location;
		// Views refresh only after every info field is set, and the panel is prepared after
		// trackInfoShown is set.
		Audioplayer_1590015513_63c7142126.refreshTrackViews(this.outer);
		this.outer.trackInfoShown = true;
		Audioplayer_1590015513_63c7142126.prepareTrackPanel(this.outer);
		this.outer.showDialog(2);
	}
}
