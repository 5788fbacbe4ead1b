/*
 * Checks the MovinI18N translation service against the test venue. Every test first initialises
 * TestVenue and takes map-1 and the service from MovinSDK, and after each test the venue is reset.
 * The tests cover map translations following the active language, with fallback to a default
 * language. They also cover routing strings with %n placeholders, plurals and regional variants,
 * and a failed routing download being fetched again once the data is back.
 */
package com.dalrovex.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrovex.TestVenue;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.sdk.MovinSDK;

import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MovinI18NTest {
    MovinMap map;
    MovinI18N i18n;

    @Before
    public void setUp() throws Exception {
        TestVenue.initialize();
        map = MovinSDK.getMap("map-1");
        i18n = MovinSDK.getInternationalization();
    }

    @After
    public void tearDown() throws Exception {
        TestVenue.reset();
    }

    @Test
    public void mapTranslationsFollowTheActiveLanguage() throws Exception {
        // Before any bundle has loaded, a key comes back as it is.
        assertEquals("Reception", i18n.translate("Reception", null));
        i18n.setActiveLanguage("nl_NL");
        assertEquals("nl_NL", i18n.getActiveLanguage());
        // The map bundle must be downloaded before the translated names below can be looked up.
        TestVenue.succeed(l -> i18n.downloadMapTranslations(map, l));

        assertEquals("Receptie", i18n.translate("Reception", null));
        assertEquals("Eerste verdieping", map.getFloor(1).getNameTranslated());
        assertEquals("No such key", i18n.translate("No such key", null));
        // The default language fills in what the active one lacks.
        assertEquals("Demolocatie", i18n.translate("Demo venue", null));
        // Neither "fr" nor the default language is asked to translate here. Both the key and the
        // floor's own name come back untranslated.
        i18n.setActiveLanguage("fr");
        assertEquals("Demo venue", i18n.translate("Demo venue", null));
        assertEquals("Ground floor", map.getFloor(0).getNameTranslated());
        // A second request for the same map answers at once.
        assertEquals(null, TestVenue.result(l -> i18n.downloadMapTranslations(map, l)));
        // A null map is reported to the listener as a NullPointerException.
        assertTrue(TestVenue.result(l -> i18n.downloadMapTranslations(null, l)) instanceof NullPointerException);
    }

    @Test
    public void routingTranslationsWithParametersPluralsAndCultures() throws Exception {
        TestVenue.succeed(i18n::downloadRoutingTranslations);
        TestVenue.succeed(l -> i18n.downloadMapTranslations(map, l));

        i18n.setActiveLanguage("nl");
        // The parameter is itself a translatable string, so it is translated in the active
        // language when the outer string is.
        MovinTranslatableString goTo = MovinTranslatableString.getString("ROUTING_GO_TO_%1", List.of(new MovinTranslatableString("Reception", null)));
        assertEquals("Ga naar de Receptie", goTo.getTranslated());

        i18n.setActiveLanguage("en_US");
        assertEquals("Go to the Reception", goTo.getTranslated());
        // Meters follow the count: 1 gives the singular "meter" and 5 the plural "meters".
        assertEquals("1 meter", i18n.translate("ROUTING_METERS_%1", List.of(1)));
        assertEquals("5 meters", i18n.translate("ROUTING_METERS_%1", List.of(5)));
        assertEquals("Take the elevator to 2", i18n.translate("ROUTING_ELEVATOR_TO_%1", List.of(2)));
        // A placeholder without a value stays.
        assertEquals("Take the stairs to %1", i18n.translate("ROUTING_STAIRS_TO_%1", List.of()));

        i18n.setActiveLanguage("en_GB");
        // en_GB has its own wording ("lift"), while the stairs text matches en_US.
        assertEquals("Take the lift to 2", i18n.translate("ROUTING_ELEVATOR_TO_%1", List.of(2)));
        assertEquals("Take the stairs to 2", i18n.translate("ROUTING_STAIRS_TO_%1", List.of(2)));
        // A "%" without digits, and a placeholder with no values at all, stay as they are.
        assertEquals("50% off on floor %1", i18n.translate("50% off on floor %1", null));
    }

    @Test
    public void failedDownloadIsFetchedAgain() throws Exception {
        // The routing data is taken out of the served venue so that the download fails and reports
        // a non-null error.
        JSONArray routing = (JSONArray) TestVenue.server().venue.remove("routingTranslations");
        try {
            assertTrue(TestVenue.result(i18n::downloadRoutingTranslations) != null);
        } finally {
            // The data is put back in a finally block, so the venue stays whole even if the
            // assertion fails.
            TestVenue.server().venue.put("routingTranslations", routing);
        }
        // Succeeding now shows that the earlier failure was not kept as a cached result.
        TestVenue.succeed(i18n::downloadRoutingTranslations);
        assertEquals("5 meters", i18n.translate("ROUTING_METERS_%1", List.of(5)));
    }
}
