package org.bradetia.objects;

import java.util.List;
import java.util.Objects;


/**
 * Stand-in for the information server: a query of an {@link ObjectManager} for the objects of a
 * type (with or without its subtypes) that pass a {@link FilterExpression}. The default mode is
 * {@link Mode#FULL}.
 *
 * @param <T> the type of the objects searched
 */
public class Query<T> {

    /** where a query searches */
    public enum Mode {
        /** the objects in memory (loaded or new) only */
        LOCAL,
        /** the stored objects only */
        PERSISTENT,
        /** both; an object in memory stands for its stored version */
        FULL
    }

    private final ObjectManager objectManager;
    private final Class<T> type;
    private final boolean subclasses;
    private FilterExpression filter;
    private Mode mode = Mode.FULL;

    Query(ObjectManager objectManager, Class<T> type, boolean subclasses, FilterExpression filter) {
        this.objectManager = Objects.requireNonNull(objectManager, "objectManager");
        this.type = Objects.requireNonNull(type, "type");
        this.subclasses = subclasses;
        this.filter = filter;
    }

    public void setMode(Mode mode) {
        this.mode = Objects.requireNonNull(mode, "mode");
    }

    /**
     * @param filter the filter; null finds all objects of the type
     */
    public void setFilter(FilterExpression filter) {
        this.filter = filter;
    }

    /**
     * @return the POIDs ({@code POID<T>}) of the matching objects, ordered by POID; the list is raw
     *         so that callers can take it as the list type they need
     */
    @SuppressWarnings("rawtypes")
    public List execute() {
        return objectManager.executeQuery(type, mode, subclasses, filter);
    }

    @Override
    public String toString() {
        return "Query[" + type.getSimpleName() + (subclasses ? "+" : "") + ", " + mode + ((filter == null) ? "" : ", " + filter) + "]";
    }
}
