/*
 * Holds one page of 2-minute records as one list per field, in the raw units the class comment
 * gives. It has the same fields as ControllerTimeData except appliance temperature and output
 * state, which ControllerTimeData2MinutesPriority holds, so the two 2-minute pages together cover
 * the same fields. Unlike ControllerTimeData, this class exposes its device period through a
 * getter.
 */
package com.brivibex.elstat.nexo.procedure;

import com.brivibex.elstat.model.device.NexoDevicePeriod;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a controller's 2-minute records, one list per field (raw controller units:
 * temperatures in 0.1 °C from -30).
 */
public class ControllerTimeData2Minutes {
    private byte packetVariant;
    private NexoDevicePeriod devicePeriod;
    /**
     * Under the class comment's units, a raw value of 350 reads as -30 + 35.0 = 5.0 °C.
     */
    private final List<Integer> heaterTemperature = new ArrayList<>();
    private final List<Integer> evapTemperature = new ArrayList<>();
    /**
     * The fields are final and the getters hand out the lists themselves, so callers fill and read
     * them in place.
     */
    private final List<Integer> doorCounts = new ArrayList<>();
    private final List<Integer> compressorOnTime = new ArrayList<>();
    private final List<Integer> fanOnTime = new ArrayList<>();
    private final List<Integer> heaterOnTime = new ArrayList<>();
    private final List<Integer> lightsOnTime = new ArrayList<>();
    private final List<Integer> avgMainsVoltage = new ArrayList<>();
    private final List<Integer> avgMainsPower = new ArrayList<>();
    private final List<Integer> motionCounts = new ArrayList<>();

    public void setPacketVariant(byte packetVariant) {
        this.packetVariant = packetVariant;
    }

    /** Minutes since the page's first record, and when that was read. */
    public NexoDevicePeriod getDevicePeriod() {
        return devicePeriod;
    }

    public void setDevicePeriod(NexoDevicePeriod devicePeriod) {
        this.devicePeriod = devicePeriod;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Integer> getHeaterTemperature() {
        return heaterTemperature;
    }

    public List<Integer> getEvapTemperature() {
        return evapTemperature;
    }

    public List<Integer> getDoorCounts() {
        return doorCounts;
    }

    public List<Integer> getCompressorOnTime() {
        return compressorOnTime;
    }

    public List<Integer> getFanOnTime() {
        return fanOnTime;
    }

    public List<Integer> getHeaterOnTime() {
        return heaterOnTime;
    }

    public List<Integer> getLightsOnTime() {
        return lightsOnTime;
    }

    public List<Integer> getAvgMainsVoltage() {
        return avgMainsVoltage;
    }

    public List<Integer> getAvgMainsPower() {
        return avgMainsPower;
    }

    public List<Integer> getMotionCounts() {
        return motionCounts;
    }
}
