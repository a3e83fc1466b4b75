/*
 * Rebuilds a cache map from a private app file on the IntentService worker thread and broadcasts
 * it together with the file name, so a receiver can tell which load the result belongs to. Fields
 * are read in exactly the order AudioCacheSaver writes them.
 */
package com.alrinex.music2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads EXTRA_FILENAME, as AudioCacheSaver wrote it, back into an AudioCacheMap and broadcasts it
 * with AudioCacheLoader.broadcast.LOADED. A file that does not exist yet loads as an empty map; a
 * file that can't be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = new AudioCacheMap();
        Intent broadcast = new Intent("com.alrinex.music2018.AudioCacheLoader.broadcast.LOADED");
        // A missing file skips reading and keeps the LOADED action, so the map that goes out is
        // empty.
        if (getFileStreamPath(file).exists()) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(file)))) {
                // The leading count drives the loop; a count of zero or below reads no entries.
                for (int n = in.readInt(); n > 0; n--) {
                    CacheItem item = new CacheItem();
                    String url = in.readUTF();
                    item.filePath = in.readUTF();
                    item.status = CacheStatus.valueOf(in.readUTF());
                    item.progress = in.readInt();
                    item.done = in.readBoolean();
                    cache.items.put(url, item);
                }
            } catch (IOException | IllegalArgumentException e) {
                broadcast.setAction("com.alrinex.music2018.AudioCacheLoader.broadcast.ERROR");
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        sendBroadcast(broadcast);
    }
}
