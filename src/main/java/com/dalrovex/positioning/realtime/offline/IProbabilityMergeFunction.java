package com.dalrovex.positioning.realtime.offline;

public interface IProbabilityMergeFunction {
    double operate(double a, double b);
}
