package com.dalrovex.utils;

import org.json.JSONException;
import org.json.JSONTokener;

public final class JSONParser {
    private JSONParser() {
    }

    /**
     * Parses a JSON text into a JSONObject, JSONArray, String, Number or Boolean.
     */
    public static Object parseJson(String json) throws JSONException {
        return new JSONTokener(json).nextValue();
    }
}
