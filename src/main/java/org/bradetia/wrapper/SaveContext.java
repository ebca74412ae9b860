/*
 * Extends the wrapper two-way map with save-run state: the owner wrapper, a phase counter, a
 * nesting level and a snapshot flag, which is also passed to the superclass constructor. Both
 * constructors start phase at 1 and level at -1.
 */
package org.bradetia.wrapper;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.log4j.Logger;

/**
 * Two-way map between original keys and their wrappers, so each wrapper is held under one key
 * only. It is the {@link WrapperBidiMap} that the attribute processors get while saving.
 */
public class SaveContext<K, W extends ObjectWrapper> extends WrapperBidiMap<K, W> {

    private static final Logger log = Logger.getLogger(SaveContext.class);
    private static final long serialVersionUID = 100120181116193401L;
    private final W owner;
    private int phase;
    /**
     * Starts at -1, so one incrLevel call brings it to 0; only code in this package can move it,
     * through incrLevel and decrLevel.
     */
    private int level;

    private final boolean snapshot;
    public SaveContext(W owner) {
        super(owner);
        this.owner = owner;
        this.phase = 1;
        this.level = -1;
        this.snapshot = false;
    }
    
    public SaveContext(W owner, boolean isSnapshot) {
        super(owner, isSnapshot);
        this.owner = owner;
        this.phase = 1;
        this.level = -1;
        this.snapshot = isSnapshot;
    }

    @Override
    public String toString() {
        // Snapshot contexts get a "(SNAPSHOT)" prefix; owner.key() is called here, so a null owner
        // makes this throw.
        return (snapshot ? "(SNAPSHOT)" : "") + "phase=" + phase + ", level=" + level + ", owner=" + owner.key() + ": " + super.toString();
    }

    public W getOwner() {
        return owner;
    }

    public int getPhase() {
        return phase;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public W getWrapper(K originalKey) {
        // The cast to W is unchecked and relies on the map holding only W values.
        return (W) super.get(originalKey);
    }

    public K getOriginalKey(W wrapper) {
        return (K) super.getKey(wrapper);
    }

    public int getLevel() {
        return level;
    }

    void incrLevel() {
        level++;
    }

    void decrLevel() {
        level--;
    }
    
    public boolean isSnapshot() {
        return snapshot;
    }
}
