/*
 * Tests AudioCacheService against a local HttpServer on a free loopback port. Commands go in
 * through startCommand, state is read through the AudioCacheApi taken from the binder, and local
 * broadcasts collect in received. Robolectric only records the services the cache starts, so
 * runStarted builds one controller per class and feeds it each recorded intent. await repeats
 * this, idling the main looper each time, until a broadcast or condition appears, and fails after
 * 10 seconds. Responses on paths starting with "/slow" pause halfway until slowRelease is counted
 * down, which lets tests act while a download is running.
 */
package com.nordeto.rihannaalbummusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** AudioCacheService, through its intents and bound API, with the services it starts run in turn. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.nordeto.rihannaalbummusic.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String FILENAME = P + "extra.FILENAME";
    /**
     * Every response declares and sends this many bytes, as two halves of 10000.
     */
    private static final int SIZE = 20000;

    private Application app;
    private String tmpdir;
    private HttpServer server;
    private String base;
    /**
     * slowStarted opens once the first half of a slow response has been flushed. slowRelease holds
     * back the second half.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private ServiceController<AudioCacheService> cache;
    private AudioCacheApi api;
    /**
     * Controllers are keyed by class name, so repeated starts of one service class reach a single
     * instance, as they do on Android.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> received = new ArrayList<>();
    /**
     * This stays -1 until a PROGRESS broadcast arrives. It then holds the progress the download
     * notification showed at that moment, so it ends as the last value shown.
     */
    private int progressShown = -1;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            received.add(intent);
            if (intent.getAction().endsWith("PROGRESS")) {
                Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                progressShown = shown.extras.getInt(Notification.EXTRA_PROGRESS);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir at the app's cache folder when the app starts
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());

        // Port 0 lets the system choose a free port; a backlog of 0 uses the server's default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                // Flushing the first half gets it to the client before a slow response pauses.
                out.write(new byte[SIZE / 2]);
                out.flush();
                if (path.startsWith("/slow")) {
                    slowStarted.countDown();
                    // The wait times out after 10 seconds, so a handler never blocks forever. The
                    // second half is written either way.
                    slowRelease.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[SIZE / 2]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        // base ends in "/", so a test URL is base followed by a file name.
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";

        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The binder from onBind is a ServiceBinder whose service is cast to the API the tests
        // call.
        api = (AudioCacheApi) ((ServiceBinder<?>) cache.get().onBind(new Intent())).getService();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        // An intent only matches a filter that lists every category the intent carries, so the
        // filter adds CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Releasing first lets a paused slow handler finish before the server is stopped without
        // delay.
        slowRelease.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        cache.destroy();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    @Test
    public void downloadLandsInTheCacheFolderAndAutoPlays() throws Exception {
        String url = base + "song.mp3";
        // The shadow app records this PendingIntent's broadcast, which the check for test.PLAY
        // then finds.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        command(download(url).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        assertEquals(CacheItem.Status.QUEUED, api.getCacheItem(url).status);

        assertEquals(url, await("AudioCache.broadcast.DOWNLOADING").getStringExtra(FROM_URI));
        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");
        File file = new File(api.getCachePath(url));
        assertEquals(file.getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(app.getCacheDir(), "audio_cache"), file.getParentFile());
        assertEquals(SIZE, file.length());
        assertEquals(SIZE, progressShown);
        assertEquals(CacheItem.Status.DOWNLOADED, api.getCacheItem(url).status);
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));

        command(download(url));
        await("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertTrue(shadowOf(cache.get()).isForegroundStopped());

        String page = base + "page.html";
        command(download(page));
        Intent error = await("AudioCache.broadcast.ERROR");
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").endsWith("text/html"));
        assertEquals(page, error.getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.Status.ERROR, api.getCacheItem(page).status);
        assertEquals(1, file.getParentFile().list().length);
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        String slow = base + "slow.mp3";
        String queued = base + "song.mp3";
        command(download(slow));
        command(download(queued));
        runStarted();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        api.cancelDownload(slow);
        api.cancelDownload(queued);
        runStarted();
        slowRelease.countDown();

        await("FileDownloader.broadcast.CANCELLED");
        await("FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, api.getCacheItem(slow).status);
        assertEquals(CacheItem.Status.CANCELLED, api.getCacheItem(queued).status);
        assertEquals(0, new File(app.getCacheDir(), "audio_cache").list().length);
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        String url = base + "song.mp3";
        command(download(url));
        await("AudioCache.broadcast.DOWNLOADED");
        File file = new File(api.getCachePath(url));

        command(new Intent(P + "AudioCache.action.DELETE").putExtra(FROM_URI, url));

        assertEquals(url, await("AudioCache.broadcast.DELETED").getStringExtra(FROM_URI));
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, api.getCacheItem(url).status);
        assertFalse(api.isDownloaded(url));
    }

    @Test
    public void savedMapLoadsBackAndUnchangedMapIsNotSavedAgain() {
        api.setStatus("k0", CacheItem.Status.READY);
        api.switchCacheFile("j4");
        await("AudioCache.broadcast.ERROR"); // a new cache file is not found
        assertTrue(api.hasEntry("k0")); // the first file keeps the items made before it
        api.setStatus("k", CacheItem.Status.DOWNLOADED);
        api.setFileFlag("k", true);

        command(new Intent(P + "AudioCache.action.SAVE_CACHE"));
        assertEquals("j4", await("AudioCache.broadcast.SAVED").getStringExtra(FILENAME));
        assertTrue(shadowOf(services.get(AudioCacheSaver.class.getName()).get()).getLastForegroundNotification() != null);
        command(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).peekNextStartedService());

        // the merge keeps the loaded item, which alone has its file
        api.setFileFlag("k", false);
        // Loading j4 merges the file into the current map. k's stored item has its file flag set,
        // so k reads as downloaded again.
        command(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(FILENAME, "j4"));
        assertEquals("j4", await("AudioCache.broadcast.LOADED").getStringExtra(FILENAME));
        assertTrue(api.isDownloaded("k"));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getCacheItem("k").status);
    }

    @Test
    public void downloadEndingAfterASwitchIsMarkedInItsOwnFile() throws Exception {
        String url = base + "slow.mp3";
        api.switchCacheFile("j5a");
        await("AudioCache.broadcast.ERROR");
        command(download(url));
        runStarted();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        api.switchCacheFile("j5b");
        assertEquals("j5a", await("AudioCache.broadcast.SAVED").getStringExtra(FILENAME));
        slowRelease.countDown();
        assertEquals(url, await("AudioCache.broadcast.DOWNLOADED").getStringExtra(FROM_URI));
        assertFalse(api.hasEntry(url));
        assertTrue(shadowOf(services.get(AudioCacheUpdater.class.getName()).get()).getLastForegroundNotification() != null);

        // Dropping the in-memory map for j5a makes the switch back read j5a from its file, which
        // sends LOADED.
        AudioCacheService.putCacheMap("j5a", null);
        api.switchCacheFile("j5a");
        await("AudioCache.broadcast.LOADED");
        assertTrue(api.isDownloaded(url));
        assertTrue(new File(api.getCachePath(url)).exists());
    }

    @Test
    public void loadAndMergeJoinsAnotherFileOnceAndDeletesIt() {
        api.switchCacheFile("j6old");
        await("AudioCache.broadcast.ERROR");
        api.setStatus("k1", CacheItem.Status.DOWNLOADED);
        api.setFileFlag("k1", true);
        api.setStatus("k3", CacheItem.Status.READY);
        api.switchCacheFile("j6");
        await("AudioCache.broadcast.SAVED");
        api.setStatus("k1", CacheItem.Status.ERROR);
        api.setStatus("k2", CacheItem.Status.QUEUED);
        api.setStatus("k3", CacheItem.Status.CANCELLED);

        api.loadAndMerge("j6old");

        assertEquals("j6old", await("AudioCache.broadcast.LOADED").getStringExtra(FILENAME));
        assertTrue(api.isDownloaded("k1")); // only the merged file's item has its file
        assertEquals(CacheItem.Status.QUEUED, api.getCacheItem("k2").status);
        assertEquals(CacheItem.Status.CANCELLED, api.getCacheItem("k3").status); // else the current item wins
        // The merged file is deleted in the background, so the check repeats until the file is
        // gone. A second merge then finds nothing and starts no service.
        await(() -> !app.getFileStreamPath("j6old").exists());
        api.loadAndMerge("j6old");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void boundApiReadsAndChangesItems() {
        assertFalse(api.hasEntry("k"));
        assertEquals(CacheItem.Status.READY, api.getCacheItem("k").status);
        assertEquals("", api.getCachePath("k"));

        api.setStatus("k", CacheItem.Status.QUEUED);
        Intent change = await("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(P + "extra.STATUS"));
        assertEquals("k", change.getStringExtra(P + "extra.FILE"));
        assertTrue(api.hasEntry("k"));
        api.setFileFlag("k", true);
        assertTrue(api.isDownloaded("k"));
        api.updateProgress("k", 40);
        assertEquals(40, api.getCacheItem("k").progress);
    }

    @Test
    public void foregroundEndsWithTheLastDownloadAndRepeatsAreNotQueued() throws Exception {
        String song = base + "song.mp3";
        command(download(song));
        command(download(song));
        command(download(base + "slow.mp3"));
        assertEquals(2, runStarted());

        await("AudioCache.broadcast.DOWNLOADED");
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        assertFalse(shadowOf(cache.get()).isForegroundStopped());
        slowRelease.countDown();
        await("AudioCache.broadcast.DOWNLOADED");
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    private Intent download(String url) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, url);
    }

    private void command(Intent intent) {
        // Every command uses flags 0 and start id 1.
        cache.withIntent(intent).startCommand(0, 1);
    }

    /** Runs each service started since the last call, one instance per class, as Android would. */
    private int runStarted() throws ReflectiveOperationException {
        int count = 0;
        // Start ids count up from 1 within one call. The return value is the number of intents
        // run.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; count++) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            // A reused controller gets the new intent before startCommand, so each start sees its
            // own extras.
            service.withIntent(intent).startCommand(0, count + 1);
        }
        return count;
    }

    /** Runs started services and the main looper until the broadcast arrives, then takes it. */
    private Intent await(String action) {
        Intent[] found = new Intent[1];
        // The first broadcast whose action ends with the name is removed, so two awaits for
        // CANCELLED need two separate broadcasts.
        await(() -> {
            for (Intent intent : received) {
                if (intent.getAction().endsWith(action)) {
                    received.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private void await(BooleanSupplier done) {
        // The deadline is 10 seconds. Each pass runs started services and the main looper before
        // testing the condition.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                runStarted();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep gives download and server threads time to progress between
                // passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
