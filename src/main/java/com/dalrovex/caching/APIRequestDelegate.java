package com.dalrovex.caching;

public interface APIRequestDelegate {
    boolean receivedResponse(Object data, boolean async, APIRequest request, Object userInfo);

    void receivedException(APIRequestException e, APIRequest request, Object userInfo);
}
