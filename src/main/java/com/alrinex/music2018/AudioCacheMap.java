/*
 * Keeps per-url download state in a HashMap and can pass it between components as a Parcel. Writes
 * go through entry(), which creates a default CacheItem for an unknown url. Reads go through
 * getItem(), which returns a throwaway default and adds nothing, so contains() stays false until
 * something is set. Only setStatus reaches the listener.
 */
package com.alrinex.music2018;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache: url to CacheItem. A setter creates the entry of a new url. Status changes are told to
 * the listener; the listener does not travel in a Parcel.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    /**
     * This lookup-or-insert is used by every setter and by createFromParcel.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String url, int progress, CacheStatus status) {
        // Progress is stored before the status change is reported, so a listener that reads the
        // item sees both new values.
        entry(url).progress = progress;
        setStatus(url, status);
    }

    @Override
    public void setStatus(String url, CacheStatus status) {
        entry(url).status = status;
        if (listener != null) listener.onStatusChanged(url, status);
    }

    @Override
    public void setFilePath(String url, String filepath) {
        entry(url).filePath = filepath;
    }

    @Override
    public void setFlag(String url, boolean done) {
        entry(url).done = done;
    }

    @Override
    public boolean isCached(String url) {
        // An unknown url reads the default item, so it reports false and is not added.
        return getItem(url).done;
    }

    @Override
    public CacheStatus getStatus(String url) {
        return getItem(url).status;
    }

    @Override
    public boolean contains(String url) {
        return items.containsKey(url);
    }

    @Override
    public String getFilePath(String url) {
        return getItem(url).filePath;
    }

    @Override
    public String getFileExtension(String url) {
        // Works from the url text alone; MimeTypeMap gives an empty string when there is no
        // extension.
        return MimeTypeMap.getFileExtensionFromUrl(url);
    }

    /** The same file name for the same url, a different one for another url, with its extension. */
    @Override
    public String getTempPath(String url) {
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        String ext = getFileExtension(url);
        if (ext.length() > 0) name += "." + ext;
        return new File(getDirectory(), name).getPath();
    }

    @Override
    public String getDirectory() {
        // The folder path is built here, not created.
        return new File(Environment.getExternalStorageDirectory(), "com.alrinex.music2018").getPath();
    }

    @Override
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A new default is made on each call and never stored, so changing it leaves the map
        // untouched.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The layout is the count, then for each entry the url, file path, status name, progress,
        // and done as 1 or 0. createFromParcel reads the same order, and the listener is not
        // written.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.filePath);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.done ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                // entry() inserts under the url just read; a url that appears twice keeps the
                // later fields.
                CacheItem item = map.entry(in.readString());
                item.filePath = in.readString();
                item.status = CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.done = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
