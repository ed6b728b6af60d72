package com.zendeto.androidlelibrary.ble;

import java.util.HashMap;
import java.util.Map;

/**
 * The devices one BluetoothLeScanner has reported during its current scan, by address. The scanner
 * passes it with every callback; it is never null there.
 */
public class BluetoothLeDeviceStore {
    private final Map<String, SmartDevice> devices = new HashMap<>();

    /**
     * Remembers the device, replacing an earlier one at the same address. Returns true when the
     * address was not in the store yet.
     */
    boolean put(SmartDevice device) {
        return devices.put(device.getAddress(), device) == null;
    }

    void clear() {
        devices.clear();
    }
}
