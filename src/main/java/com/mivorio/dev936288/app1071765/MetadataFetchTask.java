/*
 * Fetches a stream server's status page and turns it into a ShoutcastInfo for the listener.
 * doInBackground derives the page URL from the stream URL, reads at most MAX_PAGE_CHARS of the
 * answer and passes it to parse. Any failure leaves a code in errorCode, which onPostExecute reads
 * on the main thread once the background step is over. The uri and errorCode fields are written by
 * that background step and read only afterwards, and an AsyncTask runs once, so each instance
 * serves a single lookup.
 */
package com.mivorio.dev936288.app1071765;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's station figures: fetches the SHOUTcast v1 status page
 * scheme://host[:port]/7.html of the stream's URL and parses its
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * The listener hears on the main thread; a cancelled task reports nothing.
 */
public class MetadataFetchTask extends MetadataLoaderTask<String, ShoutcastInfo> {
    public interface ItemListener {
        /** The station's figures, or null when the lookup failed (after onError). */
        void onResult(ShoutcastInfo info);

        /**
         * The lookup of the stream uri failed: code -1 when the page could not be fetched,
         * -3 when the page fetched is no status page.
         */
        void onError(String uri, int code);
    }

    // SHOUTcast v1 servers send the stream itself, not the page, to clients that are no browser.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36";
    /**
     * Used for both connecting and each read, so a silent server ends the lookup with code -1
     * after about ten seconds.
     */
    private static final int TIMEOUT_MS = 10000;
    // The page is a one-line body; a longer answer is no status page.
    private static final int MAX_PAGE_CHARS = 4096;

    private final ItemListener listener;
    private String uri;
    private int errorCode;

    public MetadataFetchTask(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUri) {
        uri = streamUri[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -1;
                return null;
            }
            ShoutcastInfo info = parse(read(connection.getInputStream()));
            if (info == null) {
                errorCode = -3;
            }
            return info;
        } catch (IOException e) {
            errorCode = -1;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A failed lookup calls onError first and then onResult with null, so the listener hears
        // both.
        if (info == null) {
            listener.onError(uri, errorCode);
        }
        listener.onResult(info);
    }

    private static String read(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            char[] page = new char[MAX_PAGE_CHARS];
            int length = 0;
            int n;
            // Stops when the buffer is full or read reports the end of the stream; anything past
            // 4096 chars is left unread.
            while (length < page.length && (n = reader.read(page, length, page.length - length)) > 0) {
                length += n;
            }
            return new String(page, 0, length);
        } finally {
            reader.close();
        }
    }

    /** The figures of a status page, or null if the page is none. */
    private static ShoutcastInfo parse(String page) {
        // Tags are stripped before splitting. The limit of 7 keeps the song title's own commas in
        // the last field, so "5,1,9,100,4,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] figures = new int[6];
        try {
            for (int i = 0; i < figures.length; i++) {
                figures[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // fromHtml turns entities in the title, such as &amp;, back into characters.
        String songTitle = Html.fromHtml(fields[6]).toString().trim();
        return new ShoutcastInfo(figures[0], figures[1], figures[2], figures[3], figures[4],
                figures[5], songTitle);
    }
}
