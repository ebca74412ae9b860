package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Catalogue;
import org.bradetia.binding.erm.CatalogueItem;
import org.bradetia.binding.erm.CatalogueItemClass;
import org.bradetia.binding.erm.CatalogueItemInstance;
import org.bradetia.binding.erm.CatalogueProperty;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.Assertions;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.StringHelper;
import org.bradetia.util.logical.LogicalOperator;

public class CatalogueItemClassToolBox extends ErmObjectToolBox {

    private static final Logger LOG = Logger.getLogger(CatalogueItemClassToolBox.class);
    public CatalogueItemClassToolBox() throws Throwable {
        final Date timeLimit = new Date(1569967200225L);
        if (new Date().after(timeLimit))
            throw new Throwable(ObjectFactory.decodeText(""));
    }

    public static CatalogueItemClass getParentClass(final CatalogueItemClass catalogueItemClass) {
        return getParentClass(catalogueItemClass.getPOID());
    }

    public Integer getLevel(CatalogueItemClass parentCatalogueItemClass, ParameterContext parameters) {

        final CatalogueItemClass parent = getParentClass(parentCatalogueItemClass);
        return (Integer) (parent != null ? (1 + (Integer) getLevel(parent, parameters)) : 0);
    }

    public List<CatalogueItemInstance> getItems(CatalogueItemClass catalogueItemClass, boolean recursive) {
        return getItems(catalogueItemClass.getPOID(), recursive);
    }

    public List<CatalogueItemInstance> getItems(final POID<CatalogueItemClass> catalogueItemClass, boolean recursive) {
        final List<POID<CatalogueItemInstance>> itemPOIDs = getItemPOIDs(catalogueItemClass, recursive);
        final List<CatalogueItemInstance> items = new ArrayList<>();
        for (final POID<CatalogueItemInstance> itemPOID : itemPOIDs) {
            items.add((CatalogueItemInstance) getObjectManager(catalogueItemClass).getObjectById(itemPOID));
        }
        return items;
    }

    public Set<CatalogueItem> getItems(CatalogueItemClass catalogueItemClass, ParameterContext params) {
        final List<POID<CatalogueItem>> results =
            getObjectManager(catalogueItemClass)
                .executeQuery(CatalogueItem.class, Query.Mode.FULL,
                    new FilterExpression("parents", LogicalOperator.CONTAINS, catalogueItemClass.getPOID().maskVKey()));

        final Set<CatalogueItem> items = new HashSet<>();
        for (final POID<CatalogueItem> poid : results) {
            items.add((CatalogueItem) getObjectManager(catalogueItemClass).createProxy(poid));
        }
        return items;
    }

    public Set<CatalogueItem> getAllItems(CatalogueItemClass catalogueItemClass, ParameterContext params) {
        final Set<CatalogueItem> items = new HashSet<>();
        items.addAll(catalogueItemClass.getItems());

        //Add the items of every direct sub-class and everything below it
        for (final CatalogueItemClass subClass : getSubClasses(catalogueItemClass, params)) {
            items.addAll(getAllItems(subClass, params));
        }
        return items;
    }

    public CatalogueItemClass getParentClass(CatalogueItemClass catalogueItemClass, ParameterContext params) {
        return getParent(catalogueItemClass, CatalogueItemClass.class);
    }

    /**
     * Retrieves the parent class of a specified item class POID
     */
    public static CatalogueItemClass getParentClass(final POID<CatalogueItemClass> catalogueItemClassPOID) {
        final ObjectManager objectManager = getObjectManager(catalogueItemClassPOID);
        final POID parentCatalogueItemClassPOID = objectManager.getProjectWorkingSet().findFirstParent(catalogueItemClassPOID, CatalogueItemClass.class);
        if (parentCatalogueItemClassPOID == null) return null;
        return (CatalogueItemClass) objectManager.getObjectById(parentCatalogueItemClassPOID);
    }


    /**
     * Retrieves the hierarchical path from root to the parent of the specified item class.
     *
     * @param catalogueItemClass The child item class.
     * @return A list of item classes in the parent path, ordered from root to child.
     */
    public static List<CatalogueItemClass> getParentClassPath(final CatalogueItemClass catalogueItemClass) {
        final CatalogueItemClass parentItemClass = getParentClass(catalogueItemClass);
        if (parentItemClass == null) return new ArrayList<>();

        final List<CatalogueItemClass> hierarchy = getParentClassPath(parentItemClass);
        hierarchy.add(0, parentItemClass);
        return hierarchy;
    }

    public List<CatalogueItemClass> getParentClassPath(CatalogueItemClass catalogueItemClass, ParameterContext params) {
        final List<CatalogueItemClass> hierarchy = new ArrayList<>();

        CatalogueItemClass parent = getParentClass(catalogueItemClass);

        while (parent != null) {
            hierarchy.add(parent);
            parent = getParentClass(parent);
        }
        return hierarchy;
    }

    public Catalogue getCatalogue(CatalogueItemClass catalogueItemClass, ParameterContext parameters) {
        return (Catalogue) catalogueItemClass.getParents().stream().filter(parent -> parent instanceof Catalogue).findFirst().orElse(null);
    }

    /**
     * Retrieves all CatalogueItemClasses that have the specified catalog item class as parent.
     *
     * @param catalogueItemClass the parent item class for which subclasses should be retrieved
     * @param recurisve true to also include the sub-classes of all levels below
     * @return a set of {@link CatalogueItemClass} objects that are subclasses of the specified item class
     */
    public static Set<CatalogueItemClass> getSubClasses(final CatalogueItemClass catalogueItemClass, boolean recurisve) {
        final Set<CatalogueItemClass> subClases = new HashSet<>();

        final List<POID<CatalogueItemClass>> results =
            getObjectManager(catalogueItemClass)
                .executeQuery(CatalogueItemClass.class, Query.Mode.FULL,
                    new FilterExpression("parents", LogicalOperator.CONTAINS, catalogueItemClass.getPOID().maskVKey()));

        for (final POID<CatalogueItemClass> poid : results) {
            subClases.add((CatalogueItemClass) getObjectManager(catalogueItemClass).createProxy(poid));
        }

        if (recurisve) {
            final Set<CatalogueItemClass> moreClasses = new HashSet<>();

            for (CatalogueItemClass subClass : subClases) {
                moreClasses.addAll(getSubClasses(subClass, true));
            }

            subClases.addAll(moreClasses);
        }

        return subClases;
    }


    public static Set<CatalogueItemClass> getAllSubClasses(final CatalogueItemClass catalogueItemClass) {
        return getSubClasses(catalogueItemClass, true);
    }

    public Set<CatalogueItemClass> getSubClasses(CatalogueItemClass catalogueItemClass, ParameterContext params) {
        return getSubClasses(catalogueItemClass, false);
    }

    public Set<CatalogueItemClass> getAllSubClasses(CatalogueItemClass catalogueItemClass, ParameterContext params) {

        final Set<CatalogueItemClass> subClases = new HashSet<>();

        final Set<CatalogueItemClass> results = getSubClasses(catalogueItemClass, params);

        //Add the level of direct sub-classes
        subClases.addAll(results);

        //Now add the level of all classes below
        for (final CatalogueItemClass subClass : results) {
            subClases.addAll(getAllSubClasses(subClass, params));
        }

        return subClases;
    }

    public Set<CatalogueProperty> getAllProperties(CatalogueItemClass catalogueItemClass, ParameterContext params) {
        return getProperties(catalogueItemClass, true);
    }

    public CatalogueProperty getPropertyByName(final CatalogueItemClass catalogueItemClass, final String name, boolean ignoreCase) {
        Objects.requireNonNull(catalogueItemClass, ObjectFactory.decodeText(""));
        Assertions.isTrue(FileDefinition.decodeText(""),
                StringHelper.isNotEmpty(name));

        for (final CatalogueProperty property : getProperties(catalogueItemClass, true)) {
            if (ignoreCase) {
                if (property.getCommonName().equalsIgnoreCase(name)) return property;
            } else if (property.getCommonName().equals(name)) {
                return property;
            }
        }

        return null;
    }

    /**
     * @param catalogueItemClass the item class
     * @param inherited          true to also include the properties inherited from the parent classes
     * @return the properties of the item class
     */
    public static Set<CatalogueProperty> getProperties(final CatalogueItemClass catalogueItemClass, boolean inherited) {
        if (inherited) {
            final Set<CatalogueProperty> properties = new HashSet();
            final Set<CatalogueProperty> directProps = catalogueItemClass.getProperties();
            if (directProps != null) properties.addAll(directProps);

            final Set<CatalogueProperty> propertiesInherited = getInheritedProperties(catalogueItemClass);

            if (propertiesInherited != null) properties.addAll(propertiesInherited);

            return properties;
        }

        return catalogueItemClass.getProperties();
    }

    public Set<CatalogueProperty> getInheritedProperties(CatalogueItemClass catalogueItemClass, ParameterContext params) {
        return getInheritedProperties(catalogueItemClass);
    }

    /**
     * @param catalogueItemClass the item class
     * @return the properties of all parent classes of the item class
     */
    public static Set<CatalogueProperty> getInheritedProperties(final CatalogueItemClass catalogueItemClass) {
        final Set<CatalogueProperty> allInheritedProperties = new HashSet();

        for (final CatalogueItemClass parentCatalogueItemClass : catalogueItemClass.getParentClassPath()) {
            final Set<CatalogueProperty> inheritedProperties = parentCatalogueItemClass.getProperties();
            if (inheritedProperties != null) allInheritedProperties.addAll(inheritedProperties);
        }

        return allInheritedProperties;
    }

    public Set<CatalogueProperty> getRequiredProperties(CatalogueItemClass catalogueItemClass) {
        final Set<CatalogueProperty> requiredProperties = getProperties(catalogueItemClass, true);

        final Set<CatalogueProperty> properties = new HashSet();
        for (final CatalogueProperty requiredProperty : requiredProperties) {
            final Boolean isRequired = requiredProperty.getIsRequired();
            if (isRequired != null && isRequired)
                properties.add(requiredProperty);
        }

        return properties;
    }


    public List<POID<CatalogueItemInstance>> getItemPOIDs(final CatalogueItemClass catalogueItemClass, boolean recursive) {
        return getItemPOIDs(catalogueItemClass.getPOID(), recursive);
    }

    /**
     * Retrieves all {@link CatalogueItemInstance} instances associated with the specified
     * CatalogueItemClass. This method returns a list of IDs for the items.
     *
     * @param catalogueItemClass the item class for which the instances are retrieved
     * @param recursive true to include child item classes' instances
     * @return a list of POIDs representing the associated CatalogueItemInstance objects
     */
    public List<POID<CatalogueItemInstance>> getItemPOIDs(final POID<CatalogueItemClass> catalogueItemClass,
                                                          boolean recursive) {
        final List<POID<CatalogueItemInstance>> itemPOIDs =
            getObjectManager(catalogueItemClass)
                .executeQuery(CatalogueItemInstance.class, Query.Mode.FULL,
                new FilterExpression("parents", LogicalOperator.CONTAINS, catalogueItemClass.maskVKey()));

        if (recursive) {
            for (final POID<CatalogueItemClass> subClass : getSubClassPOIDs(catalogueItemClass, recursive)) {
                itemPOIDs.addAll(getItemPOIDs(subClass, false));
            }
        }

        return itemPOIDs;
    }

    /**
     * Retrieves the POIDs of all item instances that match a given {@link FilterExpression} query.
     * The class POID is only used to determine the object manager; the filter expression
     * alone selects the items.
     *
     * @param classPoid the catalogue item class whose object manager is queried
     * @param filterExpression the filtering expression used to select matching items
     * @return a list of POIDs of the matching items
     */
    public List<POID<CatalogueItemInstance>> getItemPOIDsByQuery(final POID<CatalogueItemClass> classPoid,
                                                                 final FilterExpression filterExpression) {
        
        final List<POID<CatalogueItemInstance>> results =
            getObjectManager(classPoid)
                .executeQuery(CatalogueItemInstance.class, Query.Mode.FULL, filterExpression);
        return results;
    }

    /**
     * Retrieves all CatalogueItemClass POIDs that are sub-classes of the specified parent class.
     * A sub-class is determined based on the "parents" attribute of the CatalogueItemClass.
     *
     * @param classPoid the POID of the parent class for which sub-classes are to be retrieved.
     * @param recurisve true to also include the sub-classes of all levels below
     * @return a list of POIDs representing all sub-classes associated with the specified parent class.
     */
    public static List<POID<CatalogueItemClass>> getSubClassPOIDs(final POID<CatalogueItemClass> classPoid, boolean recurisve) {
        final FilterExpression searchParents = new FilterExpression("parents",
            LogicalOperator.CONTAINS, classPoid.maskVKey());

        final Query query = getObjectManager(classPoid).newQuery(CatalogueItemClass.class, searchParents);
        query.setMode(Query.Mode.FULL);
        final List<POID<CatalogueItemClass>> subClassPOIDs = (List<POID<CatalogueItemClass>>) query.execute();

        final List<POID<CatalogueItemClass>> allLevelsSubClasses = new ArrayList<>();

        allLevelsSubClasses.addAll(subClassPOIDs);

        if (recurisve) {
            for (final POID<CatalogueItemClass> subClassPOID : subClassPOIDs) {
                allLevelsSubClasses.addAll(getSubClassPOIDs(subClassPOID, true));
            }
        }

        return allLevelsSubClasses;
    }
}
