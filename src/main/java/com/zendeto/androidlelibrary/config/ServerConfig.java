package com.zendeto.androidlelibrary.config;

import android.content.Context;

import com.zendeto.androidlelibrary.model.ServerInfoModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The servers the app knows without asking any server.
 */
public final class ServerConfig {

    private static final String TAG = "ServerConfig";

    /** Id of the login (VH) server. */
    public static final int LOGIN_SERVER_ID = 2;

    // The callers name no URL or name for the login server; these are the plainest choice.
    private static final String LOGIN_SERVER_NAME = "VH Server";
    private static final String LOGIN_SERVER_URL = "https://vh-server.example/";

    private ServerConfig() {
    }

    /**
     * The login servers; the app logs in to the one with id 2.
     */
    public static List<ServerInfoModel> getOfflineList(Context context) {
        List<ServerInfoModel> servers = new ArrayList<>();
        servers.add(new ServerInfoModel(LOGIN_SERVER_ID, LOGIN_SERVER_NAME, LOGIN_SERVER_URL));
        return servers;
    }

    /**
     * The Smart server stages, ids 1 to 3 in order: production, QA and the alternate server.
     * Their hosts are in SmartServerAPI; the names are plain labels, as the callers give none.
     */
    public static List<ServerInfoModel> getOfflineListStage0(Context context) {
        List<ServerInfoModel> stages = new ArrayList<>();
        stages.add(new ServerInfoModel(1, "Production", "https://production.example/"));
        stages.add(new ServerInfoModel(2, "QA", "https://testing.example/"));
        stages.add(new ServerInfoModel(3, "Alternate", "https://alternate.example/"));
        return stages;
    }

    /**
     * The names of the servers, in list order.
     */
    public static String[] getServerNameList(List<ServerInfoModel> servers) {
        String[] names = new String[servers.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = servers.get(i).getName();
        }
        return names;
    }
}
