/*
 * Keeps translations downloaded as JSON arrays of languages and resolves keys against them for the
 * active locale. requestTranslations starts one APIRequest per URL, and receivedResponse or
 * receivedException later settles every listener queued for it. A good response parses the
 * languages, records the default ones and rebuilds activeTranslations for the current
 * activeLanguage. translate looks a key up in activeTranslations, then in defaultLanguages, picks
 * a plural variant when the value is an array, and fills "%N" placeholders. The lock is held while
 * responses change the lists and while each request's listeners and loaded flag are read or
 * changed.
 */
package com.dalrovex.i18n;

import android.util.Log;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.FileNameFactory;
import com.dalrovex.utils.UrlFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovinI18N implements APIRequestDelegate {

    private static final Logger logger = LoggerFactory.getLogger(MovinI18N.class);
    private final Object lock = new Object();
    private APIRequest apiRequest;
    /**
     * Every language parsed from every good response, in arrival order; the same language code can
     * appear more than once if several URLs return it.
     */
    private List<LanguageTranslation> languages;
    private HashMap<String, TranslationRequest> requests;
    /**
     * For each loaded language that matches activeLanguage, the culture or language bundle that
     * matchCulture returned; translate searches these first.
     */
    private List<TranslationBundle> activeTranslations;
    /**
     * Languages whose isDefault flag is set; translate falls back to them when no active bundle
     * has the key.
     */
    private List<LanguageTranslation> defaultLanguages;
    private String activeLanguage;

    public MovinI18N() {
        apiRequest = new APIRequest(MovinSDK.MOVIN_CACHEABLE_DATA_TRANSLATIONS, this);
        languages = new ArrayList<>();
        requests = new HashMap<>();
        defaultLanguages = new ArrayList<>();
        activeTranslations = new ArrayList<>();

        // Locale.toString() gives a form such as "en_US"; matchCulture accepts underscores as well
        // as hyphens.
        activeLanguage = Locale.getDefault().toString();
        if(activeLanguage == null) {
            activeLanguage = "en-US";
        }
    }

    public String getActiveLanguage() {
        return activeLanguage;
    }

    /**
     * Only languages loaded so far are matched now; later responses are matched against this value
     * because receivedResponse rebuilds with getActiveLanguage().
     */
    public void setActiveLanguage(final String language) {
        activeLanguage = language;
        updateActiveTranslations(language);
    }

    /**
     * Returns null only for a null key. A key that no bundle holds is returned as itself, still
     * run through placeholder substitution, so key "%1" with [7] gives "7".
     */
    public String translate(String key, final List<Object> replaceInValues) {
        if (key == null) {
            return null;
        }
        TranslationBundle bundle = null;
        // The first active bundle with a non-null value wins, so the order in which languages
        // arrived decides conflicts. A CultureTranslation also answers with its parent language's
        // value.
        for (TranslationBundle language : activeTranslations) {
            if (language.getValue(key) != null) {
                bundle = language;
                break;
            }
        }
        if (bundle == null) {
            for (TranslationBundle language : defaultLanguages) {
                if (language.getValue(key) != null) {
                    bundle = language;
                    break;
                }
            }
        }
        Object valObj = bundle == null ? key : bundle.getValue(key);
        String result;
        List<Object> replacers = replaceInValues;
        if (valObj instanceof JSONArray) {
            if (replacers == null) {
                replacers = new ArrayList<Object>();
            }

            // the first numeric parameter selects the plural form
            long n = 1;
            // Only Integer, Long, Float and Double count, and fractions are cut off, so 2.7
            // selects like 2. Nested translated strings are Strings and are skipped. With no
            // number, n stays 1, which gives index 0 in every rule below.
            for (Object object : replacers) {
                if (object instanceof Integer) {
                    n = (Integer) object;
                    break;
                } else if (object instanceof Long) {
                    n = (Long) object;
                    break;
                } else if (object instanceof Float) {
                    n = (long) (float) (Float) object;
                    break;
                } else if (object instanceof Double) {
                    n = (long) (double) (Double) object;
                    break;
                }
            }
            int index;
            // bundle is non-null here, because with no matching bundle valObj is the key, a String.
            // A plural form of -1 (unset), or any number not listed, uses the default
            // singular/plural rule.
            switch (bundle.getPluralForm()) {
                case 0:
                    index = 0;
                    break;
                case 1:
                    // n=1 gives 0; n=0 and n=3 give 1.
                    index = n == 1 ? 0 : 1;
                    break;
                case 2:
                    // Unlike case 1, zero shares index 0 with one: n=0 and n=1 give 0, while n=2
                    // gives 1.
                    index = n != 0 && n != 1 ? 1 : 0;
                    break;
                case 4:
                    // n=15 falls in 13..19 and gives 2; n=20 gives 3.
                    if (n == 1 || n == 11) {
                        index = 0;
                    } else if (n == 2 || n == 12) {
                        index = 1;
                    } else if ((3 <= n && n <= 10) || (13 <= n && n <= 19)) {
                        index = 2;
                    } else {
                        index = 3;
                    }
                    break;
                case 5:
                    // n=0 gives 1, n=105 gives 1 because 105 % 100 is 5, and n=120 gives 2.
                    index = n == 1 ? 0 : n == 0 || (n % 100 >= 1 && n % 100 <= 19) ? 1 : 2;
                    break;
                case 6:
                    // n=21 gives 0, n=11 gives 1 through the 11..19 range, n=30 gives 1, and n=25
                    // gives 2.
                    index = n != 11 && n % 10 == 1 ? 0 : n % 10 == 0 || (n % 100 >= 11 && n % 100 <= 19) ? 1 : 2;
                    break;
                case 7:
                    // The 12..14 test uses n itself, not its last two digits, so n=12 gives 2 but
                    // n=112 gives 1. n=22 gives 1 and n=5 gives 2.
                    index = n != 11 && n % 10 == 1 ? 0 : (12 <= n && n <= 14) ? 2 : (n % 10 >= 2 && n % 10 <= 4) ? 1 : 2;
                    break;
                case 8:
                    // n=3 gives 1; n=0 and n=5 give 2.
                    index = n == 1 ? 0 : (2 <= n && n <= 4) ? 1 : 2;
                    break;
                case 9:
                    // Only n=1 itself gives 0, so n=21 gives 2. n=3 and n=23 give 1, and n=13
                    // gives 2.
                    index = n == 1 ? 0 : (12 <= n && n <= 14) ? 2 : (n % 10 >= 2 && n % 10 <= 4) ? 1 : 2;
                    break;
                case 10: {
                    // Only the last two digits are used: n=101 gives 0, n=203 gives 2 and n=10
                    // gives 3.
                    long n100 = n % 100;
                    if (n100 == 1) {
                        index = 0;
                    } else if (n100 == 2) {
                        index = 1;
                    } else if (3 <= n100 && n100 <= 4) {
                        index = 2;
                    } else {
                        index = 3;
                    }
                    break;
                }
                case 11:
                    // n=5 gives 2, n=8 gives 3, and n=0 and n=11 give 4.
                    index = n == 1 ? 0 : n == 2 ? 1 : (n >= 3 && n <= 6) ? 2 : (n >= 7 && n <= 10) ? 3 : 4;
                    break;
                case 12: {
                    // Zero is tested before the last-two-digit ranges and gives 5. n=105 gives 2,
                    // n=102 gives 4 because only n=2 itself takes index 1, and n=111 gives 3.
                    long n100 = n % 100;
                    if (n == 1) {
                        index = 0;
                    } else if (n == 2) {
                        index = 1;
                    } else if (n == 0) {
                        index = 5;
                    } else if (3 <= n100 && n100 <= 10) {
                        index = 2;
                    } else if (0 <= n100 && n100 <= 2) {
                        index = 4;
                    } else {
                        index = 3;
                    }
                    break;
                }
                case 13:
                    // n=0 and n=110 give 1 (110 % 100 is 10), n=115 gives 2, and n=20 gives 3.
                    index = n == 1 ? 0 : (n == 0 || ((n % 100) >= 1 && (n % 100) <= 10)) ? 1 : ((n % 100) >= 11 && (n % 100) <= 19) ? 2 : 3;
                    break;
                case 14:
                    // Only the last digit counts: n=11 gives 0, n=22 gives 1 and n=5 gives 2.
                    index = n % 10 == 1 ? 0 : n % 10 == 2 ? 1 : 2;
                    break;
                case 15:
                    // n=21 gives 0; n=11 and n=2 give 1.
                    index = n != 11 && n % 10 == 1 ? 0 : 1;
                    break;
                case 16:
                    // Tests run in order: n=21 gives 1, n=32 gives 2, n=9 gives 3, n=1000000 gives
                    // 4, and n=79 and n=5 give 5.
                    index = n == 1 ? 0 : ((n % 10 == 1 && n != 11 && n != 71 && n != 91) ? 1 : ((n % 10 == 2 && n != 12 && n != 72 && n != 92) ? 2 : (((n % 10 == 3 && n != 13 && n != 73 && n != 93) || (n % 10 == 4 && n != 14 && n != 74 && n != 94)) || (n % 10 == 9 && n != 19 && n != 79 && n != 99)) ? 3 : (n % 10000000 == 1000000) ? 4 : 5));
                    break;
                case 17:
                    // n=8 and n=11 give 3; 0 and every other value above 2 give 2.
                    index = n == 1 ? 0 : n == 2 ? 1 : ((n == 8 || n == 11) ? 3 : 2);
                    break;
                default:
                    index = n == 1 ? 0 : 1;
            }
            JSONArray numerical = ((JSONArray) valObj);
            // An array with no entry at index falls back to its first entry, so a two-entry array
            // read at index 3 returns entry 0.
            result = numerical.length() <= index ? numerical.opt(0).toString() : numerical.opt(index).toString();
        } else {
            // A value that is neither a String nor an array, such as a number, is ignored and the
            // key is used.
            result = valObj instanceof String ? (String) valObj : key;
        }
        return substitutePlaceholders(result, replacers);
    }

    public void downloadRoutingTranslations(final SuccessListener listener) {
        requestTranslations(UrlFactory.getTranslationsRouting(), listener);
    }

    public void downloadMapTranslations(final MovinMap map, final SuccessListener listener) {
        // A null map is reported as a failure to the listener and nothing is requested.
        if (map == null) {
            listener.onResult(false, new NullPointerException("No map given"));
            return;
        }
        requestTranslations(UrlFactory.getTranslationsForMap(map), listener);
    }

    /**
     * requests is keyed by URL, so a URL that is loading or has loaded is not fetched again. A
     * later caller gets an immediate success if the URL has loaded; otherwise its listener is
     * queued. A failed entry is removed, so a later call fetches the URL again.
     */
    private void requestTranslations(final String url, final SuccessListener listener) {
        TranslationRequest request = requests.get(url);
        boolean alreadyLoaded = false;
        if (request != null) {
            synchronized (lock) {
                // A null listener on a URL already in requests does nothing.
                if (listener != null) {
                    if (request.loaded) {
                        alreadyLoaded = true;
                    } else {
                        request.listeners.add(listener);
                    }
                }
            }
            // Called after the lock is released, so the listener runs without holding it.
            if (alreadyLoaded) {
                listener.onResult(true, null);
            }
        } else {
            request = new TranslationRequest();
            request.url = url;
            if (listener != null) {
                request.listeners.add(listener);
            }
            requests.put(url, request);
            // The TranslationRequest travels as the callback object, which lets receivedResponse
            // and receivedException find the URL and listeners to settle.
            apiRequest.request(
                    url,
                    FileNameFactory.getInstance().getTranslationsPath(url),
                    request);
        }
    }

    private void updateActiveTranslations(String language) {
        activeTranslations = new ArrayList<TranslationBundle>();
        // Each loaded language adds at most one bundle: its matching culture, the language itself,
        // or nothing when the code is for another language.
        for (final LanguageTranslation langT : languages) {
            final TranslationBundle translationBundle = langT.matchCulture(language);
            if (translationBundle != null) {
                activeTranslations.add(translationBundle);
            }
        }
    }

    /**
     * Each "%N" is replaced by values[N-1], so "%1 of %2" with [3, 5] gives "3 of 5". A null value
     * inserts nothing, and an index past the list, or no list, keeps "%N". A "%" without digits,
     * as in "50% off", stays as it is.
     */
    private static String substitutePlaceholders(final String source, final List<Object> values) {
        // A space is appended so that a placeholder at the very end, as in "total %1", is still
        // closed by a non-digit; the last substring removes that space again.
        final char[] chars = (source + " ").toCharArray();
        String result = "";
        boolean placeHolderMode = false;
        String placeHolderDigits = "";
        for (char c : chars) {
            if (c == '%') {
                // A '%' met while a placeholder is open adds "%%" and closes it, so "100%%" stays
                // "100%%".
                if (placeHolderMode) {
                    result += "%%";
                    placeHolderMode = false;
                } else {
                    placeHolderMode = true;
                    placeHolderDigits = "";
                }
            } else {
                if (placeHolderMode && Character.isDigit(c)) {
                    placeHolderDigits += c;
                } else {
                    if (placeHolderMode && !Character.isDigit(c)) {
                        // "%0" gives index -1, so it falls to the else branch and is kept as
                        // written.
                        final int parameterIndex = placeHolderDigits.isEmpty() ? -1 : Integer.parseInt(placeHolderDigits) - 1;
                        if (values != null && parameterIndex >= 0 && parameterIndex < values.size()) {
                            final Object substitution = values.get(parameterIndex);
                            if (substitution != null) {
                                result += substitution;
                            }
                        } else { // doesn't exist
                            result += "%" + placeHolderDigits;
                        }
                        placeHolderMode = false;
                    }
                    // The character that closed the placeholder is kept, so "%1." with ["a"] gives
                    // "a.".
                    result += c;
                }
            }
        }
        return result.substring(0, result.length() - 1);
    }

    @Override
    public boolean receivedResponse(Object response, boolean fromCache, APIRequest request, Object object) {
        final TranslationRequest translationRequest = (TranslationRequest) object;
        final JSONArray languagesArray;
        try {
            synchronized (lock) {
                languagesArray = (JSONArray) response;
                // Languages parsed before a failing element have already been added to both lists
                // and stay there.
                for (int i = 0; i < languagesArray.length(); i++) {
                    final JSONObject jo = languagesArray.getJSONObject(i);
                    final LanguageTranslation lt = new LanguageTranslation(jo);
                    if (lt.isDefault) {
                        defaultLanguages.add(lt);
                    }
                    languages.add(lt);
                }
                // Rebuilt inside the lock after each response, so newly loaded languages join
                // activeTranslations for the current language.
                updateActiveTranslations(getActiveLanguage());
            }
        } catch (final Exception e) {
            final List<SuccessListener> listeners;
            synchronized (lock) {
                listeners = new ArrayList<>(translationRequest.listeners);
                requests.remove(translationRequest.url);
            }
            for (SuccessListener listener : listeners) {
                listener.onResult(false, e);
            }
            logger.warn("Error: {}", e.getLocalizedMessage());
            logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
            return false;
        }

        final List<SuccessListener> listeners;
        synchronized (lock) {
            // loaded is set and the listeners are copied in one locked step, so a
            // requestTranslations call that overlaps this one is either in the copy or gets an
            // immediate success.
            translationRequest.loaded = true;
            listeners = new ArrayList<>(translationRequest.listeners);
        }
        for (SuccessListener listener : listeners) {
            listener.onResult(true, null);
        }
        return true;
    }

    @Override
    public void receivedException(APIRequestException exception, APIRequest request, Object object) {
        final TranslationRequest translationRequest = (TranslationRequest) object;
        final List<SuccessListener> listeners;
        synchronized (lock) {
            listeners = new ArrayList<>(translationRequest.listeners);
            requests.remove(translationRequest.url);
        }
        for (SuccessListener listener : listeners) {
            listener.onResult(false, exception);
        }
    }

    /**
     * One per URL in requests. Listeners build up while loaded is false and are not cleared after
     * success, and only receivedResponse sets loaded.
     */
    private final class TranslationRequest {
        public List<SuccessListener> listeners;
        public String url;
        public boolean loaded;

        private TranslationRequest() {
            listeners = new ArrayList<>();
            loaded = false;
        }
    }

}
