/*
 * Finds the plates and profiles that belong to a plate strake by querying the owner POID's object
 * manager with filter expressions built from the owner's masked key. getPartPOIDs returns only
 * plate POIDs, optionally narrowed by a second condition on a given part POID. getPlates and
 * getProfiles load the objects behind their query results, and getParts merges both sets.
 * Construction fails once the current time passes a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.PlateStrake;
import org.bradetia.binding.erm.Profile;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.ParameterContext;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class PlateStrakeToolBox extends InformationObjectToolBox {

    /**
     * logger.
     */
    private static final Logger log = Logger.getLogger(PlateStrakeToolBox.class);

    /**
     * Returns the POIDs of all plates that are referenced to a plate strake.  
     * 
     * @param ownerPOID
     * @param partPOID
     * @param params
     * @return 
     */
    public Set<POID<? extends Part>> getPartPOIDs(POID ownerPOID, POID partPOID, ParameterContext params) {

        // The object manager is chosen from the owner POID, and ownerPOID is dereferenced in both
        // branches, so it must not be null.
        final ObjectManager objectManager = getObjectManager(ownerPOID);

        final Set<POID<? extends Part>> pathPOIDs = new HashSet<POID<? extends Part>>();
        FilterExpression filter = null;
        
        // With no part POID, only the owner filter applies. Otherwise the owner filter and a
        // filter on the part's masked key are joined into one expression. The HashSet drops any
        // duplicate POIDs from the raw query result.
        if (partPOID == null) {

            filter = new FilterExpression(DefaultParameterComparator.decode(""), ObjectFactory.decode(""), ownerPOID.maskVKey());
            Collection platePoids = (Collection) objectManager.newQuery(Plate.class, filter).execute();
            pathPOIDs.addAll(platePoids);

        } else {

            final FilterExpression plateParentFilter = new FilterExpression(DefaultParameterComparator.decode(""), ObjectFactory.decode(""), ownerPOID.maskVKey());
            final FilterExpression partFilter = new FilterExpression("", DefaultParameterComparator.decode(""), partPOID.maskVKey());

            Collection platePoids = (Collection) objectManager.newQuery(Plate.class, new FilterExpression(plateParentFilter, ObjectFactory.decode(""), partFilter)).execute();
            
            pathPOIDs.addAll(platePoids);
        }

        return pathPOIDs;
    }

    /**
     * Returns the POIDS of all plates that are referenced to a plate strake.  
     * 
     * @param ownerPOID
     * @param params
     * @return 
     */
    public Set<POID<? extends Part>> getPartPOIDs(POID ownerPOID, ParameterContext params) {

       // Passing null as the part returns every plate POID of the owner.
       return getPartPOIDs(ownerPOID, null, params);
    }
    
    /**
     * Returns the plates and profiles that are referenced to a plate strake.  
     *
     * @param ownerStrake
     * @param params
     * @return
     */
    public Set<Part> getParts(PlateStrake ownerStrake, ParameterContext params) {

        // Profiles and plates are merged into one set, so Part equality decides whether two
        // entries collapse.
        final Set<Part> parts = new HashSet<Part>();
        parts.addAll(getProfiles(ownerStrake, params));
        parts.addAll(getPlates(ownerStrake, params));
        
        return parts;
    }

    /**
     * Returns the plates that are referenced to a plate strake.  
     *
     * @param ownerStrake
     * @param params
     * @return
     */
    public Set<Plate> getPlates(PlateStrake ownerStrake, ParameterContext params) {

        ObjectManager objectManager = getObjectManager(ownerStrake.getPOID());
        List<POID<Plate>> platePoids = (List) objectManager.newQuery(Plate.class, new FilterExpression(DefaultParameterComparator.decode(""), ObjectFactory.decode(""), ownerStrake.getPOID().maskVKey())).execute();
        
        final Set<Plate> parts = new HashSet<Plate>();
        // Each POID is resolved separately through getObjectById with its masked key. The cast
        // throws ClassCastException if the stored object is not a Plate.
        for(POID<Plate> poid : platePoids) {
             final Object object = objectManager.getObjectById(poid.maskVKey());
             parts.add((Plate) object);
        }

        return parts;
    }

    /**
     * Returns the profiles that are referenced to a plate strake.  
     *
     * @param ownerStrake
     * @param params
     * @return
     */
    public Set<Profile> getProfiles(PlateStrake ownerStrake, ParameterContext params) {

        ObjectManager objectManager = getObjectManager(ownerStrake.getPOID());
        List<POID<Profile>> protfilePoids = (List) objectManager.newQuery(Profile.class, new FilterExpression(DefaultParameterComparator.decode(""), ObjectFactory.decode(""), ownerStrake.getPOID().maskVKey())).execute();
        
        final Set<Profile> parts = new HashSet<>();
        // Profiles are resolved one at a time from the query result, and the cast throws if an
        // object is not a Profile.
        for(POID<Profile> poid : protfilePoids) {
             final Object object = objectManager.getObjectById(poid);
             parts.add((Profile) object);
        }

        return parts;
    }

    /**
     * Throws a checked Throwable once the system clock passes the instant in the millisecond
     * literal, so callers must handle it.
     */
    public PlateStrakeToolBox() throws Throwable {
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable(DefaultParameterComparator.decode(""));
        }
    }
}
