/*
 * Told when initialization ends, with whether it succeeded and the error, if any.
 */
package com.dalrovex.sdk;

public interface MovinSDKCallback {
    void initialized(boolean success, Exception error);
}
