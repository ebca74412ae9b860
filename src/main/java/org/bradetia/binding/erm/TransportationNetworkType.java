package org.bradetia.binding.erm;

/**
 * The kinds of transportation networks.
 */
public enum TransportationNetworkType {
    INTERNAL,
    RAIL
}
