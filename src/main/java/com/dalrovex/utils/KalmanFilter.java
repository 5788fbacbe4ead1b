/*
 * One-dimensional Kalman filter with all quantities as plain doubles. predict moves the estimate
 * forward by the transition factor plus control gain times the input, and grows the error
 * covariance by the process noise. correct blends in a measurement weighted by the Kalman gain and
 * shrinks the covariance. The three-argument constructor sets the measurement, transition and
 * control factors and the starting covariance to 1.
 */
package com.dalrovex.utils;

public class KalmanFilter {
    public KalmanFilter(double measurementNoise,double processNoise,double estimate)
    {
        this(measurementNoise, processNoise, estimate, 1, 1,1,1);
    }
    public KalmanFilter(double measurementNoise,double processNoise, double estimate,double measurementMatrix,double transitionMatrix, double controlGain, double errorCovariance)
    {
        this.measurementNoise = measurementNoise;
        this.processNoise = processNoise;
        this.measurementMatrix = measurementMatrix;
        this.transitionMatrix = transitionMatrix;
        this.controlGain = controlGain;
        this.errorCovariance = errorCovariance;
        this.estimate = estimate;
    }

    public void correct(double input)
    {
        // Example with covariance 1, measurement factor 1 and measurement noise 1: the gain k is
        // 0.5. A current estimate of 0 and an input of 10 then give a new estimate of 5, and the
        // covariance drops to 0.5.
        double k = errorCovariance * measurementMatrix
                  / (errorCovariance * measurementMatrix * measurementMatrix + measurementNoise);
        double newEstimate = estimate;
        errorCovariance = errorCovariance * (1 - k * measurementMatrix);
        newEstimate += k * (input - measurementMatrix * estimate);
        this.estimate = newEstimate;
    }

    public void predict(double input)
    {
        double newEstimate = transitionMatrix * estimate  + controlGain * input;
        errorCovariance = errorCovariance * transitionMatrix * transitionMatrix + processNoise;
        estimate = newEstimate;
    }

    public double getEstimate()
    {
        return estimate;
    }

    private double
	processNoise, measurementNoise, measurementMatrix, transitionMatrix, controlGain, errorCovariance, estimate;
}
