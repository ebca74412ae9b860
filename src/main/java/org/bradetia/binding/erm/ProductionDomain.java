package org.bradetia.binding.erm;

/**
 * A production domain: holds resources, pools, facilities, shifts, networks, locations and work
 * centers.
 */
public interface ProductionDomain extends ErmObject {
}
