package com.ralmevel.niskaapp;

/**
 * One cached audio item: the file it is kept in, whether that file is saved, and its download
 * state.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String file;
    String tempPath;
    boolean saved;
    int progress;
    Status status = Status.READY;

    CacheItem(String file) {
        this.file = file;
    }

    /**
     * The item given out where there is no map to ask: no file, not saved, READY.
     */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
