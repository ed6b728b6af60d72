package com.brivibex.elstat.sdk.implementation.model;

/**
 * What syncDeviceAsync hands back as JSON: the controller and its decoded data.
 */
public class SyncData {
    private final NexoControllerData controller;
    private final SyncPayload payload = new SyncPayload();

    public SyncData(NexoControllerData controller) {
        this.controller = controller;
    }

    public NexoControllerData getController() {
        return controller;
    }

    public SyncPayload getPayload() {
        return payload;
    }
}
