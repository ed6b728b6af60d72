package com.zendeto.androidlelibrary.model;

import com.zendeto.androidlelibrary.config.Commands;

/**
 * One result line of a device command, as the device manager reports it. Its fields are public
 * and serialised with Gson.
 */
public class CommandDataModel {

    /** The command this result answers. */
    public Commands Command;

    /** The command code. */
    public int CommandId;

    /** 1 for success, 0 for failure. */
    public int StatusId;

    /** The value the device returned, as text. */
    public String Data;

    /** What Data is, for example "Status", "Total event" or "BLE MACAddress". */
    public String Title;
}
