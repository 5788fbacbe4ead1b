package com.dalrovex.routing;

/**
 * The indicator of a route instruction.
 */
public enum MovinRouteInstructionIndicator {
    MovinRouteInstructionIndicatorNone(0),
    MovinRouteInstructionIndicatorGoTo(1),
    MovinRouteInstructionIndicatorElevatorUp(2),
    MovinRouteInstructionIndicatorElevatorDown(3),
    MovinRouteInstructionIndicatorStairsUp(4),
    MovinRouteInstructionIndicatorStairsDown(5);

    private int value;

    MovinRouteInstructionIndicator(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
