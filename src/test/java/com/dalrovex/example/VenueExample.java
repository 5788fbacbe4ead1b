package com.dalrovex.example;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalrovex.maps.MovinFloor;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.UrlFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacementserver.ReplacementServer;

/**
 * The SDK as an app uses it, against the replacement server, on Robolectric's Android. README
 * names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class VenueExample {

    @Test
    public void run() throws Exception {
        ReplacementServer server = ReplacementServer.startAsProxy(ReplacementServer.loadVenue());
        try {
            Application app = RuntimeEnvironment.getApplication();
            UrlFactory.setUseHttps(false);

            CountDownLatch started = new CountDownLatch(1);
            MovinSDK.initialize(server.getCustomer(), server.getApiKey(), app, (success, error) -> {
                System.out.println(success ? "SDK initialized" : "SDK failed to initialize: " + error);
                started.countDown();
            });
            assertTrue(started.await(30, TimeUnit.SECONDS));

            for (MovinMap map : MovinSDK.getMaps()) {
                System.out.println("Map " + map.getId() + ": " + map.getName());
                for (MovinFloor floor : map.getFloors())
                    System.out.println("  floor " + floor.getFloorNumber() + ": " + floor.getName());
            }
        } finally {
            MovinSDK.reset();
            server.stop();
        }
    }
}
