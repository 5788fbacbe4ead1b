/*
 * Four proximity bands a beacon can be placed in, UNKNOWN among them.
 */
package com.dalrovex.scanner;

public enum BeaconProximity {
    IMMEDIATE,
    NEAR,
    FAR,
    UNKNOWN
}
