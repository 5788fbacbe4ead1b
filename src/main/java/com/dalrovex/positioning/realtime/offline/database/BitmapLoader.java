package com.dalrovex.positioning.realtime.offline.database;

import android.util.Log;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton with four background threads. The threads read surfaces from the files
 * referenced by queued SurfaceMetaData.
 */
public class BitmapLoader {
    private static final int WORKERS = 4;
    private static volatile BitmapLoader instance;

    private static Logger logger = LoggerFactory.getLogger(BitmapLoader.class);

    private static final Object instanceLock = new Object();

    private List<BitmapWorker> workers;
    private ArrayBlockingQueue<SurfaceMetaData> surfaceQueue;

    private BitmapLoader() { /* Private constructor (singleton pattern) */
        this.workers = new ArrayList<>();
        // Capacity is 500. enqueue returns false instead of blocking when the queue is full.
        this.surfaceQueue = new ArrayBlockingQueue<>(500);

        for (int i = 0; i < WORKERS; i++) {
            BitmapWorker worker = new BitmapWorker(this);
            workers.add(worker);
            (new Thread(worker)).start();
        }
    }

    public static BitmapLoader getInstance() {
        // Created on first call. The worker threads start inside the constructor.
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new BitmapLoader();
                }
            }
        }

        return instance;
    }

    /**
     * Enqueue a new metadata object in the queue. The bitmap loader will process
     * the meta data object in the background and create an image surface from the bitmap
     * the meta data is referencing.
     * @param data the meta data object to process
     * @return true if the meta data object was added to the queue,
     *          false if the queue is full
     */
    final synchronized boolean enqueue(SurfaceMetaData data) {
        return surfaceQueue.offer(data);
    }

    private final class BitmapWorker implements Runnable {
        private BitmapLoader loader;
        /**
         * Each worker keeps its own reusable 1000x1000 bitmap and passes it to every createSurface
         * call, so workers never share one.
         */
        private Object reusableBitmap;

        BitmapWorker(BitmapLoader loader) {
            this.loader = loader;
            this.reusableBitmap = BitmapReader.getBitmapReader().getReusableBitmap(1000, 1000);
        }

        public final void run() {
            while (loader.surfaceQueue != null) {
                try {
                    // The 30 s timeout only lets the loop check its condition again. A timeout is
                    // not an error.
                    SurfaceMetaData data = loader.surfaceQueue.poll(30, TimeUnit.SECONDS);
                    if (data == null) {
						/* Poll timed out */
						continue;
                    }
                    try (FileInputStream in = new FileInputStream(new File(data.filePath))) {
                        ImageSurface surface = BitmapReader.getBitmapReader()
                                .createSurface(in,
                                        data.offsetX,
                                        data.offsetY,
                                        data.interval,
                                        data.width,
                                        data.height,
                                        data.minValue,
                                        data.maxValue,
                                        reusableBitmap);
                        data.setImageSurface(surface);
                    }
                } catch (Exception e) {
                    logger.info("Exception in BitmapConsumer: {}", e.getLocalizedMessage());
                    logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
                }
            }
        }
    }
}
