/*
 * Starts the replacement server, initializes the SDK and prints each map with its floors. It then
 * routes between two floors and prints the instructions. Finally it shows the first map in a
 * Google Maps fragment inside a Robolectric Activity and prints what the fragment displays. Each
 * asynchronous step waits on a latch, and the SDK and server are torn down in finally even when a
 * step fails.
 */
package com.dalrovex.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinFloor;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.movinsdk_googlemaps.MovinGMSImageRendererManager;
import com.dalrovex.movinsdk_googlemaps.MovinGMSImageRendererManagerDelegate;
import com.dalrovex.movinsdk_googlemaps.MovinSupportMapFragment;
import com.dalrovex.routing.MovinRouteInstruction;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.UrlFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
            // The SDK's URLs then use http, which the proxy serves.
            UrlFactory.setUseHttps(false);

            CountDownLatch started = new CountDownLatch(1);
            // The callback counts down on failure too, so a failed initialization only prints and
            // the run goes on; the run fails here only if there is no answer within 30 s.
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

            // A route from the reception on the ground floor to the office above it.
            MovinMap map = MovinSDK.getMaps().get(0);
            // Same coordinates on floors 0 and 1, so the route has to change floor.
            FloorPosition from = new FloorPosition(0, new GeoLatLng(52.000144, 5.000204));
            FloorPosition to = new FloorPosition(1, new GeoLatLng(52.000144, 5.000204));
            List<String> features = Arrays.asList(MovinRouteInstruction.MovinRouteInstructionFeatureToFloorChanger,
                    MovinRouteInstruction.MovinRouteInstructionFeatureFloors, MovinRouteInstruction.MovinRouteInstructionFeatureToDestinationRoom);
            CountDownLatch routed = new CountDownLatch(1);
            // The callback gets either an error or a route, and both paths count down so the wait
            // ends.
            map.getRouter().getRoute(from, to, features, (route, error) -> {
                if (error != null) {
                    System.out.println("No route: " + error);
                } else {
                    // The distance is printed rounded to whole metres.
                    System.out.printf(Locale.ENGLISH, "Route of %.0f m through %d points:%n", route.getDistance(), route.getPath().size());
                    for (MovinRouteInstruction instruction : route.getInstructions())
                        System.out.println("  " + instruction.getText().getTranslated());
                }
                routed.countDown();
            });
            assertTrue(routed.await(30, TimeUnit.SECONDS));

            // The Google Maps fragment with the first map, in an Activity.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            MovinSupportMapFragment fragment = new MovinSupportMapFragment();
            // commitNow adds the fragment at once instead of on a later looper pass.
            activity.getFragmentManager().beginTransaction().add(fragment, "map").commitNow();
            // The map is shown once its labels and markers are loaded, and the tiles in view of
            // the camera that fits it.
            CountDownLatch renderersLoaded = new CountDownLatch(1);
            fragment.getMapAsync(googleMap -> {
                // The delegate is set before setMovinMap so it is in place when loading starts; it
                // renders every entity and opens the latch once the renderers have loaded.
                fragment.getImageRendererManager().setDelegate(new MovinGMSImageRendererManagerDelegate() {
                    @Override
                    public boolean shouldRenderEntity(MovinGMSImageRendererManager manager, MovinEntity entity) {
                        return true;
                    }

                    @Override
                    public void didLoadImageRenderers(MovinGMSImageRendererManager manager) {
                        renderersLoaded.countDown();
                    }
                });
                fragment.setMovinMap(map);
            });
            // These callbacks come through the main looper, which Robolectric runs only when
            // idled, so waiting on the latch alone would not run them.
            awaitOnMainLooper(renderersLoaded);
            // Idling after fitToMap applies the camera change before the load callback is
            // registered, so the tiles awaited are those of the fitted view.
            fragment.fitToMap();
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch tilesLoaded = new CountDownLatch(1);
            fragment.getGoogleMap().setOnMapLoadedCallback(tilesLoaded::countDown);
            awaitOnMainLooper(tilesLoaded);
            System.out.printf(Locale.ENGLISH, "Fragment shows %s with layer %s and style %s at zoom %.1f, floor %.0f, with %d labels and markers%n",
                    fragment.getMovinMap().getName(), fragment.getMovinMapLayer().getName(), fragment.getMovinMapStyle().getName(),
                    fragment.getCameraPosition().zoom, fragment.getFloor(), fragment.getImageRendererManager().getRenderers().size());
        } finally {
            // Runs on success or failure, so a later test does not inherit the SDK state or the
            // running server.
            MovinSDK.reset();
            server.stop();
        }
    }

    /** Runs the main looper, as Android would, until the latch opens. */
    private static void awaitOnMainLooper(CountDownLatch latch) throws InterruptedException {
        // Up to 1500 rounds of at most 20 ms each, about 30 s in all. Each round runs queued
        // main-thread work, then gives background threads time.
        for (int i = 0; i < 1500 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            latch.await(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(latch.getCount() == 0);
    }
}
