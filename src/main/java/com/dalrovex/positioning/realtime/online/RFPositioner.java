package com.dalrovex.positioning.realtime.online;

import android.util.Log;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.caching.MovinCacheProtocol;
import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.positioning.MovinPositioner;
import com.dalrovex.positioning.MovinPositioningListener;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.scanner.MovinBeaconScannerListener;
import com.dalrovex.scanner.MovinRangedBeacon;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.UrlFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.List;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rf positioner implementation and extension of parent MovinPositioner class.
 */
public class RFPositioner extends MovinPositioner
        implements APIRequestDelegate,
        MovinPositioningListener,
        MovinBeaconScannerListener {
    private MovinBeaconScanner beaconScanner;
    private MovinMap map;
    private APIRequest positionRequest;
    private FloorPosition currentPosition;
    private static final Logger logger = LoggerFactory.getLogger(RFPositioner.class);
    private boolean unknownLocationReported = false;
    private long lastPositionTime;
    /**
     * In milliseconds. It is both the polling period and the silence after which an unknown
     * location is reported.
     */
    private static final int unknownLocationPollIntervall = 5000;
    private TimerTask unknownLocationTimer;

    /**
     * Creates a RFPositioner with a {@link MovinMap} and a {@link MovinBeaconScanner}.
     *
     * @param map           The {@link MovinMap}.
     * @param beaconScanner The {@link MovinBeaconScanner}.
     */
    public RFPositioner(MovinMap map, MovinBeaconScanner beaconScanner) {
        super();

        this.map = map;
        this.beaconScanner = beaconScanner;
        positionRequest = new APIRequest(MovinCacheProtocol.doNotCache(), this);
        positionRequest.setResponseType(APIRequest.ResponseType.JSON);
    }

    /**
     * Sets the MovinPositioner.
     *
     * @param positioner The MovinPositioner.
     */
    public void setMovinPositioner(MovinPositioner positioner) {
        positioner.addPositioningListener(this);
    }

    /**
     * Starts the beacon scanner and checks for unknown location with {@link #unknownLocationPollIntervall}.
     */
    @Override
    public void onStart() {
        // Resetting lastPositionTime makes the unknown-location countdown start now and not at
        // some earlier run.
        logger.verbose("Starting RFPositioner.");
        unknownLocationReported = false;
        lastPositionTime = TimingProvider.getInstance().getTime();
        createCheckTask();
        TimingProvider.getInstance().setTimeout(unknownLocationPollIntervall, unknownLocationTimer);
        beaconScanner.start(this);
    }

    /**
     * Stops the beacon scanner.
     */
    @Override
    public void onStop() {
        logger.debug("RFPositioner will stop the beacon scanner.");

        // Unscheduling stops the check chain. The task also ends itself when it runs after a stop.
        if (unknownLocationTimer != null) {
            TimingProvider.getInstance().unsetTimerTask(unknownLocationTimer);
            unknownLocationTimer = null;
        }

        beaconScanner.stop(this);
    }

    /**
     * Creates a check unknown location task.
     */
    private void createCheckTask() {
        // Each run builds a fresh task before rescheduling, because a java.util.TimerTask instance
        // cannot be scheduled a second time.
        unknownLocationTimer = new TimerTask() {
            @Override
            public void run() {

                if (!started()) {
                    logger.verbose("Cannot check unknown location, the RFPositioner is not started");
                    return;
                }

                createCheckTask();

                // Unknown location is reported once per silence. After that the check only polls
                // at the full interval until receivedResponse clears the flag.
                if (unknownLocationReported) {
                    TimingProvider.getInstance().setTimeout(unknownLocationPollIntervall, unknownLocationTimer);
                    return;
                }

                // If the last position came 3200 ms ago, the next check runs in 5000 - 3200 = 1800
                // ms, exactly when the silence would reach the limit.
                int timeSinceLastPosition = (int) (TimingProvider.getInstance().getTime() - lastPositionTime);

                if (timeSinceLastPosition >= unknownLocationPollIntervall) {
                    unknownLocationReported = true;
                    callUnknownLocationEventListeners();
                    TimingProvider.getInstance().setTimeout(unknownLocationPollIntervall, unknownLocationTimer);
                    return;
                }

                int remaining = unknownLocationPollIntervall - timeSinceLastPosition;
                TimingProvider.getInstance().setTimeout(remaining, unknownLocationTimer);
            }
        };
    }

    /**
     * Not used.
     *
     * @param scanner   The {@link MovinBeaconScanner} which detected the nearest beacon.
     * @param newBeacon The nearest {@link MovinRangedBeacon}.
     */
    @Override
    public void didChangeNearestBeacon(MovinBeaconScanner scanner,
                                       MovinRangedBeacon newBeacon) {

    }

    /**
     * Handles ranging beacons.
     *
     * @param scanner The {@link MovinBeaconScanner} that detected the beacons.
     * @param beacons List of {@link MovinRangedBeacon} that was ranged.
     */
    @Override
    public void didRangeBeacons(MovinBeaconScanner scanner,
                                List<MovinRangedBeacon> beacons) {

        // Only one request is kept in flight. Scans that arrive while it is pending are dropped,
        // not queued.
        if (positionRequest.getRequestsInProgress() > 0) {
            // We have one pending request, waiting for the response
            return;
        }

        String postDataString;

        try {
            JSONArray arrayToSend = new JSONArray();

            // Skip beacons without rssi or with a negative distance
            for (MovinRangedBeacon b : beacons) {
                // An rssi of 0 means no reading.
                if (b.getRssi() == 0 || b.getDistance() < 0) {
                    continue;
                }

                float rssi = b.getRssi();
                BeaconIdentifier beacon = b.getBeaconIdentifier();
                // For a shuffled beacon, the id sent is taken from getBeacon() and not from the
                // ranged identifier.
                if (b.getBeacon() != null && b.getBeacon().isShuffled()) {
                    beacon = b.getBeacon().getIdentifier();
                }

                JSONObject obj = new JSONObject();
                obj.put("id", beacon.toJSONObject());
                obj.put("rssi", rssi);
                arrayToSend.put(obj);
            }

            // The body is {"bluetoothScanResults":[{"id":...,"rssi":...}], "currentPosition":...}.
            // The array is sent even when every beacon was skipped.
            JSONObject object = new JSONObject();
            object.put("bluetoothScanResults", arrayToSend);

            // Read once into a local, because listener callbacks can replace or clear
            // currentPosition while the body is being built.
            FloorPosition position = currentPosition;
            if (position != null) {
                object.put("currentPosition", position.toJSONObject());
            }

            postDataString = object.toString();
        } catch (JSONException e) {
            logger.error("JSON Exception: {}", e.getLocalizedMessage());
            logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
            return;
        }

        logger.verbose("Going to request a position for the following postData: {}", postDataString);

        String urlString = UrlFactory.getPositionUrl();

        logger.verbose("Position request goes to url: {}", urlString);

        positionRequest.request(urlString, postDataString, null, null);
    }

    /**
     * Update current position.
     *
     * @param currentPosition The current position.
     */
    @Override
    public void updatedPosition(FloorPosition currentPosition) {
        // Set through setMovinPositioner's listener. The last position is sent along with the next
        // request.
        this.currentPosition = currentPosition;
    }

    /**
     * Reset current position.
     */
    @Override
    public void unknownLocation() {
        this.currentPosition = null;
    }

    /**
     * Not used.
     *
     * @param success Whether it was successful or not.
     * @param e       Exception that occurred.
     */
    @Override
    public void initializedPositioningEngine(boolean success, Exception e) {

    }

    /**
     * Not used.
     *
     * @param beaconScanner The {@link MovinBeaconScanner} that detected the nearest beacon.
     * @param beacon        The detected beacon.
     */
    @Override
    public boolean isValidNearestBeacon(MovinBeaconScanner beaconScanner, MovinRangedBeacon beacon) {
        // Always rejects the nearest-beacon candidate.
        return false;
    }

    /**
     * Handles response from request.
     *
     * @return Always false.
     */
    @Override
    public boolean receivedResponse(Object responseObj,
                                    boolean cached,
                                    APIRequest request,
                                    Object userInfo) {
        // Responses that arrive after a stop are dropped and do not reset the unknown-location
        // timer.
        if (!started()) {
            return false;
        }

        // Any response restarts the silence countdown, before its content is looked at.
        unknownLocationReported = false;
        lastPositionTime = TimingProvider.getInstance().getTime();

        JSONObject object = (JSONObject) responseObj;
        // Accepts a position wrapped under "position" or given at the top level of the response.
        FloorPosition position = FloorPosition.fromJson(object.optJSONObject("position"));
        if (position == null) {
            position = FloorPosition.fromJson(object);
        }

        logger.verbose(object.toString());

        callUpdatePositionEventListeners(position);
        return false;
    }

    @Override
    public void receivedException(APIRequestException exception, APIRequest request, Object userInfo) {
        if (!started()) {
            return;
        }
        logger.error("HTTP Error in Online Positioner: {}", exception.getLocalizedMessage());
    }
}
