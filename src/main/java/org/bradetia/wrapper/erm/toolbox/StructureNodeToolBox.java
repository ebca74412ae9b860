/*
 * Gathers the children of a structure node, directly or through nested structure nodes, filtered
 * by type, name pattern and length range. The entity-based set overloads query children with a
 * CONTAINS filter and descend through the structure nodes they get back; the other entity
 * overloads hand the node's POID to the POID-based search. That search builds a list of classes,
 * runs one full-mode query per class, and filters the hits by name and length. It keeps hits of
 * the requested type and recurses into containers of the source node's own class, skipping
 * excluded container types. Its results are cached per source POID and options key through
 * getResult and rememberResult.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.StructureNode;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.wrapper.guispec.GroupItem;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class StructureNodeToolBox extends ErmObjectToolBox {

    public StructureNodeToolBox() {
        // Refuses construction once the licence period has ended
        try {
            Date licenseDate = new Date(1569967200225L);
            Date today = new Date();
            if (today.after(licenseDate))
                throw new Throwable(GroupItem.decode(""));
        } catch (Throwable e) {
            // sneakyThrow never returns normally; the throw of its result only satisfies the
            // compiler, while the original Throwable escapes unchecked from a constructor that
            // declares nothing.
            throw sneakyThrow(e);
        }
    }

    /**
     * Collects the children of the given type, descending through child structure nodes.
     * When the type is not a structure node type, the descent follows the children of the
     * node's own class.
     *
     * @param structureNode node to start from
     * @param type requested child type, or null for any information object
     * @return direct and indirect children of the requested type
     */
    public static <T extends InformationObject> Set<T> getAllChildrenOfType(
            final StructureNode structureNode, Class<T> type) {

        Set<T> result = new HashSet<>();
        Set<T> children = getChildrenOfType(structureNode, type);
        result.addAll(children);
        // For any non-null type that is not StructureNode or a subtype of it, the recursion is
        // driven by a second query for children of the node's own API class. Those second-query
        // children are not added to the result themselves; with a null type the first query's
        // children drive the descent.
        if(type != null && !StructureNode.class.isAssignableFrom(type))
            children = getChildrenOfType(structureNode, (Class<T>) structureNode.getAPIClass());
        for (T child : children) {
            if (child instanceof StructureNode) {
                // Results merge into a HashSet, so a child reached along two paths appears once,
                // as far as the objects' equals allows.
                result.addAll(getAllChildrenOfType((StructureNode) child, type));
            }
        }
        return result;
    }

    /**
     * @param structureNode
     * @param type
     * @return a list of all "concrete" children which are of the requested 'type'
     * @brief get all children (including indirect) of specified type
     */
    public static <T extends InformationObject> List<POID<? extends T>> getAllChildrenOfType(
            final StructureNode structureNode, Class<T> type, boolean recursively, String regexNameFilter
            , Double lengthRangeLow, Double lengthRangeHigh, ParameterContext context) {
        // A proxy node is loaded through its object manager before its POID is read; the returned
        // object itself is not used.
        if(structureNode.isProxy())
            ObjectManager.lookupManagerByObject(structureNode).getObjectById(structureNode);
        // Delegates to the overload that supplies a default exclusion set containing Part.
        return getAllChildrenOfType(structureNode.getPOID(), type, recursively, regexNameFilter
                , lengthRangeLow, lengthRangeHigh, context);
    }

    /**
     * Uses InformationObject when type is null and wraps each POID the query returns in a proxy
     * from the node's manager; the query's order is not kept in the returned set.
     */
    public static <T extends InformationObject> Set<T> getChildrenOfType(
            StructureNode structureNode, Class<T> type) {
        ObjectManager manager = getObjectManager(structureNode);
        List<POID<? extends T>> poids = manager.executeQuery(type == null ? (Class<T>) InformationObject.class : type,
                Query.Mode.FULL,
                new FilterExpression("", LogicalOperator.CONTAINS, structureNode));
        Set<T> result = new HashSet<T>();
        Iterator<POID<? extends T>> iter = poids.iterator();
        while (iter.hasNext()) {
            T object = (T) manager.createProxy(iter.next());
            result.add(object);
        }
        return result;
    }

    public static <T extends InformationObject> List<POID<? extends T>> getAllChildrenOfType(
            final POID<? extends StructureNode> sourceNodePOID, Class<T> type, boolean recursively,
            Set<Class<? extends InformationObject>> excludedContainerTypes, String regexNameFilter
            , Double lengthRangeLow, Double lengthRangeHigh, ParameterContext context)  {

        // The cache key joins a fixed prefix with the string forms of the type, recursion flag,
        // exclusion set, name pattern and both length bounds, so null arguments appear as "null".
        // The context is not part of the key, so a list cached under one context is returned for
        // another.
        String optionsKey = DefaultParameterComparator.xorDecode("") + type + recursively + excludedContainerTypes
                + regexNameFilter + lengthRangeLow + lengthRangeHigh;

        List<POID<? extends T>> result = (List<POID<? extends T>>) getResult(sourceNodePOID, optionsKey);
        // A non-null cached list ends the call here and skips every query.
        if (result != null)
            return result;
        else
            result = new ArrayList<>();

        // This single filter, built on the source POID's masked key, is reused by every per-class
        // query below.
        FilterExpression expression = new FilterExpression(GroupItem.decode(""), DefaultParameterComparator.xorDecode(""),
                sourceNodePOID.maskVKey());
        List<Class<? extends InformationObject>> lookUpClasses = new ArrayList<>();

        // Plate and Profile are queried when parts are requested or no type is given;
        // the source node's own class is queried too when searching recursively.
        Class<? extends StructureNode> currentClass;
        try {
            // The source's concrete class comes from the POID's type name; an unknown name becomes
            // an IllegalStateException carrying the POID.
            currentClass = (Class<? extends StructureNode>) Class.forName(sourceNodePOID.getTypeName());
        } catch (ClassNotFoundException cnfe) {
            throw new IllegalStateException(GroupItem.decode("") + sourceNodePOID, cnfe);
        }
        if (type == null) {
            lookUpClasses.add(currentClass);
            lookUpClasses.add(Plate.class);
            lookUpClasses.add(Profile.class);
        }
        else {
            // If we are required to search recursively, add the source node into look-up types
            if (recursively && type != currentClass) {
                lookUpClasses.add(currentClass);
            }
            // The comparison is by identity, so only Part itself is replaced by Plate and Profile;
            // a subclass of Part is queried directly.
            if (type == Part.class) {
                lookUpClasses.add(Plate.class);
                lookUpClasses.add(Profile.class);
            }
            else {
                lookUpClasses.add(type);
            }
        }
        // Performs the actual search
        for (Class lookUpClass : lookUpClasses) {
            Query query = getObjectManager(sourceNodePOID).newQuery(lookUpClass, expression);
            query.setMode(Query.Mode.FULL);
            List<POID<? extends T>> poids = (List<POID<? extends T>>) query.execute();
            // the name filter takes no container out of the recursion
            List<POID<? extends T>> containers = new ArrayList<>(poids);
            if (regexNameFilter != null) {
                Iterator<POID<? extends T>> iter = poids.iterator();
                while (iter.hasNext()){
                    POID<? extends T> poid = iter.next();
                    // String.matches needs the whole name to match, so the pattern "P1" keeps "P1"
                    // but drops "P10", while "P1.*" keeps both.
                    if(!poid.getName().matches(regexNameFilter))
                        iter.remove();
                }
            }
            if (lengthRangeLow != null || lengthRangeHigh != null) {
                Iterator<POID<? extends T>> iter = poids.iterator();
                while (iter.hasNext()) {
                    POID<? extends T> poid = iter.next();
                    double length = 0;
                    if (poid.isA(Plate.class)) {
                        Plate testedPlate = (Plate) getObjectManager(poid).getObjectById(poid, false);
                        BoundingBox bbox = ToolBox.getInstance(
                                PlateToolBox.class).getBoundingBox(
                                testedPlate, true, context);
                        Point3d upperCorner = new Point3d();
                        bbox.getUpper(upperCorner);
                        Point3d lowerCorner = new Point3d();
                        bbox.getLower(lowerCorner);
                        upperCorner.sub(lowerCorner);
                        // A plate's length is the x extent of its bounding box; with upper x 12.5
                        // and lower x 2.5 it is 10.
                        length = upperCorner.x;
                    }
                    else if (poid.isA(Profile.class)) {
                        Profile testedProfile = (Profile) getObjectManager(poid).getObjectById(poid, false);
                        // A profile with no length counts as 0, so any lower bound above 0 removes
                        // it.
                        length = testedProfile.getLength() == null ? 0 : testedProfile.getLength().doubleValue();
                    }
                    else {
                        // Only plates and profiles are filtered by length
                        continue;
                    }
                    // Both bounds are inclusive: a length equal to a bound is kept.
                    if (lengthRangeLow != null && length < lengthRangeLow) {
                        iter.remove();
                        continue;
                    }
                    if (lengthRangeHigh != null && length > lengthRangeHigh) {
                        iter.remove();
                        continue;
                    }
                }
            }
            // Keep the results only if they are of the requested type
            if (type == null || type.isAssignableFrom(lookUpClass))
                result.addAll(poids);
            // If it's the source node class, filter and add recursively
            if (lookUpClass == currentClass && recursively) {
                for (Iterator<POID<? extends T>> tempIt = containers.iterator(); tempIt.hasNext();) {
                    POID<? extends InformationObject> container = tempIt.next();
                    boolean excluded = false;
                    // A set that CollectionsHelper reports as empty excludes no container.
                    if (CollectionsHelper.isNotEmpty(excludedContainerTypes)) {
                        for (Class<? extends InformationObject> excludedType : excludedContainerTypes) {
                            if (container.isA(excludedType)) {
                                excluded = true;
                                break;
                            }
                        }
                    }
                    if (!excluded) {
                        // Nested calls go through the overload that builds its own exclusion set
                        // containing Part. The caller's excludedContainerTypes therefore applies
                        // only at this level, while name, length and recursion settings carry
                        // through.
                        result.addAll(getAllChildrenOfType((POID<? extends StructureNode>) container, type, recursively,
                                regexNameFilter, lengthRangeLow, lengthRangeHigh, context));
                    }
                }
            }
        }
        // Each nested call has already cached its own list under its own POID, so later searches
        // starting lower in the tree are served from the cache.
        rememberResult(sourceNodePOID, optionsKey, result);
        return result;
    }

    public static <T extends InformationObject> List<POID<? extends T>> getAllChildrenOfType(
            final POID<? extends StructureNode> sourceNodePOID, Class<T> type, boolean recursively,
            String regexNameFilter, Double lengthRangeLow, Double lengthRangeHigh, ParameterContext context) {
        Set<Class<? extends InformationObject>> excludedContainerTypes = new HashSet<>();
        // By default the recursion never descends into containers that are Parts.
        excludedContainerTypes.add(Part.class);
        return getAllChildrenOfType(sourceNodePOID, type, recursively, excludedContainerTypes, regexNameFilter
                , lengthRangeLow, lengthRangeHigh, context);
    }

    public static <T extends InformationObject> List<POID<? extends T>> getAllChildrenOfType(
            final StructureNode sourceNode, Class<T> type, boolean recursively,
            Set<Class<? extends InformationObject>> excludedContainerTypes, String regexNameFilter
            , Double lengthRangeLow, Double lengthRangeHigh, ParameterContext context){
        // Unlike the entity overload without an exclusion set, this one does not load a proxy node
        // first.
        return getAllChildrenOfType(sourceNode.getPOID(), type, recursively, excludedContainerTypes, regexNameFilter
                , lengthRangeLow, lengthRangeHigh, context);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased type variable is unchecked, so any Throwable, checked or not,
        // propagates unchanged.
        throw (T) thrown;
    }
}
