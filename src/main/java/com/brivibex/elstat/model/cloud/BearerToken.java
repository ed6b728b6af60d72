package com.brivibex.elstat.model.cloud;

/**
 * An access token issued by the cloud at sign-in, with the time it runs out.
 */
public class BearerToken {
    private final String token;
    private final long expiresAtMillis;

    public BearerToken(String token, long expiresAtMillis) {
        this.token = token;
        this.expiresAtMillis = expiresAtMillis;
    }

    /** The value of the Authorization header. */
    public String toHeaderValue() {
        return "Bearer " + token;
    }

    /** True once the token has run out. */
    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAtMillis;
    }
}
