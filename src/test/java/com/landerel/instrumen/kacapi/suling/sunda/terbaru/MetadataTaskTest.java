/*
 * Tests the listener contract of the metadata tasks. On success a task makes one onTrackInfo call;
 * on failure it calls onError and then onTrackInfo with the shared TrackInfo.empty() instance. A
 * JDK HttpServer on loopback answers only under /7.html, with the body and status the test sets,
 * so the status tests rely on StreamStatusTask reaching that page from the host and port of the
 * stream URI. The tag tests preload ShadowMediaMetadataRetriever with values or exceptions keyed
 * by data source.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The track-info tasks: the status-page rules of StreamStatusTask against a local server, and the
 * tag tasks against ShadowMediaMetadataRetriever.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads these after the test thread writes them.
     * Status starts at 200 in each new test instance.
     */
    private volatile String page;
    private volatile int status = 200;
    private String streamUri;

    /** Records the listener calls in order. */
    static class Calls implements DetailsListener {
        final List<String> order = new ArrayList<>();
        TrackInfo info;
        String message;
        int code;

        @Override
        public void onTrackInfo(TrackInfo info) {
            order.add("info");
            this.info = info;
        }

        @Override
        public void onError(String message, int code) {
            order.add("error");
            this.message = message;
            this.code = code;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The body is sent even with a 404, so the connection-error test shows the status
            // alone causes the error.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Built after start so that it holds the port actually bound.
        streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The shadow keeps its metadata and exceptions in static state, so it is cleared to keep
        // one test's entries out of the next.
        ShadowMediaMetadataRetriever.reset();
    }

    /** Waits for a started task and runs its delivery on the main looper. */
    private static Calls finish(MetadataTask<?> task, Calls calls) throws Exception {
        // get() waits for the background work to finish. The listener calls are delivered on the
        // main looper, so idle runs them before the caller asserts.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    private Calls fetchStatus() throws Exception {
        Calls calls = new Calls();
        StreamStatusTask task = new StreamStatusTask(calls);
        task.execute(streamUri);
        return finish(task, calls);
    }

    @Test
    public void goodPageGivesEveryFieldAndATitleWithCommas() throws Exception {
        // The body fields are read in order: 12 current, 1 online, 40 peak, 100 max, 9 unique and
        // 128 bitrate. The title takes the rest, comma included, giving "Band - Song, Part 2".
        page = "<html><head></head><body>12,1,40,100,9,128,Band - Song, Part 2</body></html>";
        Calls calls = fetchStatus();
        assertEquals(List.of("info"), calls.order);
        TrackInfo info = calls.info;
        assertEquals("Band - Song, Part 2", info.getSongTitle());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
    }

    @Test
    public void partialPageGivesTheFieldsItHas() throws Exception {
        // Uppercase tags and only three fields: the missing numbers come out as 0 and the title as
        // "".
        page = "<HTML><BODY>3,0,5</BODY></HTML>";
        Calls calls = fetchStatus();
        assertEquals(List.of("info"), calls.order);
        assertEquals(3, calls.info.currentListeners);
        assertEquals(0, calls.info.online);
        assertEquals(5, calls.info.peakListeners);
        assertEquals(0, calls.info.bitrate);
        assertEquals("", calls.info.getSongTitle());
    }

    @Test
    public void brokenPageIsAParseErrorNamingTheStream() throws Exception {
        // With no numeric fields the page is a parse error; the message is the stream URI, and
        // empty info follows.
        page = "<html><body>Stream not found</body></html>";
        Calls calls = fetchStatus();
        assertEquals(List.of("error", "info"), calls.order);
        assertEquals(streamUri, calls.message);
        assertEquals(MetadataTask.ERROR_PARSE, calls.code);
        assertSame(TrackInfo.empty(), calls.info);
    }

    @Test
    public void missingPageIsAConnectionError() throws Exception {
        page = "<html><body>12,1,40,100,9,128,Song</body></html>";
        // The 404 makes this a connection error even though the body would parse.
        status = 404;
        Calls calls = fetchStatus();
        assertEquals(List.of("error", "info"), calls.order);
        assertEquals(streamUri, calls.message);
        assertEquals(MetadataTask.ERROR_CONNECTION, calls.code);
        assertSame(TrackInfo.empty(), calls.info);
    }

    @Test
    public void assetTaskReadsTheTags() throws Exception {
        // The 64 zero bytes only give the file a length; the tags come from the shadow, not from
        // the file's content.
        File file = File.createTempFile("track", ".wav");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The key must match the data source the task opens: the same descriptor, with offset 0
        // and the whole file length.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Piper");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hills");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        Calls calls = new Calls();
        AssetMetadataTask task = new AssetMetadataTask(calls);
        task.execute(fd);
        TrackInfo info = finish(task, calls).info;
        assertEquals(List.of("info"), calls.order);
        assertEquals("Tune", info.getSongTitle());
        assertEquals("Piper", info.artist);
        assertEquals("Hills", info.album);
        assertEquals("2020", info.year);
    }

    @Test
    public void remoteTaskReadsTheTagsOfAUrl() throws Exception {
        String uri = "http://localhost/music/song.mp3";
        // Entries are keyed by the URL string. No title is registered, so getSongTitle returns "".
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Piper");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        Calls calls = new Calls();
        RemoteInfoTask task = new RemoteInfoTask(calls);
        task.execute(uri);
        TrackInfo info = finish(task, calls).info;
        assertEquals("", info.getSongTitle());
        assertEquals("Piper", info.artist);
        assertEquals("2019", info.year);
    }

    @Test
    public void unreadableTrackGivesAnErrorAndEmptyInfo() throws Exception {
        String path = "/music/broken.mp3";
        // The registered exception makes the retriever fail for this path, which the task reports
        // as ERROR_DATA_SOURCE before the empty info.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("bad file"));

        Calls calls = new Calls();
        RemoteInfoTask task = new RemoteInfoTask(calls);
        task.execute(path);
        finish(task, calls);
        assertEquals(List.of("error", "info"), calls.order);
        assertEquals(MetadataTask.ERROR_DATA_SOURCE, calls.code);
        assertSame(TrackInfo.empty(), calls.info);
    }
}
