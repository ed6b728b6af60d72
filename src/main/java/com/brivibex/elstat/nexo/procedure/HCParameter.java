/*
 * Holds six on/off flags, one per output, fixed in the constructor and never changed afterwards.
 * The class has no getters, so the flags are only read from inside this class.
 */
package com.brivibex.elstat.nexo.procedure;

/**
 * The outputs a controller in service mode lets the user drive.
 */
public class HCParameter {
    private final boolean compressor;
    private final boolean fan;
    private final boolean heater;
    private final boolean buzzer;
    private final boolean light;
    private final boolean pump;

    public HCParameter(boolean compressor, boolean fan, boolean heater, boolean buzzer, boolean light, boolean pump) {
        this.compressor = compressor;
        this.fan = fan;
        this.heater = heater;
        this.buzzer = buzzer;
        this.light = light;
        this.pump = pump;
    }
}
