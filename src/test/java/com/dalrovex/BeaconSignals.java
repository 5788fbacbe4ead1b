/*
 * A daemon thread runs every 200 ms until close. Each round builds one scan result per beacon from
 * advertisement and rssi, and delivers it to every callback registered with the shadow LE scanner.
 * moveTo changes the position that the next round measures from.
 */
package com.dalrovex;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinBeacon;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The venue's beacons as Robolectric's Bluetooth LE scanner hears them: every 200 ms an iBeacon
 * advertisement per beacon, with an rssi that falls with the distance to where the user stands.
 */
public final class BeaconSignals implements AutoCloseable {
    private final List<MovinBeacon> beacons;
    /**
     * Volatile, so a position set by moveTo on the test thread is seen by the advertising thread.
     */
    private volatile FloorPosition user;
    private final Thread thread;

    public BeaconSignals(List<MovinBeacon> beacons, FloorPosition user) {
        this.beacons = beacons;
        this.user = user;
        // The scanner under test sees an enabled adapter from the start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        thread = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    advertise();
                    Thread.sleep(200);
                }
            } catch (InterruptedException e) {
                // stopped
            }
        });
        // Daemon, so a test that never closes these signals does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    public void moveTo(FloorPosition user) {
        this.user = user;
    }

    /** The path-loss model of the replacement server, down to 30 cm. */
    public static int rssi(MovinBeacon beacon, FloorPosition user) {
        // Distance is clamped at 0.3 m so the logarithm stays finite. Traced through: 10 m on the
        // same floor gives -59 - 22 = -81, 1 m one floor away gives -59 - 15 = -74, and 0.3 m
        // gives -47.
        double meters = Math.max(0.3, beacon.getPosition().position.distanceToPoint(user.position));
        return (int) Math.round(-59 - 22 * Math.log10(meters) - 15 * Math.abs(beacon.getPosition().floor - user.floor));
    }

    /**
     * An iBeacon advertisement: Apple's manufacturer data with uuid, major, minor and txPower -59,
     * then the beacon's code, firmware 4.1 and a battery level of 80 plus its minor.
     */
    public static byte[] advertisement(MovinBeacon beacon) {
        // The header takes 9 bytes, the uuid 16, major 2, minor 2 and txPower 1, filling bytes 0
        // to 29. Bytes 30 to 37 stay zero; then 4 code bytes and 3 more end exactly at 45. The
        // beacon code needs at least four characters.
        ByteBuffer bytes = ByteBuffer.allocate(45);
        bytes.put(new byte[]{0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15});
        bytes.putLong(beacon.getIdentifier().getUUID().getMostSignificantBits());
        bytes.putLong(beacon.getIdentifier().getUUID().getLeastSignificantBits());
        bytes.putShort((short) beacon.getIdentifier().getMajor());
        bytes.putShort((short) beacon.getIdentifier().getMinor());
        bytes.put((byte) -59);
        bytes.position(38);
        bytes.put(beacon.getBeaconCode().substring(0, 4).getBytes());
        // The cast keeps only the low 8 bits of 80 plus the minor.
        bytes.put(new byte[]{4, 1, (byte) (80 + beacon.getIdentifier().getMinor())});
        return bytes.array();
    }

    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an LE scanner the round is skipped, and the next try comes 200 ms later.
        if (adapter.getBluetoothLeScanner() == null)
            return;
        // Walks a copy, so a scanner that starts or stops meanwhile does not change the list being
        // iterated.
        List<ScanCallback> callbacks = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        for (MovinBeacon beacon : beacons) {
            // The minor becomes the last address byte in hex, so minor 10 gives 0A and each beacon
            // shows up as its own device.
            String address = String.format(Locale.ENGLISH, "00:11:22:33:44:%02X", beacon.getIdentifier().getMinor());
            ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advertisement(beacon)),
                    rssi(beacon, user), System.nanoTime());
            for (ScanCallback callback : callbacks)
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }


    @Override
    public void close() {
        // The interrupt ends the loop whether the thread is sleeping or advertising.
        thread.interrupt();
    }
}
