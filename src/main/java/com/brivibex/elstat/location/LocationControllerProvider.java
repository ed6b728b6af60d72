package com.brivibex.elstat.location;

import android.content.Context;

import com.brivibex.elstat.model.device.NexoIdentifier;
import com.bugfender.sdk.MyBugfender;

/**
 * Gives the location controller, which notes where and how strongly controllers were seen. The
 * lite SDK switches it off for the whole process.
 */
public class LocationControllerProvider {
    private static volatile boolean disabled;
    private static LocationController instance;

    private LocationControllerProvider() {
    }

    /** Switches location recording off (true) or on for the whole process. */
    public static void setDisabled(boolean value) {
        disabled = value;
    }

    public static synchronized LocationController getInstance(Context context) {
        if (instance == null) {
            instance = new LocationController();
        }
        return instance;
    }

    /** Notes the signal strength of seen controllers, unless location is off. */
    public static class LocationController {
        private static final String TAG = "LocationController";

        /** Notes that the controller was seen with this RSSI; does nothing while location is off. */
        public void requestAppendRSSIEvent(NexoIdentifier identifier, int rssi) {
            if (disabled) {
                return;
            }
            MyBugfender.Log.d(TAG, identifier + " seen at " + rssi + " dBm");
        }
    }
}
