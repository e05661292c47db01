package com.ralmevel.niskaapp;

/**
 * The tags read from a track's file; a missing tag is empty.
 */
final class TrackMetadata {
    final String artist;
    final String album;
    final String genre;

    TrackMetadata(String artist, String album, String genre) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.genre = genre != null ? genre : "";
    }
}
