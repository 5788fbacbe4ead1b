/*
 * Base for parsed translation data. pluralForm is -1 when absent, and a missing "values" object
 * becomes an empty one, so getValue returns null for every key.
 */
package com.dalrovex.i18n;

import org.json.JSONObject;

abstract class TranslationBundle {

    private int pluralForm;
    private JSONObject values;

    public TranslationBundle(JSONObject object) {
        this.pluralForm = object.optInt("pluralForm", -1);
        this.values = object.optJSONObject("values");
        if(values == null) {
            values = new JSONObject();
        }
    }

    public int getPluralForm() {
        return pluralForm;
    }

    public Object getValue(final String key) {
        return values.opt(key);
    }

}
