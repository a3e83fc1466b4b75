/*
 * Persists a parcelled cache map into a private app file on the IntentService worker thread. It
 * broadcasts the outcome with the file name so the requester can match it.
 */
package com.alrinex.music2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map in EXTRA_AUDIO_CACHE to EXTRA_FILENAME in the app's files folder: the entry
 * count, then url, file path, status name, progress and done flag of each entry. Broadcasts
 * AudioCacheSaver.broadcast.SAVED, or ERROR when the file can't be written.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String result = "SAVED";
        // MODE_PRIVATE replaces any existing file, so each save rewrites the whole map. A name
        // that is already a directory fails here with an IOException and gives ERROR.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(file, MODE_PRIVATE)))) {
            out.writeInt(cache.items.size());
            for (Map.Entry<String, CacheItem> e : cache.items.entrySet()) {
                CacheItem item = e.getValue();
                // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
                // encoded bytes.
                out.writeUTF(e.getKey());
                out.writeUTF(item.filePath);
                // The status is stored by name so AudioCacheLoader can restore it with valueOf.
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.done);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.alrinex.music2018.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        sendBroadcast(broadcast);
    }
}
