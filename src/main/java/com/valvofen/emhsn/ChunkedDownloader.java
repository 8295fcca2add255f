/*
 * Streams an HTTP response body to disk for a caller that chooses the buffer size, learns the
 * total length and can stop the transfer from its progress callback. The connection, the input
 * stream and the output stream are each closed in nested finally blocks, innermost first, so every
 * exit path releases all three. A stop ends the call normally with no file at the target. An HTTP
 * error status, an unacceptable content type or a failed rename ends it with an IOException.
 */
package com.valvofen.emhsn;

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
 * Fetches a uri into a file, reading into a buffer of the listener's size and reporting progress
 * after each read. The body goes to a ".part" file next to the target, which is renamed when
 * complete and removed when the download stops or fails, so no partial file is left at the target.
 */
public final class ChunkedDownloader {

    public interface DownloadListener {
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progress);

        void setTotalBytes(long total);
    }

    private ChunkedDownloader() {
    }

    public static void download(String uri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // An HTTP error status makes getInputStream throw an IOException.
            InputStream in = connection.getInputStream();
            try {
                String type = connection.getContentType();
                if (type != null && unacceptableMimeTypes != null) {
                    // Parameters and case are dropped, so "Audio/MPEG; charset=x" is checked as
                    // "audio/mpeg".
                    String baseType = type.split(";")[0].trim().toLowerCase(Locale.US);
                    if (unacceptableMimeTypes.contains(baseType)) {
                        throw new IOException("Unacceptable content type " + baseType + " from " + uri);
                    }
                }
                // An unknown length (-1) is reported as 0.
                listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
                // The listener's size must be positive: with a zero-length buffer read returns 0
                // each time and the loop never reaches -1.
                byte[] buffer = new byte[listener.getBufferSize()];
                File part = new File(to.getPath() + ".part");
                boolean complete = false;
                OutputStream out = new FileOutputStream(part);
                try {
                    long bytes = 0;
                    int count;
                    // Progress follows each read, so a stop is seen as soon as more of a slow answer arrives.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        if (listener.onProgress(bytes)) {
                            // A stop returns without an exception, and complete is still false, so
                            // the finally below deletes the partial file and the target check
                            // after it is skipped.
                            return;
                        }
                    }
                    complete = true;
                } finally {
                    out.close();
                    // Only a complete body is renamed. If the rename fails, the part is deleted
                    // and the exists check below throws "Unable to write".
                    if (!complete || !part.renameTo(to)) {
                        part.delete();
                    }
                }
                if (!to.exists()) {
                    throw new IOException("Unable to write " + to);
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
