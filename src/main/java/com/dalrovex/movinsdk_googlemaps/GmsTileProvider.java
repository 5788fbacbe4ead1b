/*
 * Adapts a MovinTileProvider to the Google Maps TileProvider interface, drawing its tiles in a
 * tile overlay. The constructor adds the overlay at the fragment's tile z-index and registers for
 * fragment events. When the fragment sets a provider, this class moves its floor listener to the
 * new provider and clears the tile cache. getTile runs on the map's tile threads and blocks until
 * the provider's asynchronous callback delivers. The provider field is shared across threads, so
 * it is replaced and checked under the object's lock.
 */
package com.dalrovex.movinsdk_googlemaps;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinFloorChangedListener;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinMapLayer;
import com.dalrovex.maps.MovinMapStyle;
import com.dalrovex.maps.MovinTileProvider;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.concurrent.CountDownLatch;

class GmsTileProvider implements TileProvider, MovinFloorChangedListener, MovinGMSMapFragmentListener {
    private static final Logger logger = LoggerFactory.getLogger(GmsTileProvider.class);

    TileOverlay tileOverlay;
    private MovinTileProvider tileProvider;

    GmsTileProvider(MovinSupportMapFragment mapFragment) {
        TileOverlayOptions options = new TileOverlayOptions();
        options.zIndex(mapFragment.getMovinTileLayerZIndex());
        options.tileProvider(this);
        this.tileOverlay = mapFragment.getGoogleMap().addTileOverlay(options);
        mapFragment.addListener(this);
    }

    /**
     * Clearing the tile cache is done on the main looper. It runs at once when already on that
     * thread, and is posted otherwise.
     */
    private void clearTileCacheOnMainThread() {
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            this.tileOverlay.clearTileCache();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    tileOverlay.clearTileCache();
                }
            });
        }
    }

    @Override
    public Tile getTile(int x, int y, int z) {
        // The field is read once into a local, so a concurrent swap cannot change the provider
        // halfway through. Without a provider, NO_TILE tells the map there is nothing to draw.
        final MovinTileProvider tileProvider = this.tileProvider;
        if (tileProvider == null) {
            return NO_TILE;
        }
        // The floor is recorded before the request, so it can be compared after the wait.
        double floor = tileProvider.getFloor();
        final TileResult result = new TileResult(tileProvider.getLayer().getTileWidth(), tileProvider.getLayer().getTileHeight());
        // The latch turns the callback API into a blocking call. It is released by the single
        // countDown in onGetData.
        final CountDownLatch latch = new CountDownLatch(1);
        tileProvider.getTile(x, y, z, new GetDataListener<byte[]>() {
            @Override
            public void onGetData(byte[] data, Exception error) {
                // Data is stored even on error, but the failed flag takes precedence when the
                // result is chosen below.
                if (error != null) {
                    logger.error("Error getting tile data: {}", error.getLocalizedMessage());
                    result.failed = true;
                }
                result.data = data;
                latch.countDown();
            }
        });
        try {
            // Waits without a timeout until onGetData has run.
            latch.await();
            Tile ret;
            // Null means the tile could not be loaded now, so Google Maps may ask again. NO_TILE
            // means there is no tile at all.
            if (result.failed) {
                TileResult.logger.info("Exception occurred, null");
                ret = null;
            } else if (result.data == null) {
                TileResult.logger.verbose("No data available, no tile");
                ret = NO_TILE;
            } else {
                TileResult.logger.verbose("Returning tile");
                ret = new Tile(result.tileWidth, result.tileHeight, result.data);
            }
            // Checking under the same lock as didSetTileProvider and floorChanged gives a
            // consistent view of the current provider.
            synchronized (this) {
                // The captured provider is asked, since the field may have been cleared; a
                // changed provider is caught by the check below.
                if (floor != tileProvider.getFloor()) {
                    logger.debug("Dropping tile {} {} {} because the floor changed from {} to {}", x, y, z, floor, tileProvider.getFloor());
                    ret = null;
                }
                // For example, if the style changes while a tile is loading, that stale tile is
                // returned as null instead of being drawn.
                if (tileProvider != this.tileProvider) {
                    logger.debug("Dropping tile {} {} {} because the tile provider changed", x, y, z);
                    ret = null;
                }

                return ret;
            }
        } catch (InterruptedException e) {
            logger.error("Error getting tile: {}", e.getLocalizedMessage());
            logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
            return null;
        }
    }

    @Override
    public synchronized void didSetTileProvider(MovinSupportMapFragment fragment, MovinTileProvider tileProvider) {
        if (this.tileProvider != null) {
            this.tileProvider.removeFloorChangedListener(this);
        }
        this.tileProvider = tileProvider;
        if (this.tileProvider != null) {
            this.tileProvider.addFloorChangedListener(this);
        }

        clearTileCacheOnMainThread();
    }

    @Override
    public synchronized void floorChanged(MovinTileProvider tileProvider, double floor) {
        this.clearTileCacheOnMainThread();
    }

    /**
     * Changes to the map, layer or style reach this class through didSetTileProvider, so these
     * callbacks do nothing.
     */
    @Override
    public void didSetMap(MovinSupportMapFragment mapFragment, MovinMap map) {}
    @Override
    public void didSetMapLayer(MovinSupportMapFragment mapFragment, MovinMapLayer mapLayer) {}
    @Override
    public void didSetMapStyle(MovinSupportMapFragment mapFragment, MovinMapStyle mapStyle) {}
}
