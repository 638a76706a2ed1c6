/*
 * Downloads an HTTP resource to a file. open() sends the request and follows redirects until it
 * gets a 2xx response. downloadFile() then refuses listed MIME types and streams the body into a
 * temporary file, reporting to an optional listener, before renaming that file into place. The
 * listener hears setTotalBytes() before getProgressInterval() is read, and onProgress() can end
 * the copy early.
 */
package com.mivorio.dev936288.app1071765;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

final class DownloadUtils {

    interface ProgressListener {
        /**
         * The number of bytes between two onProgress() calls; read after setTotalBytes().
         */
        int getProgressInterval();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long bytesSoFar);

        /**
         * The response's length, 0 when the server does not give it.
         */
        void setTotalBytes(long totalBytes);
    }

    private static final int MAX_REDIRECTS = 5;

    private DownloadUtils() {
    }

    /**
     * Downloads url into target through target + ".tmp", which is renamed only once complete, so a
     * stopped or failed download leaves no target file. Redirects are followed by hand, so also
     * between http and https. A response whose MIME type is in unacceptableMimeTypes throws an
     * IOException. When the listener asks to stop, the method returns normally; a null listener
     * hears nothing.
     */
    static void downloadFile(String url, File target, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, ProgressListener listener)
            throws IOException {
        HttpURLConnection connection = open(new URL(url), acceptHeader);
        File temp = new File(target.getPath() + ".tmp");
        boolean complete = false;
        try {
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Drops parameters such as a charset before comparing, so "audio/mpeg; charset=x"
                // matches "audio/mpeg"; the match ignores case.
                String mime = type.split(";")[0].trim();
                for (String refused : unacceptableMimeTypes) {
                    if (mime.equalsIgnoreCase(refused)) {
                        throw new IOException("Unacceptable content type " + mime + ": " + url);
                    }
                }
            }
            long interval = 0;
            if (listener != null) {
                // getContentLength() returns -1 when the length is unknown; it is clamped to 0
                // here.
                listener.setTotalBytes(Math.max(0, connection.getContentLength()));
                interval = listener.getProgressInterval();
            }
            long bytes = 0;
            // With an interval of 0, every read reports. With 65536, a report comes on the first
            // read that reaches 65536 bytes, then 131072, and so on.
            long nextReport = interval;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (listener != null && bytes >= nextReport) {
                        nextReport += interval;
                        if (listener.onProgress(bytes)) {
                            // Returning here still runs both finally blocks: the streams close,
                            // and because complete is still false, the partial temp file is
                            // deleted.
                            return;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The rename happens only after both streams are closed. If it fails, the exception
            // leaves complete false, so the temp file is removed.
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to rename " + temp + " to " + target);
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                temp.delete();
            }
        }
    }

    /**
     * Returns a connection whose response is 2xx, after following up to MAX_REDIRECTS redirects.
     */
    private static HttpURLConnection open(URL url, String acceptHeader) throws IOException {
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            // Both values are in milliseconds: 15 s to connect, and 30 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Sends the request. Connection failures throw IOException straight to the caller.
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Redirects 0 to 4 are followed. A sixth 3xx response, or a 3xx response without a
            // Location header, falls through to the error branch.
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                // A relative Location is resolved against the current URL, keeping its protocol
                // and host.
                url = new URL(url, location);
            } else if (code < 200 || code >= 300) {
                String message = "HTTP " + code + " " + connection.getResponseMessage() + ": " + url;
                connection.disconnect();
                throw new IOException(message);
            } else {
                return connection;
            }
        }
    }
}
