package com.dalrovex.maps;

import android.graphics.Color;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rule for layers with base type "Text". It adds font, label and halo settings to the base rule.
 */
@SuppressWarnings("unused")
public class MovinTileStyleTextRule extends MovinTileStyleRule {
    private static final Logger logger = LoggerFactory.getLogger(MovinTileStyleTextRule.class);

    private MovinFontFamily fontFamily;
    private int textHaloColor;

    public MovinTileStyleTextRule(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // "fontFamily" is required. getJSONObject throws JSONException when it is absent, which
        // fails this rule and the style layer that is parsing it.
        fontFamily = new MovinFontFamily(json.getJSONObject("fontFamily"));

        try {
            // Uses the same fallback as the fill color: black when the value is missing or cannot
            // be parsed.
            textHaloColor = Color.parseColor(json.optString("textHaloColor", "#000000"));
        } catch (Exception ex) {
            logger.error("Error parsing textHaloColor: {} ({}), using black as default", json.optString("textHaloColor", "none"), ex.getLocalizedMessage());
            textHaloColor = Color.BLACK;
        }
    }

    /**
     * @return the font size to be used for text labels
     */
    public float getFontSize() {
        // There is no default here. An absent "fontSize" makes optDouble return NaN, so callers
        // get Float.NaN.
        return (float) json.optDouble("fontSize");
    }

    /**
     * @return font family definition to be used
     */
    public MovinFontFamily getFontFamily() {
        return fontFamily;
    }

    /**
     * @return whether the text should be bold or not
     */
    public boolean isBold() {
        return json.optBoolean("isBold", false);
    }

    /**
     * @return whether the text should be italicized or not
     */
    public boolean isItalics() {
        return json.optBoolean("isItalics", false);
    }

    /**
     * @return whether the text should be have a text halo/outline or not
     */
    public boolean hasTextHalo() {
        return json.optBoolean("hasTextHalo", false);
    }

    /**
     * @return an 'argb' android color of the text halo/outline
     */
    public int getTextHaloColor() {
        return textHaloColor;
    }

    /**
     * @return the width of the text halo/outline
     */
    public float getTextHaloWidth() {
        // An absent halo width is 0.
        return (float) json.optDouble("textHaloWidth", 0);
    }

    /**
     * @return the property key of an entities metadata to be used as the label text
     */
    public String getTextProperty() {
        // Both label keys return null when absent, so callers must handle null.
        return json.optString("textProperty", null);
    }

    /**
     * @return the key of the property in an entities metadata that is used for
     * translating the label
     */
    public String getTranslationKeyProperty() {
        return json.optString("translationKeyProperty", null);
    }
}
