package com.dalrovex.android.utils;

import android.os.Build;

import com.dalrovex.utils.DeviceInfo;

public class AndroidDeviceInfo extends DeviceInfo {
    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
}
