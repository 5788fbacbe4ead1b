/*
 * Checked exception that carries another exception as its cause.
 */
package com.dalrovex.movinsdk_googlemaps;

final class WrappedException extends Exception {
    public WrappedException(Exception e) {
        super(e);
    }
}
