/*
 * Runs the status fetch as an AsyncTask. doInBackground resolves /7.html against the stream uri,
 * read downloads at most 4096 characters, and parse turns the body into a TrackResult. The outcome
 * is held in the uri and error fields, which onPostExecute reads on the main thread. On failure
 * the callback first gets onError with the uri and a code, then onTrackResult with the shared
 * empty result, so it always hears a result.
 */
package com.dorsalia.app.zrikaphone;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Reads a live stream's SHOUTcast v1 status page, /7.html on the stream's server:
 * {@code <body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body>}. Executed with the
 * stream's uri.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, TrackResult> {
    private final ItemCallback callback;
    private String uri;
    /**
     * 0 on success. -3 when the page has no parsable body, -2 when the host can't be reached or
     * resolved, and -1 for other I/O failures such as a non-200 answer or a timeout.
     */
    private int error;

    ShoutcastInfoTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackResult doInBackground(String... uris) {
        uri = uris[0];
        try {
            TrackResult result = parse(read(new URL(new URL(uri), "/7.html")));
            error = (result == null) ? -3 : 0;
            return result;
        } catch (ConnectException | UnknownHostException e) {
            error = -2;
        } catch (IOException e) {
            error = -1;
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (result == null) {
            callback.onError(uri, error);
            result = TrackResult.empty();
        }
        callback.onTrackResult(result);
    }

    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // A SHOUTcast v1 server answers /7.html to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A status other than 200 becomes an IOException, and so error -1.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // The page is short: the cap keeps a server that streams audio instead from
            // holding the task.
            char[] buffer = new char[4096];
            int length = 0;
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            int n;
            // Stops when the buffer is full or when read returns -1 at the end of the stream.
            while (length < buffer.length && (n = reader.read(buffer, length, buffer.length - length)) > 0) {
                length += n;
            }
            return new String(buffer, 0, length);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Null when the page holds no body with seven fields and numbers in the first six.
     */
    private static TrackResult parse(String html) {
        int start = html.indexOf("<body>");
        // The search for the closing tag starts at the opening tag. A missing <body> makes start
        // -1, and the check below catches that.
        int end = html.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The song title is last and may itself hold commas
        String[] fields = html.substring(start + 6, end).split(",", 7);
        // The 6 skips the "<body>" tag. For example, "<body>12,1,40,100,9,128,Band - A, B</body>"
        // gives seven fields with "Band - A, B" as the title; fewer than six commas returns null.
        if (fields.length < 7) {
            return null;
        }
        try {
            // The fields follow the page order CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE, so STATUS
            // goes into online. The title is kept untrimmed.
            TrackResult result = new TrackResult(fields[6]);
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
