package com.alrinex.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results. Only broadcasts naming the file in loadingFile are acted on,
 * so results of a load that was replaced by a newer one are ignored.
 */
class AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService myconstructed) {
        service = myconstructed;
    }

    @Override
    public void onReceive(Context cntxt, Intent intent) {
        String action = intent.getAction();
        if ("com.alrinex.music2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (file != null && file.equals(service.loadingFile)) {
                // The loaded file becomes pendingSaveFile, so a later playFile for another file
                // saves this one first. The service's map is replaced by the one carried in the
                // broadcast.
                service.pendingSaveFile = file;
                service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
                if (file.equals(service.pendingPlayFile)) service.pendingPlayFile = ""; //this file is already loaded
                service.cache.setListener(new CacheLoadListener(this));
                service.broadcastLoaded(file);
                // The loading state is cleared only after the new map and its listener are in
                // place.
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.alrinex.music2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (file != null && file.equals(service.loadingFile)) {
                service.broadcastCancelled(file);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.alrinex.music2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (file != null && file.equals(service.loadingFile)) {
                // The error goes out without the file name.
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
