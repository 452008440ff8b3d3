package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with an HTTP GET, reporting progress to a callback that can stop it.
 * Runs on the caller's thread.
 */
public class DownloadEngine {
    /**
     * setTotalBytes is called once before any data arrives (-1 when the server gives no length);
     * getBufferSize then sets how many bytes are read between two onProgress calls.
     */
    public interface DownloadCallback {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /**
         * Gets the bytes written so far; returns true to stop the download.
         */
        boolean onProgress(long progressBytes);
    }

    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Throws IOException for an HTTP error status, a Content-Type listed in unacceptableMimeTypes
     * (parameters and case ignored) or a failed transfer. A download that fails or is stopped by
     * the callback leaves no file behind; a file already at the path is kept until the response
     * has been accepted.
     */
    public static void download(String uri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadCallback callback)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        boolean opened = false;
        boolean complete = false;
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if ((code < 200) || (code >= 300)) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                    }
                }
            }
            long totalBytes = -1;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    totalBytes = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    totalBytes = -1;
                }
            }
            callback.setTotalBytes(totalBytes);

            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            opened = true;
            try {
                byte[] buffer = new byte[Math.max(callback.getBufferSize(), 1)];
                long written = 0;
                boolean stopped = false;
                int filled = 0;
                int count = 0;
                while (!stopped && (count >= 0)) {
                    count = in.read(buffer, filled, buffer.length - filled);
                    if (count > 0) {
                        filled += count;
                    }
                    if ((filled == buffer.length) || ((count < 0) && (filled > 0))) {
                        out.write(buffer, 0, filled);
                        written += filled;
                        filled = 0;
                        stopped = callback.onProgress(written);
                    }
                }
                complete = !stopped;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            if (opened && !complete) {
                file.delete();
            }
        }
    }
}
