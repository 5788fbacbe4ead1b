/*
 * Holds two values in public fields that callers may reassign at any time.
 */
package com.dalrovex.utils;

public class MutablePair<F, S> {
    public F first;
    public S second;

    public MutablePair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
