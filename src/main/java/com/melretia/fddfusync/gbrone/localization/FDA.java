/*
 * Holds user-facing text as two parallel sets of string constants: K gives a key string for each
 * message and V gives the English default text. A message is paired across the two classes by
 * identical field name, not by position or by the key string. Several keys differ from their field
 * names, and the two classes list their fields in different orders. Some V values are format
 * patterns for String.format and need arguments of matching type and count.
 */
package com.melretia.fddfusync.gbrone.localization;

/**
 * Suppresses unused-member warnings, since the class holds nothing but constants.
 */
@SuppressWarnings("unused")
public class FDA {
    /**
     * Key strings, one per message. A new message needs a field here and a same-named field in V,
     * because nothing in this code keeps the two classes in step. Keys are mostly CamelCase and
     * need not echo the field name, e.g. NO_DATA is keyed "NoRecordAvailable".
     */
    public static final class K {
        public static final String LOGIN = "Login";
        public static final String USERNAME_HINT = "UserNameHint";
        public static final String PASSWORD_HINT = "PasswordHint";
        public static final String CORRECT_USERNAME_PASSWORD = "CorrectUserNamePassword";
        public static final String SCANNING = "Scanning";
        public static final String CONNECTING = "Connecting";
        public static final String CONNECTING_TO = "ConnectingTo";
        public static final String DEVICE_CONNECTED = "DeviceConnected";
        public static final String CHECKING_FW_UPDATES = "CheckingFwUpdates";
        public static final String UPDATING_FIRMWARE = "UpdatingFirmware";
        public static final String BLUETOOTH_ERROR = "BluetoothError";
        public static final String GATT_ERROR = "GattError";
        public static final String DFU_DISCONNECTING = "DFUDisconnecting";
        public static final String DFU_CONNECTING = "DFUConnecting";
        public static final String DFU_CONNECTED = "DFUDeviceConnected";
        public static final String DFU_STARTING = "DFUStarting";
        public static final String DFU_VALIDATING = "DFUValidating";
        public static final String PLEASE_WAIT = "PleaseWait";
        public static final String TITLE_SESSION_EXPIRED = "SessionExpiredTitle";
        public static final String MSG_SESSION_EXPIRED = "SessionExpiredMessage";
        public static final String ISSUE_IN_CONFIGURATION_FETCH = "IssueInConfigurationFetch";
        public static final String ALL_CONFIG_SET = "AllConfigSet";
        public static final String DOWNLOADING_DATA_FOR = "DownloadingDataFor";
        public static final String DATA_AVAILABLE = "DataAvailable";
        public static final String DOWNLOAD_COMPLETE = "DownloadCompleted";
        public static final String NO_DATA = "NoRecordAvailable";
        public static final String DOWNLOAD_NEW_VERSION = "DownloadingNewVersion";
        /**
         * The key differs from the field name: DEVICE_NAME maps to "DeviceSerial" and
         * DEVICE_ADDRESS to "DeviceMac", while V shows them as "Serial" and "MAC".
         */
        public static final String DEVICE_NAME = "DeviceSerial";
        public static final String DEVICE_ADDRESS = "DeviceMac";
        public static final String HUB_MAC = "HubMAC";
        public static final String VERSION = "Version";
        public static final String BACK_KEY_DISABLED = "BackKeyDisabled";
        public static final String PROCESS_COMPLETE = "ProcessComplete";
        public static final String SESSION_EXPIRED = "SessionExpired";
        public static final String SERVER_CONNECTIVITY_ISSUE = "ServerConnectivityIssue";
        public static final String CHECK_INTERNET = "CheckInternet";
        public static final String PHONE_MODEL_NOT_SUPPORTED = "YourPhoneNotSupported";
        public static final String FIRMWARE_FILE_MISSING = "FirmwareFileMissing";
        public static final String FAILED_TO_UPDATE_FIRMWARE = "FailedUpdateFirmware";
        public static final String DFU_SUCCESSFUL = "DFUSuccessful";
        public static final String DEVICE_NOT_FOUND = "DFUDeviceNotFound";
        public static final String DFU_UNABLE_TO_CONNECT_DEVICE = "UnableToConnectSmartDevice";
        public static final String DFU_ALREADY_UPDATED = "DeviceAlreadyUpdatedFirmware";
        public static final String CHECKING_FIRMWARE_FILE = "CheckingFirmwareFiles";
        public static final String DOWNLOAD_FAILED = "DownloadFailed";
        public static final String FILE_NOT_FOUND = "FileNotFound";
        public static final String OK = "OK";
        public static final String BLUETOOTH_ERROR_MSG = "BluetoothErrorMsg";
        public static final String NETWORK_ERROR = "NetworkError";
        public static final String NETWORK_ERROR_MSG = "NetworkErrorMsg";
        public static final String SESSION_COUNTER = "SessionCounter";
        public static final String DEVICE_COUNTER = "DeviceCounter";
        public static final String SELECT_SERVER_LABEL = "SelectServerLabel";
        public static final String SELECT_SERVER = "SelectServer";
        public static final String DFU_PROCESS_START_FOR_DEVICE = "DFUProcessStartDevice";
        public static final String CHECK_APP_UPDATE = "CheckAppUpdate";
        public static final String NEW_VERSION_INSTALL = "NewReadyToInstall";
        public static final String INSTALL = "Install";
        public static final String DATA_PROCESS_COMPLETE = "DataProcessComplete";
        public static final String DOWNLOADING_IN_PROGRESS = "DownloadingInProgress";
        /**
         * Status-numbered keys. The number appears in each key string, but in the V text only for
         * ERROR_401.
         */
        public static final String ERROR_400 = "Error400";
        public static final String ERROR_401 = "Error401";
        public static final String ERROR_404 = "Error404";
        public static final String ERROR_409 = "Error409";
        public static final String ERROR_417 = "Error417";
        public static final String ERROR_500 = "Error500";
    }

    /**
     * English default text for each K field of the same name. The field order differs from K:
     * CHECKING_FIRMWARE_FILE sits earlier here, and DOWNLOAD_FAILED, FILE_NOT_FOUND and the
     * SELECT_SERVER pair sit later. Match entries by name, never by order.
     */
    public static final class V {
        public static final String LOGIN = "Login";
        public static final String USERNAME_HINT = "Username";
        public static final String PASSWORD_HINT = "Password";
        /**
         * Paired with the CORRECT_USERNAME_PASSWORD key, although the text reports a failure: the
         * credentials do not exist.
         */
        public static final String CORRECT_USERNAME_PASSWORD = "Username and password does not exist";
        public static final String SCANNING = "Scanning...";
        public static final String CONNECTING = "Connecting...";
        public static final String CONNECTING_TO = "Connecting To";
        public static final String DEVICE_CONNECTED = "Device Connected";
        public static final String CHECKING_FW_UPDATES = "Checking if firmware updated or not...";
        public static final String CHECKING_FIRMWARE_FILE = "Fetching Firmware details...";
        /**
         * Format pattern where %d takes an integer and %% prints a literal percent sign, so
         * String.format(UPDATING_FIRMWARE, 42) gives "Updating Firmware 42%". A non-integer
         * argument throws IllegalFormatConversionException.
         */
        public static final String UPDATING_FIRMWARE = "Updating Firmware %d%%";
        public static final String BLUETOOTH_ERROR = "Bluetooth Error";
        public static final String GATT_ERROR = "Detected Internal BLE HW error. Please restart your phone and Login again";
        public static final String DFU_DISCONNECTING = "Disconnecting...";
        /**
         * Same text as CONNECTING, but the two keep separate keys, so a translation can word them
         * differently.
         */
        public static final String DFU_CONNECTING = "Connecting...";
        public static final String DFU_CONNECTED = "DFU device connected";
        public static final String DFU_STARTING = "Starting DFU...";
        public static final String DFU_VALIDATING = "Validating...";
        public static final String PLEASE_WAIT = "Please Wait...";
        public static final String TITLE_SESSION_EXPIRED = "Session Expired";
        public static final String MSG_SESSION_EXPIRED = "Your session has been expired. Please restart the app.";
        public static final String ISSUE_IN_CONFIGURATION_FETCH = "Issue while configuration fetching";
        public static final String ALL_CONFIG_SET = "All Configuration are set successfully.";
        /**
         * Ends with a space so a device name can be appended directly: adding "ABC" gives
         * "Downloading Data for ABC". DOWNLOAD_COMPLETE, NO_DATA, DOWNLOAD_NEW_VERSION and
         * DOWNLOAD_FAILED end with the same trailing space.
         */
        public static final String DOWNLOADING_DATA_FOR = "Downloading Data for ";
        public static final String DATA_AVAILABLE = "Data are available. Starting Downloading...";
        public static final String DOWNLOAD_COMPLETE = "Data download completed for device ";
        public static final String NO_DATA = "No Record Available for device ";
        public static final String DOWNLOAD_NEW_VERSION = "Downloading new version ";
        public static final String DEVICE_NAME = "Serial";
        public static final String DEVICE_ADDRESS = "MAC";
        public static final String HUB_MAC = "Hub MAC";
        public static final String VERSION = "Version";
        public static final String BACK_KEY_DISABLED = "Sorry, Back Key Is Disabled.";
        public static final String PROCESS_COMPLETE = "Process Complete";
        /**
         * Separate from MSG_SESSION_EXPIRED, with its own key "SessionExpired" and different
         * advice, so editing one text leaves the other unchanged.
         */
        public static final String SESSION_EXPIRED = "Session expired, please check your internet connection and login again";
        public static final String SERVER_CONNECTIVITY_ISSUE = "Cannot connect to server, please try again";
        public static final String CHECK_INTERNET = "Please check your internet connection and try again";
        /**
         * %S is the upper-case string conversion, so formatting with "pixel" inserts "PIXEL", and
         * a null argument prints as "NULL".
         */
        public static final String PHONE_MODEL_NOT_SUPPORTED = "Your phone model %S not supported for the application";
        public static final String FIRMWARE_FILE_MISSING = "Firmware file missing";
        public static final String FAILED_TO_UPDATE_FIRMWARE = "Failed to update the firmware.";
        public static final String DFU_SUCCESSFUL = "DFU Successful.";
        public static final String DEVICE_NOT_FOUND = "Unable to Connect the device";
        public static final String DFU_UNABLE_TO_CONNECT_DEVICE = "Unable to connect to smart device.";
        public static final String DFU_ALREADY_UPDATED = "Device has already updated firmware.";
        public static final String OK = "OK";
        /**
         * Starts with a period and a space, so it reads as the end of a longer sentence rather
         * than as a sentence of its own.
         */
        public static final String BLUETOOTH_ERROR_MSG = ". Please Restart the app.";
        public static final String NETWORK_ERROR = "Network Error";
        public static final String NETWORK_ERROR_MSG = "Please connect to working internet to continue the app.";
        /**
         * Integer patterns: SESSION_COUNTER formatted with 3 gives "Session Counter: 3", and
         * DEVICE_COUNTER works the same way.
         */
        public static final String SESSION_COUNTER = "Session Counter: %d";
        public static final String DEVICE_COUNTER = "Device Counter: %d";
        public static final String DOWNLOAD_FAILED = "Data download failed for device ";
        public static final String FILE_NOT_FOUND = "\u0651File not found!";
        public static final String SELECT_SERVER = "Please select server first";
        public static final String SELECT_SERVER_LABEL = "Select Server!";
        /**
         * Takes two arguments in order, serial then MAC, both upper-cased by %S. With "ab1" and
         * "c0:ff" the result is "DFU Process for Serial : AB1  MacAddress : C0:FF", double space
         * included.
         */
        public static final String DFU_PROCESS_START_FOR_DEVICE = "DFU Process for Serial : %S  MacAddress : %S";
        public static final String CHECK_APP_UPDATE = "Checking for app update";
        public static final String NEW_VERSION_INSTALL = "New version of application is ready to install";
        public static final String INSTALL = "Install";
        /**
         * Takes two string arguments, inserted in order at the two %s placeholders.
         */
        public static final String DATA_PROCESS_COMPLETE = "Process has been completed for all the devices. \\n %s \\n %s";
        public static final String DOWNLOADING_IN_PROGRESS = "Downloading is in progress...";
        public static final String ERROR_400 = "Data not found/Invalid data";
        public static final String ERROR_401 = "401 Error Message Shown to User Token Expired";
        public static final String ERROR_404 = "Invalid Device";
        public static final String ERROR_409 = "Device detail not matched";
        public static final String ERROR_417 = "Device Fail in Stage 1 or 2";
        public static final String ERROR_500 = "Error occur while Save result";
    }
}
