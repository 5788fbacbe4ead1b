/*
 * Shares two executors: a cached pool that adds threads as tasks arrive, and a one-thread pool
 * whose unbounded queue runs scanner tasks one at a time in submission order.
 */
package com.dalrovex.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolHelper {
    public static ExecutorService threadPool = Executors.newCachedThreadPool();
    public static ThreadPoolExecutor scannerThreadPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    private ThreadPoolHelper() {
    }
}
