package com.dalrovex;

import static org.junit.Assert.assertTrue;

import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.UrlFactory;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

import replacementserver.ReplacementServer;

/**
 * The replacement server with its venue, shared by the tests, and helpers that wait for the SDK's
 * asynchronous answers.
 */
public final class TestVenue {
    private static ReplacementServer server;

    private TestVenue() {
    }

    public static synchronized ReplacementServer server() throws Exception {
        if (server == null)
            server = ReplacementServer.startAsProxy(ReplacementServer.loadVenue());
        server.useAsProxy();
        UrlFactory.setUseHttps(false);
        return server;
    }

    /** Initializes the SDK against the venue and fails the test where it can't. */
    public static void initialize() throws Exception {
        succeed(callback -> {
            try {
                MovinSDK.initialize(server().getCustomer(), server().getApiKey(), RuntimeEnvironment.getApplication(), callback::onResult);
            } catch (Exception e) {
                callback.onResult(false, e);
            }
        });
    }

    /**
     * Resets the SDK while it holds no start-up callbacks: a start-up answers its callbacks under
     * the SDK's lock.
     */
    public static void resetSdk() throws Exception {
        synchronized (startUpLock()) {
            MovinSDK.reset();
        }
    }

    /** The lock under which a start-up answers its callbacks and then sets the SDK's state. */
    public static Object startUpLock() throws Exception {
        Field lock = MovinSDK.class.getDeclaredField("lock");
        lock.setAccessible(true);
        return lock.get(null);
    }

    /** Resets the SDK, with the cache protocols and the proximity engine that a reset keeps. */
    public static void reset() throws Exception {
        resetSdk();
        for (String kept : new String[]{"cacheProtocols", "proximityEngine"}) {
            Field field = MovinSDK.class.getDeclaredField(kept);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Waits for the listener's answer; its error is thrown. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Consumer<GetDataListener<T>> call) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        Object[] answer = new Object[2];
        call.accept((data, error) -> {
            answer[0] = data;
            answer[1] = error;
            latch.countDown();
        });
        assertTrue("no answer in time", latch.await(30, TimeUnit.SECONDS));
        if (answer[1] != null)
            throw (Exception) answer[1];
        return (T) answer[0];
    }

    /** Waits for the listener's answer: the error where it failed, else null. */
    public static Exception result(Consumer<SuccessListener> call) throws Exception {
        try {
            get(listener -> call.accept((success, error) -> listener.onGetData(success, success ? null : error != null ? error : new Exception("failed"))));
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    public static void succeed(Consumer<SuccessListener> call) throws Exception {
        Exception error = result(call);
        if (error != null)
            throw error;
    }
}
