/*
 * Application class that keeps a static reference to itself, starts the SDKs and logging in
 * onCreate, and owns one MediaPlayer used to play a looping buzzer sound from the assets.
 * startBuzzer creates or replaces the player, raises the music stream to maximum volume, loads the
 * asset, and starts playback once asynchronous preparation finishes. stopBuzzer clears the
 * listeners, stops and releases the player, and nulls the field, so the next startBuzzer builds a
 * fresh one. The player field is shared by both methods and by onTerminate.
 */
package com.melretia.fddfusync.gbrone;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.bugfender.sdk.Bugfender;
import com.bugfender.sdk.MyBugfender;
import com.insigmainc.thirdpartysdk.thinc.ThincUtils;
import com.insigmainc.thirdpartysdk.wellington.SCSUtils;
import com.zendeto.androidlelibrary.init.SDKInsigma;
import com.zendeto.androidlelibrary.localization.Language;

public class melreTiaApp extends MultiDexApplication {
    public static melreTiaApp INSTANCE;
    private static final String TAG = melreTiaApp.class.getName();
    private MediaPlayer mediaPlayer = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set here as well as in onCreate so that code running between attachBaseContext and
        // onCreate can already reach getInstance().
        INSTANCE = this;
        Log.d(TAG, "attachBaseContext");
    }

    public static melreTiaApp getInstance() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        INSTANCE = this;
        // These initialisations run in this order on every process start, before any activity is
        // created.
        SDKInsigma.init(this,false);
        MyBugfender.init(this, "YOUR_BUGFENDER_APP_KEY", true);
        Bugfender.enableCrashReporting();
        Language.init(this, 12);
        SCSUtils.getInstance(this);
        ThincUtils.init();

    }

    /**
     * starts running buzzer
     *
     * @param buzzerFileName asset file name
     * @param callingMethod calling method name
     */
    public void startBuzzer(String buzzerFileName, String callingMethod) {
        MyBugfender.Log.d(TAG, "fileName => " + buzzerFileName + " callingMethod=> " + callingMethod, Log.INFO);

        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            // A player that is already playing is torn down completely and replaced, so a second
            // call never stacks two sounds.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
            }

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // This changes the device's music volume to its maximum, and flag 0 shows no volume
            // UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

            // A player that is not playing, such as one still preparing, goes back to idle first.
            mediaPlayer.reset();
            // A missing asset throws here. The catch below only logs it, so the call ends silently
            // with no sound.
            AssetFileDescriptor afd = getAssets().openFd(buzzerFileName);
            // Offset and length are needed because an asset's descriptor points into the packaged
            // file, not just at this one asset.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // Looping means the sound plays until stopBuzzer is called.
            mediaPlayer.setLooping(true);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(mp -> {
                mediaPlayer.start();
            });
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * stops running buzzer
     *
     * @param callingMethod calling method name
     */
    public boolean stopBuzzer(String callingMethod) {
        MyBugfender.Log.d(TAG, "callingMethod => " + callingMethod, Log.INFO);
        // Returns false only when no player exists, meaning nothing was started or it was already
        // stopped.
        if (mediaPlayer == null) {
            return false;
        }

        // Listeners are cleared before release so that none of them runs for this player
        // afterwards.
        mediaPlayer.setOnPreparedListener(null);
        mediaPlayer.setOnCompletionListener(null);
        mediaPlayer.setOnErrorListener(null);

        try {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
        } catch (IllegalStateException exception) {
            // The player is still released and the reference dropped below, so the next
            // startBuzzer creates a new player.
            Log.w(TAG, "stopPlay fail, IllegalStateException: " + exception.getMessage());
            mediaPlayer.release();
        }

        mediaPlayer = null;
        return true;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Releases the player, if one exists, when the application is terminated.
        stopBuzzer("onTerminate");
        MyBugfender.Log.d(TAG, "onTerminate", Log.DEBUG);
    }
}
