package com.dalrovex.routing.encapsulators;

import com.dalrovex.maps.MovinNavigationNode;
import com.dalrovex.routing.NavigationCostModifier;

/**
 * Elevators: entering one costs the wait for it.
 */
public class NavigationElevatorEncapsulator extends NavigationEncapsulator {
  static final double ELEVATOR_START_WEIGHT = 20;

  public NavigationElevatorEncapsulator(final boolean enableAccessibilityFeatures) {
    super(enableAccessibilityFeatures);
  }

  @Override
  public NavigationCostModifier getCostModifier(final MovinNavigationNode fromNode, final MovinNavigationNode toNode) {
    return new NavigationCostModifier(ELEVATOR_START_WEIGHT, 0, 1);
  }
}
