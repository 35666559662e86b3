/*
 * Downloads a list of files, each from baseUrl + its name into its path, on a few worker threads
 * that take file indexes from one shared queue; each worker is a DownloadTask. start carries the
 * lists to the service in the Intent and refuses while a download runs. poll returns null while it
 * runs, then "OK\n<file count>" or "ERR\n<reason>" for the first file that failed; the last worker
 * to finish stores the result and stops the service.
 */
package com.lanvetor.csmo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class CsmoDownloadService extends Service {
    /** At most this many files are fetched at once. */
    private static final int WORKERS = 3;

    /** True from start until the last worker has stored its result. */
    private static volatile boolean running;

    /** null = no result (never started, or still running); otherwise "OK\n..." / "ERR\n...". */
    private static volatile String result;

    private String baseUrl;

    /** Workers still taking files from the queue, and the first failure; guarded by this. */
    private int workers;
    private String failure;

    /** 1 = a download is already running, 0 = started. */
    public static synchronized int start(
            Context ctx, String baseUrl, String[] names, String[] paths, long[] sizes) {
        if (running) {
            return 1;
        }
        result = null;
        running = true;
        ctx.startService(
                new Intent(ctx, CsmoDownloadService.class)
                        .putExtra("baseUrl", baseUrl)
                        .putExtra("names", names)
                        .putExtra("paths", paths)
                        .putExtra("sizes", sizes));
        return 0;
    }

    /** null while the download runs, otherwise "OK\n..." or "ERR\n...". */
    public static String poll() {
        return running ? null : result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        baseUrl = intent.getStringExtra("baseUrl");
        String[] names = intent.getStringArrayExtra("names");
        String[] paths = intent.getStringArrayExtra("paths");
        long[] sizes = intent.getLongArrayExtra("sizes");
        ConcurrentLinkedQueue<Integer> queue = new ConcurrentLinkedQueue<>();
        for (int i = 0; i < names.length; i++) {
            queue.add(i);
        }
        // One worker even for an empty list, so that a result is stored.
        int count = Math.max(1, Math.min(WORKERS, names.length));
        synchronized (this) {
            workers = count;
            failure = null;
        }
        for (int i = 0; i < count; i++) {
            Thread t = new Thread(
                    new DownloadTask(this, queue, names, paths, sizes), "csmo-download-" + i);
            t.setDaemon(true);
            t.start();
        }
        return START_NOT_STICKY;
    }

    /** Fetches files from the queue until it is empty; the last worker out stores the result. */
    public void runWorker(
            ConcurrentLinkedQueue<Integer> queue, String[] names, String[] paths, long[] sizes) {
        Integer i;
        while ((i = queue.poll()) != null) {
            String error;
            try {
                error = fetch(baseUrl + names[i], new File(paths[i]), sizes[i]);
            } catch (Throwable e) {
                error = e.getClass().getName() + ": " + e.getMessage();
            }
            if (error != null) {
                synchronized (this) {
                    if (failure == null) {
                        failure = names[i] + ": " + error;
                    }
                }
            }
        }
        synchronized (this) {
            if (--workers > 0) {
                return;
            }
            result = failure == null ? "OK\n" + names.length : "ERR\n" + failure;
        }
        running = false;
        stopSelf();
    }

    /** null when url's body, of exactly size bytes, now stands at dest; otherwise the reason. */
    private static String fetch(String url, File dest, long size) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return "HTTP " + code;
            }
            File parent = dest.getAbsoluteFile().getParentFile();
            parent.mkdirs();
            // The file appears under its own name only once it is complete.
            File tmp = new File(parent, dest.getName() + ".part");
            long got = 0;
            InputStream in = conn.getInputStream();
            try {
                OutputStream out = new FileOutputStream(tmp);
                try {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        got += n;
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (got != size) {
                tmp.delete();
                return "size " + got + ", expected " + size;
            }
            return tmp.renameTo(dest) ? null : "cannot rename " + tmp;
        } finally {
            conn.disconnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
