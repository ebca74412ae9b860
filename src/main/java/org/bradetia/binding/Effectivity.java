package org.bradetia.binding;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where an object applies: a set of scopes (the POIDs of e.g. projects or products), each either
 * included or excluded. An effectivity without scopes applies everywhere ({@link #GLOBAL}).
 */
public class Effectivity implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Applies everywhere; cannot be changed. */
    public static final Effectivity GLOBAL = new Effectivity(Collections.emptyMap());

    private final Map<POID, Boolean> scopes;

    public Effectivity() {
        this(new LinkedHashMap<>());
    }

    private Effectivity(Map<POID, Boolean> scopes) {
        this.scopes = scopes;
    }

    /**
     * Adds a scope.
     *
     * @param scope    POID of the scope object (use its version-independent key)
     * @param included true if the object applies in the scope, false if it is excluded from it
     * @throws UnsupportedOperationException on {@link #GLOBAL}
     */
    public void addScope(POID scope, boolean included) {
        scopes.put(scope, included);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Effectivity && scopes.equals(((Effectivity) obj).scopes);
    }

    @Override
    public int hashCode() {
        return scopes.hashCode();
    }

    @Override
    public String toString() {
        return scopes.isEmpty() ? "GLOBAL" : scopes.toString();
    }
}
