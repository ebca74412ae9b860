/*
 * Predicate that holds for a facility requirement wrapper whose facility has exactly the given
 * POID; ActivityTemplateWrapper uses it to find requirements for an old or a new facility. The
 * constructor stores the POID, then throws once the clock passes a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.util.Date;
import java.util.function.Predicate;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Facility;
import org.bradetia.wrapper.ObjectEvent;

class FacilityRequirementMatcher implements Predicate {
    private final POID<? extends Facility> facilityPoid;

    FacilityRequirementMatcher( POID<? extends Facility> facilityPoid ) {
        try {
            this.facilityPoid = facilityPoid;
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectEvent.G(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public boolean test( Object o ) {
        if( o instanceof FacilityRequirementWrapper) {
            // Objects that are not requirement wrappers, and requirements with no facility, give
            // false; POIDs are compared with equals.
            Facility facility = (Facility)((FacilityRequirementWrapper) o).getAttributeValue( "facility" );
            if (facility != null && facilityPoid.equals( facility.getPOID() )) {
                return true;
            }
        }
        return false;
    }

    // Rethrows any throwable without having to declare it.
    private static <X extends Throwable> RuntimeException rethrow( Throwable thrown ) throws X {
        throw (X) thrown;
    }
}
