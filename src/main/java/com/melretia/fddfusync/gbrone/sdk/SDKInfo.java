/*
 * Version constants: VERSION_NAME is the float 8.8, VERSION_CODE the int 8.
 */
package com.melretia.fddfusync.gbrone.sdk;

public class SDKInfo {

    public static final float VERSION_NAME = 8.8f;

    public static final int VERSION_CODE = 8;
}
