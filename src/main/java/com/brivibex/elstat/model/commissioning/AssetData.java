package com.brivibex.elstat.model.commissioning;

/**
 * A controller's asset: its asset id, the OEM marker of its commissioning (0 for none), the
 * customer code that owns it, and whether it was read from the device rather than the cache.
 */
public class AssetData {
    private final String assetId;
    private final byte marker;
    private final Integer ownerId;
    private final boolean fromDevice;

    public AssetData(String assetId, byte marker, Integer ownerId, boolean fromDevice) {
        this.assetId = assetId;
        this.marker = marker;
        this.ownerId = ownerId;
        this.fromDevice = fromDevice;
    }
}
