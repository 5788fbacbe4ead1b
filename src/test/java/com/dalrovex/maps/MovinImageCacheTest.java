/*
 * Checks the shared MovinImageCache and the map's image and font loading against the test server.
 * setUp clears the server's request log so that each test counts only its own downloads. The
 * requests helper counts exact path matches. The tests check that an image is downloaded once and
 * then served from cache, and that a map precaches the POI images of its sub types. They also
 * check that a map without sub types still builds its floors, and how font families load or fall
 * back.
 */
package com.dalrovex.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.dalrovex.TestVenue;
import com.dalrovex.sdk.MovinSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MovinImageCacheTest {
    /**
     * This is the POI image of the Coffee sub type, used to detect precaching.
     */
    static final String COFFEE = "http://demo.indoormaps.example/images/coffee.png";

    MovinMap map;

    @Before
    public void setUp() throws Exception {
        TestVenue.initialize();
        map = MovinSDK.getMap("map-1");
        // Initialising the venue already made requests; clearing them keeps the counts below at
        // zero to start.
        TestVenue.server().requests.clear();
    }

    @After
    public void tearDown() throws Exception {
        TestVenue.reset();
    }

    static long requests(String path) throws Exception {
        // The path must match a logged request exactly, so query strings are counted separately.
        return TestVenue.server().requests.stream().filter(path::equals).count();
    }

    @Test
    public void imagesAreDownloadedOnceThenCached() throws Exception {
        String url = "http://demo.indoormaps.example/images/cached.png";
        Bitmap image = TestVenue.get(l -> MovinImageCache.getInstance().getImage(url, l));
        assertEquals(32, image.getWidth());
        assertNotNull(TestVenue.<Bitmap>get(l -> MovinImageCache.getInstance().getImage(url, l)));
        assertEquals(1, requests("/images/cached.png"));
        // A null URL yields a null bitmap rather than a download.
        assertNull(TestVenue.<Bitmap>get(l -> MovinImageCache.getInstance().getImage(null, l)));
        // A cached image is not downloaded again.
        MovinImageCache.getInstance().downloadImage(url);
        // The pause gives any background download time to show up in the log; the count must still
        // be 1.
        Thread.sleep(300);
        assertEquals(1, requests("/images/cached.png"));
    }

    @Test
    public void imageDataOfTheMapIsPrecached() throws Exception {
        TestVenue.succeed(map::downloadMapData);
        map.downloadImageData();
        assertTrue(map.shouldPrecacheImages());
        // This polls for up to 100 × 50 ms = 5 s until the precache request arrives.
        for (int i = 0; i < 100 && requests("/images/coffee.png") == 0; i++)
            Thread.sleep(50);
        assertEquals("the POI image of a sub type is precached", 1, requests("/images/coffee.png"));
        assertNotNull(TestVenue.<Bitmap>get(l -> MovinImageCache.getInstance().getImage(COFFEE, l)));
        // Reading the precached image adds no second request.
        assertEquals(1, requests("/images/coffee.png"));
    }

    @Test
    public void mapsWithoutSubTypesOrFloorsStillLoad() throws Exception {
        // The floor range -1 to 1 gives three floors, and with no names supplied each floor is
        // named by its number.
        MovinMap bare = new MovinMap(new JSONObject("{\"id\":\"bare\",\"properties\":{\"lowestFloorNumber\":-1,\"highestFloorNumber\":1}}"));
        assertTrue(bare.getSubTypes().isEmpty());
        assertEquals(3, bare.getFloors().size());
        assertEquals("-1", bare.getFloor(-1).getName());
    }

    @Test
    public void fontFamilies() throws Exception {
        // The style's label font is downloaded once.
        MovinFontFamily served = ((MovinTileStyleTextRule) MovinSDK.getStyle("Default").getTileLayerForSubType(map.getSubTypes().get("Label")).getRules().get(0)).getFontFamily();
        MovinFont font = TestVenue.get(served::getTypeface);
        assertNotSame(Typeface.DEFAULT, font.getFontStyle());
        // A second call returns the same MovinFont, and the file was fetched only once.
        assertSame(font, TestVenue.get(served::getTypeface));
        assertEquals(1, requests("/fonts/DejaVuSansMono.ttf"));

        MovinFont system = TestVenue.get(new MovinFontFamily(new JSONObject("{\"name\":\"serif\"}"))::getTypeface);
        assertNotNull(system.getFontStyle());
        // A family given only by name, with no URL, resolves to a system typeface with a size of
        // 10.
        assertEquals(10, system.getFontSize(), 0);
        // A font the server doesn't have falls back to the default typeface.
        MovinFontFamily missing = new MovinFontFamily(new JSONObject("{\"name\":\"Missing\",\"url\":\"http://demo.indoormaps.example/fonts/missing.ttf\"}"));
        assertSame(Typeface.DEFAULT, TestVenue.<MovinFont>get(missing::getTypeface).getFontStyle());
    }
}
