/*
 * Enum of fixed password strings, one per constant; the constructor stores each constant's string
 * and getPassword returns it unchanged.
 */
package com.melretia.fddfusync.gbrone.defaultserial;

/**
 * General Device Serial Number Password
 */
public enum GBRPassword {
    PWD_DEFAULT("<password-default>"),
    PWD_ZERO("<password-zero>"),
    PWD_ONE("<password-one>"),
    PWD_TWO("<password-two>"),
    PWD_THREE("<password-three>"),
    PWD_FOUR("<password-four>");

    private final String password;

    GBRPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
