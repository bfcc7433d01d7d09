package com.ralnofen.QoriIdrisAlHasyimi;

///One audio item of the cache, kept by its URI
public class CacheItem {

    ///state of an audio item
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    ///path of the audio file @ audio cache dir
    public String filePath = "";
    ///name shown for the audio
    public String displayName = "";
    ///download/delete state
    public Status status = Status.NONE;
    ///download/delete progress
    public int progress;
    ///audio file is downloaded
    public boolean cached;

    ///neutral item: no path, no status, not downloaded
    public static CacheItem empty() {
        return new CacheItem();
    }
}
