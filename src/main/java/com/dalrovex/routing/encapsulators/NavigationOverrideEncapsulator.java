package com.dalrovex.routing.encapsulators;

import com.dalrovex.maps.MovinNavigationNode;
import com.dalrovex.routing.NavigationCostModifier;

/**
 * The navigation weights of an entity's sub type: each weight that is given replaces the one of
 * the wrapped encapsulator, or of plain walking where nothing is wrapped.
 */
public class NavigationOverrideEncapsulator extends NavigationEncapsulator {
  private final NavigationEncapsulator wrapped;
  private final Double startWeight;
  private final Double baseWeight;
  private final Double weightFactor;

  public NavigationOverrideEncapsulator(final NavigationEncapsulator wrapped, final Double startWeight, final Double baseWeight, final Double weightFactor) {
    super(wrapped != null && wrapped.isAccessibilityMode());
    this.wrapped = wrapped != null ? wrapped : new NavigationDefaultEncapsulator(false);
    this.startWeight = startWeight;
    this.baseWeight = baseWeight;
    this.weightFactor = weightFactor;
  }

  @Override
  public NavigationCostModifier getCostModifier(final MovinNavigationNode fromNode, final MovinNavigationNode toNode) {
    NavigationCostModifier modifier = wrapped.getCostModifier(fromNode, toNode);
    return new NavigationCostModifier(
        startWeight != null ? startWeight : modifier.getStartWeight(),
        baseWeight != null ? baseWeight : modifier.getBaseWeight(),
        weightFactor != null ? weightFactor : modifier.getWeightFactor());
  }
}
