package com.simsilica.util;

import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Stand-in for the maker's logging adapter: routes java.util.logging into SLF4J through
 * jul-to-slf4j.
 */
public class LogAdapter {

    public static void initialize() {
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
    }
}
