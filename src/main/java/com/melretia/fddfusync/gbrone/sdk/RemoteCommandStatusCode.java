package com.melretia.fddfusync.gbrone.sdk;

/**
 * Plain int status codes. Callers compare them by value, so each must stay distinct.
 */
public class RemoteCommandStatusCode {

    /**
     * smart device disconnected
     *
     */
    public static final int DEVICE_DISCONNECTED = 1;

    /**
     * Not availble remote commands
     */
    public static final int REMOTECOMMAND_NOT_AVAILABLE = 2;

    /**
     * Remote command execution finish
     */
    public static final int REMOTECOMMAND_EXECUTION_FINISH = 3;

}
