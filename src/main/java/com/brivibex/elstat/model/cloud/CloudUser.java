package com.brivibex.elstat.model.cloud;

/**
 * The user signed in to the cloud: the customer it acts for and its bearer token.
 */
public class CloudUser {
    private final long customerId;
    private final BearerToken bearerToken;

    public CloudUser(long customerId, BearerToken bearerToken) {
        this.customerId = customerId;
        this.bearerToken = bearerToken;
    }

    /** The customer's id; 0 means no customer. */
    public long getCustomerId() {
        return customerId;
    }

    public BearerToken getBearerToken() {
        return bearerToken;
    }
}
