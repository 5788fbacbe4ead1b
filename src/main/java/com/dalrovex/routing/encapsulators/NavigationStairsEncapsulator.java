/*
 * Prices a stair step for the router without looking at the two nodes: only the accessibility flag
 * given at construction chooses the modifier.
 */
package com.dalrovex.routing.encapsulators;

import com.dalrovex.maps.MovinNavigationNode;
import com.dalrovex.routing.NavigationCostModifier;

/**
 * Stairs: climbing costs more than walking, and an accessible route avoids them.
 */
public class NavigationStairsEncapsulator extends NavigationEncapsulator {
  static final double STAIRS_START_WEIGHT = 10;
  static final double INACCESSIBLE_WEIGHT = 1000000;

  public NavigationStairsEncapsulator(final boolean enableAccessibilityFeatures) {
    super(enableAccessibilityFeatures);
  }

  @Override
  public NavigationCostModifier getCostModifier(final MovinNavigationNode fromNode, final MovinNavigationNode toNode) {
    // Accessibility mode gives weight 1000000, a hundred thousand times the normal 10, and its
    // third argument is 1 instead of 2.
    if (isAccessibilityMode())
      return new NavigationCostModifier(INACCESSIBLE_WEIGHT, 0, 1);
    return new NavigationCostModifier(STAIRS_START_WEIGHT, 0, 2);
  }
}
