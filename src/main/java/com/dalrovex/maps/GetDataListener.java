package com.dalrovex.maps;

public interface GetDataListener<T> {
    void onGetData(T data, Exception error);
}
