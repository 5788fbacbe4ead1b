package com.dalrovex.routing;

/**
 * Weighs one step between navigation nodes: the walked cost times the factor, plus the base
 * weight, plus the start weight when the step enters the kind of space that gives the weights.
 */
public class NavigationCostModifier {
    private final double startWeight;
    private final double baseWeight;
    private final double weightFactor;

    public NavigationCostModifier(double startWeight, double baseWeight, double weightFactor) {
        this.startWeight = startWeight;
        this.baseWeight = baseWeight;
        this.weightFactor = weightFactor;
    }

    public double getStartWeight() {
        return startWeight;
    }

    public double getBaseWeight() {
        return baseWeight;
    }

    public double getWeightFactor() {
        return weightFactor;
    }

    public double modifyCost(double cost, boolean shouldApply) {
        return cost * weightFactor + baseWeight + (shouldApply ? startWeight : 0);
    }
}
