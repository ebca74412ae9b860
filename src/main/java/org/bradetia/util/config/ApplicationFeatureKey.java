package org.bradetia.util.config;

/**
 * The key of an application feature that can be switched on or off (implemented by enums of
 * feature keys).
 */
public interface ApplicationFeatureKey {

    /** The name of the feature key. */
    String name();
}
