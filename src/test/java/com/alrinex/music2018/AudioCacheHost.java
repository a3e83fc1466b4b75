/*
 * Each command goes through command(), which either calls the service or queues a start intent,
 * and then through settle(). settle() plays the part of the system: it creates each requested
 * service once through Robolectric, feeds it the intent, and drains the main looper. The receiver
 * registered in start() records every matching broadcast in broadcasts, which
 * AudioCacheServiceTest reads.
 */
package com.alrinex.music2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The start: does Android's part for AudioCacheService under Robolectric, and no more. It mounts
 * external storage, starts and binds the service, and runs the ';'-separated commands of
 * -Dcommands: download URL [overwrite] [autoplay], delete URL, save [FILE], load [FILE] (sent as
 * intents), cancel URL, play FILE (called on the bound service) and status URL. After each command
 * it starts the services that the app asked for, one instance per class, and idles the main looper
 * until nothing new happens for a moment. It prints every AudioCache.broadcast.* broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {
    final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Holds the service controllers by class name; settle() fills it and stop() takes
     * AudioCacheService out.
     */
    final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
    Application app;
    AudioCacheService service;
    /**
     * Each delivered intent gets the next start id.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        start();
        for (String command : System.getProperty("commands", "").split(";")) command(command);
        stop();
    }

    AudioCacheService start() throws Exception {
        // Set-up runs only once, so a restart after stop() registers no second receiver.
        if (app == null) {
            app = RuntimeEnvironment.getApplication();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            IntentFilter filter = new IntentFilter();
            // The filter takes every public static field of AudioCacheService whose name ends in
            // _BROADCAST, so new broadcast constants are picked up without changes here.
            for (Field field : AudioCacheService.class.getFields()) {
                if (field.getName().endsWith("_BROADCAST")) filter.addAction((String) field.get(null));
            }
            // This category is needed because the broadcasts carry CATEGORY_DEFAULT, and every
            // category on an intent must be in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent);
                    // Each line holds the text after the last dot of the action, then of each key
                    // in sorted order; a key ending in .FILE prints as FILE=value.
                    StringBuilder line = new StringBuilder(intent.getAction().replaceFirst(".*\\.", ""));
                    for (String key : new TreeSet<String>(intent.getExtras().keySet())) {
                        line.append(' ').append(key.replaceFirst(".*\\.", "")).append('=').append(intent.getExtras().get(key));
                    }
                    System.out.println(line);
                }
            }, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        Intent intent = intent(AudioCacheService.ACTION_START);
        app.startService(intent);
        // The service exists only once settle() has delivered ACTION_START, so the controller
        // lookup below depends on this call.
        settle();
        // onBind is called directly on the instance with the start intent instead of going through
        // a real bind.
        service = ((ServiceBinder) running.get(AudioCacheService.class.getName()).get().onBind(intent)).getService();
        return service;
    }

    void command(String command) throws Exception {
        // A blank command yields the single word "", which is a no-op; this covers the default
        // empty property and a trailing ';'.
        String[] words = command.trim().split("\\s+");
        // Every word counts as a flag, so overwrite and autoplay may follow the URL in any order.
        List<String> flags = Arrays.asList(words);
        // The argument is null for a bare save or load, and it goes into the intent as null.
        String arg = words.length > 1 ? words[1] : null;
        switch (words[0]) {
            case "download":
                app.startService(intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, arg)
                        .putExtra(AudioCacheService.EXTRA_OVERWRITE, flags.contains("overwrite"))
                        .putExtra(AudioCacheService.EXTRA_AUTOPLAY, flags.contains("autoplay")));
                break;
            case "delete":
                app.startService(intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, arg));
                break;
            case "save":
                app.startService(intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, arg));
                break;
            case "load":
                app.startService(intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, arg));
                break;
            // cancel and play skip intents and call the bound service at once.
            case "cancel":
                service.cancelDownload(arg);
                break;
            case "play":
                service.playFile(arg);
                break;
            case "status":
                CacheItem item = service.getItem(arg);
                File file = new File(item.filePath);
                System.out.println("status " + arg + " " + item.status + (item.done ? " cached " : " not cached ")
                        + item.filePath + (file.isFile() ? " " + file.length() + " bytes" : ""));
                break;
            case "":
                break;
            default:
                System.out.println("unknown command: " + command);
        }
        settle();
    }

    void stop() throws Exception {
        // Only AudioCacheService is destroyed; the helper services created by settle() stay in
        // running.
        running.remove(AudioCacheService.class.getName()).destroy();
        // Lets the main-looper work queued by onDestroy run before returning.
        settle();
    }

    /** Starts the services asked for and idles the main looper until a second passes with nothing new. */
    void settle() throws Exception {
        long quiet = System.currentTimeMillis();
        // The window restarts after each delivered intent or looper drain, so the loop ends only
        // after 1000 ms with neither. That gap also gives background threads, such as downloads,
        // time to post their broadcasts.
        while (System.currentTimeMillis() - quiet < 1000) {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                String name = next.getComponent().getClassName();
                if (!running.containsKey(name)) {
                    // Each service is created once per class and kept, so later intents for the
                    // same class reach the same instance.
                    running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create());
                }
                running.get(name).get().onStartCommand(next, 0, ++startId);
            } else if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                Thread.sleep(10);
                continue;
            }
            quiet = System.currentTimeMillis();
        }
    }

    private Intent intent(String action) {
        return new Intent(app, AudioCacheService.class).setAction(action);
    }
}
