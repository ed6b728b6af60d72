package com.zendeto.androidlelibrary.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.zendeto.androidlelibrary.localization.Language;
import com.zendeto.androidlelibrary.model.ServerInfoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a login stores and the next start reads, the defaults the first start runs on, and the
 * language choice kept across starts.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loginIsReadOnNextStart() {
        // first start: no server yet, which the login screen takes as logged out
        assertTrue(SPreferences.getServerName(context).isEmpty());
        assertFalse(SPreferences.isInstalledFistTime(context));
        SPreferences.setInstallFirstTime(context, true);
        assertTrue(SPreferences.isInstalledFistTime(context));

        // the login, as the login screen stores it
        ServerInfoModel loginServer = null;
        for (ServerInfoModel server : ServerConfig.getOfflineList(context)) {
            if (server.getId() == 2) {
                loginServer = server;
            }
        }
        SPreferences.setInstallFirstTime(context, false);
        SPreferences.setBdToken(context, "token-1");
        SPreferences.setUserName(context, "tech");
        SPreferences.setPassword(context, "secret");
        SPreferences.setPrefix_Index(context, loginServer.getId());
        SPreferences.setServerName(context, loginServer.getName());
        SPreferences.setServerURL(context, loginServer.getUrl());
        SPreferences.setServerStage0(context, 2);

        // next start
        assertFalse(SPreferences.getServerName(context).isEmpty());
        assertEquals("tech", SPreferences.getUserName(context));
        assertEquals("secret", SPreferences.getPassword(context));
        assertFalse(SPreferences.getIsLogout(context));
        assertEquals("token-1", SPreferences.getBdToken(context));
        assertEquals("https://vh-server.example/", Config.getBaseURL(context, SPreferences.getPrefix_Index(context)));
        assertEquals("https://vh-server.example/", SPreferences.getServerURL(context));
        Integer stage = SPreferences.getServerStage0(context);
        String stageName = null;
        for (ServerInfoModel server : ServerConfig.getOfflineListStage0(context)) {
            if (server.getId().equals(stage)) {
                stageName = server.getName();
            }
        }
        assertEquals("QA", stageName);
        assertArrayEquals(new String[]{"Production", "QA", "Alternate"},
                ServerConfig.getServerNameList(ServerConfig.getOfflineListStage0(context)));
    }

    @Test
    public void defaultsLetTheDeviceJobsRun() {
        assertEquals(1, SPreferences.getServerStage0(context));
        assertTrue(SPreferences.isFaultyGBR1(context));
        assertTrue(SPreferences.isFaultyFFMB(context));
        assertTrue(SPreferences.getServerConnectionTimeout(context) * 1000L > 0);
        assertEquals(0f, Float.parseFloat(SPreferences.getGBR1FWVersion(context)), 0f);
        assertEquals(0f, Float.parseFloat(SPreferences.getFFMBFWVersion(context)), 0f);
        SPreferences.setGBR1FWVersion(context, "1.29");
        assertEquals(1.29f, Float.parseFloat(SPreferences.getGBR1FWVersion(context)), 0f);

        SPreferences.setLocalLogEnable(context, !SPreferences.isLocalLogsEnable(context));
        assertTrue(SPreferences.isLocalLogsEnable(context));
    }

    @Test
    public void languageChoiceIsKeptForNextStart() {
        Language.init(context, 12);
        Language language = Language.getInstance();
        assertArrayEquals(new String[]{"English", "Español"}, language.getLanguageNameList());
        assertEquals("English", language.getCurrentLanguageName());
        assertEquals("Login", language.get("Login", "?"));

        language.setCurrentLanguageName(context, "Español");
        assertEquals("Iniciar sesión", language.get("Login", "Login"));

        Language.init(context, 12);
        assertEquals("Español", Language.getInstance().getCurrentLanguageName());
        assertEquals("Usuario", Language.getInstance().get("UserNameHint", "Username"));
        assertEquals("Default", Language.getInstance().get("NoSuchKey", "Default"));
    }
}
