package com.dalrovex.maps;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A style layer holds the style rules that apply to one entity sub type
 * (identified by the entity's respective 'baseType' and 'subType').
 * Layers with the base type "Text" hold text rules.
 */
@SuppressWarnings("unused")
public class MovinTileStyleLayer extends MovinDataObject {

    private MovinEntitySubType subType;
    private List<MovinTileStyleRule> rules = new ArrayList<>();

    public MovinTileStyleLayer(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // Missing "subType" or "baseType" keys become empty strings.
        subType = new MovinEntitySubType(jsonObject.optString("subType", ""), jsonObject.optString("baseType", ""));
        // getJSONArray throws JSONException if "rules" is missing or is not an array, and then the
        // whole layer fails to build.
        JSONArray rulesList = jsonObject.getJSONArray("rules");

        for (int i = 0; i < rulesList.length(); i++) {
            JSONObject rule = rulesList.getJSONObject(i);
            // The match is case-sensitive. Only the exact base type "Text" makes text rules, and
            // those require a "fontFamily" object.
            if (subType.getBaseType().equals("Text")) {
                rules.add(new MovinTileStyleTextRule(rule));
            } else {
                rules.add(new MovinTileStyleRule(rule));
            }
        }
    }

    /**
     * @return the entity sub type that this style layer represents.
     */
    public MovinEntitySubType getSubType() {
        return subType;
    }

    /**
     * @return a list of rules that should be applied to this style layers sub type
     */
    public List<MovinTileStyleRule> getRules() {
        return rules;
    }
}
