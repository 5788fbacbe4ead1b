/*
 * Front end for route requests on one map. The constructor starts translation downloads and sets a
 * remote calculator as the router. When routing data may be cached, it also initializes an offline
 * router in the background and swaps it in once ready, so requests made before then go to the
 * remote one. Every getRoute overload ends in the seven-argument form, which waits for routing
 * translations, builds the waypoint list and hands it to whichever router is current.
 */
package com.dalrovex.routing;

import com.dalrovex.i18n.MovinI18N;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MovinRoutingManager {
    private static final Logger logger = LoggerFactory.getLogger(MovinRoutingManager.class);

    MovinMap map;
    BaseRouter router;
    MovinI18N internationalization;

    public MovinMap getMap() {
        return map;
    }

	public MovinRoutingManager(MovinMap map) {
        internationalization = MovinSDK.getInternationalization();
        // These calls pass a null listener, so nothing here waits for their results.
        internationalization.downloadRoutingTranslations(null);
        internationalization.downloadMapTranslations(map, null);

		this.map = map;
        router = new RemoteRouteCalculator(map);
        final OfflineRouter offlineRouter = new OfflineRouter(map);

        // Offline routing downloads and keeps map data, so it is set up only when the cache
        // protocol for routing allows caching.
        if (MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_ROUTING).allowCaching()) {
            logger.info("Start initializing offline routing.");
            offlineRouter.initialize(new SuccessListener() {
                public final void onResult(boolean success, Exception e) {
                    if (success) {
                        logger.debug("Offline routing is now available.");
                        // Replaces the router field from the callback. The remote calculator stays
                        // in use if initialization fails.
                        MovinRoutingManager.this.router = offlineRouter;
                    } else {
                        logger.error("Failed initializing offline routing: {}", e.getLocalizedMessage());
                    }
                }
            });
        } else {
            logger.info("Cache protocol prevents offline routing.");
        }
	}

    public void getRoute(FloorPosition from, FloorPosition to, List<String> features, GetDataListener<MovinRoute> listener) {
        // Defaults: no via points, not accessible, no tag.
        getRoute(from, to, null, features, false, null, listener);
    }

	public void getRoute(FloorPosition from, FloorPosition to, List<String> features, boolean accessible, GetDataListener<MovinRoute> listener) {
        getRoute(from, to, null, features, accessible, null, listener);
    }

    public void getRoute(FloorPosition from, FloorPosition to, List<FloorPosition> via, List<String> features, GetDataListener<MovinRoute> listener) {
        getRoute(from, to, via, features, false, null, listener);
    }

    public void getRoute(FloorPosition from, FloorPosition to, List<FloorPosition> via, List<String> features, boolean accessible, GetDataListener<MovinRoute> listener) {
        getRoute(from, to, via, features, accessible, null, listener);
    }

    public void getRoute(final FloorPosition from, final FloorPosition to, final List<FloorPosition> via, final List<String> features, final boolean accessible, final Object tag, final GetDataListener<MovinRoute> listener) {
        // Routing starts only from this callback. A failed translation download therefore fails
        // the request with that error, and no route is computed.
        internationalization.downloadRoutingTranslations(new SuccessListener() {
            public void onResult(boolean success, Exception e) {
                if (success) {
                    // The order is from, then each via point in list order, then to. With two via
                    // points, the router gets four waypoints.
                    List<FloorPosition> waypoints = new ArrayList<FloorPosition>();
                    waypoints.add(from);
                    if (via != null) {
                        waypoints.addAll(via);
                    }
                    waypoints.add(to);

                    MovinRoutingManager.this.router.route(waypoints, features, accessible, tag, listener);
                } else {
                    listener.onGetData(null, e);
                }
            }
        });
    }

    /**
     * Same as the first overload, but the tag is passed on to the router.
     */
    public void getRoute(FloorPosition from, FloorPosition to, List<String> features, Object tag, GetDataListener<MovinRoute> listener) {
        getRoute(from, to, null, features, false, tag, listener);
    }
}
