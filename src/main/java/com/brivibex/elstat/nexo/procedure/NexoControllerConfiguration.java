/*
 * Holds the configuration read from a controller. Instances come only from Builder, because the
 * constructor is private. Builder fills a single instance and build returns that same object, so
 * setters called after build still change it. Every field stays null until its setter runs.
 */
package com.brivibex.elstat.nexo.procedure;

import com.brivibex.elstat.model.device.NexoDevicePeriod;

/**
 * A Gen2 controller's configuration as procedure 5 gives it.
 */
public class NexoControllerConfiguration {
    private String firmwareVersion;
    private String assetId;
    /**
     * The boxed types let null mean "not set". Their setters take primitives, so once a setter has
     * run, that field is never null.
     */
    private Boolean lightState;
    private Short instantaneousAlarmBitmask;
    private Integer temperatureParameterValue;
    private Integer temperatureParameterConfig;
    private Integer adParamValue;
    private Integer adParamConfig;
    private Integer rsfParamValue;
    private Integer rsfParamConfig;
    private Short paramChecksum;
    private NexoDevicePeriod period;

    /**
     * Private, so only Builder creates instances.
     */
    private NexoControllerConfiguration() {
    }

    /** Firmware version "a.b.c", or null if the answer was too short. */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /** The asset id stored on the controller, or null. */
    public String getAssetId() {
        return assetId;
    }

    /** Where the controller is in its logging, or null. */
    public NexoDevicePeriod getPeriod() {
        return period;
    }

    /** Collects the fields of a configuration. */
    public static class Builder {
        /**
         * One configuration per Builder. It is not copied on build, so every call to build returns
         * this same object.
         */
        private final NexoControllerConfiguration configuration = new NexoControllerConfiguration();

        public Builder setFirmwareVersion(String firmwareVersion) {
            configuration.firmwareVersion = firmwareVersion;
            return this;
        }

        public Builder setAssetId(String assetId) {
            configuration.assetId = assetId;
            return this;
        }

        public Builder setLightState(boolean lightState) {
            configuration.lightState = lightState;
            return this;
        }

        public Builder setInstantaneousAlarmBitmask(short bitmask) {
            configuration.instantaneousAlarmBitmask = bitmask;
            return this;
        }

        public Builder setTemperatureParameterValue(int value) {
            configuration.temperatureParameterValue = value;
            return this;
        }

        public Builder setTemperatureParameterConfig(int value) {
            configuration.temperatureParameterConfig = value;
            return this;
        }

        public Builder setAdParamValue(int value) {
            configuration.adParamValue = value;
            return this;
        }

        public Builder setAdParamConfig(int value) {
            configuration.adParamConfig = value;
            return this;
        }

        public Builder setRsfParamValue(int value) {
            configuration.rsfParamValue = value;
            return this;
        }

        public Builder setRsfParamConfig(int value) {
            configuration.rsfParamConfig = value;
            return this;
        }

        public Builder setParamChecksum(short checksum) {
            configuration.paramChecksum = checksum;
            return this;
        }

        public Builder setPeriod(NexoDevicePeriod period) {
            configuration.period = period;
            return this;
        }

        /**
         * Does not check that any field was set. A configuration built with no setter calls has
         * every getter return null.
         */
        public NexoControllerConfiguration build() {
            return configuration;
        }
    }
}
