package com.brivibex.elstat.log;

/**
 * Terms of the SDK's operation log.
 */
public class RoomLogController {

    /** Why the SDK ended an operation on a device. */
    public enum OperationCause {
        LEAVING_DEVICE_SCREEN
    }
}
