/*
 * Keeps an accessibility flag that is fixed when the object is built. Subclasses supply a cost
 * modifier for each pair of navigation nodes through getCostModifier.
 */
package com.dalrovex.routing.encapsulators;

import com.dalrovex.maps.MovinNavigationNode;
import com.dalrovex.routing.NavigationCostModifier;

public abstract class NavigationEncapsulator {

  private boolean accessibilityEnabled;

  public NavigationEncapsulator(final boolean enableAccessibilityFeatures) {
    this.accessibilityEnabled = enableAccessibilityFeatures;
  }

  public boolean isAccessibilityMode() {
    return this.accessibilityEnabled;
  }

  public abstract NavigationCostModifier getCostModifier(final MovinNavigationNode fromNode, final MovinNavigationNode toNode);
}
