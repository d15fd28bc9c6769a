/*
 * Robolectric tests of MediaCompress's session flow: begin opens a session under an id, chunk
 * appends bytes to it, and finish runs the Transformer, PUTs the output to a URL and reports once
 * through a Callback. A local HttpServer records the uploaded body and each request's Content-Type
 * and method. The Result callback lets a test wait for onDone. Because the Transformer here only
 * copies its input, the compressed size equals the original. After each test, tearDown stops the
 * server and calls cleanup.
 */
package com.peltania.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaCompressTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MediaCompress media = new MediaCompress(app);
    /**
     * Written by the server's handler thread and read by the test only after onDone has been
     * awaited.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<String> contentType = new ArrayList<>();
    private HttpServer server;

    /**
     * Collects the outcome of one finish. onDone stores its arguments before counting down, so a
     * thread that has returned from done.await sees them.
     */
    private static class Result implements MediaCompress.Callback {
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch done = new CountDownLatch(1);
        boolean ok;
        String url, err;
        long compressed, original;

        @Override public void onProgress(int pct) { progress.add(pct); }

        @Override public void onDone(boolean ok, String publicUrl, long compressedBytes, long originalBytes, long ms, String err) {
            this.ok = ok;
            url = publicUrl;
            compressed = compressedBytes;
            original = originalBytes;
            this.err = err;
            done.countDown();
        }
    }

    private String serve(int status) throws Exception {
        // Port 0 picks a free loopback port. The handler on "/" serves any path, and -1 as the
        // length sends the status with no body.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            received.write(ex.getRequestBody().readAllBytes());
            contentType.add(ex.getRequestHeaders().getFirst("Content-Type") + " " + ex.getRequestMethod());
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/up";
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        media.cleanup();
    }

    /**
     * Runs one whole session under the id v-1 and fails if onDone is not called within 20 seconds.
     */
    private Result upload(String putUrl, byte[]... chunks) throws Exception {
        media.begin("v-1");
        for (byte[] c : chunks) media.chunk("v-1", c);
        Result r = new Result();
        media.finish("v-1", putUrl, "https://cdn.example/v1.mp4", "video/mp4", false, r);
        assertTrue(r.done.await(20, TimeUnit.SECONDS));
        return r;
    }

    @Test
    public void finishTranscodesAndPutsTheResult() throws Exception {
        // Chunks of 100000, 70000 and 3 bytes make 170003. Filling the first with 7 lets the
        // body's first 100000 bytes show that it arrived intact and in first place.
        byte[] a = new byte[100000], b = new byte[70000], c = {1, 2, 3};
        Arrays.fill(a, (byte) 7);
        Result r = upload(serve(200), a, b, c);
        assertTrue(r.err, r.ok);
        assertEquals("https://cdn.example/v1.mp4", r.url);
        assertEquals(170003, r.original);
        assertEquals(170003, r.compressed);
        assertEquals("", r.err);
        byte[] body = received.toByteArray();
        assertEquals(170003, body.length);
        assertArrayEquals(a, Arrays.copyOf(body, 100000));
        assertEquals(Arrays.asList("video/mp4 PUT"), contentType);
        assertEquals(Integer.valueOf(1), r.progress.get(0));
        // finish must remove its own temporary files, since cleanup runs only later, in tearDown.
        assertEquals(0, app.getCacheDir().list().length);
    }

    @Test
    public void serverErrorIsReported() throws Exception {
        Result r = upload(serve(500), new byte[] {1, 2, 3});
        assertFalse(r.ok);
        assertNull(r.url);
        // The size is still reported when the upload fails.
        assertEquals(3, r.compressed);
        assertEquals("upload: HTTP 500", r.err);
    }

    @Test
    public void earlyErrors() throws Exception {
        try {
            media.chunk("nobody", new byte[] {1});
            throw new AssertionError("chunk without begin");
        } catch (Exception e) {
            assertEquals("session not found", e.getMessage());
        }
        media.begin("x");
        media.chunk("x", new byte[] {1});
        // cancel drops the session's data. The callbacks below are read without waiting, so these
        // errors must arrive before finish returns.
        media.cancel("x");
        Result noData = new Result();
        media.finish("x", "http://127.0.0.1:1/", null, "video/mp4", false, noData);
        assertEquals("no data", noData.err);

        media.begin("y");
        media.chunk("y", new byte[] {1, 2});
        Result noUrl = new Result();
        media.finish("y", "", null, "video/mp4", false, noUrl);
        assertEquals("no url", noUrl.err);
        // The original size counts what was chunked before the empty URL was found.
        assertEquals(2, noUrl.original);
    }

    @Test
    public void cleanupRemovesSessionsAndLeftovers() throws Exception {
        File cache = app.getCacheDir();
        // cleanup removes the pyout_ leftover but keeps other cache files, and it ends session s.
        assertTrue(new File(cache, "pyout_1.mp4").createNewFile());
        assertTrue(new File(cache, "keep.txt").createNewFile());
        media.begin("s");
        media.cleanup();
        assertEquals(Arrays.asList("keep.txt"), Arrays.asList(cache.list()));
        try {
            media.chunk("s", new byte[] {1});
            throw new AssertionError("chunk after cleanup");
        } catch (Exception e) {
            assertEquals("session not found", e.getMessage());
        }
    }
}
