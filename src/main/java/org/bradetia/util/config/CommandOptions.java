package org.bradetia.util.config;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The file options of a command by option name: a given option maps to its file, an option
 * given without a value to an empty Optional.
 */
public class CommandOptions {

    private final Map<String, Optional<File>> optionMap = new LinkedHashMap<>();

    public CommandOptions(Map<String, Optional<File>> options) {
        if (options != null) {
            optionMap.putAll(options);
        }
    }

    public Map<String, Optional<File>> getOptionMap() {
        return Collections.unmodifiableMap(optionMap);
    }
}
