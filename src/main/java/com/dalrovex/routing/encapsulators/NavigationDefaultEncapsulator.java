package com.dalrovex.routing.encapsulators;

import com.dalrovex.maps.MovinNavigationNode;
import com.dalrovex.routing.NavigationCostModifier;

/**
 * Plain walking: a step costs its length.
 */
public class NavigationDefaultEncapsulator extends NavigationEncapsulator {

  public NavigationDefaultEncapsulator(final boolean enableAccessibilityFeatures) {
    super(enableAccessibilityFeatures);
  }

  @Override
  public NavigationCostModifier getCostModifier(final MovinNavigationNode fromNode, final MovinNavigationNode toNode) {
    return new NavigationCostModifier(0, 0, 1);
  }
}
