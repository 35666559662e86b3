/*
 * Wraps one call to service.runWorker with a shared queue and the parallel names, paths and sizes
 * arrays, so the work can be handed to a thread or executor.
 */
package com.lanvetor.csmo;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class DownloadTask implements Runnable {
    public final CsmoDownloadService service;
    public final ConcurrentLinkedQueue queue;
    public final String[] names;
    public final String[] paths;
    public final long[] sizes;

    public DownloadTask(CsmoDownloadService svc, ConcurrentLinkedQueue q, String[] n, String[] p, long[] s) {
        service = svc;
        queue = q;
        names = n;
        paths = p;
        sizes = s;
    }

    @Override
    public final void run() {
        service.runWorker(queue, names, paths, sizes);
    }
}
