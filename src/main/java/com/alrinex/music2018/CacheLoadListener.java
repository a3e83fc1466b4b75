/*
 * Behaves exactly like CacheServiceListener, bound to the service reached through the given loader
 * receiver.
 */
package com.alrinex.music2018;

/**
 * Attached to a map that a load brought in, for the service of the receiver that took it.
 */
class CacheLoadListener extends CacheServiceListener {
    CacheLoadListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
