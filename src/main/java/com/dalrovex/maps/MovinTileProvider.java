package com.dalrovex.maps;

import com.dalrovex.positioning.MovinPositioner;
import com.dalrovex.positioning.MovinPositioningListener;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A MovinTileProvider is responsible for providing the tiles
 * for a given layer, along with its style, within the map.
 */
@SuppressWarnings("unused")
public class MovinTileProvider implements MovinPositioningListener {
    private static final Logger logger = LoggerFactory.getLogger(MovinTileProvider.class);

    private MovinMapStyle style;
    private MovinMapLayer layer;
    private double floor;
    private boolean followFloor;
    private List<MovinFloorChangedListener> floorChangedListeners;
    private MovinTileCache tileCache;


    /**
     * The cache is chosen per style and layer pair; the floor is not part of that choice and is
     * passed with each tile request instead.
     */
    public MovinTileProvider(MovinMapLayer layer, MovinMapStyle style) {
        this.style = style;
        this.layer = layer;
        this.floorChangedListeners = new ArrayList<>();
        this.tileCache = MovinTileCache.getTileCache(style, layer);

        // Calculate floor
        double highestFloorNumber = style.getTileManifest().getMap().getHighestFloorNumber();
        double lowestFloorNumber = style.getTileManifest().getMap().getLowestFloorNumber();
        // Start on floor 0 when the map's floor range includes it, otherwise on the floor nearest
        // 0. For floors -3..-1 that is -1; for floors 2..5 it is 2.
        if (lowestFloorNumber <= 0 && highestFloorNumber >= 0) {
            floor = 0;
        } else if (lowestFloorNumber > 0) {
            floor = lowestFloorNumber;
        } else {
            floor = highestFloorNumber;
        }
    }

    /**
     * @return The current style that this tile provider is using
     */
    public MovinMapStyle getStyle() {
        return style;
    }

    /**
     * @return The current layer that this tile provider is using
     */
    public MovinMapLayer getLayer() {
        return layer;
    }

    /**
     * @return The current floor of the tile provider.
     */
    public double getFloor() {
        return floor;
    }

    /**
     * Changes the floor of the tile provider.
     *
     * @param floor The new floor to use
     */
    public void setFloor(double floor) {
        // Floors are compared with exact double equality. Setting the current floor again returns
        // here and leaves following on.
        if (floor == this.floor) {
            return;
        }

        // A manual floor choice stops following, so position updates do not switch the floor back.
        setFollowFloor(false);

        this.floor = floor;
        notifyFloorChanged();
    }

    /**
     * @return Whether or not the tile provider is configured to follow the floor
     * the user is currently on, according to the positioning engine.
     */
    public boolean getFollowFloor() {
        return followFloor;
    }

    /**
     * Changes whether or not the tile provider should automatically change
     * floor depending on what floor the user is currently on.
     *
     * @param followFloor Whether or not to follow the floor
     */
    public void setFollowFloor(boolean followFloor) {
        if (followFloor == this.followFloor)
            return;

        // The positioning engine lookup may throw. The failure is only logged, and the flag below
        // is still stored, so following can be on without a registered listener.
        MovinPositioner positioner = null;
        try {
            positioner = style.getTileManifest().getMap().getPositioningEngine();
        } catch (Exception ex) {
            logger.debug("Cannot get positioning engine to follow or unfollow floor: {}", ex.getLocalizedMessage());
        }
        if (positioner != null && followFloor) {
            positioner.addPositioningListener(this);
        } else if (positioner != null) {
            positioner.removePositioningListener(this);
        }
        // The early return on an unchanged value means the listener is never added to the
        // positioner twice.
        this.followFloor = followFloor;
    }

    /**
     * Adds a listener that is called when the floor has changed.
     *
     * @param listener The listener to add
     */
    public void addFloorChangedListener(MovinFloorChangedListener listener) {
        if (listener != null) {
            // The list does not check for duplicates, so adding the same listener twice makes it
            // get every change twice.
            floorChangedListeners.add(listener);
            // Notify the listener immediately about the current floor
            listener.floorChanged(this, floor);
        }
    }

    /**
     * Removes a previously added floor changed listener.
     *
     * @param listener The listener to remove
     */
    public void removeFloorChangedListener(MovinFloorChangedListener listener) {
        if (listener != null) {
            floorChangedListeners.remove(listener);
        }
    }

    /**
     * Asynchronously gets the data for a tile.
     *
     * @param xTilePos  The tile x position
     * @param yTilePos  The tile y position
     * @param zoomLevel The zoom level to fetch
     * @param listener  The listener to call once the tile is fetched
     */
    public void getTile(int xTilePos, int yTilePos, int zoomLevel, GetDataListener<byte[]> listener) {
        // The floor is read when the request is made, so the tile belongs to the floor that was
        // current at that moment.
        tileCache.getTile(xTilePos, yTilePos, zoomLevel, floor, listener);
    }


    private void notifyFloorChanged() {
        for (MovinFloorChangedListener listener : floorChangedListeners) {
            listener.floorChanged(this, floor);
        }
    }

    // MovinPositioningListener

    @Override
    public void updatedPosition(FloorPosition floorPosition) {
        if (floor == floorPosition.floor) {
            return;
        }
        // The floor is assigned directly rather than through setFloor, so following stays on.
        floor = floorPosition.floor;
        notifyFloorChanged();
    }

    @Override
    public void initializedPositioningEngine(boolean success, Exception e) {

    }

    @Override
    public void unknownLocation() {

    }
}
