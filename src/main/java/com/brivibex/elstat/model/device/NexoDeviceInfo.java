package com.brivibex.elstat.model.device;

import com.brivibex.elstat.model.commissioning.CommissioningType;

/**
 * What the SDK knows about one controller: the address it was seen at, its link state, and what it
 * advertised or answered (commissioning, customer, asset, firmware).
 */
public class NexoDeviceInfo {

    /** The link to the controller. */
    public enum NexoDeviceState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    private volatile NexoDeviceState deviceState = NexoDeviceState.DISCONNECTED;
    private volatile String macAddress;
    private volatile ExpiringData<CommissioningType> commissioningType;
    private volatile ExpiringData<Integer> assetOwnerId;
    private volatile ExpiringData<String> assetId;
    private volatile ExpiringData<Boolean> unauthorizedAccess;
    private volatile String firmwareVersion;
    private volatile boolean shouldExtendTimeout;

    /** True unless the controller is known to be commissioned to a customer. */
    public boolean isUncommissioned() {
        CommissioningType type = ExpiringData.getValueSafely(commissioningType);
        return type == null || type == CommissioningType.DECOMMISSIONED;
    }

    public NexoDeviceState getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(NexoDeviceState deviceState) {
        this.deviceState = deviceState;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public ExpiringData<CommissioningType> getCommissioningType() {
        return commissioningType;
    }

    public void setCommissioningType(ExpiringData<CommissioningType> commissioningType) {
        this.commissioningType = commissioningType;
    }

    /** The customer code the controller is commissioned to. */
    public ExpiringData<Integer> getAssetOwnerId() {
        return assetOwnerId;
    }

    public void setAssetOwnerId(ExpiringData<Integer> assetOwnerId) {
        this.assetOwnerId = assetOwnerId;
    }

    public ExpiringData<String> getAssetId() {
        return assetId;
    }

    public void setAssetId(ExpiringData<String> assetId) {
        this.assetId = assetId;
    }

    /** True once the controller refused this phone access. */
    public ExpiringData<Boolean> getUnauthorizedAccess() {
        return unauthorizedAccess;
    }

    public void setUnauthorizedAccess(ExpiringData<Boolean> unauthorizedAccess) {
        this.unauthorizedAccess = unauthorizedAccess;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /** True while replies from the controller may take longer (service mode). */
    public boolean isShouldExtendTimeout() {
        return shouldExtendTimeout;
    }

    public void setShouldExtendTimeout(boolean shouldExtendTimeout) {
        this.shouldExtendTimeout = shouldExtendTimeout;
    }
}
