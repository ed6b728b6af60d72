package com.brivibex.elstat.cloud;

import android.content.Context;

/**
 * Holds what the cloud is told about this client: its client type, sent with every request.
 */
public class CloudController {
    private static CloudController instance;

    private volatile NexoDeviceType nexoDeviceType = NexoDeviceType.SDK_LITE;

    private CloudController() {
    }

    public static synchronized CloudController getInstance(Context context) {
        if (instance == null) {
            instance = new CloudController();
        }
        return instance;
    }

    /** Sets the client type sent to the cloud. */
    public void setNexoDeviceType(NexoDeviceType nexoDeviceType) {
        this.nexoDeviceType = nexoDeviceType;
    }

    /** The client type sent to the cloud. */
    public NexoDeviceType getNexoDeviceType() {
        return nexoDeviceType;
    }
}
