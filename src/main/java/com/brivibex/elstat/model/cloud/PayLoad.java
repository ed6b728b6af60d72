package com.brivibex.elstat.model.cloud;

import java.util.ArrayList;
import java.util.List;

/**
 * Data downloaded from a controller in the cloud's format, one list of chunks per field, oldest
 * first:
 * appTemp little-endian int16 (0.1 °C from -30), HTMaxTemp int8 (0.5 °C), evap int8 (0.5 °C
 * from -30), doorCount int8, motionCount little-endian int16, matrix bytes as the controller
 * gives them.
 */
public class PayLoad {
    private final List<PayLoadEntry> appTemp = new ArrayList<>();
    private final List<PayLoadEntry> htMaxTemp = new ArrayList<>();
    private final List<PayLoadEntry> evap = new ArrayList<>();
    private final List<PayLoadEntry> doorCount = new ArrayList<>();
    private final List<PayLoadEntry> motionCount = new ArrayList<>();
    private final List<PayLoadEntry> matrix = new ArrayList<>();

    public List<PayLoadEntry> getAppTemp() {
        return appTemp;
    }

    public List<PayLoadEntry> getHTMaxTemp() {
        return htMaxTemp;
    }

    public List<PayLoadEntry> getEvap() {
        return evap;
    }

    public List<PayLoadEntry> getDoorCount() {
        return doorCount;
    }

    public List<PayLoadEntry> getMotionCount() {
        return motionCount;
    }

    public List<PayLoadEntry> getMatrix() {
        return matrix;
    }
}
