package com.ralmevel.niskaapp;

interface TrackMetadataCallback {
    /**
     * Called on the main thread; metadata is null where the file could not be read.
     */
    void onMetadataLoaded(TrackMetadata metadata);
}
