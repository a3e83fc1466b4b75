/*
 * Returned from onBind so a client in the same process can call AudioCacheService methods
 * directly.
 */
package com.alrinex.music2018;

import android.os.Binder;

/**
 * Hands a bound client the AudioCacheService.
 */
public class ServiceBinder extends Binder {
    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
