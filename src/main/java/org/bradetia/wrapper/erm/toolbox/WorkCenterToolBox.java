/*
 * Toolbox for work centers, holding three queries. One finds a work center's location through a
 * fixed priority chain. One unions the capabilities of its facilities. One lists every work center
 * identifier, falling back to a parent object manager when the current one has none.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Building;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.Location;
import org.bradetia.binding.erm.OpenSpace;
import org.bradetia.binding.erm.ProductionLocation;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.WorkCenter;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;

/**
 *
 * Tool box for work centers
 *
 */

public class WorkCenterToolBox extends FacilityGroupToolBox {
  private static final Logger logger = Logger.getLogger(WorkCenterToolBox.class);

  /**
   * Creating the toolbox fails with a Throwable once the current time is after the fixed instant.
   */
  public WorkCenterToolBox()  throws Throwable   {
    // refuse to work after the expiry date
    Date date = new Date(1569967200225l);
    if( new Date().after(date) )
    {
      throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
    }
  }



  /**
   * Gets specific type of workCenter  organized location
   * Forwards location to collocated one, to the one returned by "locatedAt" property or to the one of the inner facilities in turn
   *
   * @param aObject  work Center
   * @param aContext -- parameter context
   * @return -  Location
   */
  public Location getLocation(WorkCenter aObject, ParameterContext aContext)
  {
    // The first non-null result wins, so an enclosing Location parent takes priority over
    // OpenSpace, Building, ProductionLocation and locatedAt in that order.
    Location location;
    if ((location = getParent(aObject, Location.class)) != null ) {
      return location;
    }

    if ((location = getParent(aObject, OpenSpace.class)) != null ) {
      return location;
    }

    if ((location = getParent(aObject, Building.class)) != null ) {
      return location;
    }

    if ((location = getParent(aObject, ProductionLocation.class)) != null ) {
      return location;
    }

    if ((location = aObject.getLocatedAt()) != null ) {
      return location;
    }
    List<Facility> tFacility = aObject.getFacilities();
    if( CollectionsHelper.isNullOrEmpty(tFacility) ) {
      return null;
    }
    // Inner facilities are searched in list order, and only for a Location parent; null means no
    // source gave a location.
    for (Facility inFacility : tFacility) {
      if ((location = getParent(inFacility, Location.class)) != null ) {
        return location;
      }
    }
    return null;
  }

  public Set<ResourceCapabilityType> getSupportedCapabilityTypes(WorkCenter anObject, ParameterContext context){
    final List<Facility> facilities = anObject.getFacilities();

    Set<ResourceCapabilityType> result = new HashSet<>();

    if( CollectionsHelper.isNotEmpty(facilities) ) {
      // Facilities reporting null capabilities are skipped, and the HashSet collapses capabilities
      // shared by several facilities.
      facilities.forEach( (Consumer<Facility>) facility ->
        Optional.ofNullable(facility.getSupportedCapabilityTypes()).map(result::addAll).orElse(false));

    }
    return result;
  }


  public static Set<POID<WorkCenter>> getWorkCenterPOIDs( ObjectManager objectManager )
  {
    // The parent context manager is queried only when the current manager finds no work centers.
    List<POID<WorkCenter>> poidList = objectManager.executeQuery(
      WorkCenter.class, Query.Mode.FULL, null);

    if( poidList.isEmpty() ) {
      ObjectManager parentManager = objectManager.getParentContextObjectManager();
      if( parentManager != null ) {
        poidList = parentManager.executeQuery( WorkCenter.class, Query.Mode.FULL, null );
      }
    }

    if( poidList.isEmpty() ) {
      return Collections.EMPTY_SET;
    } else {
      // A TreeSet orders the identifiers by their natural ordering and drops duplicates; the
      // result is unmodifiable.
      return Collections.unmodifiableSet( new TreeSet<>(poidList) );
    }
  }

}
