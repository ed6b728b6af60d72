package com.brivibex.elstat.nexo.procedure;

/**
 * A controller's service mode: on or off, with its output and save flags.
 */
public class ServiceModeModel {
    private final boolean serviceMode;
    private final HCParameter hcParameter;
    private final SFParameter sfParameter;

    public ServiceModeModel(boolean serviceMode, HCParameter hcParameter, SFParameter sfParameter) {
        this.serviceMode = serviceMode;
        this.hcParameter = hcParameter;
        this.sfParameter = sfParameter;
    }
}
