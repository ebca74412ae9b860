package org.bradetia.binding.erm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.directory.NoEntryFoundException;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.tgeb.EarlyBoundObjectTGEBImpl;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.logical.LogicalOperator;

/**
 * Root of the information objects of the model: named objects in a hierarchy of parents.
 */
public interface InformationObject extends BoundObjectInstance {

    String getCommonName();

    void setCommonName(String commonName);

    /**
     * @return the structured name of the object (its POID name)
     */
    default String getPathName() {
        POID poid = getPOID();
        return poid == null ? null : poid.getName();
    }

    String getDescription();

    void setDescription(String description);

    List<KeyValue> getAliases();

    void setAliases(Collection<? extends KeyValue> aliases);

    /**
     * @return the parents; entries set as POIDs come back as proxies (a top-level entry with the
     * POID {@link POID#TOP_LEVEL_MARKER})
     */
    List<InformationObject> getParents();

    /**
     * @param parents parent objects or their POIDs
     */
    void setParents(Collection<?> parents);

    /**
     * @return the objects of the given type whose attribute refers to this object (any version
     * of it): the stored and loaded ones if an ObjectManager holds this object, else those of
     * this object's registry
     */
    default <T extends InformationObject> List<T> getReferencesFrom(Class<T> type, String attributeName) {
        POID key = getPOID().maskVKey();
        ObjectManager manager;
        try {
            manager = ObjectManager.lookupManagerByObject(this);
        } catch (NoEntryFoundException ex) {
            manager = null;
        }
        if (manager != null) {
            Set<T> found = manager.queryAndLoad(type, Query.Mode.FULL, new FilterExpression(attributeName, LogicalOperator.CONTAINS, key));
            return new ArrayList<>(found);
        }
        Set<T> result = new LinkedHashSet<>();
        for (EarlyBoundObject o : getObjectSet().getRegistry().lookupAll(new POID("", type, "", ""))) {
            if (o.isProxy() || !type.isInstance(o) || !(o instanceof EarlyBoundObjectTGEBImpl)) {
                continue;
            }
            Object value = ((EarlyBoundObjectTGEBImpl) o).getRawAttributes().get(attributeName);
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : java.util.Collections.singleton(value);
            for (Object v : values) {
                POID p = v instanceof POID ? (POID) v : (v instanceof BoundObjectInstance ? ((BoundObjectInstance) v).getPOID() : null);
                if (p != null && key.matches(p.maskVKey())) {
                    result.add(type.cast(o));
                    break;
                }
            }
        }
        return new ArrayList<>(result);
    }
}
