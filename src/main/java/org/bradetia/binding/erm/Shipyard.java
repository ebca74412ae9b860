package org.bradetia.binding.erm;

/**
 * A shipyard: a production domain and production location.
 */
public interface Shipyard extends ProductionDomain, ProductionLocation {
}
