package com.dalrovex.sdk;

/**
 * Handles one configuration response. The returned boolean goes back to the request delegate.
 */
interface ResponseHandler<T> {

    /**
     * Handles a response.
     * @return the value returned to the request delegate
     */
    boolean handle(T obj);
}
