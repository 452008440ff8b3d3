package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's Shoutcast-style status page, "/7.html" on the
 * stream's host and port. The page's body is
 * "currentListeners,online,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"; the
 * song title may itself hold commas. execute(streamUri).
 */
public class StreamStatusTask extends MetadataTask<String> {
    private static final int TIMEOUT_MS = 15000;
    /** The page is a single line; more than this is not a status page. */
    private static final int MAX_PAGE_BYTES = 16384;

    public StreamStatusTask(DetailsListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params.length > 0 ? params[0] : null;
        String page;
        try {
            page = readPage(getStatusPageUrl(uri));
        }
        catch (IOException e) {
            return fail(uri, ERROR_CONNECTION);
        }
        TrackInfo info = parse(page);
        return info != null ? info : fail(uri, ERROR_PARSE);
    }

    /** The status page on the stream's host and port: "http://h:8000/;s.mp3" gives "http://h:8000/7.html". */
    static URL getStatusPageUrl(String streamUri) throws IOException {
        URL url = new URL(streamUri);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
    }

    private String readPage(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer with the stream itself unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                while (!isCancelled() && out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                in.close();
            }
            return new String(out.toByteArray(), getCharset(connection.getContentType()));
        }
        finally {
            connection.disconnect();
        }
    }

    private static Charset getCharset(String contentType) {
        if (contentType != null) {
            int index = contentType.toLowerCase(Locale.US).indexOf("charset=");
            if (index >= 0) {
                try {
                    return Charset.forName(contentType.substring(index + 8).replace("\"", "").trim());
                }
                catch (RuntimeException e) {
                    // Unknown charset: fall back below.
                }
            }
        }
        return Charset.forName("UTF-8");
    }

    /**
     * Parses a status page, or returns null when it is none: no body, or a field among the first
     * six that is not a whole number. A body with fewer fields (a partial page) gives 0 for the
     * missing numbers and "" for a missing song title.
     */
    static TrackInfo parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        start = start < 0 ? -1 : lower.indexOf('>', start) + 1;
        int end = start <= 0 ? -1 : lower.indexOf("</body>", start);
        if (end < 0) {
            return null;
        }
        String[] fields = page.substring(start, end).trim().split(",", 7);
        int[] numbers = new int[6];
        for (int i = 0; i < Math.min(fields.length, 6); i++) {
            try {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            catch (NumberFormatException e) {
                return null;
            }
        }
        String songTitle = fields.length > 6 ? fields[6].trim() : "";
        return new TrackInfo(songTitle, numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5]);
    }
}
