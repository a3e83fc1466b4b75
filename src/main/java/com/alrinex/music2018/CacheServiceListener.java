/*
 * Forwards each status change first as a broadcast and then to the service's client listener. That
 * listener is read afresh on each change, so a later setListener takes effect.
 */
package com.alrinex.music2018;

/**
 * Attached to the service's map: broadcasts each status change and passes it on to the listener
 * that a bound client set.
 */
class CacheServiceListener implements CacheListener {
    final AudioCacheService service;

    CacheServiceListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String url, CacheStatus status) {
        service.broadcastStatusChange(url, status);
        if (service.listener != null) service.listener.onStatusChanged(url, status);
    }
}
