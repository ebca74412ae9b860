package org.bradetia.objects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.Product;
import org.bradetia.directory.schema.Project;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.tgeb.EarlyBoundObjectTGEBImpl;
import org.bradetia.util.logical.LogicalOperator;

/**
 * Stand-in for the information server: the working set of an {@link ObjectManager} seen as a
 * project structure: the parent/child relation of information objects (their {@code parents}
 * attribute) and the geometry related to an object.
 */
public class ProjectWorkingSet extends ObjectsWorkingSet {

    private static final Logger log = Logger.getLogger(ProjectWorkingSet.class);

    /** POIDs of the geometry loaded per owner by {@link #loadRelatedGeometry(POID, Class)} */
    private final Map<POID<?>, Set<POID<?>>> relatedGeometry = new HashMap<>();

    ProjectWorkingSet(ObjectManager objectManager) {
        super(objectManager);
    }

    /**
     * @param product the POID of the product the working set is about; it becomes the project's
     *                product context (null leaves it)
     * @return the working set of the project's object manager
     */
    public static ProjectWorkingSet getInstance(Project project, POID<?> product) {
        if (product != null) {
            Product current = project.getProductContext();
            if ((current == null) || !product.matches(current.getPOID()))
                project.setProductContext(new Product(product));
        }
        return ObjectManager.getInstance(project).getProjectWorkingSet();
    }

    public Context getContext() {
        return getObjectManager().getContext();
    }

    // ------------------------------------------------------------------ geometry

    /**
     * Loads the geometry objects of the type that the object (or an object clustered with it)
     * refers to and that are not in memory yet.
     *
     * @return the objects loaded
     */
    public <G> List<G> loadRelatedGeometry(POID<?> owner, Class<G> geometryType) {
        ObjectManager om = getObjectManager();
        BoundObjectInstance obj = om.getObjectById(owner);
        Set<POID<?>> referenced = new LinkedHashSet<>();
        for (EarlyBoundObject o : obj.getObjectSet().getContent()) {
            if (!o.isProxy())
                collectReferences(o, geometryType, referenced);
        }
        List<G> loaded = new ArrayList<>();
        for (POID<?> p : referenced) {
            if (om.isLoaded(p))
                continue;
            loaded.add(geometryType.cast(om.getObjectById(p)));
            synchronized (relatedGeometry) {
                relatedGeometry.computeIfAbsent(owner.maskVersion(), k -> new LinkedHashSet<>()).add(p);
            }
        }
        log.debug("loaded " + loaded.size() + " " + geometryType.getSimpleName() + " objects related to " + owner);
        return loaded;
    }

    /**
     * Evicts the geometry that {@link #loadRelatedGeometry(POID, Class)} loaded for the object.
     */
    public void releaseRelatedGeometry(BoundObjectInstance owner) {
        Set<POID<?>> poids;
        synchronized (relatedGeometry) {
            poids = relatedGeometry.remove(owner.getPOID().maskVersion());
        }
        if (poids == null)
            return;
        ObjectManager om = getObjectManager();
        for (POID<?> p : poids) {
            BoundObjectInstance g = om.findLocal(p);
            if ((g != null) && g.isCommitted())
                om.evict(g);
        }
    }

    private static void collectReferences(EarlyBoundObject o, Class<?> type, Set<POID<?>> into) {
        if (!(o instanceof EarlyBoundObjectTGEBImpl))
            return;
        EarlyBoundObjectTGEBImpl impl = (EarlyBoundObjectTGEBImpl) o;
        for (Object name : impl.getAttributeNames()) {
            Object v = impl.getAttributeValue((String) name);
            if (v instanceof Collection) {
                for (Object e : (Collection<?>) v)
                    addReference(e, type, into);
            } else {
                addReference(v, type, into);
            }
        }
    }

    private static void addReference(Object v, Class<?> type, Set<POID<?>> into) {
        if ((v instanceof BoundObjectInstance) && type.isInstance(v) && ((BoundObjectInstance) v).isProxy())
            into.add(((BoundObjectInstance) v).getPOID());
        else if ((v instanceof POID) && ((POID<?>) v).isA(type))
            into.add((POID<?>) v);
    }

    // ------------------------------------------------------------------ children

    /**
     * @return the information objects of the type whose parents contain the object
     */
    public <T> Set<T> findChildrenIOs(POID<?> parent, Class<T> type) {
        return findChildrenIOs(parent, type, false);
    }

    /**
     * @param recursive true: also the children of the type of the children, and so on
     * @return the information objects of the type whose parents contain the object, loaded
     */
    public <T> Set<T> findChildrenIOs(POID<?> parent, Class<T> type, boolean recursive) {
        Set<T> result = new LinkedHashSet<>();
        for (POID<?> p : childPOIDs(parent, type, recursive, Query.Mode.FULL))
            result.add(type.cast(getObjectManager().getObjectById(p)));
        return result;
    }

    /**
     * @return the POIDs of the information objects of the type whose parents contain the object
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T> Set<POID<T>> findChildrenPOIDs(ObjectInstance parent, Class<T> type) {
        return new LinkedHashSet(childPOIDs(parent.getPOID(), type, false, Query.Mode.FULL));
    }

    /**
     * @param recursive  true: also the children of the type of the children, and so on
     * @param local      search the objects in memory
     * @param persistent search the stored objects
     * @return the POIDs of the information objects of the type whose parents contain the object
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List<POID<? extends InformationObject>> findChildrenPOIDs(ObjectInstance parent, Class<?> type, boolean recursive, boolean local, boolean persistent) {
        if (!local && !persistent)
            return new ArrayList<>();
        Query.Mode mode = (local && persistent) ? Query.Mode.FULL : local ? Query.Mode.LOCAL : Query.Mode.PERSISTENT;
        return new ArrayList(childPOIDs(parent.getPOID(), type, recursive, mode));
    }

    private Set<POID<?>> childPOIDs(POID<?> parent, Class<?> type, boolean recursive, Query.Mode mode) {
        Set<POID<?>> result = new LinkedHashSet<>();
        Deque<POID<?>> todo = new ArrayDeque<>();
        todo.add(parent);
        Set<POID<?>> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            POID<?> p = todo.poll();
            if (!seen.add(p.maskVKey()))
                continue;
            List<POID<?>> children = getObjectManager().executeQuery(type, mode,
                    new FilterExpression("parents", LogicalOperator.CONTAINS, p.maskVKey()));
            for (POID<?> c : children) {
                if (result.add(c) && recursive)
                    todo.add(c);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ parents

    /**
     * @return the POID of the nearest ancestor (by the parents, breadth first) of the object that is
     *         of the type, null if there is none
     */
    public POID<?> findFirstParent(POID<?> child, Class<?> type) {
        InformationObject io = getObjectManager().getObjectById(child);
        return findFirstParentPOID(io, type);
    }

    /**
     * @return the nearest ancestor (by the parents, breadth first) of the object that is of the
     *         type, null if there is none
     */
    @SuppressWarnings("unchecked")
    public static <T> T findFirstParent(InformationObject object, Class<T> type) {
        Object found = searchParents(object, type, null);
        return (found == null) ? null : (T) resolve(found);
    }

    /**
     * @return the POID of the nearest ancestor of the object that is of the type, null if none
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> POID<T> findFirstParentPOID(InformationObject object, Class<T> type) {
        Object found = searchParents(object, type, null);
        return (found == null) ? null : (POID) poidOf(found);
    }

    /**
     * @return true if making the candidate a parent of the object would close a cycle: the candidate
     *         is the object or one of the object's descendants (the object is among the candidate's
     *         ancestors)
     */
    public static boolean isCyclicParentRelation(InformationObject object, InformationObject candidateParent) {
        Objects.requireNonNull(object, "object");
        if (candidateParent == null)
            return false;
        POID<?> self = object.getPOID().maskVKey();
        if (self.matches(candidateParent.getPOID()))
            return true;
        return searchParents(candidateParent, null, self) != null;
    }

    /**
     * Walks the ancestors breadth first.
     *
     * @param type   stop at the first ancestor of the type (if given)
     * @param target stop at the ancestor the POID matches (if given)
     * @return the ancestor found (an object or a POID), or null
     */
    private static Object searchParents(InformationObject start, Class<?> type, POID<?> target) {
        Deque<Object> todo = new ArrayDeque<>(parentsOf(start));
        Set<POID<?>> seen = new HashSet<>();
        seen.add(start.getPOID().maskVKey());
        while (!todo.isEmpty()) {
            Object p = todo.poll();
            POID<?> pp = poidOf(p);
            if ((pp == null) || POID.TOP_LEVEL_MARKER.equals(pp) || !seen.add(pp.maskVKey()))
                continue;
            if ((type != null) && ((p instanceof POID) ? pp.isA(type) : type.isInstance(p)))
                return p;
            if ((target != null) && target.matches(pp))
                return p;
            Object resolved;
            try {
                resolved = resolve(p);
            } catch (RuntimeException ex) {
                log.debug("cannot follow the parents of " + pp + ": " + ex);
                continue;
            }
            if (resolved instanceof InformationObject)
                todo.addAll(parentsOf((InformationObject) resolved));
        }
        return null;
    }

    private static Collection<?> parentsOf(InformationObject io) {
        Collection<?> parents = io.getParents();
        return (parents == null) ? new ArrayList<>() : parents;
    }

    private static POID<?> poidOf(Object o) {
        if (o instanceof POID)
            return (POID<?>) o;
        if (o instanceof ObjectInstance)
            return ((ObjectInstance<?>) o).getPOID();
        return null;
    }

    /**
     * @return the object itself, or the object a POID or proxy stands for (by its object manager)
     */
    private static Object resolve(Object o) {
        POID<?> p = poidOf(o);
        if ((o instanceof BoundObjectInstance) && !((BoundObjectInstance) o).isProxy())
            return o;
        ObjectManager om = (o instanceof ObjectInstance) ? ObjectManager.lookupManagerByObject((ObjectInstance<?>) o) : ObjectManager.lookupManagerByPOID(p);
        if (om == null)
            throw new org.bradetia.directory.NoEntryFoundException("no object manager is open for " + p);
        return om.getObjectById(p);
    }
}
