/*
 * Runs APIRequest once against the replacement server and once against a file already in the cache
 * directory. answer installs a delegate that completes a future with the response or the
 * exception, starts the request and waits up to 30 s.
 */
package com.dalrovex.caching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrovex.TestVenue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APIRequestTest {
    /** Answers with the response, or with the exception the delegate received. */
    static Object answer(APIRequest request, String url, String cachePath) throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        request.setDelegate(new APIRequestDelegate() {
            @Override
            public boolean receivedResponse(Object data, boolean async, APIRequest request, Object userInfo) {
                try {
                    // A stream response is read into bytes, so its type and content can be checked
                    // after the callback returns; a read failure becomes the answer instead.
                    answer.complete(data instanceof InputStream ? ((InputStream) data).readAllBytes() : data);
                } catch (Exception e) {
                    answer.complete(e);
                }
                return true;
            }

            @Override
            public void receivedException(APIRequestException e, APIRequest request, Object userInfo) {
                answer.complete(e);
            }
        });
        request.request(url, cachePath, null);
        // If no answer comes, a TimeoutException is thrown after 30 s.
        return answer.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void requestWithoutCacheProtocolReadsTheWeb() throws Exception {
        // Starts the server as a proxy with https off, so the http image URL is served by it.
        TestVenue.server();
        // With no cache protocol the request has to fetch from the web, and RAW_DATA is expected
        // to come back as bytes.
        APIRequest request = new APIRequest((MovinCacheProtocol) null, null, APIRequest.ResponseType.RAW_DATA);
        Object image = answer(request, "http://images.venue.test/images/reception.png", null);
        assertTrue(String.valueOf(image), image instanceof byte[]);
    }

    @Test
    public void plainTextKeepsItsLines() throws Exception {
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "text/lines.txt");
        cache.getParentFile().mkdirs();
        Files.write(cache.toPath(), "first line\nsecond line\n".getBytes(StandardCharsets.UTF_8));
        // Syncing is off and the answer must equal the file's text with its newlines, so it is
        // read from the cache path, not the URL.
        APIRequest request = new APIRequest(MovinCacheProtocol.standard().withAllowSyncing(false), null, APIRequest.ResponseType.PLAIN_TEXT);
        assertEquals("first line\nsecond line\n", answer(request, "http://localhost:9/text", cache.getPath()));
    }
}
