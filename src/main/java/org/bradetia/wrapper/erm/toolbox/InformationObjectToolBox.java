package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AnalysisCase;
import org.bradetia.binding.erm.DocumentReference;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.RuleSetType;
import org.bradetia.binding.erm.StructureNode;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.directory.NoEntryFoundException;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.tgeb.EarlyBoundObjectTGEBImpl;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.ProjectWorkingSet;
import org.bradetia.objects.Query;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.logical.LogicalOperator;

/**
 * Operations every information object has: its object manager and project working set, its
 * parents (the "parents" attribute holds references to the enclosing objects; root objects have
 * {@link POID#TOP_LEVEL_MARKER} as parent), new versions ("extensions") of committed objects,
 * attached documents and user-defined attributes.
 * <p>
 * Parent references are stored as version-independent POIDs ({@link POID#maskVKey()}), so a
 * reference always leads to the newest version of the parent.
 */
public class InformationObjectToolBox extends ToolBox {

    private static final Logger log = Logger.getLogger(InformationObjectToolBox.class);

    /** name of the attribute that holds the parent references */
    private static final String PARENTS_ATTRIBUTE = "parents";

    /**
     * @param object an entity
     * @return the object manager that holds the entity
     */
    public static ObjectManager getObjectManager(BoundObjectInstance object) {
        return ObjectManager.lookupManagerByObject(Objects.requireNonNull(object, "object"));
    }

    /**
     * @param poid the POID of an entity
     * @return the object manager responsible for the entity's repository
     */
    public static ObjectManager getObjectManager(POID poid) {
        return ObjectManager.lookupManagerByPOID(Objects.requireNonNull(poid, "poid"));
    }

    /**
     * @param object an entity
     * @return the project working set of the entity's object manager
     */
    public static ProjectWorkingSet getPWS(BoundObjectInstance object) {
        return getObjectManager(object).getProjectWorkingSet();
    }

    /**
     * @param io an information object
     * @param parentType the type of the parent looked for
     * @return the first direct parent of the object that is of the given type, null if there is
     *         none (the top-level marker does not count)
     */
    public static <P extends InformationObject> P getParent(InformationObject io, Class<P> parentType) {
        Objects.requireNonNull(parentType, "parentType");
        for (Object parent : parentsOf(io)) {
            if (parentType.isInstance(parent)) {
                return parentType.cast(parent);
            }
        }
        return null;
    }

    /**
     * Follows the parents of the given type upwards.
     *
     * @param io an information object
     * @param parentType the type of the parents
     * @param context not used
     * @return the POIDs of the direct parent of that type, of its parent of that type and so on up
     *         to the root (nearest first); empty if there is no such parent
     */
    @SuppressWarnings("unchecked")
    public static <P extends InformationObject> List<POID<P>> getParentPOIDPath(InformationObject io,
            Class<P> parentType, ParameterContext context) {
        List<POID<P>> path = new ArrayList<>();
        Set<POID> visited = new HashSet<>();
        P parent = getParent(io, parentType);
        while (parent != null && visited.add(parent.getPOID().maskVKey())) {
            path.add((POID<P>) parent.getPOID());
            parent = getParent(parent, parentType);
        }
        return path;
    }

    /**
     * @param io an information object
     * @return the primary parent: the first of the object's parents that is a structure node, null
     *         if there is none
     */
    public static StructureNode getPrimaryParent(InformationObject io) {
        return getParent(io, StructureNode.class);
    }

    /**
     * Returns an object that can take changes: the object itself if it is not committed, else a new
     * version of it, initialized with its data (the caller makes it persistent).
     *
     * @param io an information object
     * @return the object or its new version
     */
    @SuppressWarnings("unchecked")
    public static <T extends InformationObject> T createExtension(T io) {
        Objects.requireNonNull(io, "io");
        if (!io.isCommitted()) {
            return io;
        }
        T extension = getObjectManager(io).createInformationObjectVersion(io);
        if (log.isDebugEnabled()) {
            log.debug("created extension " + extension.getPOID() + " of " + io.getPOID());
        }
        return extension;
    }

    /**
     * Adds a parent reference to the object, unless it already refers to (a version of) that
     * parent. A committed object is not changed: the reference goes into a new version
     * ({@link #createExtension(InformationObject)}), which is returned.
     *
     * @param io an information object
     * @param parentPOID the parent's POID, best version-independent ({@link POID#maskVKey()})
     * @return the object holding the reference: io or its new version
     */
    public static <T extends InformationObject> T addParent(T io, POID parentPOID) {
        Objects.requireNonNull(parentPOID, "parentPOID");
        List<Object> parents = new ArrayList<>(parentsOf(io));
        if (indexOfParent(parents, parentPOID) >= 0) {
            return io;
        }
        T target = createExtension(io);
        parents.add(parentPOID);
        target.setParents(parents);
        return target;
    }

    /**
     * Adds the parent (as version-independent reference) to the object, see
     * {@link #addParent(InformationObject, POID)}.
     *
     * @param io an information object
     * @param parent the new parent
     * @return the object holding the reference: io or its new version
     */
    public static <T extends InformationObject> T addParent(T io, InformationObject parent) {
        return addParent(io, Objects.requireNonNull(parent, "parent").getPOID().maskVKey());
    }

    /**
     * Replaces the object's reference to (any version of) the parent by the given reference, or
     * adds it if there is none. A committed object gets a new version for that, which is returned.
     *
     * @param io an information object
     * @param parentPOID the parent's POID
     * @return the object holding the reference: io or its new version
     */
    public static <T extends InformationObject> T updateParent(T io, POID parentPOID) {
        Objects.requireNonNull(parentPOID, "parentPOID");
        List<Object> parents = new ArrayList<>(parentsOf(io));
        int index = indexOfParent(parents, parentPOID);
        if (index >= 0 && parentPOID.equals(poidOf(parents.get(index)))) {
            return io;
        }
        T target = createExtension(io);
        if (index >= 0) {
            parents.set(index, parentPOID);
        } else {
            parents.add(parentPOID);
        }
        target.setParents(parents);
        return target;
    }

    /**
     * Attaches the documents to the object: each document gets the object as parent. A committed
     * document gets a new version for that, which is made persistent.
     *
     * @param io an information object
     * @param documents the documents to attach
     */
    public static <T extends InformationObject> void setAttachedDocuments(T io, List<DocumentReference> documents) {
        Objects.requireNonNull(io, "io");
        if (documents == null) {
            return;
        }
        final POID ioPOID = io.getPOID().maskVKey();
        for (DocumentReference document : documents) {
            if (document == null) {
                continue;
            }
            boolean committed = document.isCommitted();
            DocumentReference attached = addParent(document, ioPOID);
            if (committed && !attached.isCommitted()) {
                getObjectManager(attached).makePersistent(attached);
            }
        }
    }

    /**
     * @param io an information object
     * @param targetType the type of the target
     * @return the first object of the given type that the object refers to in one of its attributes
     *         (a single reference or an element of a collection), null if there is none
     */
    public static <P> P getTarget(InformationObject io, Class<P> targetType) {
        Objects.requireNonNull(targetType, "targetType");
        EarlyBoundObjectTGEBImpl object = (EarlyBoundObjectTGEBImpl) Objects.requireNonNull(io, "io");
        for (String attributeName : object.getAttributeNames()) {
            Object value = object.getAttributeValue(attributeName);
            if (targetType.isInstance(value)) {
                return targetType.cast(value);
            }
            if (value instanceof Collection) {
                for (Object element : (Collection<?>) value) {
                    if (targetType.isInstance(element)) {
                        return targetType.cast(element);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The user-defined attributes of an object are kept in an analysis case made from a rule set
     * template that has the object as parent.
     *
     * @param io an information object
     * @param context not used
     * @return that analysis case (looked for in the object's object set, then in its object
     *         manager), null if there is none
     */
    public AnalysisCase getUserDefinedAttributes(InformationObject io, ParameterContext context) {
        Objects.requireNonNull(io, "io");
        ObjectSet objectSet = io.getObjectSet();
        if (objectSet != null) {
            for (AnalysisCase analysisCase : objectSet.getExtent(AnalysisCase.class)) {
                if (isUserDefinedAttributesOf(analysisCase, io)) {
                    return analysisCase;
                }
            }
        }
        ObjectManager om;
        try {
            om = getObjectManager(io);
        } catch (NoEntryFoundException e) {
            // the object is not held by an open object manager: the object set was all there is
            return null;
        }
        if (om != null) {
            Set<AnalysisCase> cases = om.queryAndLoad(AnalysisCase.class, Query.Mode.FULL,
                    new FilterExpression(PARENTS_ATTRIBUTE, LogicalOperator.EQUALS, io.getPOID().maskVKey()));
            if (cases != null) {
                for (AnalysisCase analysisCase : cases) {
                    if (isUserDefinedAttributesOf(analysisCase, io)) {
                        return analysisCase;
                    }
                }
            }
        }
        return null;
    }

    private static boolean isUserDefinedAttributesOf(AnalysisCase analysisCase, InformationObject io) {
        RuleSet template = analysisCase.getTemplate();
        if (template == null || !RuleSetType.RULE_SET_TEMPLATE.equals(template.getTypeX())) {
            return false;
        }
        return indexOfParent(new ArrayList<>(parentsOf(analysisCase)), io.getPOID()) >= 0;
    }

    /**
     * @return the entries of the object's parents attribute, without the top-level marker
     */
    private static List<?> parentsOf(InformationObject io) {
        List<?> parents = Objects.requireNonNull(io, "io").getParents();
        if (parents == null || parents.isEmpty()) {
            return Collections.emptyList();
        }
        List<Object> result = new ArrayList<>(parents.size());
        for (Object parent : parents) {
            if (parent != null && !POID.TOP_LEVEL_MARKER.equals(poidOf(parent))) {
                result.add(parent);
            }
        }
        return result;
    }

    /**
     * @return the index of the entry that refers to (a version of) the object with the given POID,
     *         -1 if there is none
     */
    private static int indexOfParent(List<?> parents, POID poid) {
        POID key = poid.maskVKey();
        for (int i = 0; i < parents.size(); i++) {
            POID parentPOID = poidOf(parents.get(i));
            if (parentPOID != null && key.equals(parentPOID.maskVKey())) {
                return i;
            }
        }
        return -1;
    }

    private static POID poidOf(Object parent) {
        if (parent instanceof POID) {
            return (POID) parent;
        }
        if (parent instanceof ObjectInstance) {
            return ((ObjectInstance) parent).getPOID();
        }
        return null;
    }
}
