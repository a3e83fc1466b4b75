/*
 * Runs an Android service that keeps a cache of downloaded audio files and the index file that
 * records them, and forwards every CacheStore call to the current cache map. Start commands either
 * hand downloads and cancels to FileDownloader or hand saves and loads of the index to
 * AudioCacheSaver and AudioCacheLoader, which run as separate services. Three broadcast receivers
 * collect their results, update entry status and rebroadcast them under this service's own
 * actions. Loading another index file must wait until the currently loaded one has been saved, so
 * the saving/loading flags and the pendingSaveFile/pendingPlayFile fields chain a save broadcast
 * into the next load.
 */
package com.alrinex.music2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by delegating to the cache field, so a bound client can use the service
 * itself as the store. Each delegate checks for null because onDestroy sets the cache to null.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * Replaced wholesale when AudioCacheLoader reports a load, so other objects should not hold on
     * to this reference across loads.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * True from the moment a save is started until AudioCacheSaverReceiver gets SAVED, CANCELLED
     * or ERROR for savingFile.
     */
    boolean saving;
    /**
     * Name of the file being saved, or empty when idle; saveCache uses it to drop a second request
     * for the same file while the first is running.
     */
    String savingFile;
    String pendingSaveFile = ""; // currently loaded cache file, saved before another one is loaded
    String pendingPlayFile = ""; // cache file to load once the pending file has been saved
    /**
     * Set by loadCache and cleared by AudioCacheLoaderReceiver once loadingFile reports LOADED,
     * CANCELLED or ERROR.
     */
    boolean loading;
    /**
     * Name of the file being loaded, or empty; load results for any other file name are ignored.
     */
    String loadingFile;
    CacheListener listener;
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new ServiceBinder(this);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, instead of onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }
    
    @Override
    public void onCreate() {
        // A null cache or the shared EMPTY_CACHE instance is replaced so that status updates
        // always go to a map this service owns.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) cache = new AudioCacheMap();
        // Status changes in the map go to a CacheServiceListener built around this service.
        cache.setListener(new CacheServiceListener(this));
        // Each receiver is registered only while its field is null, so a second onCreate on the
        // same instance would not register it twice; onDestroy nulls the fields after
        // unregistering.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alrinex.music2018.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.alrinex.music2018.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.alrinex.music2018.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.alrinex.music2018.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alrinex.music2018.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.alrinex.music2018.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.alrinex.music2018.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            registerAppReceiver(saverReceiver, filter);
            // The flags are reset only with a fresh registration, because a result for an
            // operation started before it could no longer arrive.
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alrinex.music2018.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.alrinex.music2018.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.alrinex.music2018.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            registerAppReceiver(loaderReceiver, filter);
            loading = false;
            loadingFile = "";
        }
        
    }   
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 on, a dynamic receiver must state whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching these receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // The loaded index is saved before the cache is nulled because saveCache does nothing when
        // the cache is null; with nothing loaded, pendingSaveFile is empty and no save starts.
        saveCache(pendingSaveFile);
        // The listener is detached so the old map no longer points back at this destroyed service.
        if (cache != null) cache.setListener(null);
        cache = null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; a null action would throw on the equals call
        // below.
        String action = intent.getAction(); 
        if (action.equals(ACTION_START)) { //do nothing
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty file name falls back to the fixed default index name; loading
            // does the same below.
            if (file == null || file.length() == 0) file = "com.alrinex.music2018_cache.dat";
            saveCache(file);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if (file == null || file.length() == 0) file = "com.alrinex.music2018_cache.dat";
            loadCache(file);
        } else if (action.equals(ACTION_SET_ITEM)) { //do nothing
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            downloadAudio(fromUri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteAudio(fromUri);
        }
        // START_NOT_STICKY: if the process is killed the service is not restarted just to
        // redeliver a command.
        return START_NOT_STICKY;
    }
    
    /**
     * Actions accepted by onStartCommand. START and SET_ITEM are accepted but do nothing, so a
     * START intent only makes sure the service is running.
     */
    public final static String ACTION_START = "com.alrinex.music2018.AudioCache.action.START";
    public final static String ACTION_SET_ITEM = "com.alrinex.music2018.AudioCache.action.SET_ITEM";
    public final static String ACTION_SAVE_CACHE = "com.alrinex.music2018.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.alrinex.music2018.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_DOWNLOAD = "com.alrinex.music2018.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.alrinex.music2018.AudioCache.action.DELETE";

    /**
     * Extra keys; FROM_URI, TO_PATH, AUTOPLAY and OVERWRITE are also put on the intents sent to
     * FileDownloader, and FILENAME and AUDIO_CACHE on those sent to the saver and loader.
     */
    public static final String EXTRA_FROM_URI = "com.alrinex.music2018.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.alrinex.music2018.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.alrinex.music2018.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.alrinex.music2018.extra.AUTOPLAY";

    public static final String EXTRA_FILENAME = "com.alrinex.music2018.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE = "com.alrinex.music2018.extra.AUDIO_CACHE";

    /**
     * Actions this service broadcasts to its clients, separate from the FileDownloader and
     * saver/loader actions it receives.
     */
    public static final String SAVE_BROADCAST = "com.alrinex.music2018.AudioCache.broadcast.SAVED";
    public static final String LOAD_BROADCAST = "com.alrinex.music2018.AudioCache.broadcast.LOADED";
    public static final String CANCELLED_BROADCAST = "com.alrinex.music2018.AudioCache.broadcast.CANCELLED";
    public static final String ERROR_BROADCAST = "com.alrinex.music2018.AudioCache.broadcast.ERROR";

    
    public static final String STATUS_CHANGE_BROADCAST = "com.alrinex.music2018.AudioCache.broadcast.STATUS_CHANGE";
    public static final String DOWNLOADING_BROADCAST = "com.alrinex.music2018.AudioCache.broadcast.DOWNLOADING";
    public static final String DOWNLOADED_BROADCAST = "com.alrinex.music2018.AudioCache.broadcast.DOWNLOADED";
    public static final String ALREADY_IN_CACHE_BROADCAST = "com.alrinex.music2018.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String DELETED_BROADCAST = "com.alrinex.music2018.AudioCache.broadcast.DELETED";

    public static final String EXTRA_STATUS = "com.alrinex.music2018.extra.STATUS";
    public static final String EXTRA_FILE = "com.alrinex.music2018.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.alrinex.music2018.extra.ERROR_MESSAGE";
    
    /**
     * Sends the status as its enum name string, so a receiver can turn it back with
     * CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String uri, CacheStatus status) {
        Intent broadcast = new Intent();
        broadcast.setAction(STATUS_CHANGE_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILE, uri);
        sendBroadcast(broadcast);
    }
    /**
     * Generic error with an empty file extra, used when no message came with the failure or when a
     * save or load failed.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        sendBroadcast(broadcast);
    }
    final void broadcastFileError(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, file);
        sendBroadcast(broadcast);
    }
    /**
     * The error message and the URI are carried in EXTRA_ERROR_MESSAGE and EXTRA_FILE.
     */
    final void broadcastErrorWithMessage(String uri, String msg) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, msg);
        broadcast.putExtra(EXTRA_FILE, uri);
        sendBroadcast(broadcast);
    }
    final void broadcastDownloading(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(DOWNLOADING_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(broadcast);
    }
    /**
     * Unlike the error broadcasts, the cancelled name goes in EXTRA_FILENAME, not EXTRA_FILE.
     */
    final void broadcastCancelled(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction(CANCELLED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);
        sendBroadcast(broadcast);
    }
    final void broadcastDeleted(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(DELETED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(broadcast);
    }
    /**
     * The autoplay flag first given to downloadAudio is passed back here so a listener can decide
     * whether to start playback.
     */
    final void broadcastDownloaded(String uri, String path, boolean autoplay) {        
        Intent broadcast = new Intent();
        broadcast.setAction(DOWNLOADED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcast);
    }
    final void broadcastSaved(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction(SAVE_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);
        sendBroadcast(broadcast);   
    }
    final void broadcastLoaded(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction(LOAD_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);
        sendBroadcast(broadcast);   
    }
    /**
     * Returns true when the file is already cached or a download was queued, and false when the
     * cache is null, the URL is null or empty, or storage is not available.
     */
    public final boolean downloadAudio(String url, boolean overwrite, boolean autoplay) {
        if (cache != null && url != null && url.length() > 0) {
            // With overwrite set the cache lookup is skipped and a new download always starts.
            if (!overwrite) {
                if (cache.isCached(url)) {
                    //make sure the cached file really exists
                    String outpath = cache.getFilePath(url);
                    File f = new File(outpath);
                    if (f.exists()) {
                        cache.setStatus(url, CacheStatus.READY);
                        Intent broadcast = new Intent();
                        broadcast.setAction(ALREADY_IN_CACHE_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, url);
                        broadcast.putExtra(EXTRA_TO_PATH, outpath);
                        broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
                        sendBroadcast(broadcast);
                        return true;
                    }
                }
            }
            // Storage is checked only at this point, so an already cached file is still reported
            // when storage has become unavailable.
            if (StorageState.isAvailable()) {
                cache.setStatus(url, CacheStatus.QUEUED);
                File cachedir = new File(cache.getDirectory());
                // The cache directory is created if needed; mkdirs returns false without error
                // when it already exists.
                cachedir.mkdirs();
                // The entry's path is set to the temporary path before the download, so the
                // downloader writes there and the DOWNLOADED broadcast reports the final path it
                // used.
                String outpath = cache.getTempPath(url);
                cache.setFilePath(url, outpath);
                Intent dintent = new Intent(this, FileDownloader.class);
                dintent.putExtra(EXTRA_FROM_URI, url);
                dintent.putExtra(EXTRA_TO_PATH, cache.getFilePath(url));
                dintent.putExtra("com.alrinex.music2018.extra.ACCEPT_HEADER", "audio/*");
                dintent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Overwrite is always false for the downloader, even when the caller passed true;
                // the flag only controlled the cache check above.
                dintent.putExtra(EXTRA_OVERWRITE, false);
                // A text/html response is listed as unacceptable so that an HTML page returned
                // instead of audio is not stored.
                ArrayList<String> mimetypes = new ArrayList<String>();
                mimetypes.add("text/html");
                dintent.putStringArrayListExtra("com.alrinex.music2018.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
                startService(dintent);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns true whenever the URI is cached and the other checks pass, even when the stored path
     * is empty and nothing was deleted; false otherwise.
     */
    public final boolean deleteAudio(String uri) {
        if (cache != null && uri != null && uri.length() > 0 && StorageState.isAvailable()) {
            if (cache.isCached(uri)) {
                String path = cache.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        DeleteTaskListener l = new DeleteTaskListener(this, uri, path);
                        FileTaskDeleter fdel = new FileTaskDeleter(l);
                        // The delete runs as an asynchronous task, and DeleteTaskListener gets the
                        // URI and path to update the entry once it ends.
                        fdel.execute(path); //execute delete task
                    } else {
                        // The file is already gone, so the entry is only marked as no longer
                        // downloaded and set to READY, with no task run.
                        cache.setFlag(uri, false);
                        cache.setStatus(uri, CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    /**
     * A cancel is sent only while the status is DOWNLOADING; a QUEUED entry whose download has not
     * yet reported progress is left alone.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheStatus status = cache.getStatus(uri);
            if (status == CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.alrinex.music2018.FileDownloader.action.CANCEL");
                intent.setClass(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                startService(intent);
            }
            
        }
    }
    /**
     * For example, with a.dat loaded, playFile("b.dat") stores b.dat as pendingPlayFile and saves
     * a.dat; the SAVED broadcast for a.dat then loads b.dat, and the LOADED broadcast for b.dat
     * makes it the new pendingSaveFile.
     */
    public final void playFile(String path) {
        if (path != null && path.length() > 0) {
            // Nothing has been loaded yet, so there is no index to save first and the load starts
            // at once.
            if (pendingSaveFile == null || pendingSaveFile.length() == 0) {
               loadCache(path);
            } else if (!path.equals(pendingSaveFile)) {
               pendingPlayFile = path; 
               saveCache(pendingSaveFile); //first save the pending file
            } else {
               //same file as the pending one, nothing to load
               pendingPlayFile = "";
            }
        }
    }
    /**
     * Save requests for savingFile are dropped while it is in progress, but a save of another file
     * starts even while one is running and takes over savingFile.
     */
    private void saveCache(String file) {
        if (file != null && file.length() > 0 && cache != null) {
            if (!file.equals(savingFile)) { //same file is already being processed
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map goes to AudioCacheSaver inside the intent; the cast holds because every
                // assignment to cache in this class uses an AudioCacheMap.
                intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
                intent.putExtra(EXTRA_FILENAME, file);
                saving = true;
                savingFile = file;
                startService(intent);
            }
        }
    }
    /**
     * Like saveCache, it ignores a second request for the file being loaded but lets a load of
     * another file take over loadingFile.
     */
    final void loadCache(String file) {
        if (file != null && file.length() > 0 && cache != null) {
            if (!file.equals(loadingFile)) { //same file is already being processed
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, file);
                loading = true;
                loadingFile = file;
                startService(intent);
                // Clearing pendingPlayFile here keeps the SAVED handler from starting the same
                // load a second time.
                if (file.equals(pendingPlayFile)) pendingPlayFile = ""; //this will be loaded for play
            }
        }
    }

    /**
     * The listener is only stored on the service and is not handed to the inner cache map, which
     * keeps the listener set in onCreate or on load.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String url, int progress) {
        if (cache != null) cache.setProgress(url, progress);
    }

    @Override
    public final void setProgressAndStatus(String url, int progress, CacheStatus status) {
        if (cache != null) cache.setProgressAndStatus(url, progress, status);
    }

    @Override
    public final void setStatus(String url, CacheStatus status) {
        if (cache != null) cache.setStatus(url, status);
    }

    @Override
    public final void setFilePath(String url, String filepath) {
        if (cache != null) cache.setFilePath(url, filepath);
    }

    @Override
    public final void setFlag(String url, boolean done) {
        if (cache != null) cache.setFlag(url, done);
    }

    /**
     * With no cache every lookup gives a neutral value: false, NONE, an empty string or an empty
     * item.
     */
    @Override
    public final boolean isCached(String url) {
        return cache != null && cache.isCached(url);
    }

    @Override
    public final CacheStatus getStatus(String url) {
        return cache != null ? cache.getStatus(url) : CacheStatus.NONE;
    }
    
    @Override
    public final boolean contains(String url) {
        return cache != null && cache.contains(url);
    }

    @Override
    public final String getFilePath(String url) {
        return cache != null ? cache.getFilePath(url) : "";
    }

    @Override
    public final String getFileExtension(String url) {
        return cache != null ? cache.getFileExtension(url) : "";
    }

    @Override
    public final String getTempPath(String url) {
        return cache != null ? cache.getTempPath(url) : "";
    }

    @Override
    public final String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public final CacheItem getItem(String url) {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    /**
     * Turns FileDownloader progress broadcasts into entry status changes and rebroadcasts under
     * this service's actions; broadcasts for URIs no longer in the current cache are dropped, for
     * example after another index was loaded.
     */
    static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alrinex.music2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (service.cache.contains(uri)) {
                        String tmppath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
                        service.broadcastDownloading(uri, tmppath);
                    }
                } 
            }
            // Marks the entry as downloaded and DOWNLOADED; the final path comes from the
            // broadcast, not from the path stored when the download was queued.
            if ("com.alrinex.music2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (service.cache.contains(uri)) {
                        String outpath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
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
                        service.cache.setStatus(uri, CacheStatus.CANCELLED);
                    }
                }
            } else if ("com.alrinex.music2018.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (service.cache.contains(uri)) {
                        service.cache.setStatus(uri, CacheStatus.ERROR);
                        //then broadcast the error with the error message
                        String msg = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        // With a message the error is sent for this URI; without one the generic
                        // error carries no URI.
                        if (msg != null && msg.length() > 0) service.broadcastErrorWithMessage(uri, msg);
                        else service.broadcastError();
                    }
                }
            }


        }
    }

    /**
     * Ends a save started by saveCache; any of SAVED, CANCELLED or ERROR releases savingFile and
     * then starts the load waiting in pendingPlayFile, so a failed save does not block the next
     * load.
     */
    static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alrinex.music2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Results for other file names, such as an earlier save replaced by a later one,
                // are ignored and leave the saving state as it is.
                if (file != null && file.equals(service.savingFile)) {
                    service.broadcastSaved(file);
                    service.saving = false;
                    service.savingFile = "";
                    // Only now is the waiting load started, so the old index is written out before
                    // the new one replaces the cache.
                    if (service.pendingPlayFile != null && service.pendingPlayFile.length() > 0) {
                       service.loadCache(service.pendingPlayFile);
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

    /**
     * Ends a load started by loadCache; only LOADED replaces the cache, while CANCELLED and ERROR
     * keep the current map and pendingSaveFile.
     */
    static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alrinex.music2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (file != null && file.equals(service.loadingFile)) {
                    // The loaded file becomes the one saved before the next switch and in
                    // onDestroy.
                    service.pendingSaveFile = file;
                    // The map comes back parcelled inside the broadcast and replaces the current
                    // one, so status changes made to the old map after its last save are dropped.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
                    if (file.equals(service.pendingPlayFile)) service.pendingPlayFile = ""; //this file is already loaded
                    // The new map gets a CacheLoadListener around this receiver in place of the
                    // listener set in onCreate.
                    service.cache.setListener(new CacheLoadListener(this));
                    service.broadcastLoaded(file);
                    service.loading = false;
                    service.loadingFile = "";
                }
            } else if ("com.alrinex.music2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (file != null && file.equals(service.loadingFile)) {
                    // The cancelled load is reported, and the cache and pendingSaveFile still hold
                    // the index loaded before.
                    service.broadcastCancelled(file);
                    service.loading = false;
                    service.loadingFile = "";
                }
            } else if ("com.alrinex.music2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (file != null && file.equals(service.loadingFile)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
        }
    }
}
