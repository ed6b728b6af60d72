/*
 * Holds one snapshot of a controller's live readings in plain fields filled through setters. Each
 * of the three temperatures is paired with a Gen2SensorState, which tells whether the number is a
 * real reading or a sentinel marking a fault. Only door and motion activity have getters here.
 */
package com.brivibex.elstat.model.service;

/**
 * A controller's live sensor readings: three temperatures (°C) with their states, door and
 * motion activity, and the states of light, heater, fan and compressor.
 */
public class NexoSensorInfo {

    /** The faults a temperature sensor reports through sentinel values. */
    public enum TemperatureState {
        OPEN_CIRCUIT,
        T0O_HIGH,
        TOO_LOW
    }

    /**
     * A temperature means something only when its paired state is valid; otherwise that state's
     * fault names which sentinel was read.
     */
    private int tempApp;
    /**
     * Pairs with tempApp, even though its name does not follow the evap and condenser pattern.
     */
    private Gen2SensorState temperatureSensorValueState;
    private int tempEvap;
    private Gen2SensorState evapSensorValueState;
    private int tempCondenser;
    private Gen2SensorState condenserSensorValueState;
    private boolean activityDoor;
    private boolean activityMotion;
    private boolean lightState;
    private boolean heaterState;
    private boolean fanState;
    private boolean compressorState;

    public void setTempApp(int tempApp) {
        this.tempApp = tempApp;
    }

    public void setTemperatureSensorValueState(Gen2SensorState state) {
        this.temperatureSensorValueState = state;
    }

    public void setTempEvap(int tempEvap) {
        this.tempEvap = tempEvap;
    }

    public void setEvapSensorValueState(Gen2SensorState state) {
        this.evapSensorValueState = state;
    }

    public void setTempCondenser(int tempCondenser) {
        this.tempCondenser = tempCondenser;
    }

    public void setCondenserSensorValueState(Gen2SensorState state) {
        this.condenserSensorValueState = state;
    }

    public boolean isActivityDoor() {
        return activityDoor;
    }

    public void setActivityDoor(boolean activityDoor) {
        this.activityDoor = activityDoor;
    }

    public boolean isActivityMotion() {
        return activityMotion;
    }

    public void setActivityMotion(boolean activityMotion) {
        this.activityMotion = activityMotion;
    }

    public void setLightState(boolean lightState) {
        this.lightState = lightState;
    }

    public void setHeaterState(boolean heaterState) {
        this.heaterState = heaterState;
    }

    public void setFanState(boolean fanState) {
        this.fanState = fanState;
    }

    public void setCompressorState(boolean compressorState) {
        this.compressorState = compressorState;
    }
}
