/*
 * Holds four strings fixed at construction. The player's list shows the title, and its info dialog
 * shows the title and location.
 */
package com.ralmevel.niskaapp;

/**
 * One track of a playlist.
 */
public class AudioItem {
    final String location;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String location, String title, String description, String trackType) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
