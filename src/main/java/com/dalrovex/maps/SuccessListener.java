package com.dalrovex.maps;

public interface SuccessListener {
    void onResult(boolean success, Exception error);
}
