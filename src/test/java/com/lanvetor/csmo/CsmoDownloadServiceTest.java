/*
 * Runs CsmoDownloadService against a local JDK HttpServer. Its /files/<name> handler returns the
 * name's own UTF-8 bytes, so a file's right size is the length of its name; names starting with
 * "missing" get 404 instead. download plays the host's part: start leaves an Intent in
 * Robolectric's list of started services, the test builds the service from it and runs its start
 * command, then polls until the last worker stores a result.
 */
package com.lanvetor.csmo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CsmoDownloadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/files/".length());
            byte[] body = name.startsWith("missing") ? null : name.getBytes("UTF-8");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** The host's part: runs the service that start asked for, then waits for its result. */
    private String download(String[] names, long[] sizes, File dir) throws Exception {
        String[] paths = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            paths[i] = new File(dir, "sub/" + names[i]).getPath();
        }
        // A second start before the service has even run must return 1. This shows the running
        // flag is set inside start itself, not by a worker.
        assertEquals(0, CsmoDownloadService.start(app, base, names, paths, sizes));
        assertEquals(1, CsmoDownloadService.start(app, base, names, paths, sizes));
        // Robolectric does not run started services on its own. startCommand calls onStartCommand,
        // which launches the daemon worker threads.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(CsmoDownloadService.class, intent).create().startCommand(0, 1);
        String result;
        while ((result = CsmoDownloadService.poll()) == null) {
            Thread.sleep(10);
        }
        return result;
    }

    @Test
    public void downloadsEveryFile() throws Exception {
        File dir = Files.createTempDirectory("csmo").toFile();
        // Sizes 5 and 6 are the lengths of "a.bin" and "bb.bin", so both files pass the size check
        // and the result counts 2.
        assertEquals("OK\n2", download(new String[] { "a.bin", "bb.bin" }, new long[] { 5, 6 }, dir));
        assertArrayEquals("a.bin".getBytes("UTF-8"), Files.readAllBytes(new File(dir, "sub/a.bin").toPath()));
        assertArrayEquals("bb.bin".getBytes("UTF-8"), Files.readAllBytes(new File(dir, "sub/bb.bin").toPath()));
    }

    @Test
    public void missingFileOrWrongSizeFails() throws Exception {
        File dir = Files.createTempDirectory("csmo").toFile();
        // missing.bin fails with HTTP 404, but the other worker still fetches a.bin, which is
        // checked below.
        assertEquals("ERR\nmissing.bin: HTTP 404",
                download(new String[] { "a.bin", "missing.bin" }, new long[] { 5, 11 }, dir));
        // c.bin serves its five bytes against an expected 9. fetch deletes the .part file and
        // never renames it, so neither name may exist afterward.
        String result = download(new String[] { "c.bin" }, new long[] { 9 }, dir);
        assertEquals("ERR\nc.bin: size 5, expected 9", result);
        assertFalse(new File(dir, "sub/c.bin").exists());
        assertFalse(new File(dir, "sub/c.bin.part").exists());
        assertTrue(new File(dir, "sub/a.bin").exists());
        // Each download call took its one intent, and the refused starts added none, so none is
        // left.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
