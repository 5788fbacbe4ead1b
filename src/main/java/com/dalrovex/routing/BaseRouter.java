/*
 * Routing contract: waypoints, features, accessibility and a tag go in; the route or an error goes
 * to the listener.
 */
package com.dalrovex.routing;

import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.GetDataListener;

import java.util.List;

abstract class BaseRouter {
    abstract void route(List<FloorPosition> waypoints, List<String> features, boolean accessible, Object tag, GetDataListener<MovinRoute> listener);
}
