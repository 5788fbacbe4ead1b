/*
 * Holds floor metadata read from JSON: a required floorNumber and three names. Each name falls
 * back to the floor number formatted with at most one decimal. The translated getters run a name
 * through the SDK's internationalization. Any exception thrown while translating falls back to the
 * untranslated name.
 */
package com.dalrovex.maps;

import com.dalrovex.sdk.MovinSDK;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class MovinFloor {

    private float floorNumber;
    private String abbreviatedName;
    private String name;
    private String articledName;

    public MovinFloor(JSONObject json) throws JSONException {
        // getDouble throws JSONException when floorNumber is missing, so the field is required.
        floorNumber = (float)json.getDouble("floorNumber");
        // "#.#" drops a trailing zero and rounds half-even. So 2.0 becomes "2", 1.5 stays "1.5"
        // and -1.25 becomes "-1.2". The decimal separator follows the default locale.
        DecimalFormat decimalFormat = new DecimalFormat("#.#");
        name = json.optString("name", decimalFormat.format(floorNumber));
        abbreviatedName = json.optString("abbreviatedName", decimalFormat.format(floorNumber));
        articledName = json.optString("articledName", decimalFormat.format(floorNumber));
    }

    public float getFloorNumber() {
        return floorNumber;
    }

    public String getAbbreviatedName() {
        return abbreviatedName;
    }

    public String getName() {
        return name;
    }

    public String getArticledName() {
        return articledName;
    }

    public String getAbbreviatedNameTranslated() {
        try {
            return MovinSDK.getInternationalization().translate(abbreviatedName, null);
        } catch (Exception e) {
            return abbreviatedName;
        }
    }

    public String getNameTranslated() {
        try {
            return MovinSDK.getInternationalization().translate(name, null);
        } catch (Exception e) {
            return name;
        }
    }

    public String getArticledNameTranslated() {
        try {
            return MovinSDK.getInternationalization().translate(articledName, null);
        } catch (Exception e) {
            return articledName;
        }
    }

}
