/*
 * Holds one process-wide DeviceInfo that reports the device model and OS version. Callers may
 * install their own with setInstance; otherwise getInstance creates an AndroidDeviceInfo on first
 * use and returns that same object afterwards.
 */
package com.dalrovex.utils;

import android.content.Context;

import com.dalrovex.android.utils.AndroidDeviceInfo;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

public abstract class DeviceInfo {
    private static Logger					logger		 	= LoggerFactory.getLogger(DeviceInfo.class);
    private static DeviceInfo 				instance 		= null;

    protected static android.content.Context	context 		= null;

    public static void setInstance(DeviceInfo deviceInfo) { instance = deviceInfo; }

    public static DeviceInfo getInstance() {
        if(instance == null)
            instance = new AndroidDeviceInfo();
        return instance;
    }

    public abstract String getDeviceModel();
    public abstract String getOSVersion();
}
