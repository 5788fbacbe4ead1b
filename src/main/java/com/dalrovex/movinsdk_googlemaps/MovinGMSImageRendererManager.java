/*
 * Turns map entities into on-map image renderers and keeps only the ones in view enabled. When the
 * fragment reports a style, map layer or delegate change, reloadEntities fetches entities on a
 * worker thread and detaches the previous entity renderers. It then builds text labels for Text
 * entities and markers for POI entities that pass the delegate and style checks, loading fonts,
 * translations and images asynchronously. A generation counter is bumped at the start of each
 * reload and checked in every callback under the manager's lock, so results from an older reload
 * drop out. Renderers are kept in allRenderers and in a floor-aware spatial index, which
 * updateViewport queries to enable matching renderers up to the SDK's limit and to disable those
 * that left the view.
 */
package com.dalrovex.movinsdk_googlemaps;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;

import com.google.android.gms.maps.model.GroundOverlay;
import com.dalrovex.geojson.GeoAABB;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoPolygon;
import com.dalrovex.geojson.GeoShape;
import com.dalrovex.geojson.GeoSpatialDictionary;
import com.dalrovex.i18n.MovinI18N;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinFont;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinMapLayer;
import com.dalrovex.maps.MovinMapStyle;
import com.dalrovex.maps.MovinEntitySubType;
import com.dalrovex.maps.MovinScaledPOIUrl;
import com.dalrovex.maps.MovinTileProvider;
import com.dalrovex.maps.MovinTileStyleLayer;
import com.dalrovex.maps.MovinTileStyleRule;
import com.dalrovex.maps.MovinTileStyleTextRule;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.movinsdk_googlemaps.structs.Point;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.MutablePair;
import com.dalrovex.utils.ThreadPoolHelper;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Acts as the fragment's listener for map, style, layer and tile provider changes. It also
 * receives imageRendererChanged with a renderer's old and new bounds and floor.
 */
public class MovinGMSImageRendererManager implements MovinGMSMapFragmentListener, ImageRendererListener {

    final static Logger logger = LoggerFactory.getLogger(MovinGMSImageRendererManager.class);

    MovinSupportMapFragment mapFragment;
    MovinGMSImageRendererManagerDelegate delegate;
    /**
     * Indexes renderers by shape and floor so updateViewport only examines those near the
     * viewport. It starts with fixed initial bounds, which didSetMap replaces with bounds derived
     * from each new map.
     */
    GeoSpatialDictionary<MovinGMSImageRenderer> spatialIndex = new GeoSpatialDictionary<>(new GeoAABB(new GeoLatLng(50,5), 10, 10));
    /**
     * Reloads started from setLoadEntities need both the style and the layer. refreshEntities and
     * setDelegate need only the style.
     */
    private MovinMapStyle mapStyle;
    private MovinMapLayer mapLayer;

    /**
     * Holds the last non-null viewport passed to updateViewport, along with the floor and zoom.
     * isInViewport tests renderers against these three values.
     */
    private GeoAABB viewport;
    private double floor;
    private float zoom;
    /**
     * Holds the renderers that are currently enabled. The set is also its own lock, and
     * setRendererVisible caps its size at MovinSDK.getMaxEntitiesInViewport().
     */
    final HashSet<MovinGMSImageRenderer> visibleRenderers = new HashSet<>();
    /**
     * Holds every renderer handed to addRenderer, and every access locks on the set itself. The
     * entity lookup, getRenderers and detachRenderers all read from it.
     */
    HashSet<MovinGMSImageRenderer> allRenderers = new HashSet<>();
    /**
     * When false, the style, layer and delegate callbacks start no reload, and refreshEntities
     * does nothing.
     */
    boolean loadEntitiesEnabled = true;

    // Incremented on every reload; callbacks belonging to an older reload are ignored
    volatile int generation;

    /**
     * Registers on the fragment so that map, style and layer changes arrive through the listener
     * methods below.
     */
    MovinGMSImageRendererManager(MovinSupportMapFragment mapFragment) {
        this.mapFragment = mapFragment;
        mapFragment.addListener(this);
    }

    /**
     * Re-runs a reload with the stored style. Unlike setLoadEntities, it does not require a map
     * layer to be known.
     */
    public void refreshEntities() {
        if (mapStyle != null && loadEntitiesEnabled) {
            reloadEntities(mapStyle);
        }
    }

    /**
     * Looks the renderer up through the overlay's tag. Any other kind of tag, or no tag at all,
     * gives null.
     */
    public MovinGMSImageRenderer getImageRenderer(GroundOverlay gmsOverlay) {
        if (gmsOverlay.getTag() instanceof MovinGMSImageRenderer) {
            return ((MovinGMSImageRenderer)gmsOverlay.getTag());
        } else {
            return null;
        }
    }

    /**
     * Does a linear scan comparing entities with equals, so its cost grows with the number of
     * renderers. Renderers without an entity never match, and if several match, whichever the hash
     * set yields first is returned.
     */
    public MovinGMSImageRenderer getImageRenderer(MovinEntity entity) {

        synchronized (allRenderers) {

            for (MovinGMSImageRenderer r : allRenderers) {
                if (r.getEntity() != null && r.getEntity().equals(entity)) return r;
            }
        }

        return null;

    }

    /**
     * The viewport parameter shadows the field. A null argument keeps the previous viewport,
     * refreshes every visible renderer, and returns before anything is hidden or shown. Otherwise
     * renderers that no longer pass isInViewport are disabled first, so their slots are freed
     * before new ones are taken from the spatial index.
     */
    final void updateViewport(GeoAABB viewport, float zoom, double floor) {
        if (viewport != null) this.viewport = viewport;
        this.floor = floor;
        this.zoom = zoom;

        // Both lists are filled under the lock and processed after it is released. This way the
        // set is not iterated while renderers refresh or while setRendererVisible changes it.
        final List<MovinGMSImageRenderer> toRemove = new ArrayList<>();
        final List<MovinGMSImageRenderer> toUpdate = new ArrayList<>();
        synchronized (visibleRenderers) {
            for (MovinGMSImageRenderer r : visibleRenderers) {
                if (viewport == null || isInViewport(r)) {
                    toUpdate.add(r);
                } else {
                    toRemove.add(r);
                }
            }
        }

        for (MovinGMSImageRenderer r : toUpdate) {
            r.refreshOverlay();
        }

        if (viewport == null) return;

        for (MovinGMSImageRenderer r : toRemove) {
            setRendererVisible(r, false);
        }

        // The index query narrows only by area and floor, so isInViewport still applies the zoom
        // limits and the exact bounds test. Renderers that are already visible return true and do
        // not stop the loop. The first refusal means the cap is full, so the remaining candidates
        // are skipped.
        for (MovinGMSImageRenderer r : spatialIndex.query(viewport, floor)) {
            if (isInViewport(r))
                if (!setRendererVisible(r, true)) {
                    logger.info("Stopping setImageRendererVisible because the maximum amount of visible renderers has been met");
                    break;
                }
        }
    }

    /**
     * Reports the flag only and starts no loading.
     */
    public boolean loadEntities() {
        return loadEntitiesEnabled;
    }

    /**
     * A repeated call with the same value does nothing. A change acts only once both style and
     * layer are known: enabling reloads, and disabling detaches entity renderers while keeping the
     * stored style.
     */
    public void setLoadEntities(boolean loadEntities) {
        if (loadEntitiesEnabled == loadEntities) return;
        loadEntitiesEnabled = loadEntities;

        if (mapStyle == null || mapLayer == null) return;

        if (loadEntities) {
            reloadEntities(mapStyle);
        } else {
            detachRenderers();
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while reloads add or detach
     * renderers.
     */
    public List<MovinGMSImageRenderer> getRenderers() {
        synchronized (allRenderers) {
            return new ArrayList<>(allRenderers);
        }
    }

    public MovinGMSImageRendererManagerDelegate getDelegate() {
        return delegate;
    }

    /**
     * Reloads when a style is known, so that the new delegate's shouldRenderEntity filter is
     * applied and the delegate receives didLoadImageRenderers for the result.
     */
    public void setDelegate(MovinGMSImageRendererManagerDelegate delegate) {
        this.delegate = delegate;
        if (mapStyle != null && loadEntitiesEnabled) {
            reloadEntities(mapStyle);
        }
    }

    /**
     * Always records the renderer in allRenderers, where a duplicate has no effect. It indexes the
     * renderer spatially only when it reports bounds. A false return means updateViewport's index
     * query will never find it.
     */
    final boolean addRenderer(MovinGMSImageRenderer renderer) {

        synchronized (allRenderers) {
            allRenderers.add(renderer);
        }

        GeoShape bounds = renderer.getBoundsForSpatialDictionary();
        if (bounds == null) return false;
        spatialIndex.add(renderer, bounds, renderer.getFloor());
        return true;
    }

    /**
     * Returns false only when a show request is refused because the visible set is full. Showing a
     * renderer that is already visible does nothing and returns true. The overlay is refreshed
     * only when a renderer goes from disabled to enabled. Hiding always disables the renderer,
     * even one that was not in the set.
     */
    private boolean setRendererVisible(MovinGMSImageRenderer renderer, boolean visible) {

        synchronized (visibleRenderers) {
            if (visible) {
                if (visibleRenderers.contains(renderer)) return true;
                if (visibleRenderers.size() >= MovinSDK.getMaxEntitiesInViewport()) return false;
                visibleRenderers.add(renderer);
                if (!renderer.enabled) {
                    renderer.setEnabled(true);
                    renderer.refreshOverlay();
                }
            } else {
                visibleRenderers.remove(renderer);
                renderer.setEnabled(false);
            }
            return true;
        }
    }

    /**
     * A negative zoom limit means no limit, and reloadEntities stores -1 when a rule has none. For
     * example, with min 17 and max -1, zoom 16.5 fails and zoom 18 passes. The floor must equal
     * the current floor exactly, and the bounding box must intersect the stored viewport, so
     * nothing passes before the first non-null viewport arrives.
     */
    final boolean isInViewport(MovinGMSImageRenderer renderer) {

        GeoShape bounds = renderer.getBounds();

        return viewport != null
                && bounds != null
                && (renderer.getMinZoomLevel() < 0 || renderer.getMinZoomLevel() <= zoom)
                && (renderer.getMaxZoomLevel() < 0 || renderer.getMaxZoomLevel() >= zoom)
                && renderer.getFloor() == floor
                && bounds.getBoundingBox().intersects(viewport);
    }

    /**
     * Runs on the shared thread pool. The generation is taken when the task runs, not when it is
     * queued. Entities are requested only for the subtypes named by the style's tile layers, with
     * the count set to Integer.MAX_VALUE.
     */
    private void reloadEntities(final MovinMapStyle style) {

        ThreadPoolHelper.threadPool.execute(new Runnable() {

            @Override
            public void run() {

                final int myGeneration;

                // Taking the manager's lock orders this increment with the callbacks, which
                // compare generations while holding the same lock.
                synchronized (MovinGMSImageRendererManager.this) {
                    myGeneration = ++generation;
                }

                final List<MovinEntitySubType> subTypes = new ArrayList<>();
                for (MovinTileStyleLayer s : style.getTileLayers()) {
                    if (s.getSubType() != null) {
                        subTypes.add(s.getSubType());
                    }
                }

                MovinSDK.getEntity(subTypes, null, null, Integer.MAX_VALUE, new GetDataListener<List<MovinEntity>>() {
                    @Override
                    public final void onGetData(final List<MovinEntity> entities, Exception exception) {

                        // The whole result is handled under the manager's lock. Font, translation
                        // and image callbacks take the same lock, so any that arrive on another
                        // thread wait until every entity is processed and the completion state
                        // below is set.
                        synchronized (MovinGMSImageRendererManager.this) {

                            if (myGeneration != generation) return;

                            // Previous entity renderers are detached even when the request failed,
                            // so an error leaves an empty set rather than renderers from an older
                            // reload.
                            detachRenderers();

                            if (exception != null) {
                                logger.error("Error getting entities: {}", exception.getLocalizedMessage());
                                return;
                            }

                            // first: all entities have been processed, second: number of pending image loads
                            final MutablePair<Boolean, Integer> pair = new MutablePair<Boolean, Integer>(false, 0);
                            // Runs just before each asynchronous font or image load starts, while
                            // decrement runs once that load finishes, so second counts the loads
                            // still outstanding.
                            final Runnable increment = new Runnable() {
                                @Override
                                public void run() {
                                    synchronized(pair) {
                                        pair.second += 1;
                                    }
                                }
                            };
                            // Notifies only when the last pending load finishes after the loop has
                            // set first. A load that completes on this thread during the loop
                            // finds first still false and leaves the report to the check after the
                            // loop.
                            final Runnable decrement = new Runnable() {
                                @Override
                                public void run() {
                                    synchronized(pair) {
                                        pair.second -= 1;
                                        if (pair.second == 0 && pair.first && delegate != null) {
                                            delegate.didLoadImageRenderers(MovinGMSImageRendererManager.this);
                                        }
                                    }
                                }
                            };

                            for (final MovinEntity entity : entities) {

                                // Check again for breaking in case the generation has changed
                                if (myGeneration != generation) return;

                                // Base types are matched ignoring case. Entities of any other base
                                // type get no renderer.
                                if (entity.getSubType().getBaseType().equalsIgnoreCase("Text")) {

                                    if (!(entity.getGeometry() instanceof GeoPolygon)) {
                                        logger.debug("Skipping Text entity; geometry is not a polygon.");
                                        continue;
                                    }

                                    // The delegate can veto individual entities, and with no
                                    // delegate every entity passes.
                                    if (delegate != null && !delegate.shouldRenderEntity(MovinGMSImageRendererManager.this, entity))
                                        continue;

                                    // Only the first rule of the subtype's layer is used. A
                                    // missing layer, an empty rule list or a pre-rendered rule
                                    // produces no label.
                                    MovinTileStyleLayer layer = style.getTileLayerForSubType(entity.getSubType());
                                    if (layer == null) continue;
                                    MovinTileStyleRule rule = layer.getRules().size() > 0 ? layer.getRules().get(0) : null;
                                    if (rule == null || rule.isPreRendered()) continue;

                                    // Any other kind of rule on a Text layer creates nothing.
                                    if (rule instanceof MovinTileStyleTextRule) {

                                        final MovinTileStyleTextRule textRule = (MovinTileStyleTextRule)rule;
                                        {
                                            // The centre is the mean of the first four
                                            // intersection points, so the polygon must provide at
                                            // least four. For example, (0,0), (0,2), (2,2) and
                                            // (2,0) average to (1,1).
                                            List<GeoLatLng> points = entity.getGeometry().getPointsForIntersect();
                                            double lat = 0;
                                            double lng = 0;
                                            for (int i = 0; i < 4; i++) {
                                                lat += points.get(i).lat;
                                                lng += points.get(i).lng;
                                            }
                                            GeoLatLng center = new GeoLatLng(lat/4, lng/4);

                                            // The rotation property is read as radians and
                                            // converted to degrees. A missing value gives 0, and
                                            // 1.5708 becomes about 90.
                                            final MovinGMSLabel label = new MovinGMSLabel(mapFragment, center, entity.getFloor(), (float) (Math.toDegrees(entity.getProperties().optDouble("rotation", 0))), entity.getGeometry());

                                            // The label stays suspended until the pending count
                                            // below reaches zero; the last finishing load then
                                            // resumes it and calls loadImage.
                                            label.setRenderingSuspended(true);
                                            label.entity = entity;

                                            // Number of pending loads for this label: the font, plus the translation if any
                                            final MutablePair<Integer, Object> textLabelLoadingPair = new MutablePair<Integer, Object>(1, null);

                                            // Without a text property the entity name is shown.
                                            // With one, a missing property gives empty text.
                                            label.setText(textRule.getTextProperty() == null
                                                    ? entity.getName()
                                                    : entity.getProperties().optString(textRule.getTextProperty(), ""));

                                            // A non-empty key adds a translation download. On
                                            // success the translation replaces the text set above,
                                            // and on failure that text stays.
                                            String translationKey = textRule.getTranslationKeyProperty() == null
                                                    ? ""
                                                    : entity.getProperties().optString(textRule.getTranslationKeyProperty(), "");
                                            if (translationKey.length() > 0) {

                                                try {
                                                    final MovinI18N i18n = MovinSDK.getInternationalization();
                                                    // The count is raised before the download starts, so
                                                    // the font callback cannot bring it to zero while
                                                    // the translation is still outstanding.
                                                    textLabelLoadingPair.first += 1;
                                                    i18n.downloadMapTranslations(entity.getBuilding().getMap(), new SuccessListener() {
                                                        @Override
                                                        public final void onResult(boolean success, Exception error) {

                                                            synchronized(MovinGMSImageRendererManager.this) {

                                                                if (myGeneration != generation) return;

                                                                if (success) {
                                                                    label.setText(i18n.translate(translationKey, null));
                                                                } else {
                                                                    logger.error("Error downloading translation for translating label: {}", error.getLocalizedMessage());
                                                                }

                                                                // Whichever of font and translation finishes last
                                                                // resumes the label and releases the single outer
                                                                // pending load taken for it.
                                                                synchronized (textLabelLoadingPair) {
                                                                    textLabelLoadingPair.first -= 1;
                                                                    if (textLabelLoadingPair.first == 0) {
                                                                        label.setRenderingSuspended(false);
                                                                        label.loadImage();
                                                                        decrement.run();
                                                                    }
                                                                }

                                                            }

                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    logger.error("Error getting internationalization: {}", e.getLocalizedMessage());
                                                    logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
                                                }
                                            }

                                            label.setTextColor(textRule.getFillColor());
                                            label.setRotation(textRule.getRotationType());
                                            label.setScaling(textRule.getScalingType());
                                            label.setFixedZoomLevel(textRule.getFixedZoomLevel());
                                            label.setOpacity(textRule.getOpacity());
                                            label.setZIndex(mapFragment.getMovinDefaultLabelZIndex());
                                            label.setClickable(true);
                                            // Missing zoom limits become -1, which isInViewport
                                            // treats as no limit.
                                            label.setMinZoomLevel(textRule.getMinZoom() == null ? -1: textRule.getMinZoom());
                                            label.setMaxZoomLevel(textRule.getMaxZoom() == null ? -1 : textRule.getMaxZoom());

                                            if (textRule.hasTextHalo()) {
                                                label.setTextHaloColor(textRule.getTextHaloColor());
                                                label.setTextHaloWidth(textRule.getTextHaloWidth());
                                            } else {
                                                // No halo is expressed as a halo width of 0.
                                                label.setTextHaloWidth(0);
                                            }

                                            // One outer pending load is taken per label, no matter
                                            // how many inner loads it waits on.
                                            increment.run();
                                            textRule.getFontFamily().getTypeface(new GetDataListener<MovinFont>() {

                                                @Override
                                                public final void onGetData(MovinFont font, Exception exception) {

                                                    synchronized (MovinGMSImageRendererManager.this) {

                                                        if (myGeneration != generation) return;

                                                        // The bold and italic flags pick the typeface style.
                                                        // With neither flag, the family's typeface is used
                                                        // unchanged.
                                                        Typeface typeface = font.getFontStyle();
                                                        if (textRule.isBold() && !textRule.isItalics())
                                                            typeface = Typeface.create(typeface, Typeface.BOLD);
                                                        else if (textRule.isBold() && textRule.isItalics())
                                                            typeface = Typeface.create(typeface, Typeface.BOLD_ITALIC);
                                                        else if (!textRule.isBold() && textRule.isItalics())
                                                            typeface = Typeface.create(typeface, Typeface.ITALIC);
                                                        label.setFont(new MovinFont(typeface, textRule.getFontSize()));

                                                        // Same countdown as in the translation callback.
                                                        // With no translation key, the font alone takes it
                                                        // from 1 to 0.
                                                        synchronized (textLabelLoadingPair) {
                                                            textLabelLoadingPair.first -= 1;
                                                            if (textLabelLoadingPair.first == 0) {
                                                                label.setRenderingSuspended(false);
                                                                label.loadImage();
                                                                decrement.run();
                                                            }
                                                        }

                                                    }

                                                }

                                            });
                                        }

                                    }

                                } else if (entity.getSubType().getBaseType().equalsIgnoreCase("POI")) {

                                    // POIs need a point geometry, which also gives the marker's
                                    // position.
                                    if (!(entity.getGeometry() instanceof GeoLatLng)) {
                                        logger.debug("Skipping POI entity; geometry is not a point.");
                                        continue;
                                    }

                                    // Uses the same delegate veto and first-rule lookup as Text
                                    // entities.
                                    if (delegate != null && !delegate.shouldRenderEntity(MovinGMSImageRendererManager.this, entity))
                                        continue;

                                    MovinTileStyleLayer layer = style.getTileLayerForSubType(entity.getSubType());
                                    if (layer == null) continue;
                                    MovinTileStyleRule rule = layer.getRules().size() > 0 ? layer.getRules().get(0) : null;
                                    if (rule == null || rule.isPreRendered()) continue;

                                    {
                                        // The rotation property is handled as for labels,
                                        // converting radians to degrees.
                                        final MovinGMSMarker marker = new MovinGMSMarker(mapFragment, (GeoLatLng) entity.getGeometry(), entity.getFloor(), (float) (Math.toDegrees(entity.getProperties().optDouble("rotation", 0))));

                                        // The marker stays suspended until an image is set. A
                                        // missing URL or a null image clears its map fragment
                                        // instead.
                                        marker.setRenderingSuspended(true);
                                        marker.entity = entity;

                                        marker.setOpacity(rule.getOpacity());
                                        marker.setZIndex(mapFragment.getMovinDefaultMarkerZIndex());
                                        marker.setClickable(true);

                                        marker.setMinZoomLevel(rule.getMinZoom() == null ? -1 : rule.getMinZoom());
                                        marker.setMaxZoomLevel(rule.getMaxZoom() == null ? -1 : rule.getMaxZoom());

                                        marker.setRotation(rule.getRotationType());
                                        marker.setScaling(rule.getScalingType());
                                        marker.setFixedZoomLevel(rule.getFixedZoomLevel());

                                        // The subtype's anchor, when present, is converted with
                                        // Point.fromImagePoint.
                                        if (entity.getSubType().getPoiAnchor() != null)
                                            marker.setAnchor(Point.fromImagePoint(entity.getSubType().getPoiAnchor()));

                                        if (entity.getSubType().hasScaledPois()) {

                                            // Get scaled poi for current resolution
                                            double diff = 1000;
                                            double screenScale = MovinSDK.getContext().getResources().getDisplayMetrics().density;
                                            MovinScaledPOIUrl resUrl = null;
                                            double bestScale = 0;

                                            // Here diff holds the scale chosen so far. The first
                                            // URL that is not null is taken, and later ones
                                            // replace it only if strictly closer to the density,
                                            // or equally close with a larger scale. An exact match
                                            // stops the search. Example: density 2.0 with scales
                                            // 1.0, 3.0, 1.5 picks 1.0, then 3.0 (a tie, but
                                            // larger), then 1.5 (0.5 away).
                                            for (MovinScaledPOIUrl u : entity.getSubType().getScaledPoiUrls()) {

                                                if (u.getUrl() == null) continue;

                                                if (resUrl != null) {

                                                    if ((Math.abs(u.getScale() - screenScale) >= Math.abs(diff - screenScale))
                                                            && (Math.abs(u.getScale() - screenScale) != Math.abs(diff - screenScale) || u.getScale() <= diff))
                                                        continue;
                                                }

                                                diff = u.getScale();
                                                bestScale = u.getScale();
                                                resUrl = u;

                                                if (diff == screenScale) break;
                                            }

                                            // No usable URL means no image, so the marker is
                                            // detached at once.
                                            if (resUrl != null) {

                                                final double myScale = bestScale;
                                                increment.run();
                                                resUrl.getImage(new GetDataListener<Bitmap>() {
                                                    @Override
                                                    public final void onGetData(Bitmap image, Exception exception) {

                                                        synchronized (MovinGMSImageRendererManager.this) {

                                                            if (myGeneration != generation) return;

                                                            // A null image detaches the marker, and the pending
                                                            // load is released in either case.
                                                            if (image != null) {
                                                                // The image scale is 2 divided by the file's scale,
                                                                // so a 2.0 image gets 1.0 and a 1.5 image about
                                                                // 1.33.
                                                                marker.setImageScale(2.0 / myScale);
                                                                marker.setImage(image);
                                                                marker.setRenderingSuspended(false);
                                                                marker.loadImage();
                                                            } else {
                                                                marker.setMapFragment(null);
                                                            }

                                                            decrement.run();
                                                        }

                                                    }
                                                });

                                            } else {
                                                marker.setMapFragment(null);
                                            }

                                        } else if (entity.getSubType().getPoiUrl() != null) {

                                            // The single unscaled image is used when the subtype
                                            // has no scaled set.
                                            increment.run();
                                            entity.getSubType().getPoiImage(new GetDataListener<Bitmap>() {
                                                @Override
                                                public final void onGetData(Bitmap image, Exception exception) {

                                                    synchronized (MovinGMSImageRendererManager.this) {

                                                        if (myGeneration != generation) return;

                                                        if (image != null) {
                                                            marker.setImage(image);
                                                            marker.setRenderingSuspended(false);
                                                            marker.loadImage();
                                                        } else {
                                                            marker.setMapFragment(null);
                                                        }

                                                        decrement.run();
                                                    }

                                                }
                                            });

                                        } else {

                                            // With neither a scaled nor a plain image URL, the
                                            // marker is detached.
                                            marker.setMapFragment(null);
                                        }

                                    }
                                }
                            }

                            // Runs after the loop with first still false. If no loads are pending,
                            // including loads that already finished on this thread, the delegate
                            // hears now. Otherwise setting first hands the notification to the
                            // last decrement.
                            synchronized (pair) {

                                if (pair.second == 0) {

                                    if (delegate != null) {
                                        delegate.didLoadImageRenderers(MovinGMSImageRendererManager.this);
                                    }

                                } else {
                                    pair.first = true;
                                }

                            }

                            // Requested after every entity of this generation has been handled,
                            // while images may still be loading.
                            mapFragment.updateRendererViewport(true);

                        }

                    }
                });

            }
        });
    }

    /**
     * Copies the set under its lock and detaches outside it, so the set is not iterated while
     * setMapFragment runs. Renderers without an entity stay attached.
     */
    final void detachRenderers() {

        List<MovinGMSImageRenderer> renderers;
        synchronized (allRenderers) {

            renderers = new ArrayList<>();
            renderers.addAll(allRenderers);
        }

        for (MovinGMSImageRenderer r : renderers) {
            if (r.getEntity() != null) {
                r.setMapFragment(null);
            }
        }
    }

    /**
     * If the derived bounds equal the current index bounds, nothing is rebuilt. Otherwise every
     * indexed renderer is re-added with its current bounds and floor, for example into a 0.03 by
     * 0.06 box for a map 0.01 by 0.02 in size. A null map leaves the index unchanged.
     */
    @Override
    public void didSetMap(MovinSupportMapFragment fragment, MovinMap map) {

        if (map != null) {

            // Rebuild spatialIndex for the new map bounds, widened and heightened three times

            GeoAABB aabb = new GeoAABB(map.getGeometry().getBoundingBox().getOrigin(), 3*map.getGeometry().getBoundingBox().getWidth(), 3*map.getGeometry().getBoundingBox().getHeight());

            if (aabb.isEqualToGeoAABB(spatialIndex.getBounds())) return;

            GeoSpatialDictionary<MovinGMSImageRenderer> newIndex = new GeoSpatialDictionary<>(aabb);
            for (MovinGMSImageRenderer r : spatialIndex.getAll()) {
                newIndex.add(r, r.getBounds(), r.getFloor());
            }
            spatialIndex = newIndex;

        }
    }

    /**
     * Does nothing until a map layer is known, or while entities are not loaded. The first style
     * reloads entities, and a style that is cleared or belongs to a different map than the layer
     * only detaches renderers. Otherwise entities are reloaded. The new style is stored in every
     * case.
     */
    @Override
    public void didSetMapStyle(MovinSupportMapFragment fragment, MovinMapStyle style) {

        // Styles are compared by reference, so passing the same instance again changes nothing.
        // Maps are also compared by reference, through each tile manifest.
        if (this.mapStyle == style) return;

        if (mapLayer != null && loadEntitiesEnabled) {

            if (this.mapStyle == null) {

                reloadEntities(style);

            } else if (style == null || mapLayer.getTileManifest().getMap() != style.getTileManifest().getMap()) {

                detachRenderers();

            } else {

                reloadEntities(style);
            }
        }

        // The style is stored even when no reload ran, so a later didSetMapLayer or
        // setLoadEntities(true) reloads with it.
        this.mapStyle = style;
    }

    /**
     * Tile provider changes need no action here.
     */
    @Override
    public void didSetTileProvider(MovinSupportMapFragment fragment, MovinTileProvider tileProvider) {

    }

    /**
     * Mirrors didSetMapStyle with the roles swapped. Nothing happens until a style is known or
     * while loading is disabled. The first layer reloads with the stored style; a null layer, or
     * one whose manifest map differs by reference from the style's, only detaches; any other
     * change reloads. The layer is stored unless the same instance was passed again.
     */
    @Override
    public void didSetMapLayer(MovinSupportMapFragment fragment, MovinMapLayer mapLayer) {

        if (this.mapLayer == mapLayer) return;

        if (mapStyle != null && loadEntitiesEnabled) {

            if (this.mapLayer == null) {

                reloadEntities(mapStyle);

            } else if (mapLayer == null || mapStyle.getTileManifest().getMap() != mapLayer.getTileManifest().getMap()) {

                detachRenderers();

            } else {

                reloadEntities(mapStyle);
            }
        }

        this.mapLayer = mapLayer;
    }

    /**
     * Visibility is corrected first: a renderer that moved into view is shown, subject to the cap,
     * and a refusal is ignored here, while one that left is hidden. The index entry under the old
     * bounds and floor is then removed. When new bounds exist, addRenderer re-indexes the renderer
     * using getBoundsForSpatialDictionary and its current floor rather than the passed newBounds.
     */
    @Override
    public void imageRendererChanged(MovinGMSImageRenderer r, GeoShape oldBounds, double oldFloor, GeoShape newBounds, double newFloor) {
        boolean shouldBeVisible = isInViewport(r);
        boolean isVisible;
        synchronized (visibleRenderers) {
            isVisible = visibleRenderers.contains(r);
        }
        if (shouldBeVisible != isVisible) {
            setRendererVisible(r, shouldBeVisible);
        }

        if (oldBounds != null) {
            spatialIndex.remove(r, oldBounds, oldFloor);
        }
        if (newBounds != null) {
            addRenderer(r);
        }
    }
}
