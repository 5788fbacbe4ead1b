// Stand-in for Google Maps for Android (not served by any registry here): a tile overlay keeps the
// tiles its provider gave for the places in view, until its cache is cleared.
package com.google.android.gms.maps.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TileOverlay {
    private final TileProvider tileProvider;
    private final Runnable reload;
    private final Map<String, Tile> tiles = new ConcurrentHashMap<>();

    public TileOverlay(TileOverlayOptions options, Runnable reload) {
        this.tileProvider = options.tileProvider;
        this.reload = reload;
    }

    /**
     * Asks the provider for each tile of the range that is not kept yet; a null answer is asked
     * again next time.
     */
    public void loadTiles(int minX, int maxX, int minY, int maxY, int zoom) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                String key = zoom + "/" + x + "/" + y;
                if (!tiles.containsKey(key)) {
                    Tile tile = tileProvider.getTile(x, y, zoom);
                    if (tile != null)
                        tiles.put(key, tile);
                }
            }
        }
    }

    public void clearTileCache() {
        tiles.clear();
        reload.run();
    }

    /** The stand-in draws nothing, so the order of overlays changes nothing. */
    public void setZIndex(float zIndex) {
    }
}
