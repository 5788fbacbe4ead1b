/*
 * Holds one surface's grid description read from JSON and manages lazily loading its image within
 * a shared memory budget. accessSurface stamps the access time and returns the loaded image, or
 * asks BitmapLoader to enqueue a load if none is pending. setImageSurface stores a result, clears
 * the pending flag and charges the image's size to the SurfaceCache, evicting the least recently
 * accessed surfaces until the total is at most 32 MiB. pruneNearbySurfaces keeps only the 30
 * largest neighbours found by SurfaceCache.
 */
package com.dalrovex.positioning.realtime.offline.database;

import com.dalrovex.maps.MovinMap;
import com.dalrovex.utils.FileNameFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @exclude
 */
public class SurfaceMetaData {

    private static final Logger logger = LoggerFactory.getLogger(SurfaceMetaData.class);

    String filename;
    double offsetX;
    double offsetY;
    double minValue;
    double maxValue;
    double interval;
    int width;
    int height;
    String filePath;
    ImageSurface imageSurface;
    SurfaceKey key;
    final SurfaceCache cache;
    /**
     * Caller-supplied time of the latest accessSurface call; the smallest value is evicted first.
     */
    int lastAccess;
    /**
     * True while a load has been enqueued and no result has been stored yet.
     */
    volatile boolean loading;

    /**
     * Filled by SurfaceCache with overlapping same-floor, same-type surfaces, capped at 30 by
     * pruneNearbySurfaces.
     */
    List<SurfaceMetaData> nearbySurfaces = new ArrayList<>();

    SurfaceMetaData(JSONObject jsonSurface, SurfaceKey key, MovinMap map,
                    SurfaceCache cache) throws JSONException {
        this.filename = jsonSurface.getString("fileName");
        this.offsetX = jsonSurface.getDouble("offsetX");
        this.offsetY = jsonSurface.getDouble("offsetY");
        this.minValue = jsonSurface.getDouble("minValue");
        this.maxValue = jsonSurface.getDouble("maxValue");
        this.interval = jsonSurface.getDouble("interval");
        this.width = jsonSurface.getInt("width");
        this.height = jsonSurface.getInt("height");

        // The image file is resolved inside the map's positioning database folder.
        this.filePath = new File(FileNameFactory.getInstance().getPositioningDatabaseFolderPath(map), this.filename).getAbsolutePath();

        this.key = key;

        this.cache = cache;
    }

    final ImageSurface accessSurface(int time) {
        lastAccess = time;

        // The field is read once so the null check and the return see the same value even if
        // another thread evicts it meanwhile.
        ImageSurface surface = imageSurface;
        if (surface != null) {
            return surface;
        }

        // The lock and flag stop concurrent callers from enqueuing the same surface twice; if
        // enqueue returns false, loading stays false and a later access retries.
        synchronized (this) {
            if (!loading) {
                loading = BitmapLoader.getInstance().enqueue(this);
            }
        }

        return null;
    }

    public ImageSurface getImageSurface() {
        return imageSurface;
    }

    final void setImageSurface(ImageSurface surface) {
        synchronized (this) {
            this.imageSurface = surface;
            this.loading = false;
        }

        // cacheBytes and cachedSurfaces are shared by every surface of the cache, so updates are
        // serialised on the cache object.
        synchronized (cache) {

            // A null result only clears the loading flag; nothing is charged to the budget.
            if (surface == null) {
                return;
            }

            cache.cacheBytes += sizeInBytes();

            // Evict least recently used surfaces while the cache exceeds 32 MiB
            while (cache.cacheBytes > 33554432) {
                // Finds the entry with the smallest lastAccess; on ties the first one found is
                // kept.
                SurfaceMetaData leastRecentlyUsed = null;
                for (SurfaceMetaData md : cache.cachedSurfaces) {
                    if (leastRecentlyUsed != null && md.lastAccess >= leastRecentlyUsed.lastAccess) {
                        continue;
                    }

                    leastRecentlyUsed = md;
                }

                if (leastRecentlyUsed != null) {
                    // Example: with eight 1024x1024 surfaces (4 MiB each) loaded, a ninth brings
                    // the total to 36 MiB, so one is evicted and the total returns to 32 MiB.
                    cache.cacheBytes -= leastRecentlyUsed.sizeInBytes();
                    if (leastRecentlyUsed.imageSurface != null) {
                        leastRecentlyUsed.imageSurface = null;
                    }
                    cache.cachedSurfaces.remove(leastRecentlyUsed);
                } else {
                    // We should never reach this..
                    SurfaceCache.logger.error("Warning: a single positioning surface ({}) is bigger than the max surface cache ({})", sizeInBytes(), 33554432);
                    break;
                }
            }

            // Added after eviction so the surface just loaded cannot be chosen as its own victim.
            cache.cachedSurfaces.add(this);
        }
    }

    private int sizeInBytes() {
        // Four bytes per grid cell; the product is computed in int.
        return width * height * 4;
    }

    final void pruneNearbySurfaces() {
        if (nearbySurfaces.size() <= 30) {
            return;
        }

        logger.debug("Pruning {} surfaces ({} <= {})",
                nearbySurfaces.size() - 30,
                nearbySurfaces.size(),
                30);

        // Sorts by covered area, largest first, so the removal loop below drops the smallest
        // neighbours.
        Collections.sort(nearbySurfaces, new Comparator<SurfaceMetaData>() {
            @Override
            public int compare(SurfaceMetaData a, SurfaceMetaData b) {
                double areaA = a.width * a.interval * (a.height * a.interval);
                double areaB = b.width * b.interval * (b.height * b.interval);
                if (areaA < areaB) {
                    return 1;
                }
                else if (areaA > areaB) {
                    return -1;
                }
                else {
                    return 0;
                }
            }
        });

        // Removing from the end keeps indices below 30 stable and avoids shifting elements.
        for (int i = nearbySurfaces.size() - 1; i >= 30; --i) {
            nearbySurfaces.remove(i);
        }
    }
}
