package com.dalrovex.positioning.realtime;

import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoUtility;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.positioning.MovinPositioner;
import com.dalrovex.positioning.MovinPositioningListener;
import com.dalrovex.utils.KalmanFilter;
import com.dalrovex.utils.TimingProvider;

/**
 * Smooths the positions of its source with a Kalman filter per coordinate. With a movement
 * calculator, the walked distance along the heading is the filter's prediction. A new floor or an
 * unknown location starts the filters anew.
 */
public class PositionSmoother extends MovinPositioner implements MovinPositioningListener {
    private static final double MEASUREMENT_NOISE = 1;
    private static final double PROCESS_NOISE = 0.5;

    private MovinPositioner source;
    private MovementCalculator movementCalculator;

    private KalmanFilter latitudeFilter;
    private KalmanFilter longitudeFilter;
    private float floor;
    private long lastUpdateTime;

    public PositionSmoother(MovinPositioner source, MovementCalculator movementCalculator) {
        this.source = source;
        this.movementCalculator = movementCalculator;
        source.addPositioningListener(this);
    }

    @Override
    public void onStart() {
        source.start();
        if (movementCalculator != null)
            movementCalculator.start();
    }

    @Override
    public void onStop() {
        source.stop();
        if (movementCalculator != null)
            movementCalculator.stop();
    }

    @Override
    public void updatedPosition(FloorPosition position) {
        long now = TimingProvider.getInstance().getTime();
        synchronized (this) {
            if (latitudeFilter == null || position.floor != floor) {
                floor = position.floor;
                latitudeFilter = new KalmanFilter(MEASUREMENT_NOISE, PROCESS_NOISE, position.position.lat);
                longitudeFilter = new KalmanFilter(MEASUREMENT_NOISE, PROCESS_NOISE, position.position.lng);
            } else {
                double northMeters = 0, eastMeters = 0;
                if (movementCalculator != null) {
                    // The velocity is in centimeters per second.
                    double meters = movementCalculator.getVelocity() / 100.0 * (now - lastUpdateTime) / 1000.0;
                    // The heading is the rotation vector sensor's azimuth, in radians.
                    double heading = movementCalculator.getHeading();
                    northMeters = meters * Math.cos(heading);
                    eastMeters = meters * Math.sin(heading);
                }
                latitudeFilter.predict(Math.toDegrees(northMeters / GeoUtility.EARTH_R));
                longitudeFilter.predict(Math.toDegrees(eastMeters / (GeoUtility.EARTH_R * Math.cos(Math.toRadians(latitudeFilter.getEstimate())))));
                latitudeFilter.correct(position.position.lat);
                longitudeFilter.correct(position.position.lng);
            }
            lastUpdateTime = now;
            position = new FloorPosition(floor, new GeoLatLng(latitudeFilter.getEstimate(), longitudeFilter.getEstimate()));
        }
        callUpdatePositionEventListeners(position);
    }

    @Override
    public void unknownLocation() {
        synchronized (this) {
            latitudeFilter = null;
            longitudeFilter = null;
        }
        callUnknownLocationEventListeners();
    }

    @Override
    public void initializedPositioningEngine(boolean success, Exception e) {
        callInitializedEventListeners(success, e);
    }
}
