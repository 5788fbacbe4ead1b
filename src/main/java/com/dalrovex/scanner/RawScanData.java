/*
 * Turns one raw advertisement (address, RSSI, payload bytes) into a MovinScanResult. toScanResult
 * reads the identifier and transmit power at fixed byte offsets, estimates distance from the
 * RSSI-to-power ratio and stamps the TimingProvider time; when bytes after offset 30 are non-zero
 * and a fixed four-byte header matches, it also parses beacon code, firmware version and battery
 * level.
 */
package com.dalrovex.scanner;

import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.UUID;

class RawScanData {
    private BeaconIdentifier beaconIdentifier = null;

    private static Logger logger = LoggerFactory.getLogger(RawScanData.class);
    public String address;
    public int rssi;
    public byte[] scanResponse;

    public RawScanData(String address, int rssi, byte[] scanResponse) {
        this.address = address;
        this.rssi = rssi;
        this.scanResponse = scanResponse;
    }

    /**
     * Returns null for payloads under 30 bytes or with a non-negative power byte;
     * ScanResultNotifier drops those.
     */
    public final MovinScanResult toScanResult() {
        byte[] bytes = scanResponse;

        if (bytes.length < 30) {
            logger.warn("Bad scanResponse size.");
            return null;
        }

        // Rejecting a power byte of zero or above also keeps the division below away from zero.
        if (bytes[29] >= 0) {
            return null;
        }

        final byte txPower = bytes[29];

        final ByteBuffer bb = ByteBuffer.wrap(bytes);
        // ByteBuffer reads big-endian: bytes 9 to 24 form the UUID and 25-26 and 27-28 the two
        // 16-bit numbers, masked so 0xFFFF reads as 65535 rather than -1.
        final UUID uuid = new UUID(bb.getLong(9), bb.getLong(17));

        final BeaconIdentifier ident = new BeaconIdentifier(uuid, bb.getShort(25) & 0xffff, bb.getShort(27) & 0xffff);

        // An RSSI of 0 gives distance -1. Otherwise ratio = rssi / txPower: rssi -50 with power
        // -59 gives 0.847, and 0.847^10 is about 0.19; equal values give ratio 1 and 0.89976 +
        // 0.111 = 1.011.
        double distance = rssi;

        if (distance == 0) {
            distance = -1.0;
        } else {
            double ratio = distance * 1.0 / txPower;
            if (ratio < 1.0) {
                distance = (float) Math.pow(ratio, 10);
            } else {
                distance = (float) (0.89976 * Math.pow(ratio, 7.7095)
                        + 0.111);
            }
        }

        MovinScanResult result =  new MovinScanResult(ident, rssi, txPower, distance, TimingProvider.getInstance().getTime(), address);

        boolean hasExtraData = false;

        // Any non-zero byte past the first 30 counts as extra data; an all-zero tail skips that
        // parsing.
        for (int i = 30; i < bytes.length; ++i) {
            if (bytes[i] != 0) {
                hasExtraData = true;
                break;
            }
        }

        if (hasExtraData) {
            try {
                byte[] manufacturerId = {bytes[5], bytes[6], bytes[7], bytes[8]};
                if (manufacturerId[0] == 76 && manufacturerId[1] == 0 && manufacturerId[2] == 2 && manufacturerId[3] == 21) {
                    // The code, version and battery offsets shift with the signed byte at 30; an
                    // index outside the array throws and is caught below, leaving the result
                    // without extras. Version and battery come out as signed byte values.
                    int type = bytes[30];
                    String beaconCode = String.format("%s%s%s%s", (char) bytes[29 + type + 1 + 8],
                            (char) bytes[29 + type + 1 + 9],
                            (char) bytes[29 + type + 1 + 10], (char) bytes[29 + type + 1 + 11]);
                    String firmwareVersion =
                            String.format(Locale.ENGLISH,"%d.%d", bytes[29 + type + 1 + 12], bytes[29 + type + 1 + 13]);
                    int battery = bytes[29 + type + 1 + 14];

                    result.hasManufacturerData = true;
                    result.batteryLevel = battery;
                    result.beaconCode = beaconCode;
                    result.firmwareVersion = firmwareVersion;
                    result.manufacturer = "kontakt";
                }
            } catch (Exception ex) {
                 logger.verbose("Error in parsing beacon information: {} for beacon: {}",
                        ex, result.getBeaconIdentifier());
            }
        }

        return result;
    }
}
