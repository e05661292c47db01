package com.ralmevel.niskaapp;

/**
 * Keeps what the playlist managers tell it: the playlist last loaded, and the one that the last
 * expansion made. It plays nothing, since no code here asks it to.
 */
public class AudioService {
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    static void doPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void doPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
