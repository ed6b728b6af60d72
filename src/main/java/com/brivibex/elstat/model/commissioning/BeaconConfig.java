package com.brivibex.elstat.model.commissioning;

/**
 * The iBeacon identity a controller advertises: major, minor and UUID (hex).
 */
public class BeaconConfig {
    private short major;
    private short minor;
    private String uuid;

    public void setMajor(short major) {
        this.major = major;
    }

    public void setMinor(short minor) {
        this.minor = minor;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }
}
