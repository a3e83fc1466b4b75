package com.alrinex.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheSaver results, but only for the file in savingFile. SAVED, CANCELLED and ERROR
 * all end the save the same way and then start the load parked in pendingPlayFile, so a failed or
 * cancelled save still lets playFile switch files.
 */
class AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheSaverReceiver(AudioCacheService myconstructed) {
        service = myconstructed;
    }

    @Override
    public void onReceive(Context cntxt, Intent intent) {
        String action = intent.getAction();
        if ("com.alrinex.music2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (file != null && file.equals(service.savingFile)) {
                service.broadcastSaved(file);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingPlayFile != null && service.pendingPlayFile.length() > 0) {
                   service.loadCache(service.pendingPlayFile);
                   // loadCache already clears the parked file when it starts a load, but not when
                   // that file is already loading. Clearing it here drops the request in both
                   // cases.
                   service.pendingPlayFile = "";
                }
            }
        } else if ("com.alrinex.music2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (file != null && file.equals(service.savingFile)) {
                service.broadcastCancelled(file);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingPlayFile != null && service.pendingPlayFile.length() > 0) {
                   service.loadCache(service.pendingPlayFile);
                   service.pendingPlayFile = "";
                }
            }
        } else if ("com.alrinex.music2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (file != null && file.equals(service.savingFile)) {
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                if (service.pendingPlayFile != null && service.pendingPlayFile.length() > 0) {
                   service.loadCache(service.pendingPlayFile);
                   service.pendingPlayFile = "";
                }
            }
        }
    }
}
