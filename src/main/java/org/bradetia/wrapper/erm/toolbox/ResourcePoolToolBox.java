/*
 * Finds a pool's availabilities for a resource and lists the resources a pool manages. Depending
 * on a flag, getAvailabilitiesFor either matches availabilities whose resource has every
 * capability of the given resource, or matches the one with the same POID. getManagedResources
 * gathers the resource of each availability. The constructor throws once past a fixed expiry
 * instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Resource;
import org.bradetia.binding.erm.ResourceAvailability;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.ResourcePool;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class ResourcePoolToolBox extends ParticipantToolBox {
private static final Logger logger = Logger
			.getLogger(ResourcePoolToolBox.class);
	
	/**
	 * With matchingCapability, the given resource must have at least one capability, else an
	 * IllegalArgumentException naming its path is thrown. A pool resource then qualifies when its
	 * capabilities are a superset; for example, a requested {A} is met by {A, B} but not by {B}.
	 * Pool resources without capabilities never qualify. Without the flag, only POID equality
	 * counts.
	 */
	public static Set<ResourceAvailability> getAvailabilitiesFor(ResourcePool resourcePool, Resource resource,
			boolean matchingCapability) {
		EnumSet<ResourceCapabilityType> capType=null;
		
		if (matchingCapability) {
			List<ResourceCapabilityType> capL = resource.getCapability();
			if (CollectionsHelper.isNullOrEmpty(capL)) {
				throw new IllegalArgumentException(DefaultParameterComparator.xorDecode("")+resource.getPathName()+ObjectEvent.decodeString(""));
			}
			capType = EnumSet.copyOf(capL);
		};
		Set<ResourceAvailability> rval = new HashSet<>();
		// The pool's resource set is iterated without a null check, so this method requires
		// getResources to return a non-null set.
		Set<ResourceAvailability> prL = resourcePool.getResources();
		for (ResourceAvailability ra : prL) {
			Resource depool = ra.getResource();
			if (matchingCapability) {
				List<ResourceCapabilityType> depracTypes = depool.getCapability();
				if (CollectionsHelper.isNotEmpty(depracTypes)) {
					EnumSet<ResourceCapabilityType> copyOf = EnumSet.copyOf(depracTypes);
					if (copyOf.containsAll(capType)) {
						rval.add(ra);
					}
					
				}
			} else if (depool.getPOID().equals(resource.getPOID())) {
				rval.add(ra);
			}
			
		}
		
		
		return rval;
	}
	public Set<Resource> getManagedResources(ResourcePool self, ParameterContext context) {
		// A null resource set yields an empty result, and equal resources collapse in the HashSet.
		Set<Resource> rval = new HashSet<>();	
		Set<ResourceAvailability> prL = self.getResources();
		if (prL != null) {
			for (ResourceAvailability rp : prL) {
				rval.add(rp.getResource());
			}
			
		}
		return rval;
	}
	
public ResourcePoolToolBox() throws Throwable {
final Date expiredDate = new Date(1569967200225L);
		if (new Date().after(expiredDate)) {
			throw new Throwable(DefaultParameterComparator.xorDecode(""));
		}
	}
}
