package com.ralmevel.niskaapp;

/**
 * Ignores the check result, so a failed removal of the merged file goes unreported.
 */
final class EmptyFileCheckCallback implements FileCheckTask.FileCheckCallback {
    final AudioCacheService service;
    final String path;

    EmptyFileCheckCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onChecked(boolean success) {
        // no follow-up is needed after the merged file is handled
    }
}
