/*
 * Holds the relative endpoint path and the key names for reporting an upload and download log
 * entry to the server. Callers send a request to getURL() with fields named by RQ_KEY and read the
 * reply through RS_KEY. RS_VALUE gives fixed fallback text.
 */
package com.melretia.fddfusync.gbrone.sdk.webservice;

public class WSDataUploadDownloadLogStatus {

    //================================================
    //  URL
    //================================================
    public static final String getURL() {
        // The path has no leading slash and is the same literal on every call.
        return "controllers/mobilev2/upload/DataUploadDownloadLog";
    }


    //================================================
    //  Parameter
    //================================================
    public static final class RQ_KEY {
        /**
         * Upload and download each get start time, finish time, record count, data length and
         * failure reason keys, beside the identity keys.
         */
        public static final String GWMAC = "gwMac";
        public static final String DEVICEMACADDRESS = "deviceMacaddress";
        public static final String UPLOADSTARTTIME = "uploadStartTime";
        public static final String UPLOADFINISHTIME = "uploadFinishTime";
        public static final String UPLOADRECORDCOUNT = "uploadRecordCount";
        public static final String UPLOADDATALENGTH = "uploadDataLength";
        public static final String UPLOADFAILUREREASON = "uploadFailureReason";
        public static final String DOWNLOADSTARTTIME = "downloadStartTime";
        public static final String DOWNLOADFINISHTIME = "downloadFinishTime";
        public static final String DOWNLOADRECORDCOUNT = "downloadRecordCount";
        public static final String DOWNLOADDATALENGTH = "downloadDataLength";
        public static final String DOWNLOADFAILUREREASON = "downloadFailureReason";
        public static final String USERNAME = "userName";
        public static final String BDTOKEN = "bdToken";
        public static final String DATA = "data";
    }

    //================================================
    //  Value
    //================================================
    public static final class RS_VALUE {
        /**
         * This is fixed message text for a missing reply, not a key; RS_KEY.MESSAGE names the
         * field inside a reply.
         */
        public static final String MESSAGE = "Response not get from server";
    }

    //================================================
    //  Response
    //================================================
    public static final class RS_KEY {
        /**
         * These are field names expected in the server's reply.
         */
        public static final String SUCCESS = "success";
        public static final String MESSAGE = "message";
    }
}
