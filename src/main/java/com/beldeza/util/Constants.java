package com.beldeza.util;

/**
 * Constants shared by the toolkit.
 */
public final class Constants {

    /**
     * Name of the settings file that {@link com.beldeza.tsp.ConfigManager} looks for on the classpath
     * and then in the working directory.
     */
    public static final String DEFAULT_CONFIGURATION_FILE = "com.beldeza.properties";

    private Constants() {
    }
}
