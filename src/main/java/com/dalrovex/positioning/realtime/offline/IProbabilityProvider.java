package com.dalrovex.positioning.realtime.offline;

public interface IProbabilityProvider {
    boolean hasNewProbabilities();

    double getProbability(double floor, double x, double y);
}
