package com.zendeto.androidlelibrary.config;

/**
 * The credentials of the logged-in user and the id of the server they were accepted by, kept
 * for the session.
 */
public class HarborCredentials {

    private final String userName;
    private final String password;
    private final int prefixIndex;

    /**
     * Credentials for the server with the given id.
     */
    public HarborCredentials(String userName, String password, int prefixIndex) {
        this.userName = userName;
        this.password = password;
        this.prefixIndex = prefixIndex;
    }
}
