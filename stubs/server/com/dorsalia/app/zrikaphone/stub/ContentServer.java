package com.dorsalia.app.zrikaphone.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's content server, on localhost only: serves the files of one folder under
 * /files/, a live stream at /live, and the stream's SHOUTcast v1 status page /7.html, computed
 * from the stream's own state (listeners now, peak, maximum, unique, bitrate, title).
 * Run: java ContentServer [port] [folder]; tests call start() and stop().
 */
public final class ContentServer {
    private final HttpServer server;
    private final File folder;
    private volatile boolean running = true;
    private int listeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();
    private volatile int maxListeners = 32;
    private volatile int bitrate = 64;
    private volatile String streamTitle = "Zrikaphone live";
    private volatile boolean badStatusPage;
    private volatile int fileDelayMillis;

    private ContentServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/files/", this::serveFile);
        server.createContext("/live", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
    }

    public static ContentServer start(int port, File folder) throws IOException {
        ContentServer contentServer = new ContentServer(port, folder);
        contentServer.server.start();
        return contentServer;
    }

    public void stop() {
        running = false;
        server.stop(0);
    }

    public void setStreamTitle(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    public void setBadStatusPage(boolean badStatusPage) {
        this.badStatusPage = badStatusPage;
    }

    public void setMaxListeners(int maxListeners) {
        this.maxListeners = maxListeners;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /** Files are answered this long after the request (a slow download). */
    public void setFileDelay(int fileDelayMillis) {
        this.fileDelayMillis = fileDelayMillis;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            Thread.sleep(fileDelayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".pls")) return "audio/x-scpls";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (listeners >= maxListeners) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        exchange.getResponseHeaders().set("icy-name", streamTitle);
        byte[] chunk = new byte[1024];
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            while (running) {
                for (int i = 0; i < chunk.length; i++) {
                    chunk[i] = (byte) (128 + 60 * Math.sin(i * 0.2));
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            synchronized (this) {
                listeners--;
            }
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String body;
        if (badStatusPage) {
            body = "<html><body>No status here</body></html>";
        } else {
            synchronized (this) {
                // The second field, the stream status, is fixed at 1 in this stub; a SHOUTcast v1
                // server writes 0 there when no source is connected.
                body = "<html><body>" + listeners + ",1," + peakListeners + "," + maxListeners + ","
                        + uniqueListeners.size() + "," + bitrate + "," + streamTitle + "</body></html>";
            }
        }
        send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18230;
        File folder = new File(args.length > 1 ? args[1] : "stubs/server/files");
        start(port, folder);
        System.out.println("Content server on http://localhost:" + port + "/ serving " + folder);
    }
}
