/*
 * Holds one parser, created when the class loads; getInstance hands that same object to every
 * caller.
 */
package com.brivibex.elstat.nexo.scanner;

/**
 * Gives the parser for controller names.
 */
public final class NexoBleDeviceParserProvider {
    private static final NexoBleDeviceParser PARSER = new NexoBleDeviceParser();

    private NexoBleDeviceParserProvider() {
    }

    public static NexoBleDeviceParser getInstance() {
        return PARSER;
    }
}
