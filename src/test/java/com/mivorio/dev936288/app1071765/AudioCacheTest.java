/*
 * Robolectric tests of the audio download cache. AudioCacheService takes DOWNLOAD, DELETE and
 * SAVE_CACHE intents and starts FileDownloader, AudioCacheLoader, AudioCacheSaver or
 * AudioCacheUpdater, all IntentServices that the test must start by hand: it takes their start
 * intent from the shadow application, creates the service, calls onStartCommand and idles the
 * worker looper. Files come from an HttpServer on the loopback address, and every local broadcast
 * of the two action families in the filter is recorded for the assertions. DownloadUtils and
 * AudioCacheMap are also called directly, to check redirects, progress intervals and
 * least-recently-used eviction.
 */
package com.mivorio.dev936288.app1071765;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The HTTP server answers on its own threads and the IntentService workers run on theirs, so the
 * tests wait for results by idling loopers or by polling.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name the app uses, as built by cacheIntent and compared by
     * last.
     */
    private static final String P = "com.mivorio.dev936288.app1071765.";
    /**
     * AudioCacheService keeps its maps behind static calls keyed by file name, which outlive a
     * single test, so setUp registers null under each name used here before every test.
     */
    private static final String[] FILES = {"audio_cache.dat", "Audio623971_cache.dat", "other.dat"};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching local broadcast, in arrival order; last scans this list.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Each created service is kept here so that tearDown can destroy it.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    /**
     * Written by the server's handler thread and read by the test thread, hence volatile.
     */
    private volatile String accept;

    @Before
    public void setUp() throws IOException {
        // Reports external storage as mounted before any service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : FILES) {
            AudioCacheService.registerMap(name, null);
        }
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + a);
        }
        for (String a : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Port 0 lets the system pick a free port; serve builds URLs from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a singleton that outlives the test: no receiver may stay.
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // stop(0) closes the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    private String serve(String path, String type, byte[] body) {
        // Each handler records the request's Accept header, then answers 200 with the given
        // Content-Type and a fixed length equal to the body's length.
        server.createContext(path, ex -> {
            accept = ex.getRequestHeaders().getFirst("Accept");
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The last local broadcast received with this action (after P), or null. */
    private Intent last(String action) {
        Intent result = null;
        for (Intent i : received) {
            // A later match replaces an earlier one, so the result is the most recent broadcast
            // with that action.
            if ((P + action).equals(i.getAction())) {
                result = i;
            }
        }
        return result;
    }

    private static Intent cacheIntent(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
    }

    private <T extends Service> T start(Class<T> service, Intent intent) {
        // Only create() runs; the tests call onStartCommand themselves and choose the intent and
        // start id. For newService the intent is null.
        ServiceController<T> controller = Robolectric.buildService(service, intent).create();
        services.add(controller);
        return controller.get();
    }

    private AudioCacheService newService() {
        return start(AudioCacheService.class, null);
    }

    private Intent next(Class<?> service) {
        // Started-service intents are consumed as they are scanned, so intents for other services
        // that come before the match are dropped, and a later call sees only what came after.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                return i;
            }
        }
        // Fails the test when the queue runs dry without a start of this service.
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    /** Starts the service with its next start intent and waits until its worker thread is done. */
    private <T extends IntentService> T run(Class<T> service) throws Exception {
        Intent intent = next(service);
        T s = start(service, intent);
        // Start id 1; for an IntentService this hands the intent to its worker thread, which
        // idleWorker then drains.
        s.onStartCommand(intent, 0, 1);
        idleWorker(s);
        return s;
    }

    private static void idleWorker(IntentService s) throws Exception {
        // IntentService keeps its worker looper in the private field mServiceLooper, reached here
        // by reflection; idling it runs the queued intent, and idling the main looper afterwards
        // delivers what the worker posted back, such as local broadcasts.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(s)).idle();
        shadowOf(getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times at 10 ms, about five seconds, and idles the main looper on each
        // pass so that broadcasts from other threads are delivered; the final assertion fails if
        // the condition is still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private PendingIntent play() {
        // An immutable broadcast PendingIntent with a test-only action; played reports whether the
        // app sent it.
        return PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean played() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("test.PLAY".equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Makes key a downloaded entry of the current cache with an existing file. */
    private String cachedFile(AudioCacheService s, String key) throws IOException {
        // The entry is made in audio_cache.dat and pinned, and an empty file is created at the
        // path the service reports, so the key counts as cached with a real file.
        s.setCurrentFile("audio_cache.dat");
        AudioCacheService.getMap("audio_cache.dat").setFileName(key, "a.mp3");
        s.setPinned(key, true);
        File file = new File(s.getFilePath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file.getPath();
    }

    @Test
    public void downloadGoesIntoTheCacheAndSendsThePlayIntent() throws Exception {
        String url = serve("/song.mp3", "audio/mpeg", new byte[1000]);
        AudioCacheService s = newService();
        // AUTOPLAY with this PendingIntent asks for it to be sent once the download is done.
        s.onStartCommand(cacheIntent("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play()), 0, 1);
        // Until FileDownloader runs, the item stays QUEUED and the service holds a foreground
        // notification.
        assertEquals(CacheItem.CacheState.QUEUED, s.getItem(url).state);
        assertNotNull(shadowOf(s).getLastForegroundNotification());

        run(FileDownloader.class);
        for (String a : new String[]{"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.DOWNLOADED",
                "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED"}) {
            assertNotNull(a, last(a));
        }
        assertEquals("audio/*", accept);
        assertEquals("DOWNLOADED", last("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        CacheItem item = s.getItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The 1000-byte body ends up as the cached file.
        assertEquals(1000, new File(s.getFilePath(url)).length());
        assertTrue(played());
        // With nothing left to do, the service leaves the foreground.
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void refusedMimeTypeEndsInErrorWithoutAFile() throws Exception {
        // A text/html reply is refused: the error message names the type, the item ends in ERROR,
        // and neither the final file nor the temporary file exists.
        String url = serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes());
        AudioCacheService s = newService();
        s.onStartCommand(cacheIntent("DOWNLOAD", url), 0, 1);
        run(FileDownloader.class);
        assertTrue(last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertNotNull(last("AudioCache.broadcast.ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, s.getItem(url).state);
        assertFalse(new File(s.getFilePath(url)).exists());
        assertFalse(new File(s.getTempPath(url)).exists());
    }

    @Test
    public void cancelStopsARunningDownloadLeavesNoFileAndGoesOnWithTheQueue() throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        // 5 << 19 is 2,621,440 bytes; the reply announces twice that, 5,242,880, and sends the
        // first half at once.
        int half = 5 << 19;
        server.createContext("/long.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 2 * half);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[half]);
            out.flush();
            try {
                // The second half waits up to five seconds for the latch, so the cancel lands
                // mid-transfer.
                go.await(5, TimeUnit.SECONDS);
                out.write(new byte[half]);
            } catch (InterruptedException | IOException e) {
                // The client has gone.
            }
            ex.close();
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/long.mp3";
        AudioCacheService s = newService();
        s.onStartCommand(cacheIntent("DOWNLOAD", url), 0, 1);
        Intent download = next(FileDownloader.class);
        FileDownloader downloader = start(FileDownloader.class, download);
        downloader.onStartCommand(download, 0, 1);
        // The downloader's worker runs on its own thread, so await polls until the first PROGRESS
        // broadcast shows that bytes are flowing.
        await(() -> last("FileDownloader.broadcast.PROGRESS") != null);

        // A second download waits in the downloader's queue behind the one cancelled.
        String queued = serve("/short.mp3", "audio/mpeg", new byte[100]);
        s.onStartCommand(cacheIntent("DOWNLOAD", queued), 0, 2);
        // The second download's start intent reaches the downloader while the first is still
        // running, so it waits in the worker's queue.
        downloader.onStartCommand(next(FileDownloader.class), 0, 2);
        s.cancelDownload(url);
        // Cancelling makes the service start the downloader again, and that intent is delivered
        // with start id 3; the downloader has not stopped itself, since its queue still holds
        // work.
        downloader.onStartCommand(next(FileDownloader.class), 0, 3);
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        // Releasing the latch lets the server finish; draining the worker ends the cancelled
        // download and then runs the queued one.
        go.countDown();
        idleWorker(downloader);
        assertNotNull(last("FileDownloader.broadcast.CANCELLED"));
        assertNull(last("FileDownloader.broadcast.ERROR"));
        // The cancel produces CANCELLED and no ERROR, the item is CANCELLED, and no file or
        // temporary file is left.
        assertEquals(CacheItem.CacheState.CANCELLED, s.getItem(url).state);
        assertFalse(new File(s.getFilePath(url)).exists());
        assertFalse(new File(s.getTempPath(url)).exists());
        // The queued download then completes with its 100 bytes.
        assertEquals(queued, last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(100, new File(s.getFilePath(queued)).length());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService s = newService();
        String path = cachedFile(s, "http://h/a.mp3");
        s.onStartCommand(cacheIntent("DELETE", "http://h/a.mp3"), 0, 1);
        // The DELETED broadcast is awaited by polling; afterwards the file is gone and the item is
        // READY again and no longer downloaded.
        await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        CacheItem item = s.getItem("http://h/a.mp3");
        assertFalse(item.downloaded);
        assertEquals(CacheItem.CacheState.READY, item.state);
    }

    @Test
    public void alreadyCachedFileIsNotDownloadedAgainNorHoldsTheNotification() throws Exception {
        AudioCacheService s = newService();
        String path = cachedFile(s, "http://h/a.mp3");
        // A key that is already cached answers ALREADY_IN_CACHE with its path after one
        // main-looper idle, keeps the item READY, never takes the foreground and starts no
        // FileDownloader, as draining the queue shows.
        s.onStartCommand(cacheIntent("DOWNLOAD", "http://h/a.mp3"), 0, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, s.getItem("http://h/a.mp3").state);
        assertNull(shadowOf(s).getLastForegroundNotification());
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(FileDownloader.class.getName(), i.getComponent().getClassName());
        }
    }

    @Test
    public void loadsTheCacheFileMergesAnOldOneOnceAndSaves() throws Exception {
        // Capacity 8 and no delete listener; the current file holds progress 1234 for one key, and
        // the old file holds a QUEUED state for another.
        AudioCacheMap current = new AudioCacheMap(8, null);
        current.setProgress("http://h/1.mp3", 1234);
        AudioCacheSaver.write(app, "audio_cache.dat", current);
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setState("http://h/2.mp3", CacheItem.CacheState.QUEUED);
        AudioCacheSaver.write(app, "Audio623971_cache.dat", old);

        AudioCacheService s = newService();
        s.setCurrentFile("audio_cache.dat");
        // setCurrentFile leads to an AudioCacheLoader start, which reads the file into the
        // service.
        run(AudioCacheLoader.class);
        assertEquals(1234, s.getItem("http://h/1.mp3").progress);

        // Merging starts the loader again; the old entry joins the current map and the old file is
        // deleted, which the test awaits. A second merge of the file, now missing, starts no
        // service.
        s.mergeAndDelete("Audio623971_cache.dat");
        run(AudioCacheLoader.class);
        assertEquals(CacheItem.CacheState.QUEUED, s.getItem("http://h/2.mp3").state);
        File oldFile = app.getFileStreamPath("Audio623971_cache.dat");
        await(() -> !oldFile.exists());
        s.mergeAndDelete("Audio623971_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());

        // SAVE_CACHE runs AudioCacheSaver, which broadcasts the name of the file it wrote; reading
        // that file back shows both entries.
        s.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        run(AudioCacheSaver.class);
        assertEquals("audio_cache.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
        assertEquals(1234, saved.getItem("http://h/1.mp3").progress);
        assertTrue(saved.contains("http://h/2.mp3"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        AudioCacheService s = newService();
        // A DOWNLOADED broadcast that names other.dat as its cache file is sent; after one idle,
        // the service has started AudioCacheUpdater instead of recording the key itself.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FROM_URI", "http://h/3.mp3")
                .putExtra(P + "extra.TO_PATH", "/cache/3.mp3")
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play()));
        shadowOf(getMainLooper()).idle();

        AudioCacheUpdater updater = run(AudioCacheUpdater.class);
        // The updater runs in the foreground under R.id.audio_cache_notification.
        assertEquals(R.id.audio_cache_notification, shadowOf(updater).getLastForegroundNotificationId());
        CacheItem item = AudioCacheLoader.read(app, "other.dat").getItem("http://h/3.mp3");
        // The record in other.dat has the file name 3.mp3, the last part of TO_PATH, and is
        // downloaded and DOWNLOADED; the autoplay intent is sent, and the service's own map does
        // not track the key.
        assertEquals("3.mp3", item.fileName);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertNotNull(last("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(played());
        assertFalse(s.isTracked("http://h/3.mp3"));
    }

    @Test
    public void downloadFollowsRedirectsAndReportsEachIntervalThenRenamesTheFile() throws Exception {
        // 3 << 20 is 3,145,728 bytes and the interval is 1 << 20, that is 1,048,576, so progress
        // is reported three times, the last time at the full length.
        byte[] body = new byte[3 << 20];
        String url = serve("/big.mp3", "audio/mpeg", body);
        // /moved answers 302 with a Location pointing at big.mp3 and no body (-1 as the length),
        // so the download has to follow the redirect.
        server.createContext("/moved", ex -> {
            ex.getResponseHeaders().set("Location", url);
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        File target = new File(app.getCacheDir(), "big.mp3");
        long[] total = new long[1];
        List<Long> progress = new ArrayList<>();
        DownloadUtils.downloadFile(url.replace("big.mp3", "moved"), target, "audio/*", null,
                new DownloadUtils.ProgressListener() {
                    public int getProgressInterval() {
                        return 1 << 20;
                    }

                    public boolean onProgress(long bytes) {
                        progress.add(bytes);
                        // Returning false each time lets the download run to the end.
                        return false;
                    }

                    public void setTotalBytes(long bytes) {
                        total[0] = bytes;
                    }
                });
        assertEquals(body.length, total[0]);
        assertEquals(3, progress.size());
        assertEquals(body.length, (long) progress.get(2));
        assertEquals(body.length, target.length());
        // No .tmp file is left beside the target once the file is in place.
        assertFalse(new File(target.getPath() + ".tmp").exists());
    }

    @Test
    public void mapEvictsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each removed key together with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File[] files = new File[2];
        for (int i = 0; i < 2; i++) {
            String key = "k" + i;
            map.setFileName(key, key + ".mp3");
            files[i] = new File(map.getPath(key));
            files[i].getParentFile().mkdirs();
            assertTrue(files[i].createNewFile());
        }
        // Reading k0 makes it the most recently used entry, so adding k2 evicts k1: its file is
        // deleted, the listener receives "k1 true", and k0 stays.
        map.getItem("k0");
        map.setState("k2", CacheItem.CacheState.QUEUED);
        assertEquals(Arrays.asList("k1 true"), deleted);
        assertFalse(files[1].exists());
        assertTrue(map.contains("k0"));
        assertFalse(map.contains("k1"));
    }
}
