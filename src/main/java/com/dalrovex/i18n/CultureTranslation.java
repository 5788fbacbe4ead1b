/*
 * Holds one culture variant of a language, built with its parent LanguageTranslation and a
 * required cultureCode. A null value or a plural form of -1 here is taken from that parent
 * instead.
 */
package com.dalrovex.i18n;

import org.json.JSONException;
import org.json.JSONObject;

final class CultureTranslation extends TranslationBundle {
    LanguageTranslation language;
    String cultureCode;

    public CultureTranslation(LanguageTranslation language, JSONObject object) throws JSONException {
        super(object);
        this.language = language;
        this.cultureCode = object.getString("cultureCode");
    }

    @Override
    public final Object getValue(final String key) {
        Object obj = super.getValue(key);
        if(obj == null) {
            obj = language.getValue(key);
        }
        return obj;
    }

    @Override
    public final int getPluralForm() {
        if(super.getPluralForm() == -1) {
            return language.getPluralForm();
        }
        return super.getPluralForm();
    }
}
