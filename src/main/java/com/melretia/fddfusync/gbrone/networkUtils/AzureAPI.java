/*
 * Gathers, as string constants, the JSON key names for the requests and responses of a set of web
 * API calls and the relative paths of those calls. Each nested class groups the keys of one call,
 * split into RQ_KEY or RQ for request keys and RS_KEY or RS for response keys. Nothing here holds
 * state or runs code; callers read the constants when building request bodies or looking up
 * response fields.
 */
package com.melretia.fddfusync.gbrone.networkUtils;

public class AzureAPI {
    public static final class LOGIN {
        /**
         * JSON keys are case-sensitive, so the spelling AppversionCode, with a lower-case v, is
         * part of the request format and is repeated identically in UPDATE_APP.
         */
        public static final class RQ_KEY {
            public static final String APP_VERSION = "AppVersion";
            public static final String APP_VERSION_CODE = "AppversionCode";
            public static final String DEVICE_MODEL = "DeviceModel";
            public static final String DEVICE_MFG = "DeviceMfg";
            public static final String OS_NAME = "OSName";
            public static final String IS_INSTALL_FIRST_TIME  = "IsInstallFirstTime";
            public static final String USERNAME = "UserName";
            public static final String MAC = "MAC";
            public static final String PASSWORD = "Password";
        }

        public static final class RS_KEY {
        }
    }

    public static final class UPDATE_APP {
        public static final class RQ_KEY {
            /**
             * SToken is the same key as the token field in LoginModel, so the token a login
             * returns can be sent back under the same name.
             */
            public static final String S_TOKEN = "SToken";
            public static final String APP_VERSION = "AppVersion";
            public static final String APP_VERSION_CODE = "AppversionCode";
        }

        /**
         * Response keys of the upgrade check: separate ID and file path keys for the QA and
         * production builds, plus two flags.
         */
        public static final class RS_KEY {
            public static final String QA_ID = "QaID";
            public static final String PROD_ID = "ProdID";
            public static final String QA_FILE_PATH = "QaFilePath";
            public static final String PROD_FILE_PATH = "ProdFilePath";
            public static final String IS_UPGRADE_AVAILABLE = "IsUpgradeAvailable";
            public static final String IS_RELEASED = "IsReleased";
        }
    }

    public static final class DEEP_SLEEP_STATUS {
        /**
         * Each request class keeps its own copy of shared keys such as SToken, UserName and RSSI,
         * so changing a string in one class leaves the same key in the others unchanged.
         */
        public static final class RQ_KEY {
            public static final String S_TOKEN = "SToken";
            public static final String USERNAME = "UserName";
            public static final String SMART_DEVICE_SN = "SmartDeviceSN";
            public static final String STATIC_MAC = "StaticMAC";
            public static final String ACTUAL_MAC = "ActualMAC";
            public static final String RSSI = "RSSI";
            public static final String DEEP_SLEEP_STATUS = "DeepSleep";
            public static final String DEEP_SLEEP_TIME = "DeepSleepTime";
            public static final String WIFI_MAC = "WifiMAC";
            public static final String OS_NAME = "OSName";
            public static final String DEVICE_MODEL = "DeviceModel";
            public static final String APP_VERSION = "AppVersion";
            public static final String DEVICE_MFG = "DeviceMfg";
            public static final String FW = "FW";
            public static final String FW_STATUS = "FWStatus";
        }
    }

    public static final class ADD_FAULTY_DEFAULT_SERIAL_STATUS {
        /**
         * The largest request key set, covering beacon frame settings, five password groups and
         * device status flags on top of the identity keys also used for the deep-sleep report.
         */
        public static final class RQ_KEY {
            public static final String S_TOKEN = "SToken";
            public static final String USERNAME = "UserName";
            public static final String SMART_DEVICE_SN = "SmartDeviceSN";
            public static final String STATIC_MAC = "StaticMAC";
            public static final String ACTUAL_MAC = "ActualMAC";
            public static final String RSSI = "RSSI";
            public static final String UUID = "Uuid";
            public static final String IBEACON_FRAME = "IBeaconFrame";
            public static final String UID_FRAME = "UidFrame";
            public static final String URL_FRAME = "UrlFrame";
            public static final String UID_NAMESPACE_INSTANCE = "UidNamespaceInstance";
            public static final String IBEACON_MAJOR_MINOR = "IBeaconMajorMinor";
            public static final String EDDYSTONE_URL = "EddystoneURL";
            public static final String DOUBLE_DOOR_STATUS = "DoubleDoorStatus";
            public static final String DEEP_SLEEP = "DeepSleep";
            public static final String CLOCK_SET = "ClockSet";
            public static final String PASSWORD_GROUP1 = "PasswordGroup1";
            public static final String PASSWORD_GROUP2 = "PasswordGroup2";
            public static final String PASSWORD_GROUP3 = "PasswordGroup3";
            public static final String PASSWORD_GROUP4 = "PasswordGroup4";
            public static final String PASSWORD_GROUP5 = "PasswordGroup5";
            public static final String WIFI_MAC = "WifiMAC";
            public static final String OS_NAME = "OSName";
            public static final String APP_VERSION = "AppVersion";
            public static final String DEVICE_MFG = "DeviceMfg";
            public static final String DEVICE_MODEL = "DeviceModel";
            public static final String DEFAULT_PASSWORD = "DefaultPassword";
            public static final String RESET_DEVICE_STATUS = "ResetDeviceStatus";
        }
    }

    public static final class DeviceByStaticMac {
        /**
         * Response keys here are camelCase, for example staticMAC, while the request keys
         * elsewhere are PascalCase such as StaticMAC; the two styles are not interchangeable when
         * looking up JSON fields.
         */
        public static final class RS {
            public static final String DOUBLE_DOOR_SUPPORTED = "isDoubleDoorSupported";
            public static final String UID_NAMESPACE = "eddystoneUIDNamespace";
            public static final String UID_INSTANCE = "eddystoneUIDInstance";
            public static final String EDDYSTONE_URL = "eddystoneURL";
            public static final String IBEACON_UUID = "iBeaconUUID";
            public static final String IBEACON_MAJOR = "iBeaconMajor";
            public static final String IBEACON_MINOR = "iBeaconMinor";
            public static final String PASSWORD_GROUP1 = "passwordGroup1";
            public static final String PASSWORD_GROUP2 = "passwordGroup2";
            public static final String PASSWORD_GROUP3 = "passwordGroup3";
            public static final String PASSWORD_GROUP4 = "passwordGroup4";
            public static final String PASSWORD_GROUP5 = "passwordGroup5";
            public static final String SUCCESS = "success";
            public static final String SMART_DEVICE_TYPE_ID = "smartDeviceTypeId";
            public static final String STATIC_MAC = "staticMAC";
            public static final String ACTUAL_MAC = "actualMAC";
            public static final String SMART_DEVICE_SN = "smartDeviceSN";
            public static final String STATUS_CODE = "statusCode";
            public static final String DEFAULT_PASSWORD = "defaultPassword";
        }
    }

    public static final class GET_CONFIGURATION {
        public static final class RS_KEY {
        }

        /**
         * Request keys pair the session token with WifiMAC, the same pair of strings that
         * DownloadFWFile.RQ sends.
         */
        public static final class RQ_KEY {
            public static final String STOKEN = "SToken";
            public static final String WIFIMAC = "WifiMAC";
        }
    }

    /**
     * Paths have no scheme, host or leading slash, so each only forms a full address once joined
     * to a base URL. They lack the public modifier, so only classes in the networkUtils package
     * can read them.
     */
    public static final class URL {
        static final String LOGIN_URL = "api/v1/AdvertiseValidateLog/CCHGetToken";
        static final String UPDATE_URL = "api/v1/AdvertiseValidateLog/UpgradeData";
        static final String ADD_FAULTY_DEVICE_DEEP_SLEEP_STATUS = "api/v1/FaultyBatch/CCHAddFaultyDefaultSerialDeepSleepStatus";
        static final String ADD_FAULTY_DEFAULT_SERIAL_STATUS = "api/v1/FaultyBatch/CCHAddFaultyDefaultSerialStatus";
        /**
         * FW_DOWNLOAD and GET_CONFIGURATION_URL share the FaultyBatch prefix with the two status
         * paths, while the login and upgrade paths use AdvertiseValidateLog.
         */
        static final String FW_DOWNLOAD = "api/v1/FaultyBatch/CCHGetALLDefaultFW";
        static final String GET_CONFIGURATION_URL = "api/v1/FaultyBatch/CCHGetConfiguration";

    }

    /**
     * Unlike the other nested classes this one is not final, and its constants are named S_TOKEN
     * and WIFI_MAC where GET_CONFIGURATION uses STOKEN and WIFIMAC for the same strings.
     */
    public static class DownloadFWFile {
        public static final class RQ {
            public static final String S_TOKEN = "SToken";
            public static final String WIFI_MAC = "WifiMAC";
        }
    }
}
