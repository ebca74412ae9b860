package org.bradetia.framework;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.bradetia.util.config.CommandOptions;

/**
 * The application-wide context: shared objects by key, the settings of the configuration and
 * the options of the command that runs.
 */
public class ApplicationContext {

    /** Keys of the shared objects. */
    public enum Properties {
        OBJECT_EVENT_BROKER
    }

    /**
     * The settings of the application: the java system properties (e.g. {@code -DshowMeasurements=true}).
     */
    public static class Configuration {

        private final Map<String, Object> settings;

        Configuration(Map<String, Object> settings) {
            this.settings = Collections.unmodifiableMap(settings);
        }

        /** The settings by name; the values are strings. */
        public Map<String, Object> getSettings() {
            return settings;
        }
    }

    private static ApplicationContext instance;

    private final Map<Properties, Object> entries = Collections.synchronizedMap(new EnumMap<>(Properties.class));

    private CommandOptions commandOptions;

    private ApplicationContext() {
    }

    /** The context of this application (made on first use). */
    public static synchronized ApplicationContext getInstance() {
        if (instance == null) {
            instance = new ApplicationContext();
        }
        return instance;
    }

    /** The shared object under the key, or null. */
    public Object getEntry(Properties key) {
        return entries.get(key);
    }

    /** The shared object under the key if it has the type, else null. */
    public <T> T getEntryOfType(Properties key, Class<T> type) {
        Object value = entries.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    /** Shares an object under the key (null removes it). */
    public void setEntry(Properties key, Object value) {
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, value);
        }
    }

    /** The configuration with the current system properties as settings. */
    public Configuration getConfiguration() {
        Map<String, Object> settings = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            settings.put(name, System.getProperty(name));
        }
        return new Configuration(settings);
    }

    /**
     * The options of the running command.
     *
     * @throws IllegalStateException when no command options were set
     */
    public CommandOptions getCommandOptions() {
        if (commandOptions == null) {
            throw new IllegalStateException("no command options in the application context");
        }
        return commandOptions;
    }
}
