package com.zendeto.androidlelibrary.config;

import android.content.Context;

import com.zendeto.androidlelibrary.model.ServerInfoModel;

/**
 * Server addresses.
 */
public final class Config {

    private static final String TAG = "Config";

    private Config() {
    }

    /**
     * The REST base URL, ending in "/", of the login server with the given id; "" for an
     * unknown id.
     */
    public static String getBaseURL(Context context, int serverId) {
        for (ServerInfoModel server : ServerConfig.getOfflineList(context)) {
            if (server.getId() == serverId) {
                return server.getUrl();
            }
        }
        return "";
    }
}
