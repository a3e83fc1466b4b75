/*
 * Each test gets a fresh HTTP server on a free local port and a started host. Tests drive the
 * service with host commands or direct calls, then inspect the cache and the recorded broadcasts.
 * A host command returns only after settle() has been quiet for a second, so asynchronous results
 * are in place when the asserts run.
 */
package com.alrinex.music2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/** Drives AudioCacheService through AudioCacheHost against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * This is the body of every audio reply; tests compare downloaded files with it byte for byte.
     */
    static final byte[] AUDIO = "ID3 not really audio".getBytes();
    final AudioCacheHost host = new AudioCacheHost();
    HttpServer server;
    AudioCacheService service;
    String song;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", AUDIO));
        server.createContext("/page.html", exchange -> reply(exchange, "text/html", "<html/>".getBytes()));
        // Streams 300 chunks 50 ms apart, about 15 seconds in all, with length 0 meaning chunked,
        // so a download is still running when a test cancels it.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 300; i++) {
                    body.write(AUDIO);
                    body.flush();
                    Thread.sleep(50);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        // A thread pool keeps the slow handler from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        song = url("/song.mp3");
        service = host.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        // FileDownloader checks the Content-Type set here against its unacceptable types.
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> sent() {
        List<String> actions = new ArrayList<String>();
        // Cuts each recorded action to its last segment, so ...broadcast.SAVED becomes SAVED.
        for (Intent intent : host.broadcasts) actions.add(intent.getAction().replaceFirst(".*\\.", ""));
        return actions;
    }

    private Intent last(String action) {
        Intent found = null;
        // found keeps being overwritten, so the latest matching broadcast wins.
        for (Intent intent : host.broadcasts) if (intent.getAction().endsWith("." + action)) found = intent;
        return found;
    }

    private void broadcast(String action, String extra, String value) throws Exception {
        // Sends a result as if a helper service had finished, carrying only the given extra, and
        // then waits for the service to react.
        host.app.sendBroadcast(new Intent("com.alrinex.music2018." + action).putExtra(extra, value));
        host.settle();
    }

    @Test
    public void startAndBindGiveTheServiceAndItsCache() {
        assertTrue(host.running.containsKey(AudioCacheService.class.getName()));
        // Setters on a url with no entry create the entry.
        service.setFilePath(song, "/x/song.mp3");
        service.setProgressAndStatus(song, 40, CacheStatus.READY);
        CacheItem item = service.getItem(song);
        assertEquals("/x/song.mp3", item.filePath);
        assertEquals(40, item.progress);
        assertEquals(CacheStatus.READY, service.getStatus(song));
        assertEquals("mp3", service.getFileExtension(song));
        assertTrue(service.getTempPath(song).startsWith(service.getDirectory() + "/"));
        assertTrue(service.getTempPath(song).endsWith(".mp3"));
        // Different urls give different temp names because the names come from their UUIDs.
        assertNotEquals(service.getTempPath(song), service.getTempPath(url("/other.mp3")));
        // A url that was never set reads the defaults, NONE and an empty path.
        assertEquals(CacheStatus.NONE, service.getStatus(url("/other.mp3")));
        assertEquals("", service.getFilePath(url("/other.mp3")));
    }

    @Test
    public void downloadWritesTheServedBytes() throws Exception {
        host.command("download " + song + " autoplay");
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(song));
        assertTrue(service.isCached(song));
        // The file named in the cache holds exactly the served bytes.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(song)).toPath()));
        assertTrue(sent().containsAll(List.of("DOWNLOADING", "DOWNLOADED")));
        // The autoplay word from the command comes back on the DOWNLOADED broadcast.
        assertTrue(last("DOWNLOADED").getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
    }

    @Test
    public void downloadOfACachedUrlAnswersFromTheCacheWhileItsFileIsThere() throws Exception {
        host.command("download " + song);
        // The second request finds the url cached with its file present, so it is answered without
        // a download.
        host.command("download " + song);
        assertEquals("ALREADY_IN_CACHE", sent().get(sent().size() - 1));
        assertEquals(CacheStatus.READY, service.getStatus(song));
        File file = new File(service.getFilePath(song));
        // Once the file is gone the flag alone does not count, and the third request downloads
        // again to the same path.
        assertTrue(file.delete());
        host.command("download " + song);
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(song));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadIsRefusedWithoutStorageOrUrl() {
        // Unmounted storage and an empty url each make downloadAudio return false before any entry
        // is made or any service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(service.downloadAudio(song, false, false));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertFalse(service.downloadAudio("", false, false));
        assertFalse(service.contains(song));
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadErrorsEndInError() throws Exception {
        String page = url("/page.html");
        // text/html is expected among the refused types, and a refused download leaves no file
        // behind.
        host.command("download " + page);
        assertEquals(CacheStatus.ERROR, service.getStatus(page));
        assertFalse(new File(service.getFilePath(page)).exists());
        String missing = url("/missing.mp3");
        host.command("download " + missing);
        assertEquals(CacheStatus.ERROR, service.getStatus(missing));
        Intent error = last("ERROR");
        assertEquals(missing, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        // The message comes from FileDownloader's status check, "HTTP 404 ...".
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        // Port 1 is expected to refuse the connection, which surfaces as an IOException.
        String unreachable = "http://127.0.0.1:1/song.mp3";
        host.command("download " + unreachable);
        assertEquals(CacheStatus.ERROR, service.getStatus(unreachable));
        // without a message from the downloader, the generic error goes out
        broadcast("FileDownloader.broadcast.ERROR", AudioCacheService.EXTRA_FROM_URI, missing);
        assertEquals("", last("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE));
        assertNull(last("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String queued = url("/queued.mp3");
        // A url that is only queued has no running download, so the cancel has nothing to stop and
        // the status stays.
        service.setStatus(queued, CacheStatus.QUEUED);
        host.command("cancel " + queued);
        assertEquals(CacheStatus.QUEUED, service.getStatus(queued));
        String slow = url("/slow.mp3");
        host.command("download " + slow);
        // settle() returned after a quiet second while the 15-second stream was still arriving, so
        // the download is mid-transfer here.
        assertEquals(CacheStatus.DOWNLOADING, service.getStatus(slow));
        host.command("cancel " + slow);
        // The cancel disconnects the stream; the downloader then deletes the partial file and
        // reports CANCELLED.
        assertEquals(CacheStatus.CANCELLED, service.getStatus(slow));
        assertFalse(new File(service.getFilePath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        host.command("download " + song);
        File file = new File(service.getFilePath(song));
        host.command("delete " + song);
        assertFalse(file.exists());
        assertFalse(service.isCached(song));
        assertEquals(CacheStatus.READY, service.getStatus(song));
        assertEquals("DELETED", sent().get(sent().size() - 1));
    }

    @Test
    public void deleteOfAFileAlreadyGoneUnflagsAtOnce() {
        // The flag and a temp path are set by hand, and no file was ever written there.
        service.setFlag(song, true);
        service.setFilePath(song, service.getTempPath(song));
        // With no file to delete, the call unflags and sets READY at once and starts no service.
        assertTrue(service.deleteAudio(song));
        assertFalse(service.isCached(song));
        assertEquals(CacheStatus.READY, service.getStatus(song));
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void saveWritesTheCacheFile() throws Exception {
        host.command("download " + song);
        host.command("save");
        // A bare save is expected to write this default file; more than 4 bytes means at least one
        // entry followed the count.
        assertTrue(new File(host.app.getFilesDir(), "com.alrinex.music2018_cache.dat").length() > 4);
        assertEquals("SAVED", sent().get(sent().size() - 1));
    }

    @Test
    public void loadReplacesTheCacheWithEveryFieldSaved() throws Exception {
        service.setFilePath(song, "/x/song.mp3");
        service.setFlag(song, true);
        // Every field gets a non-default value, so a field lost in the file would show up.
        service.setProgressAndStatus(song, 40, CacheStatus.CANCELLED);
        host.command("save saved.dat");
        // These changes come after the save and must be undone by the load, and /later.mp3 is a
        // url the saved file lacks.
        service.setProgressAndStatus(song, 0, CacheStatus.ERROR);
        service.setStatus(url("/later.mp3"), CacheStatus.QUEUED);
        host.command("load saved.dat");
        CacheItem item = service.getItem(song);
        assertEquals("/x/song.mp3", item.filePath);
        assertTrue(item.done);
        assertEquals(40, item.progress);
        assertEquals(CacheStatus.CANCELLED, item.status);
        // The loaded map replaces the current one rather than merging into it.
        assertFalse(service.contains(url("/later.mp3")));
        assertEquals("LOADED", sent().get(sent().size() - 1));
    }

    @Test
    public void saveThatFailsAndLoadOfAMissingFile() throws Exception {
        // A directory under the target name makes the save fail to open its file.
        assertTrue(new File(host.app.getFilesDir(), "blocked.dat").mkdirs());
        host.command("save blocked.dat");
        assertEquals("ERROR", sent().get(sent().size() - 1));
        service.setStatus(song, CacheStatus.READY);
        // A missing file loads as an empty map, which still replaces the cache.
        host.command("load new.dat");
        assertFalse(service.contains(song));
        assertEquals("LOADED", sent().get(sent().size() - 1));
    }

    @Test
    public void receiversIgnoreResultsForOtherFiles() throws Exception {
        service.setStatus(song, CacheStatus.READY);
        // Settling first lets the STATUS_CHANGE broadcast land before the count is taken.
        host.settle();
        int before = host.broadcasts.size();
        broadcast("AudioCacheSaver.broadcast.SAVED", AudioCacheService.EXTRA_FILENAME, "other.dat");
        broadcast("AudioCacheLoader.broadcast.LOADED", AudioCacheService.EXTRA_FILENAME, "other.dat");
        // Results naming another file are ignored: nothing new is broadcast and the cache keeps
        // its entry.
        assertEquals(before, host.broadcasts.size());
        assertTrue(service.contains(song));
    }

    @Test
    public void playFileSavesTheLoadedFileThenLoadsTheNewOne() throws Exception {
        host.command("load a.dat");
        service.setStatus(song, CacheStatus.READY);
        // Switching files saves a.dat and then loads b.dat, which does not exist yet, leaving an
        // empty cache.
        host.command("play b.dat");
        assertFalse(service.contains(song));
        assertEquals(List.of("SAVED", "LOADED"), sent().subList(sent().size() - 2, sent().size()));
        // Switching back restores the saved entry.
        host.command("play a.dat");
        assertEquals(CacheStatus.READY, service.getStatus(song));
    }

    @Test
    public void playFileWithNothingLoadedLoadsAtOnceAndTheSameFileDoesNothing() throws Exception {
        host.command("play a.dat");
        // With nothing loaded there is nothing to save first, and playing the loaded file again
        // sends nothing.
        assertEquals(List.of("LOADED"), sent());
        host.command("play a.dat");
        assertEquals(List.of("LOADED"), sent());
    }

    @Test
    public void statusChangesReachBroadcastAndListenerAlsoAfterALoad() throws Exception {
        List<String> heard = new ArrayList<String>();
        service.setListener((url, status) -> heard.add(status.name()));
        service.setStatus(song, CacheStatus.READY);
        host.settle();
        Intent change = last("STATUS_CHANGE");
        assertEquals(song, change.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("READY", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
        // A bare load replaces the map; the status change after it shows the new map still reports
        // to the broadcast and the listener.
        host.command("load");
        service.setStatus(song, CacheStatus.ERROR);
        host.settle();
        assertEquals("ERROR", last("STATUS_CHANGE").getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals(List.of("READY", "ERROR"), heard);
    }

    @Test
    public void stopUnregistersTheReceiversAndSavesTheLoadedFile() throws Exception {
        host.command("load a.dat");
        service.setStatus(song, CacheStatus.READY);
        host.stop();
        // Only the host's own receiver is left, so the service unregistered all of its receivers
        // on destroy.
        assertEquals(1, shadowOf(host.app).getRegisteredReceivers().size());
        // A second start skips receiver set-up and creates a new service through settle().
        service = host.start();
        host.command("load a.dat");
        // The entry set before stop comes back, so destroying the service saved a.dat.
        assertEquals(CacheStatus.READY, service.getStatus(song));
    }
}
