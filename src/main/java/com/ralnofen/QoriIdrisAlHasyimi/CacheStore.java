package com.ralnofen.QoriIdrisAlHasyimi;

import com.ralnofen.QoriIdrisAlHasyimi.CacheItem.Status;

///Audio items by URI, with their status, file path and downloaded flag
public interface CacheStore {

    ///hears status changes, mostly DOWNLOADED and DELETED
    interface StoreListener {
        void onStatusChanged(String fromUri, Status status);
    }

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    Status getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getDisplayName(String fromUri);

    String createFilePath(String fromUri);

    void setProgress(String fromUri, int progress);

    void setProgressAndStatus(String fromUri, int progress, Status status);

    void setStatus(String fromUri, Status status);

    void setFilePath(String fromUri, String filePath);

    boolean isCached(String fromUri);

    void setCached(String fromUri, boolean cached);

    String getCacheDirectory();

    void setListener(StoreListener listener);
}
