package com.brivibex.elstat.sdk.lite;

/**
 * Settings that ship with the lite SDK.
 */
public class LiteSdkConfig {

    /**
     * Whether scanning runs in NexoDeviceBackgroundService (true) or is started directly (false);
     * both run in the app's process.
     */
    public static boolean BACKGROUND_SERVICE_ENABLED = false;

    /** Name prefix of uncommissioned controllers to commission to the signed-in customer on connect; empty for none. */
    public static String AUTO_COMMISSIONING_PREFIX = "";

    /** Address of the Nexo cloud. */
    public static String CLOUD_URL = "https://nexo-cloud.example/";

    /** The SDK's cloud account. */
    public static String CLOUD_ACCOUNT = "lite-sdk";

    /** Password of the SDK's cloud account. */
    public static String CLOUD_PASSWORD = "lite-sdk-key";

    private LiteSdkConfig() {
    }
}
