package org.bradetia.util.logging;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

/**
 * Starts log4j for the commands. A configuration file named by the system property
 * {@code log4j.configuration} (or a log4j.properties on the class path) is used when log4j
 * found one; otherwise the log goes to the console at the level of the system property
 * {@code log.level} (default INFO).
 */
public final class LoggingSystem {

    /** The pattern of the console log. */
    public static final String PATTERN = "%d{ISO8601} %-5p [%c{1}] %m%n";

    private static boolean setUp;

    private LoggingSystem() {
    }

    /** Sets up logging once; later calls do nothing. */
    public static synchronized void setUp() {
        if (setUp) {
            return;
        }
        setUp = true;
        Logger root = LogManager.getRootLogger();
        String file = System.getProperty("log4j.configuration");
        if (file != null && new java.io.File(file).isFile()) {
            PropertyConfigurator.configure(file);
        }
        if (!root.getAllAppenders().hasMoreElements()) {
            root.addAppender(new ConsoleAppender(new PatternLayout(PATTERN), ConsoleAppender.SYSTEM_ERR));
            root.setLevel(Level.toLevel(System.getProperty("log.level"), Level.INFO));
        }
    }
}
