/*
 * Pairs a translation key with parameters so the text can be resolved later through the SDK's
 * MovinI18N. Parameters can themselves be translatable strings, which are translated first and
 * inserted as text.
 */
package com.dalrovex.i18n;

import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MovinTranslatableString {
    public static final Logger logger = LoggerFactory.getLogger(MovinTranslatableString.class);

    private String key;
    private List<Object> parameters;

    public MovinTranslatableString(String key, List<Object> parameters) {
        this.key = key;
        this.parameters = parameters;
    }

    public static MovinTranslatableString getString(String key, List<Object> parameters) {
        return new MovinTranslatableString(key, parameters);
    }

    public String getKey() {
        return key;
    }

    public List<Object> getParameters() {
        return parameters;
    }

    /**
     * Falls back to the raw key, with no placeholder substitution, when the SDK returns no
     * MovinI18N or throws.
     */
    public String getTranslated() {
        MovinI18N i18n = null;
        try {
            i18n = MovinSDK.getInternationalization();
        } catch (Exception e) {
            logger.warn("Could not get internationalization: {}", e.getLocalizedMessage());
        }
        if(i18n == null) {
            return key;
        }
        return translate(i18n);
    }

    private String translate(final MovinI18N i18n) {
        final String key = this.key;
        final List<Object> parms = new ArrayList<Object>();
        if(this.parameters != null) {
            for (Object p : parameters) {
                // Nested strings are translated with the same MovinI18N and become Strings, so
                // they never act as the plural count. Null parameters become empty text.
                if (p instanceof MovinTranslatableString) {
                    parms.add(((MovinTranslatableString) p).translate(i18n));
                } else if (p != null) {
                    parms.add(p);
                } else {
                    parms.add("");
                }
            }
        }
        return i18n.translate(key, parms);
    }
}
