/*
 * Runs on the main thread from FileTaskDeleter.onPostExecute and updates the service's cache by
 * url while reporting by file path.
 */
package com.alrinex.music2018;

/**
 * Takes the outcome of a FileTaskDeleter run for one url. A deleted file unflags the entry, sets
 * it READY and broadcasts DELETED; a file that could not be deleted broadcasts a file error.
 */
class DeleteTaskListener {
    private final AudioCacheService service;
    private final String uri;
    private final String path;

    DeleteTaskListener(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    void onDeleteFinished(boolean deleted) {
        if (deleted) {
            // Unflagging comes before READY, so anyone told of READY already sees the entry as not
            // cached.
            service.setFlag(uri, false);
            service.setStatus(uri, CacheStatus.READY);
            service.broadcastDeleted(uri, path);
        } else {
            service.broadcastFileError(path);
        }
    }
}
