package com.zendeto.androidlelibrary.config;

/**
 * Kinds of event record a device stores. The ordinal is the record-type code in the low four
 * bits of a record's first byte (DOOR_EVENT is 0, ALARM_ERROR_EVENT is 10), so the constants
 * stay in this order. The callers name the kinds but not their codes; the codes follow the order
 * in which DataParserV2 handles them.
 */
public enum RecordType {
    DOOR_EVENT,
    GPS_EVENT,
    LINEAR_MOTION,
    IMAGE_EVENT,
    ENVIRONMENT,
    MOTION_TIME,
    POWER_MONITOR,
    DIAGONSTIC_EVENT,
    HELTHY_EVENT,
    POWER_EVENT,
    ALARM_ERROR_EVENT
}
