/*
 * Holds one route instruction: its type, an indicator, the index into the route path where it
 * applies, and translatable text. The JSON constructor maps the indicator string to an enum value
 * and parses the text tree recursively into MovinTranslatableString objects.
 */
package com.dalrovex.routing;

import com.dalrovex.i18n.MovinTranslatableString;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovinRouteInstruction {

    private static final Logger logger = LoggerFactory.getLogger(MovinRouteInstruction.class);

    private String type;
    private MovinRouteInstructionIndicator indicator;
    private int pathIndex;
    private MovinTranslatableString text;

    public static final String MovinRouteInstructionFeatureFloors = "floors";
    public static final String MovinRouteInstructionFeatureToDestinationRoom = "toDestinationRoom";
    public static final String MovinRouteInstructionFeatureToFloorChanger = "toFloorChanger";

    public MovinRouteInstruction(String type, MovinRouteInstructionIndicator indicator, int pathIndex, MovinTranslatableString text) {
        this.type = type;
        this.indicator = indicator;
        this.pathIndex = pathIndex;
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public MovinRouteInstructionIndicator getIndicator() {
        return indicator;
    }

    public int getPathIndex() {
        return pathIndex;
    }

    public MovinTranslatableString getText() {
        return text;
    }

    /**
     * Requires the type, pathIndex, indicator and text keys. getString, getInt and getJSONObject
     * throw JSONException when any of them is missing.
     */
    public MovinRouteInstruction(JSONObject jsonObj) throws JSONException {
        type = jsonObj.getString("type");
        pathIndex = jsonObj.getInt("pathIndex");
        String indicatorString = jsonObj.getString("indicator");

        if (indicatorString != null) {
            // An unknown indicator string falls back to the None indicator instead of failing.
            // Matching is case-sensitive, so "GoTo" also becomes None.
            if (indicatorString.equals("goTo"))
                indicator = MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorGoTo;
            else if (indicatorString.equals("elevatorUp"))
                indicator = MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorElevatorUp;
            else if (indicatorString.equals("elevatorDown"))
                indicator = MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorElevatorDown;
            else if (indicatorString.equals("stairsUp"))
                indicator = MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorStairsUp;
            else if (indicatorString.equals("stairsDown"))
                indicator = MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorStairsDown;
            else
                indicator = MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorNone;
        } else
            indicator = MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorNone;

        JSONObject jsonText = jsonObj.getJSONObject("text");
        text = parseText(jsonText);
    }

    /**
     * Distance texts keep their key and parameters under "value"; other texts keep them at the top
     * level. For example, {type: distance, value: {key: k, parameters: [5]}} gives key k with
     * parameters [5].
     */
    private MovinTranslatableString parseText(JSONObject jsonObj) throws JSONException {
        JSONObject objToParse;
        // The type is compared case-insensitively, so "DISTANCE" is also treated as a distance
        // text.
        if (jsonObj.getString("type").equalsIgnoreCase("distance")) {
            objToParse = jsonObj.getJSONObject("value");
        } else {
            objToParse = jsonObj;
        }
        String key = objToParse.getString("key");

        List<Object> parameters = null;
        // A missing "parameters" array yields a null list, not an empty one.
        JSONArray paramsInJson = objToParse.optJSONArray("parameters");
        if (paramsInJson != null) {
            parameters = new ArrayList<>();
            for (int i = 0; i < paramsInJson.length(); i++) {
                Object param = paramsInJson.get(i);
                // Nested objects are parsed as texts of their own, so each must carry a "type" key
                // or getString throws.
                if (param instanceof JSONObject) {
                    param = parseText((JSONObject)param);
                }
                parameters.add(param);
            }
        }

        return new MovinTranslatableString(key, parameters);
    }
}
