/*
 * Finds the catalogue item classes that refer to a given CatalogueProperty, and the catalogue that
 * owns it. Both referring-class methods run the same pair of queries, each matching classes whose
 * attribute (named by decoded text) contains the property's masked POID. The first is a PERSISTENT
 * executeQuery whose POIDs are turned into proxies; the second is a LOCAL queryAndLoad whose
 * loaded objects go into the same HashSet. getAllReferringClasses also adds every sub-class below
 * each persistent match, using CatalogueItemClassToolBox.getAllSubClasses. The constructor throws
 * once the current time passes a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Catalogue;
import org.bradetia.binding.erm.CatalogueItemClass;
import org.bradetia.binding.erm.CatalogueProperty;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.logical.LogicalOperator;

public class CataloguePropertyToolBox extends ErmObjectToolBox {

    private static final Logger LOG = Logger.getLogger(CataloguePropertyToolBox.class);
    public CataloguePropertyToolBox() throws Throwable {
        final Date timeLimit = new Date(1569967200225L);
        if (new Date().after(timeLimit))
            throw new Throwable(MessageDefinition.decodeText((Object) ""));
    }

    /**
     * The ParameterContext is not read; the result depends only on the property and its object
     * manager.
     */
    public Set<CatalogueItemClass> getAllReferringClasses(CatalogueProperty cataloguePropertyInstance,
                                                          ParameterContext params) {
        final Set<CatalogueItemClass> classes = new HashSet<CatalogueItemClass>();

        final ObjectManager objectManager = getObjectManager(cataloguePropertyInstance);
        // The persistent-mode query yields POIDs only, so each one is wrapped with createProxy
        // below rather than loaded with getObjectById.
        final List<POID<CatalogueItemClass>> children = objectManager
                .executeQuery(CatalogueItemClass.class, Query.Mode.PERSISTENT,
                        new FilterExpression(MessageDefinition.decodeText((Object) ""), LogicalOperator.CONTAINS,
                                cataloguePropertyInstance.getPOID().maskVKey()));

        for (POID<CatalogueItemClass> childPOID : children) {
            final CatalogueItemClass cic = (CatalogueItemClass) getObjectManager(cataloguePropertyInstance)
                    .createProxy(childPOID);
            classes.add(cic);
            // Expands each persistent match to its whole sub-class tree, recursing to any depth,
            // so descendants of a matching class are returned even when they do not match the
            // filter themselves.
            classes.addAll(CatalogueItemClassToolBox.getAllSubClasses(cic));
        }

        // A second query with the same filter in LOCAL mode loads objects directly. Unlike the
        // persistent matches above, these results are not expanded with sub-classes.
        final Set<CatalogueItemClass> classesList =  objectManager
                .queryAndLoad(CatalogueItemClass.class, Query.Mode.LOCAL,
                        new FilterExpression(MessageDefinition.decodeText((Object) ""), LogicalOperator.CONTAINS,
                                cataloguePropertyInstance.getPOID().maskVKey()));

        classes.addAll(classesList);
        return classes;
    }

    /**
     * Returns the first parent that is a Catalogue, or null. Unlike
     * CatalogueItemInstanceToolBox.getCatalogue, it does not look through a parent class to find
     * one.
     */
    public Catalogue getCatalogue(CatalogueProperty catalogueProperty, ParameterContext parameters) {
        return (Catalogue) catalogueProperty.getParents().stream().filter(parent -> parent instanceof Catalogue).findFirst().orElse(null);
    }

    /**
     * Runs the same two queries as getAllReferringClasses but skips the sub-class expansion, so
     * only classes that match the filter directly are returned.
     */
    public Set<CatalogueItemClass> getReferringClasses(CatalogueProperty cataloguePropertyInstance,
                                                       ParameterContext params) {
        final Set<CatalogueItemClass> classes = new HashSet<CatalogueItemClass>();

        final ObjectManager objectManager = getObjectManager(cataloguePropertyInstance);
        final List<POID<CatalogueItemClass>> children = objectManager
                .executeQuery(CatalogueItemClass.class, Query.Mode.PERSISTENT,
                        new FilterExpression(MessageDefinition.decodeText((Object) ""), LogicalOperator.CONTAINS,
                                cataloguePropertyInstance.getPOID().maskVKey()));

        for (POID<CatalogueItemClass> childPOID : children) {
            final CatalogueItemClass cic = (CatalogueItemClass) getObjectManager(cataloguePropertyInstance)
                    .createProxy(childPOID);
            classes.add(cic);
        }

        final Set<CatalogueItemClass> classesList =  objectManager
                .queryAndLoad(CatalogueItemClass.class, Query.Mode.LOCAL,
                        new FilterExpression(MessageDefinition.decodeText((Object) ""), LogicalOperator.CONTAINS,
                                cataloguePropertyInstance.getPOID().maskVKey()));

        classes.addAll(classesList);
        return classes;
    }

}
