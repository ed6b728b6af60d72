package com.zendeto.androidlelibrary.model;

/**
 * A server the user can pick: its id, display name and base URL (ending in "/").
 */
public class ServerInfoModel {

    private final Integer id;
    private final String name;
    private final String url;

    /**
     * A server with the given id, name and base URL.
     */
    public ServerInfoModel(Integer id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
