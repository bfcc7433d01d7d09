/*
 * Keeps one CacheItem per audio URI in insertion order, and the map also travels as a Parcel.
 * Reads never add an entry: for an unknown URI they read a fresh neutral item. Every setter goes
 * through itemToChange, which creates the item on first use. The one listener hears a status only
 * when it differs from the stored one. writeToParcel and CREATOR must keep the same field order,
 * and the listener is never parcelled.
 */
package com.ralnofen.QoriIdrisAlHasyimi;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralnofen.QoriIdrisAlHasyimi.CacheItem.Status;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

///Audio cache map: one CacheItem per audio URI
public class AudioCacheMap implements CacheStore, Parcelable {

    ///map that holds no items
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    ///audio items by URI
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Only one listener is kept, and setListener replaces it; while it is null, status changes are
     * stored but nobody is told.
     */
    private StoreListener listener;

    public AudioCacheMap() {
    }

    ///item of a URI, created on first change
    private CacheItem itemToChange(String fromUri) {
        // Only the setters reach this, so a URI gets an entry on its first write and never on a
        // read.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            item.displayName = fileName(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    ///name of the file that the URI ends in
    private static String fileName(String fromUri) {
        return Uri.parse(fromUri).getLastPathSegment();
    }

    @Override
    public CacheItem getItem(String fromUri) {
        final CacheItem item = items.get(fromUri);
        // On a miss this returns a new detached item (NONE, "", "", 0, false), so writing to it
        // changes nothing in the map.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public String getDisplayName(String fromUri) {
        return getItem(fromUri).displayName;
    }

    @Override
    public String createFilePath(String fromUri) {
        // The path is derived on each call from the cache folder and the URI's file name; it is
        // neither stored nor created on disk.
        return new File(getCacheDirectory(), fileName(fromUri)).getPath();
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        itemToChange(fromUri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String fromUri, int progress, Status status) {
        // Progress is stored before the status, so a listener told of the new status already sees
        // the new progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    ///a change of status is told to the listener
    @Override
    public void setStatus(String fromUri, Status status) {
        final CacheItem item = itemToChange(fromUri);
        // Repeating the current status is silent; QUEUED then QUEUED again reaches the listener
        // once.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        itemToChange(fromUri).filePath = filePath;
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public void setCached(String fromUri, boolean cached) {
        itemToChange(fromUri).cached = cached;
    }

    ///app audio folder on external storage
    @Override
    public String getCacheDirectory() {
        // Built fresh on each call under the external storage root; nothing here creates the
        // folder.
        return new File(Environment.getExternalStorageDirectory(), "com.example.audioapp/audio")
                .getPath();
    }

    @Override
    public void setListener(StoreListener listener) {
        this.listener = listener;
    }

    ///Parcelable: every item, not the listener
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The count goes first, then six fields per entry; createFromParcel reads in exactly this
        // order, so the two change together.
        parcel.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            parcel.writeString(entry.getKey());
            parcel.writeString(item.filePath);
            parcel.writeString(item.displayName);
            // Status is stored by constant name; a name that no longer exists makes Status.valueOf
            // throw on reading, which AudioCacheLoader turns into ERROR.
            parcel.writeString(item.status.name());
            parcel.writeInt(item.progress);
            parcel.writeInt(item.cached ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel parcel) {
            final AudioCacheMap map = new AudioCacheMap();
            // The count is read first; a count of zero or less leaves the map empty.
            for (int count = parcel.readInt(); count > 0; count--) {
                final CacheItem item = new CacheItem();
                final String fromUri = parcel.readString();
                item.filePath = parcel.readString();
                item.displayName = parcel.readString();
                item.status = Status.valueOf(parcel.readString());
                item.progress = parcel.readInt();
                item.cached = parcel.readInt() != 0;
                // A URI repeated in the parcel keeps its last item, and the new map has no
                // listener until setListener is called.
                map.items.put(fromUri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
