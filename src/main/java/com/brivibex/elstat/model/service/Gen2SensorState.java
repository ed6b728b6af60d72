package com.brivibex.elstat.model.service;

/**
 * The state of one Gen2 sensor reading: whether it is a real value, the raw value in hex, and
 * what fault its sentinel value marks (null if none).
 */
public class Gen2SensorState {
    private final boolean valid;
    private final String rawHex;
    private final NexoSensorInfo.TemperatureState fault;

    public Gen2SensorState(boolean valid, String rawHex, NexoSensorInfo.TemperatureState fault) {
        this.valid = valid;
        this.rawHex = rawHex;
        this.fault = fault;
    }
}
