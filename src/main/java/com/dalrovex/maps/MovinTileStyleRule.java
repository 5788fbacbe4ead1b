package com.dalrovex.maps;

import android.graphics.Color;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import org.json.JSONObject;

/**
 * One style rule read from JSON. The colors and enums are parsed once here; every other property
 * is read from the JSON on each call.
 */
@SuppressWarnings("unused")
public class MovinTileStyleRule extends MovinDataObject {
    private static final Logger logger = LoggerFactory.getLogger(MovinTileStyleRule.class);

    private int fillColor;

    private MovinTileStyleScaling scalingType;
    private MovinTileStyleRotation rotationType;

    public MovinTileStyleRule(JSONObject jsonObject) {
        super(jsonObject);

        try {
            // A missing "fill" gives black. A value Color.parseColor rejects is logged and also
            // falls back to black, so construction never fails on color.
            fillColor = Color.parseColor(jsonObject.optString("fill", "#000000"));
        } catch (Exception ex) {
            logger.error("Error parsing fillColor: {} ({}), using black as default", jsonObject.optString("fill", "none"), ex.getLocalizedMessage());
            fillColor = Color.BLACK;
        }

        // Absent keys pass "undefined", which the enum parsers map to Fixed scaling and Horizontal
        // rotation.
        scalingType = MovinTileStyleScaling.fromString(jsonObject.optString("scalingType", "undefined"));
        rotationType = MovinTileStyleRotation.fromString(jsonObject.optString("rotationType", "undefined"));
    }

    /**
     * @return minimum zoom the rule is applicable for
     */
    public Integer getMinZoom() {
        // The has() check makes an absent bound return null, meaning no limit, rather than 0. A
        // present non-numeric value yields optInt's 0.
        if (json.has("minZoom")) {
            return json.optInt("minZoom");
        }
        return null;
    }

    /**
     * @return maximum zoom the rule is applicable for
     */
    public Integer getMaxZoom() {
        if (json.has("maxZoom")) {
            return json.optInt("maxZoom");
        }
        return null;
    }

    /**
     * @return the opacity of the layer
     */
    public float getOpacity() {
        // An absent opacity means fully opaque (1).
        return (float) json.optDouble("opacity", 1);
    }

    /**
     * @return an 'argb' android color matching the entity's color on the map for the specific type
     */
    public int getFillColor() {
        return fillColor;
    }

    /**
     * @return ScalingType type enum for the layer
     */
    public MovinTileStyleScaling getScalingType() {
        return scalingType;
    }

    /**
     * @return RotationType type enum for the layer
     */
    public MovinTileStyleRotation getRotationType() {
        return rotationType;
    }

    /**
     * @return the fixed zoom level of the rule, 0 if not set
     */
    public int getFixedZoomLevel() {
        return json.optInt("fixedZoomLevel");
    }

    /**
     * @return whether the style rule is for a pre-rendered tile or not.
     */
    public boolean isPreRendered() {
        return json.optBoolean("preRendered", false);
    }
}
