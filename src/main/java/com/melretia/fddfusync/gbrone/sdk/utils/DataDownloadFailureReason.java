/*
 * Fixed text labels naming why a data or image download from a device ended without a result; as
 * plain String constants they can be compared or sent as they are.
 */
package com.melretia.fddfusync.gbrone.sdk.utils;

public class DataDownloadFailureReason {
    public static final String IMAGE_DOWNLOADING_FAIL = "Image Downloading Fail";
    public static final String RECORD_COUNT_0 = "Record Count 0";

    public static final String DEVICE_DISCONNECTED_WHILE_IMAGE_DOWNLOADING = "Device Disconnected While Image Downloading";

    public static final String UNREAD_EVENT_COMMAND_FAILED = "Unread Event Command Failed";
    public static final String FETCH_DATA_COMMAND_FAILED = "Fetch Data Command Failed";

    public static final String DEVICE_DISCONNECTED_WHILE_DATA_DOWNLOADING = "Device Disconnected While Data Downloading";
    /**
     * This label is a separate string from RECORD_COUNT_0, so the two zero-record cases can be
     * told apart.
     */
    public static final String FETCH_DATA_RECORD_0 = "Fetch Data Record 0";
}
