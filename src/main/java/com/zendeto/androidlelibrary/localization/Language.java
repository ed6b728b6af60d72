package com.zendeto.androidlelibrary.localization;

import android.content.Context;
import android.content.SharedPreferences;

import com.bugfender.sdk.MyBugfender;
import com.zendeto.androidlelibrary.config.SPreferences;
import com.zendeto.androidlelibrary.config.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's texts in the language the user picked. The texts of application id N ship as the
 * asset "languages_N.json": a JSON array of {"name": language name, "texts": {key: text}}, in
 * the order the language list shows them. The picked language is kept in the library's
 * preferences; until one is picked, the first language of the file is used.
 */
public final class Language {

    private static final String TAG = "Language";
    private static final String KEY_CURRENT_LANGUAGE = "CurrentLanguageName";

    private static Language instance;

    private final List<String> languageNames = new ArrayList<>();
    private final Map<String, Map<String, String>> texts = new HashMap<>();
    private String currentLanguageName = "";

    private Language() {
    }

    /**
     * Loads the texts of the given application id and the language picked last. Call once at
     * start, before getInstance.
     */
    public static synchronized void init(Context context, int applicationId) {
        Language language = new Language();
        String fileName = "languages_" + applicationId + ".json";
        try (InputStream stream = context.getAssets().open(fileName)) {
            JSONArray languages = new JSONArray(Utils.readStringFromStream(stream));
            for (int i = 0; i < languages.length(); i++) {
                JSONObject entry = languages.getJSONObject(i);
                String name = entry.optString("name");
                JSONObject values = entry.optJSONObject("texts");
                Map<String, String> map = new HashMap<>();
                if (values != null) {
                    JSONArray keys = values.names();
                    for (int k = 0; keys != null && k < keys.length(); k++) {
                        map.put(keys.getString(k), values.getString(keys.getString(k)));
                    }
                }
                language.languageNames.add(name);
                language.texts.put(name, map);
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, "cannot read " + fileName, e);
        }
        String saved = preferences(context).getString(KEY_CURRENT_LANGUAGE, null);
        if (saved != null && language.texts.containsKey(saved)) {
            language.currentLanguageName = saved;
        } else if (!language.languageNames.isEmpty()) {
            language.currentLanguageName = language.languageNames.get(0);
        }
        instance = language;
    }

    /**
     * The texts loaded by init; with no init yet, an empty set whose get returns the defaults.
     */
    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
        }
        return instance;
    }

    /**
     * The text for key in the current language, or defaultText when that language has none.
     */
    public String get(String key, String defaultText) {
        Map<String, String> current = texts.get(currentLanguageName);
        String text = current == null ? null : current.get(key);
        return text == null || text.isEmpty() ? defaultText : text;
    }

    /**
     * The name of the current language, "" when no texts are loaded.
     */
    public String getCurrentLanguageName() {
        return currentLanguageName;
    }

    /**
     * The names of all languages, in file order.
     */
    public String[] getLanguageNameList() {
        return languageNames.toArray(new String[0]);
    }

    /**
     * Makes the named language current and keeps the choice for the next start. A name that is
     * not in the list is ignored.
     */
    public void setCurrentLanguageName(Context context, String languageName) {
        if (!texts.containsKey(languageName)) {
            return;
        }
        currentLanguageName = languageName;
        preferences(context).edit().putString(KEY_CURRENT_LANGUAGE, languageName).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(SPreferences.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
