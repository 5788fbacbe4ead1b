/*
 * Parses one language entry, which must have languageCode and isDefault, and builds a
 * CultureTranslation for each item of the optional cultures array, each linked back to this
 * language. matchCulture then picks the bundle for a locale code.
 */
package com.dalrovex.i18n;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LanguageTranslation extends TranslationBundle {
    String languageCode;
    boolean isDefault;
    private List<CultureTranslation> cultures;

    public LanguageTranslation(JSONObject object) throws JSONException {
        super(object);
        this.languageCode = object.getString("languageCode");
        this.isDefault = object.getBoolean("isDefault");

        JSONArray jArray;
        cultures = new ArrayList<>();
        jArray = object.optJSONArray("cultures");
        if(jArray != null) {
            for(int i = 0; i < jArray.length(); i++) {
                cultures.add(new CultureTranslation(this, jArray.getJSONObject(i)));
            }
        }
    }

    /**
     * The code is lower-cased with underscores turned into hyphens, so "en_US" becomes "en-us". A
     * code for another language gives null, a culture whose "language-culture" pair matches gives
     * that culture, and any other code falls back to this language.
     */
    public final TranslationBundle matchCulture(final String cultureCode) {
        final String normalizedCode = cultureCode.toLowerCase().replace("_", "-");
        boolean match = normalizedCode.equalsIgnoreCase(this.languageCode) || (normalizedCode.startsWith(this.languageCode + "-"));
        if(!match) {
            return null;
        }
        for(final CultureTranslation culture : cultures) {
            String normalized = cultureCode.toLowerCase().replace("_", "-");
            if (normalized.equalsIgnoreCase(culture.language.languageCode + "-" + culture.cultureCode)) {
                return culture;
            }
        }
        return this;
    }
}
