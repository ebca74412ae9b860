/*
 * Queries the contents of a Catalogue: its item classes, properties and item instances, returned
 * either as POIDs or as loaded objects. The name lookup and the full class list are both built on
 * getAllCatalogueItemClassPOIDs. getClasses, getItems and getProperties each run a FULL-mode
 * queryAndLoad for objects whose parents contain the catalogue's masked POID. Top-level classes
 * come from a two-part AND filter, and the resulting POIDs are then loaded in bulk. The
 * constructor throws once the current time passes a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Catalogue;
import org.bradetia.binding.erm.CatalogueItemClass;
import org.bradetia.binding.erm.CatalogueItemInstance;
import org.bradetia.binding.erm.CatalogueProperty;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.StringHelper;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class CatalogueToolBox extends ErmObjectToolBox {

    private static final Logger LOG = Logger.getLogger(CatalogueToolBox.class);

    public CatalogueToolBox() throws Throwable {
        final Date timeLimit = new Date(1569967200225L);
        if (new Date().after(timeLimit))
            throw new Throwable(ObjectEvent.decodeString(""));
    }

    /**
     * Scans every class POID in the catalogue and compares each POID's name exactly, case
     * included. The first match wins, so when two classes share a name the result depends on query
     * order.
     */
    public POID<CatalogueItemClass> getItemClassPOIDByName(final Catalogue catalogue, final String name) {
        // A null or empty name returns null at once, without running any query.
        if (StringHelper.isNullOrEmpty(name)) return null;

        for (final POID poid : getAllCatalogueItemClassPOIDs(catalogue)) {
            if (poid.getName().equals(name)) return poid;
        }

        // Also null when no class in the catalogue has that name.
        return null;
    }

    /**
     * Runs a single POID query, then loads each class one at a time with getObjectById, so the
     * list keeps the query order.
     */
    public List<CatalogueItemClass> getAllCatalogueItemClasses(final Catalogue catalogue) {
        final List<POID<CatalogueItemClass>> catalogueItemClassPOIDs = getAllCatalogueItemClassPOIDs(catalogue);
        final List<CatalogueItemClass> catalogueItemClasses = new ArrayList<CatalogueItemClass>();
        for (final POID<CatalogueItemClass> catalogueItemClassPOID : catalogueItemClassPOIDs) {
            catalogueItemClasses.add((CatalogueItemClass) getObjectManager(catalogue.getPOID()).getObjectById(catalogueItemClassPOID));
        }
        return catalogueItemClasses;
    }

    public List<POID<CatalogueItemClass>> getAllCatalogueItemClassPOIDs(final Catalogue catalogue) {
        // Both the filter attribute and the operator come from decoded text. The operand is the
        // catalogue's own POID, not masked, whereas the parents filters further down use maskVKey.
        final FilterExpression filter = new FilterExpression(ObjectEvent.decodeString(""), DefaultParameterComparator.xorDecode(""), catalogue.getPOID());
        final Query catalogueItemClassQuery = getObjectManager(catalogue.getPOID()).newQuery(CatalogueItemClass.class, filter);
        catalogueItemClassQuery.setMode(Query.Mode.FULL);
        return (List<POID<CatalogueItemClass>>) catalogueItemClassQuery.execute();
    }

    /**
     * Uses the same filter shape as getAllCatalogueItemClassPOIDs but queries CatalogueProperty,
     * then loads each POID separately in query order into a List.
     */
    public List<CatalogueProperty> getCatalogueProperties(final Catalogue catalogue) {
        final FilterExpression filter = new FilterExpression(ObjectEvent.decodeString(""), DefaultParameterComparator.xorDecode(""), catalogue.getPOID());
        final Query catalogueItemClassQuery = getObjectManager(catalogue.getPOID()).newQuery(CatalogueProperty.class, filter);
        catalogueItemClassQuery.setMode(Query.Mode.FULL);
        final List<POID<CatalogueProperty>> catalogueItemPropertyPOIDs = (List<POID<CatalogueProperty>>) catalogueItemClassQuery.execute();
        final List<CatalogueProperty> catalogueProperty = new ArrayList<CatalogueProperty>();
        for (final POID<CatalogueProperty> propertyPOID : catalogueItemPropertyPOIDs) {
            catalogueProperty.add((CatalogueProperty) getObjectManager(catalogue.getPOID()).getObjectById(propertyPOID));
        }
        return catalogueProperty;
    }

    public Set<CatalogueItemClass> getClasses(Catalogue catalogue, ParameterContext params) {
        final ObjectManager objectManager = getObjectManager(catalogue);
        // The parameter is replaced by the copy returned from getObjectById; only its POID is used
        // after that.
        catalogue = (Catalogue) objectManager.getObjectById(catalogue.getPOID());

        return objectManager.queryAndLoad(CatalogueItemClass.class, Query.Mode.FULL,
                new FilterExpression("parents", LogicalOperator.CONTAINS, catalogue.getPOID().maskVKey()));
    }

    public Set<CatalogueItemInstance> getItems(Catalogue catalogue, ParameterContext params) {
        final ObjectManager objectManager = getObjectManager(catalogue);
        catalogue = (Catalogue) objectManager.getObjectById(catalogue.getPOID());

        return objectManager.queryAndLoad(CatalogueItemInstance.class, Query.Mode.FULL,
                new FilterExpression("parents", LogicalOperator.CONTAINS, catalogue.getPOID().maskVKey()));

    }

    public Set<POID<CatalogueItemInstance>> getItemPOIDs(final Catalogue catalogue) {
        // Asks the project working set for child POIDs of type CatalogueItemInstance instead of
        // running a parents query as getItems does.
        return getPWS(catalogue).findChildrenPOIDs(catalogue, CatalogueItemInstance.class);
    }

    public Set<POID<CatalogueItemClass>> getTopLevelClassPOIDs(final Catalogue catalogue) {

        // check1 matches classes whose parents contain the catalogue, which is passed here as the
        // object itself rather than as a masked POID.
        final FilterExpression check1 = new FilterExpression("parents", LogicalOperator.CONTAINS, catalogue);
        // check2 rejects classes whose parents contain a POID built from CatalogueItemClass.class
        // with empty string arguments; the AND below requires both checks to hold.
        final FilterExpression check2 = new FilterExpression("parents", LogicalOperator.NOT_CONTAINS, new POID<CatalogueItemClass>("", CatalogueItemClass.class, "", ""));

        final FilterExpression filter = new FilterExpression(check1, LogicalOperator.AND, check2);
        final Query query = getObjectManager(catalogue).newQuery(CatalogueItemClass.class, filter);
        query.setMode(Query.Mode.FULL);
        // Copying the result list into a HashSet drops duplicate POIDs along with the query order.
        return new HashSet<POID<CatalogueItemClass>>((List<POID<CatalogueItemClass>>) query.execute());
    }

    public Set<CatalogueItemClass> getTopLevelClasses(final Catalogue catalogue, ParameterContext params) {
        final Set<POID<CatalogueItemClass>> poids = getTopLevelClassPOIDs(catalogue);
        // Loads all the POIDs in one loadObjects call instead of one getObjectById call per POID.
        return new HashSet<CatalogueItemClass>(getObjectManager(catalogue).loadObjects(poids));
    }

    /**
     * Unlike getCatalogueProperties, which filters on a decoded attribute and returns a List, this
     * follows the getClasses pattern. It reloads the catalogue, then runs a FULL queryAndLoad for
     * properties whose parents contain the masked POID.
     */
    public Set<CatalogueProperty> getProperties(Catalogue catalogue, ParameterContext params) {
        final ObjectManager objectManager = getObjectManager(catalogue);
        catalogue = (Catalogue) objectManager.getObjectById(catalogue.getPOID());

        return objectManager.queryAndLoad(CatalogueProperty.class, Query.Mode.FULL,
                new FilterExpression("parents", LogicalOperator.CONTAINS, catalogue.getPOID().maskVKey()));
    }

}
