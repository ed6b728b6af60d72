package com.zendeto.androidlelibrary.config;

/**
 * Commands the app sends to a device. The index is the command code: it is the first byte of a
 * command request, and the first byte of a remote command stored for a device. The callers give
 * no codes, so they are numbered from 1 in this order; 0 is left for "no command".
 */
public enum Commands {
    SET_DEEP_SLEEP(1),
    CHANGE_LEVEL_PASSWORD(2),
    SET_EDDYSTONE(3),
    SET_DEVICE_IN_DFU(4),
    SET_REAL_TIME_CLOCK(5),
    READ_AVAILABLE_UNREAD_EVENT(6),
    FETCH_DATA(7),
    SET_CHANGE_PASSWORD(8),
    RESTART_DEVICE(9),
    GET_DFU_MACADDRESS(10),
    WRITE_BATTERY_MODE_TIMEOUT(11),
    SET_SERIAL_NUMBER(12),
    SET_MAC_ADDRESS(13),
    SET_ENERGY_SAVING_MODE(14),
    ERASE_EVENT_DATA(15),
    ENABLE_MULTI_PASSWORD(16),
    DISABLE_MULTI_PASSWORD(17),
    DFU(18),
    STM_DFU(19),
    MODIFY_LAST_READ_EVENT_INDEX(20),
    DEVICE_FW_UPGRADE_USING_HUB(21);

    private final int commandsIndex;

    Commands(int commandsIndex) {
        this.commandsIndex = commandsIndex;
    }

    /**
     * The command code, 1 to 255.
     */
    public int getCommandsIndex() {
        return commandsIndex;
    }

    /**
     * The position of this command in the list, from 0; it is only logged.
     */
    public int getCommandsSequence() {
        return ordinal();
    }
}
