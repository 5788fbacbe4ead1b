/*
 * Fetches a route from a remote service and turns it into a MovinRoute with instructions. route()
 * checks the waypoints, waits for the map data download, builds the route URL and sends the
 * request. The result comes back on receivedResponse or receivedException. A PendingRequest,
 * passed as the request tag, carries the caller's listener, instruction tags and route tag across
 * that asynchronous step. Parsed routes go through the shared RouteInstructionBuilder before they
 * reach the listener.
 */
package com.dalrovex.routing;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.caching.MovinCacheProtocol;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.utils.UrlFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class RemoteRouteCalculator extends BaseRouter implements APIRequestDelegate {

  private MovinMap map;
  private APIRequest apiRequest;
  RouteInstructionBuilder instructionBuilder;

  RemoteRouteCalculator(MovinMap map) {
    this.map = map;
    // Every request uses the do-not-cache protocol and expects JSON, with this object as the
    // delegate for both success and failure.
    this.apiRequest = new APIRequest(MovinCacheProtocol.doNotCache(), this, APIRequest.ResponseType.JSON);
    this.instructionBuilder = new RouteInstructionBuilder(map);
  }

  @Override
  final void route(final List<FloorPosition> positions, final List<String> tags, final boolean accessible, final Object tag, final GetDataListener<MovinRoute> listener) {
    // A null listener returns silently. Fewer than two positions reports an error to the listener
    // and sends no request.
    if (positions.size() < 2 || listener == null) {
      if (listener != null) {
        listener.onGetData(null, new Exception("Too few waypoints"));
      }
      return;
    }

    // The URL is built only after map data has downloaded. On failure the download error goes to
    // the listener and no request is made.
    map.downloadMapData(new SuccessListener() {
      @Override
      public final void onResult(final boolean success, final Exception error) {
        if (!success) {
          listener.onGetData(null, error);
          return;
        }

        String url;
        FloorPosition start = positions.get(0);
        FloorPosition end = positions.get(positions.size() - 1);
        List<FloorPosition> waypoints = new ArrayList<>();

        // Only the inner positions become waypoints. For example, with four positions, index 0 is
        // the start, index 3 is the end, and indexes 1 and 2 are waypoints.
        for (int i = 1; i < positions.size() - 1; i++) {
          waypoints.add(positions.get(i));
        }

        url = UrlFactory.getRouteUrl(start, end, waypoints, accessible);

        // The PendingRequest rides along as the request tag, so the callbacks can find the
        // listener, tags and caller tag again.
        final PendingRequest pendingRequest = new PendingRequest(listener, tags, tag);
        apiRequest.request(url, null, pendingRequest);
      }
    });
  }

  @Override
  public boolean receivedResponse(final Object data, final boolean isCached, final APIRequest request, final Object tag) {
    // The cast relies on route() always passing a PendingRequest as the tag.
    final PendingRequest pendingRequest = (PendingRequest) tag;

    final JSONObject jsonData = (JSONObject) data;
    MovinRoute movinRoute;

    try {
      movinRoute = new MovinRoute(jsonData);
    } catch (JSONException e) {
      logger.error("Could not create MovinRoute from jsonData: {}", e.getLocalizedMessage());
      // A parse failure goes through receivedException, so the listener gets an
      // APIRequestException of the JSON error type.
      receivedException(new APIRequestException("Could not create MovinRoute from jsonData: " + e.getLocalizedMessage(), APIRequestException.APIRequestErrorTypeJson), request, tag);
      return false;
    }

    // The tag is set before building instructions because buildInstructions copies it onto the new
    // route it returns.
    movinRoute.tag = pendingRequest.tag;

    movinRoute = instructionBuilder.buildInstructions(movinRoute, pendingRequest.tags);
    pendingRequest.listener.onGetData(movinRoute, null);
    return false;
  }

  @Override
  public void receivedException(final APIRequestException apiRequestException, final APIRequest apiRequest, final Object tag) {
    final PendingRequest pendingRequest = (PendingRequest) tag;
    pendingRequest.listener.onGetData(null, apiRequestException);
  }

  private static final Logger logger = LoggerFactory.getLogger(RemoteRouteCalculator.class);

  private final class PendingRequest {
    public GetDataListener<MovinRoute> listener;
    public List<String> tags;
    public Object tag;

    public PendingRequest(final GetDataListener<MovinRoute> listener, final List<String> tags, final Object tag) {
      this.listener = listener;
      this.tags = tags;
      this.tag = tag;
    }
  }

}
