package com.brivibex.elstat.nexo.procedure;

import com.brivibex.elstat.model.device.NexoDevicePeriod;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a controller's 2-minute priority records: appliance temperature (0.1 °C from -30)
 * and output state.
 */
public class ControllerTimeData2MinutesPriority {
    private byte packetVariant;
    private NexoDevicePeriod devicePeriod;
    private final List<Integer> applianceTemperature = new ArrayList<>();
    private final List<Integer> outputState = new ArrayList<>();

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

    public List<Integer> getApplianceTemperature() {
        return applianceTemperature;
    }

    public List<Integer> getOutputState() {
        return outputState;
    }
}
