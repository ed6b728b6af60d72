package com.brivibex.elstat.sdk.api.model;

/**
 * A store's cooler as the cloud knows it: the controller in it, the cooler's asset id and the store.
 */
public class NexoCoolerMetadata {
    private String controllerNexoId;
    private String coolerAssetId;
    private String storeId;
    private String storeName;

    /** Serial number of the controller in the cooler. */
    public String getControllerNexoId() {
        return controllerNexoId;
    }

    public void setControllerNexoId(String controllerNexoId) {
        this.controllerNexoId = controllerNexoId;
    }

    /** The customer's asset id of the cooler. */
    public String getCoolerAssetId() {
        return coolerAssetId;
    }

    public void setCoolerAssetId(String coolerAssetId) {
        this.coolerAssetId = coolerAssetId;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }
}
