package com.alrinex.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Copies FileDownloader progress into the cache. Events for URIs not in the current map are
 * dropped, since the map may have been replaced by a load in the meantime.
 */
class FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService myconstructed) {
        service = myconstructed;
    }

    @Override
    public void onReceive(Context cntxt, Intent intent) {
        String action = intent.getAction();
        if ("com.alrinex.music2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null && uri.length() > 0) {
                if (service.cache.contains(uri)) {
                    String tmppath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // The temp path reported by the downloader is passed on unchanged to
                    // listeners.
                    service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(uri, tmppath);
                }
            } 
        }
        if ("com.alrinex.music2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null && uri.length() > 0) {
                if (service.cache.contains(uri)) {
                    String outpath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // The entry is flagged done before its status becomes DOWNLOADED. Autoplay is
                    // passed through as downloadAudio set it.
                    service.cache.setFlag(uri, true);
                    service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    service.broadcastDownloaded(uri, outpath, autoplay);
                }
            }
        } else if ("com.alrinex.music2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null && uri.length() > 0) {
                if (service.cache.contains(uri)) {
                    // A cancellation only updates the status and sends no broadcast from here.
                    service.cache.setStatus(uri, CacheStatus.CANCELLED);
                }
            }
        } else if ("com.alrinex.music2018.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null && uri.length() > 0) {
                if (service.cache.contains(uri)) {
                    // When the downloader gives no message, the generic error with an empty file
                    // is sent instead.
                    service.cache.setStatus(uri, CacheStatus.ERROR);
                    //then broadcast the error with the error message
                    String msg = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    if (msg != null && msg.length() > 0) service.broadcastErrorWithMessage(uri, msg);
                    else service.broadcastError();
                }
            }
        }


    }
}
