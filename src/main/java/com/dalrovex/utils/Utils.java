/*
 * Static helpers that estimate beacon distance from signal strength and read a whole stream or
 * file into a UTF-8 string.
 */
package com.dalrovex.utils;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
    private static final Logger logger = LoggerFactory.getLogger(Utils.class);

    /**
     * ratio is rssi divided by txPower. Equal values give 1.0, which takes the power-law branch:
     * about 0.89976 + 0.111 = 1.01. An rssi of 0 returns -1.
     */
    public static float calculateDistance(int txPower, float rssi) {
        if (rssi == 0)
            return -1.0f; // if we cannot determine accuracy, return -1.

        double ratio = rssi * 1.0 / txPower;
        // When ratio is below 1, the signal is stronger than txPower. For example, -30 against -59
        // gives ratio 0.508, and raising it to the tenth power gives about 0.0012.
        if (ratio < 1.0)
            return (float)Math.pow(ratio, 10);
        else
            return (float)(0.89976 * Math.pow(ratio, 7.7095) + 0.111);
    }

    public static String convertStreamToString(InputStream is) throws IOException {
        byte[] buffer = new byte[1024];
        int readCount = 0;
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // Reading stops as soon as read returns 0 or -1, and the collected bytes are decoded as
        // UTF-8 only once, at the end.
        while ((readCount = is.read(buffer)) > 0) {
            bao.write(buffer, 0, readCount);
        }
        return bao.toString("UTF-8");
    }

    public static String getStringFromFile(String filePath) throws IOException {
        return getStringFromFile(new File(filePath));
    }

    public static String getStringFromFile(File file) throws IOException  {
        FileInputStream fp = new FileInputStream(file);
        String ret = convertStreamToString(fp);
        fp.close();
        return ret;
    }
}
