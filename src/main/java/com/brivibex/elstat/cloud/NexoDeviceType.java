package com.brivibex.elstat.cloud;

/**
 * The kind of client that talks to the cloud.
 */
public enum NexoDeviceType {
    SDK_LITE
}
