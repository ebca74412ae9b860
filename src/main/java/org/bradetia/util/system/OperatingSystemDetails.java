package org.bradetia.util.system;

import org.apache.commons.lang3.SystemUtils;

/**
 * Facts about the operating system the application runs on.
 */
public final class OperatingSystemDetails {

    private OperatingSystemDetails() {
    }

    public static boolean isLinux() {
        return SystemUtils.IS_OS_LINUX;
    }
}
