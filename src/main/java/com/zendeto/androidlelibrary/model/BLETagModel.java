/*
 * A plain holder for one parsed device event. Each field starts at the Java default: 0 for numbers
 * and null for the Boolean, Date, Map and enum fields. Setters store values as given, with no
 * checks or conversion, and may be called in any order and more than once; the last call wins.
 * Only deviceId, id, recordType and eventKeyValue can be read back through getters, and every
 * other field has only a setter.
 */
package com.zendeto.androidlelibrary.model;

import com.zendeto.androidlelibrary.ble.SmartDeviceType;

import java.util.Date;
import java.util.Map;

/**
 * One event record read from a device, as DataParserV2 fills it. Times are Dates made from the
 * device's epoch seconds; eventKeyValue holds the decoded fields by name.
 */
public class BLETagModel {

    private long deviceId;
    private int id;
    /**
     * A Java byte is signed, so a record type above 127 reads back negative: 0x81 gives -127. Mask
     * it as (type & 0xFF) before comparing it with high codes.
     */
    private byte recordType;
    /**
     * Boxed, so it stays null until setDoorStatus runs, which tells a record with no door reading
     * apart from one that set true or false. Unboxing it while null would throw.
     */
    private Boolean doorStatus;
    private float temperatureValue;
    private float humidityValue;
    private int ambientlightValue;
    /**
     * The two halves of one distance reading are kept apart exactly as given; nothing in this
     * class joins them.
     */
    private int distanceLsb;
    private int distanceMsb;
    private float angle;
    private float angle2;
    private float magnetX;
    private float magnetY;
    private float magnetZ;
    private float latitude;
    private float longitude;
    private int soundLevel;
    private int batteryLevel;
    private int posX;
    private int posY;
    private int posZ;
    private int negX;
    private int negY;
    private int negZ;
    /**
     * Both Dates stay null until set. Their setters keep the caller's Date object itself, so
     * changing that object afterwards changes this record too.
     */
    private Date eventTime;
    private Date startTime;
    private long imageSequence;
    private long imageAddress;
    private String visionErrorCodes;
    private float voltage;
    private float instantCurrent;
    private float frequency;
    private float powerFactor;
    private long activeEnergy;
    private float activePower;
    private long reactiveEnergy;
    private float reactivePower;
    private long apparentEnergy;
    private float apparentPower;
    /**
     * Stored by reference: setEventKeyValue does not copy the map, and getEventKeyValue returns
     * that same map, so edits on either side show in both. It is null until set.
     */
    private Map<String, String> eventKeyValue;
    /**
     * Null until setSmartDeviceType runs; no getter reads it.
     */
    private SmartDeviceType smartDeviceType;

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public byte getRecordType() {
        return recordType;
    }

    /**
     * Takes the byte as given. An int code must be cast first, and the cast keeps only its low 8
     * bits, so 0x181 becomes 0x81.
     */
    public void setRecordType(byte recordType) {
        this.recordType = recordType;
    }

    public void setDoorStatus(Boolean doorStatus) {
        this.doorStatus = doorStatus;
    }

    public void setTemperatureValue(float temperatureValue) {
        this.temperatureValue = temperatureValue;
    }

    public void setHumidityValue(float humidityValue) {
        this.humidityValue = humidityValue;
    }

    public void setAmbientlightValue(int ambientlightValue) {
        this.ambientlightValue = ambientlightValue;
    }

    public void setDistanceLsb(int distanceLsb) {
        this.distanceLsb = distanceLsb;
    }

    public void setDistanceMsb(int distanceMsb) {
        this.distanceMsb = distanceMsb;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setAngle2(float angle2) {
        this.angle2 = angle2;
    }

    public void setMagnetX(float magnetX) {
        this.magnetX = magnetX;
    }

    public void setMagnetY(float magnetY) {
        this.magnetY = magnetY;
    }

    public void setMagnetZ(float magnetZ) {
        this.magnetZ = magnetZ;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setSoundLevel(int soundLevel) {
        this.soundLevel = soundLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public void setPosZ(int posZ) {
        this.posZ = posZ;
    }

    public void setNegX(int negX) {
        this.negX = negX;
    }

    public void setNegY(int negY) {
        this.negY = negY;
    }

    public void setNegZ(int negZ) {
        this.negZ = negZ;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setImageSequence(long imageSequence) {
        this.imageSequence = imageSequence;
    }

    public void setImageAddress(long imageAddress) {
        this.imageAddress = imageAddress;
    }

    public void setVisionErrorCodes(String visionErrorCodes) {
        this.visionErrorCodes = visionErrorCodes;
    }

    public void setVoltage(float voltage) {
        this.voltage = voltage;
    }

    public void setInstantCurrent(float instantCurrent) {
        this.instantCurrent = instantCurrent;
    }

    public void setFrequency(float frequency) {
        this.frequency = frequency;
    }

    public void setPowerFactor(float powerFactor) {
        this.powerFactor = powerFactor;
    }

    public void setActiveEnergy(long activeEnergy) {
        this.activeEnergy = activeEnergy;
    }

    public void setActivePower(float activePower) {
        this.activePower = activePower;
    }

    public void setReactiveEnergy(long reactiveEnergy) {
        this.reactiveEnergy = reactiveEnergy;
    }

    public void setReactivePower(float reactivePower) {
        this.reactivePower = reactivePower;
    }

    public void setApparentEnergy(long apparentEnergy) {
        this.apparentEnergy = apparentEnergy;
    }

    public void setApparentPower(float apparentPower) {
        this.apparentPower = apparentPower;
    }

    public Map<String, String> getEventKeyValue() {
        return eventKeyValue;
    }

    public void setEventKeyValue(Map<String, String> eventKeyValue) {
        this.eventKeyValue = eventKeyValue;
    }

    public void setSmartDeviceType(SmartDeviceType smartDeviceType) {
        this.smartDeviceType = smartDeviceType;
    }
}
