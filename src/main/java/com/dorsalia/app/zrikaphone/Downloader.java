/*
 * Copies the body of an HTTP GET into a file. Non-2xx codes and listed MIME types are rejected
 * before the output file is opened. Progress goes to a caller-supplied listener, which sets how
 * often it is called and can stop the copy by returning true. The file is removed unless the copy
 * ran to its end unstopped, including when a read or write throws.
 */
package com.dorsalia.app.zrikaphone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a uri into a file with an HTTP GET.
 */
final class Downloader {
    interface DownloadProgressListener {
        int getChunkSize();

        /** Returns true to stop the transfer. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * An HTTP error or a response of an unacceptable type ends in an IOException with a message.
     * The listener hears the total (0 when unknown), then the progress every chunk and at the end.
     * A stopped or failed transfer leaves no file behind.
     */
    static void download(String uri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         DownloadProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Reading the response code is what sends the request; a connect failure surfaces here
            // as an IOException.
            int code = connection.getResponseCode();
            // Any 2xx code passes, so 200 and 206 both go on; 404 gives a message such as "HTTP
            // 404 Not Found: " followed by the uri.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Drops parameters and case before the lookup, so "Audio/MPEG; charset=x" is
                // checked as "audio/mpeg"; the collection must hold lower-case types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            // getContentLengthLong gives -1 when the server sends no length, so listeners see 0
            // for unknown.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                long count = 0;
                long reported = 0;
                boolean stopped = false;
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    count += n;
                    // The chunk size is asked for on every read, so the listener may change it
                    // mid-transfer. With a chunk of 20000 and 8192-byte reads, reports fall at
                    // 24576, 49152 and so on; a chunk of 0 or less reports after every read.
                    if (count - reported >= listener.getChunkSize()) {
                        reported = count;
                        stopped = listener.onProgress(count);
                    }
                }
                // Reports the tail not yet reported: a 30000-byte body with a chunk of 20000 gets
                // 24576 in the loop and 30000 here. When the last report already matched the
                // count, none is repeated.
                if (!stopped && reported != count) {
                    stopped = listener.onProgress(count);
                }
                complete = !stopped;
            } finally {
                out.close();
                in.close();
                // complete stays false when the loop throws or the listener stopped it, so a
                // partial file never survives.
                if (!complete) {
                    dest.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
