/*
 * A mutable holder with one slot per decoded field, each a PayloadEntryReadable set through its
 * setter. SyncData creates one empty instance, so every slot starts null and stays null until its
 * setter runs.
 */
package com.brivibex.elstat.sdk.implementation.model;

/**
 * The decoded data of a sync, one entry per field; a field with no data is null.
 */
public class SyncPayload {
    /**
     * All six slots have the same type, so each one carries its own start time, UTC offset and
     * list of numbers.
     */
    private PayloadEntryReadable appTemp;
    private PayloadEntryReadable htMaxTemp;
    private PayloadEntryReadable evapTemp;
    private PayloadEntryReadable doorCount;
    private PayloadEntryReadable motionCount;
    /**
     * Holds a flat list of numbers like the other slots; its data has no inner structure of its
     * own.
     */
    private PayloadEntryReadable matrix;

    /** Appliance temperatures, °C. */
    public PayloadEntryReadable getAppTemp() {
        return appTemp;
    }

    /**
     * Replaces any entry set before; passing null marks the field as having no data.
     */
    public void setAppTemp(PayloadEntryReadable appTemp) {
        this.appTemp = appTemp;
    }

    /** Highest heater temperatures, °C. */
    public PayloadEntryReadable getHtMaxTemp() {
        return htMaxTemp;
    }

    public void setHtMaxTemp(PayloadEntryReadable htMaxTemp) {
        this.htMaxTemp = htMaxTemp;
    }

    /** Evaporator temperatures, °C. */
    public PayloadEntryReadable getEvapTemp() {
        return evapTemp;
    }

    public void setEvapTemp(PayloadEntryReadable evapTemp) {
        this.evapTemp = evapTemp;
    }

    public PayloadEntryReadable getDoorCount() {
        return doorCount;
    }

    public void setDoorCount(PayloadEntryReadable doorCount) {
        this.doorCount = doorCount;
    }

    public PayloadEntryReadable getMotionCount() {
        return motionCount;
    }

    public void setMotionCount(PayloadEntryReadable motionCount) {
        this.motionCount = motionCount;
    }

    public PayloadEntryReadable getMatrix() {
        return matrix;
    }

    public void setMatrix(PayloadEntryReadable matrix) {
        this.matrix = matrix;
    }
}
