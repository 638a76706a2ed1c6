/*
 * Stand-in for the internet radio station and the podcast host that the app's playlists name,
 * which can't be reached from here. It serves, from one folder of audio files:
 *   /stream     the first audio file of the folder (by name), looped, to each listener, paced at
 *               the bitrate setting;
 *   /7.html     the SHOUTcast v1 status page,
 *               <html><body>cur,status,peak,max,unique,bitrate,song</body></html>, from its own
 *               figures: open /stream connections, their peak, distinct listener addresses, the
 *               max and bitrate settings, and the streamed file's name as the song;
 *   /feed.xml   an RSS 2.0 podcast feed with one item per audio file of the folder;
 *   /files/NAME those files.
 * Settings (system properties): station.port (default 8765), station.max (max listeners,
 * default 32), station.bitrate (kbit/s, default 128). Argument: the folder (default ".").
 *   java -Dstation.port=8765 -cp target/classes com.mivorio.dev936288.station.StationServer DIR
 */
package com.mivorio.dev936288.station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class StationServer {
    private static final Map<String, String> AUDIO_TYPES = new HashMap<String, String>();

    static {
        AUDIO_TYPES.put("mp3", "audio/mpeg");
        AUDIO_TYPES.put("ogg", "audio/ogg");
        AUDIO_TYPES.put("m4a", "audio/mp4");
        AUDIO_TYPES.put("aac", "audio/aac");
        AUDIO_TYPES.put("wav", "audio/wav");
        AUDIO_TYPES.put("flac", "audio/flac");
    }

    private final File folder;
    private final int maxListeners;
    private final int bitrate;
    private final HttpServer server;
    // Open /stream connections by listener address; guarded by this.
    private final Map<String, Integer> listeners = new HashMap<String, Integer>();
    private int currentListeners;
    private int peakListeners;

    public StationServer(int port, File folder, int maxListeners, int bitrate) throws IOException {
        this.folder = folder;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/stream", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                stream(exchange);
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, "text/html", statusPage());
            }
        });
        server.createContext("/feed.xml", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, "application/rss+xml", feed("http://"
                        + exchange.getRequestHeaders().getFirst("Host")));
            }
        });
        server.createContext("/files/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : ".");
        StationServer station = new StationServer(Integer.getInteger("station.port", 8765), folder,
                Integer.getInteger("station.max", 32), Integer.getInteger("station.bitrate", 128));
        station.start();
        System.out.println("Station on port " + station.getPort() + ", folder " + folder.getAbsolutePath());
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The folder's audio files, by name. */
    private List<File> audioFiles() {
        List<File> files = new ArrayList<File>();
        File[] all = folder.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File f : all) {
                if (f.isFile() && audioType(f) != null) {
                    files.add(f);
                }
            }
        }
        return files;
    }

    private static String audioType(File f) {
        String name = f.getName();
        return AUDIO_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
    }

    private File streamedFile() {
        List<File> files = audioFiles();
        return files.isEmpty() ? null : files.get(0);
    }

    synchronized String statusPage() {
        File song = streamedFile();
        return "<html><body>" + currentListeners + "," + (song != null ? 1 : 0) + "," + peakListeners
                + "," + maxListeners + "," + listeners.size() + "," + bitrate + ","
                + (song != null ? escape(song.getName()) : "") + "</body></html>";
    }

    String feed(String base) throws IOException {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\"><channel><title>Station podcast</title><link>" + escape(base)
                + "/</link><description>The audio files of " + escape(folder.getName())
                + "</description>\n");
        for (File f : audioFiles()) {
            String url = base + "/files/" + URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20");
            rss.append("<item><title>").append(escape(f.getName())).append("</title><description>")
                    .append(escape(f.getName() + ", " + f.length() + " bytes"))
                    .append("</description><enclosure url=\"").append(escape(url))
                    .append("\" length=\"").append(f.length()).append("\" type=\"")
                    .append(audioType(f)).append("\"/></item>\n");
        }
        return rss.append("</channel></rss>\n").toString();
    }

    private void stream(HttpExchange exchange) throws IOException {
        File song = streamedFile();
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (song == null || currentListeners >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            Integer n = listeners.get(address);
            listeners.put(address, n == null ? 1 : n + 1);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", audioType(song));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // Answers with an HTTP/1.1 200 status line and never sends icy-metaint or in-band
            // titles, even when the request carries Icy-MetaData: 1; a SHOUTcast v1 server answers
            // ICY 200 OK and, on that header, interleaves title metadata into the audio.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[bitrate * 1000 / 8 / 4];
            // Loops the file until the listener goes, a quarter second of audio at a time.
            while (true) {
                InputStream in = new FileInputStream(song);
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        out.flush();
                        Thread.sleep(250L * n / buffer.length);
                    }
                } finally {
                    in.close();
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener left or the station stops.
        } finally {
            exchange.close();
            synchronized (this) {
                currentListeners--;
                int n = listeners.get(address);
                if (n > 1) {
                    listeners.put(address, n - 1);
                } else {
                    listeners.remove(address);
                }
            }
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File f = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!f.isFile() || !f.getParentFile().equals(folder) || audioType(f) == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", audioType(f));
        exchange.sendResponseHeaders(200, f.length());
        OutputStream out = exchange.getResponseBody();
        InputStream in = new FileInputStream(f);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
