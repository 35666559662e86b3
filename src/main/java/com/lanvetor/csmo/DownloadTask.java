/*
 * Wraps one call to service.runWorker with a shared queue and the parallel names, paths and sizes
 * arrays, so the work can be handed to a thread or executor.
 */
package com.lanvetor.csmo;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class DownloadTask implements Runnable {
    public final CsmoDownloadService service;
    public final ConcurrentLinkedQueue<Integer> queue;
    public final String[] names;
    public final String[] paths;
    public final long[] sizes;

    public DownloadTask(CsmoDownloadService service, ConcurrentLinkedQueue<Integer> queue,
            String[] names, String[] paths, long[] sizes) {
        this.service = service;
        this.queue = queue;
        this.names = names;
        this.paths = paths;
        this.sizes = sizes;
    }

    @Override
    public void run() {
        service.runWorker(queue, names, paths, sizes);
    }
}
