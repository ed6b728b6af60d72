package com.brivibex.elstat.nexo.device;

import android.content.Context;

import com.brivibex.elstat.model.commissioning.CommissioningType;
import com.brivibex.elstat.model.device.ExpiringData;
import com.brivibex.elstat.model.device.NexoDeviceInfo;
import com.brivibex.elstat.model.device.NexoDeviceInfo.NexoDeviceState;
import com.brivibex.elstat.model.device.NexoIdentifier;
import com.brivibex.elstat.sdk.implementation.model.NexoControllerData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps what the SDK knows about each controller it has seen: address, link state and
 * what the controller advertised or answered.
 */
public class DeviceInfoController {

    /** How long what a controller advertised holds. */
    public static final long ADVERTISED_DATA_VALIDITY_MS = 10 * 60 * 1000L;

    private static DeviceInfoController instance;

    private final Map<NexoIdentifier, NexoDeviceInfo> devices = new ConcurrentHashMap<>();
    private final Sync sync = new Sync();

    private DeviceInfoController() {
    }

    public static synchronized DeviceInfoController getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfoController();
        }
        return instance;
    }

    /** The calls on the device store. */
    public Sync getSync() {
        return sync;
    }

    /** Reads and updates the device store; safe on any thread. */
    public class Sync {

        /** Notes the address the controller was seen at; the RSSI is not kept. */
        public void notifyOfSeenDevice(NexoIdentifier identifier, int rssi, String macAddress) {
            infoOf(identifier).setMacAddress(macAddress);
        }

        /** Notes whom the controller is commissioned to, as it advertised. */
        public void notifyOfCommissioning(NexoIdentifier identifier, CommissioningType type, Integer customerCode) {
            NexoDeviceInfo info = infoOf(identifier);
            info.setCommissioningType(new ExpiringData<>(type, ADVERTISED_DATA_VALIDITY_MS));
            info.setAssetOwnerId(new ExpiringData<>(customerCode, ADVERTISED_DATA_VALIDITY_MS));
        }

        /** Notes the firmware version and asset id the controller answered. */
        public void notifyOfConfiguration(NexoIdentifier identifier, String firmwareVersion, String assetId) {
            NexoDeviceInfo info = infoOf(identifier);
            info.setFirmwareVersion(firmwareVersion);
            info.setAssetId(new ExpiringData<>(assetId, ADVERTISED_DATA_VALIDITY_MS));
        }

        /** Notes that the controller refused this phone access. */
        public void notifyOfUnauthorizedAccess(NexoIdentifier identifier) {
            infoOf(identifier).setUnauthorizedAccess(new ExpiringData<>(true, ADVERTISED_DATA_VALIDITY_MS));
        }

        /** Sets the link state of the controller. */
        public void updateDeviceState(NexoIdentifier identifier, NexoDeviceState state) {
            infoOf(identifier).setDeviceState(state);
        }

        /** Lets the controller's replies take longer (true), as in service mode. */
        public void updateShouldExtendTimeout(NexoIdentifier identifier, boolean extend) {
            infoOf(identifier).setShouldExtendTimeout(extend);
        }

        /** What is known about the controller, or null if it was never seen. */
        public NexoDeviceInfo retrieveNexoDeviceInfo(NexoIdentifier identifier) {
            return devices.get(identifier);
        }

        /** The link state of the controller, or null if it was never seen. */
        public NexoDeviceState getDeviceState(NexoIdentifier identifier) {
            NexoDeviceInfo info = devices.get(identifier);
            return info == null ? null : info.getDeviceState();
        }

        /** The controller's identity as a sync hands it back. */
        public NexoControllerData generateNexoControllerData(NexoIdentifier identifier) {
            NexoDeviceInfo info = devices.get(identifier);
            if (info == null) {
                return new NexoControllerData(identifier.getSerialNumber(), null, null, null, null);
            }
            return new NexoControllerData(identifier.getSerialNumber(), info.getMacAddress(), info.getFirmwareVersion(),
                    ExpiringData.getValueSafely(info.getAssetId()), ExpiringData.getValueSafely(info.getAssetOwnerId()));
        }

        private NexoDeviceInfo infoOf(NexoIdentifier identifier) {
            NexoDeviceInfo info = devices.get(identifier);
            if (info == null) {
                NexoDeviceInfo fresh = new NexoDeviceInfo();
                info = devices.putIfAbsent(identifier, fresh);
                if (info == null) {
                    info = fresh;
                }
            }
            return info;
        }
    }
}
