package com.ralmevel.niskaapp;

/**
 * A resolved track: the local file to read its metadata from, or null where there is none.
 */
final class TrackInfo {
    final String path;

    TrackInfo(String path) {
        this.path = path;
    }
}
