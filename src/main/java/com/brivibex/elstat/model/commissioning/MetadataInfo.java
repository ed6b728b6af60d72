package com.brivibex.elstat.model.commissioning;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A store's cooler metadata as the cloud sends and takes it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MetadataInfo {
    private String storeId;
    private String storeName;
    private String serialNumber;
    private String customerAssetId;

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

    /** Serial number of the controller in the store's cooler. */
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /** The customer's asset id of the cooler. */
    public String getCustomerAssetId() {
        return customerAssetId;
    }

    public void setCustomerAssetId(String customerAssetId) {
        this.customerAssetId = customerAssetId;
    }
}
