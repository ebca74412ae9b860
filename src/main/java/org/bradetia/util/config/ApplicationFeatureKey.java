package org.bradetia.util.config;

public interface ApplicationFeatureKey {
}
