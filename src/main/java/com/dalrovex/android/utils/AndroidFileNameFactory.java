package com.dalrovex.android.utils;

import android.content.Context;

import com.dalrovex.utils.FileNameFactory;

public class AndroidFileNameFactory extends FileNameFactory {
    public AndroidFileNameFactory(String customerName) {
        super(customerName);
    }

    public static void setContext(Context context) {
        FileNameFactory.context = context;
    }

    @Override
    public String getCacheFolderPathNative() {
        return context.getCacheDir().getAbsolutePath();
    }

    @Override
    public String getLocalFolderPathNative() {
        return context.getFilesDir().getAbsolutePath();
    }
}
