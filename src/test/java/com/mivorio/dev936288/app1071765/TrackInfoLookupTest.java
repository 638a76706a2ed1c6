/*
 * Tests three background lookups that describe audio: MetadataFetchTask reads a SHOUTcast v1
 * status page from a local HttpServer, while AssetMetadataTask and RemoteMetadataTask read tags
 * through Robolectric's ShadowMediaMetadataRetriever. Each test starts a task, waits up to ten
 * seconds for its background work with get, then idles the main looper so the callbacks have fired
 * before the assertions. The server thread reads statusCode and page after a test sets them, which
 * is why both are volatile.
 */
package com.mivorio.dev936288.app1071765;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    private HttpServer server;
    private volatile int statusCode;
    private volatile String page;
    /**
     * Callback results of fetch, in order: one ShoutcastInfo on success, or the uri followed by
     * the error code on failure.
     */
    private final List<Object> heard = new ArrayList<Object>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose any free port; streamUri reads the actual port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is answered, so a successful fetch of the /stream uri shows that the task
        // asks for the status page on the same host and port; any other path gets the server's
        // default 404.
        server.createContext("/7.html", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                // The body is sent whatever the status, so a 404 still carries text.
                exchange.sendResponseHeaders(statusCode, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs a status lookup for the stream uri and returns what the listener heard, in order. */
    private List<Object> fetch(String uri) throws Exception {
        heard.clear();
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ItemListener() {
            public void onResult(ShoutcastInfo info) {
                heard.add(info);
            }

            public void onError(String uri, int code) {
                heard.add(uri);
                heard.add(code);
            }
        });
        task.execute(uri);
        // get returns once the background work ends, but the result callback is posted to the main
        // looper, which the idle below runs.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    private String streamUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void statusPageIsParsedIntoShoutcastInfo() throws Exception {
        statusCode = 200;
        // Seven comma fields: six numbers in the order current, status, peak, max, unique,
        // bitrate, then the song. The song keeps its own comma ("Song, Part 2"), so only the first
        // six commas split, and &amp; must be decoded to &.
        page = "<html><body>12,1,30,64,9,128,Band &amp; Co - Song, Part 2</body></html>";
        List<Object> result = fetch(streamUri());
        assertEquals(1, result.size());
        ShoutcastInfo info = (ShoutcastInfo) result.get(0);
        assertEquals(Arrays.asList(12, 1, 30, 64, 9, 128), Arrays.asList(info.currentListeners,
                info.status, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Band & Co - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void failuresReportTheStreamUriWithTheirCodeThenNull() throws Exception {
        statusCode = 404;
        page = "gone";
        // A 404 reaches onError with the stream uri and -1; the trailing null shows that onResult
        // then also ran, with null.
        assertEquals(Arrays.asList(streamUri(), -1, null), fetch(streamUri()));

        statusCode = 200;
        page = "<html><body><h1>Welcome</h1></body></html>";
        // A 200 page whose body has no comma fields gives -3 instead.
        assertEquals(Arrays.asList(streamUri(), -3, null), fetch(streamUri()));
    }

    @Test
    public void assetTagsFallBackToAlbumArtistAndTheDatesYear() throws Exception {
        // The empty temp file only supplies a real descriptor. The tags are registered for that
        // descriptor with offset 0 and length 100, which must match the AssetFileDescriptor's
        // values for the shadow to find them.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        // ALBUMARTIST is given without ARTIST, so the expected artist "Band" can only come from
        // this fallback.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        // No YEAR tag is set, so the expected year 1997 has to come from the first four digits of
        // this date.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE,
                "19970512T000000.000Z");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");

        // A one-element array lets the anonymous callback store its result through a final local.
        final TrackInfo[] result = new TrackInfo[1];
        AssetMetadataTask task = new AssetMetadataTask(new TrackInfoCallback() {
            public void onTrackInfo(TrackInfo info) {
                result[0] = info;
            }
        });
        task.execute(afd);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        TrackInfo info = result[0];
        assertEquals(Arrays.asList("Song", "Band", "Album", "1997", "Jazz"),
                Arrays.asList(info.title, info.artist, info.album, info.year, info.genre));
        // The descriptor must already be closed once the task has finished.
        assertFalse(afd.getFileDescriptor().valid());
    }

    @Test
    public void urlTagsAreReadAndAFailedReadGivesNull() throws Exception {
        // The tags are registered for this exact url string, so port 1 is never needed to answer.
        String url = "http://127.0.0.1:1/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        // YEAR 2001 and DATE 1997 are both set; the assertion below expects 2001, so YEAR wins
        // over the date.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DATE, "19970512");
        String broken = "http://127.0.0.1:1/broken.mp3";
        // Setting this url as the data source throws, and the callback is expected to receive null
        // for it.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("no such track"));

        final List<TrackInfo> results = new ArrayList<TrackInfo>();
        // The tasks run one after another, so results holds the info for url first and the null
        // for broken second.
        for (String u : new String[] {url, broken}) {
            RemoteMetadataTask task = new RemoteMetadataTask(new TrackInfoCallback() {
                public void onTrackInfo(TrackInfo info) {
                    results.add(info);
                }
            });
            task.execute(u);
            task.get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, results.size());
        assertEquals("Singer", results.get(0).artist);
        assertEquals("2001", results.get(0).year);
        assertNull(results.get(1));
    }
}
