/*
 * Reads SPreferences on a fresh Robolectric application to check the first-start defaults. It then
 * drives Language through a change of language and a second init to show that the choice is stored
 * and reloaded.
 */
package com.zendeto.androidlelibrary.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.zendeto.androidlelibrary.localization.Language;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The defaults the first start runs on, and the language choice kept across starts.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsLetTheDeviceJobsRun() {
        assertTrue(SPreferences.isFaultyGBR1(context));
        assertTrue(SPreferences.isFaultyFFMB(context));
        // The timeout is multiplied in long, as a seconds-to-milliseconds conversion would be, and
        // the result must still be positive.
        assertTrue(SPreferences.getServerConnectionTimeout(context) * 1000L > 0);
        // The default firmware versions must parse as numbers, and both parse to 0.
        assertEquals(0f, Float.parseFloat(SPreferences.getGBR1FWVersion(context)), 0f);
        assertEquals(0f, Float.parseFloat(SPreferences.getFFMBFWVersion(context)), 0f);
    }

    @Test
    public void languageChoiceIsKeptForNextStart() {
        Language.init(context, 12);
        Language language = Language.getInstance();
        assertArrayEquals(new String[]{"English", "Español"}, language.getLanguageNameList());
        assertEquals("English", language.getCurrentLanguageName());
        // get returns the current language's text for the key, so "Login" in English comes back
        // unchanged instead of the "?" fallback.
        assertEquals("Login", language.get("Login", "?"));

        language.setCurrentLanguageName(context, "Español");
        assertEquals("Iniciar sesión", language.get("Login", "Login"));

        // A second init reloads the choice, and Español comes back, so setCurrentLanguageName
        // stored it.
        Language.init(context, 12);
        assertEquals("Español", Language.getInstance().getCurrentLanguageName());
        assertEquals("Usuario", Language.getInstance().get("UserNameHint", "Username"));
        // A key missing from the current language gives back the default that the caller passes.
        assertEquals("Default", Language.getInstance().get("NoSuchKey", "Default"));
    }
}
