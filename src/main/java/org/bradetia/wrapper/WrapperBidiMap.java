/*
 * Two-way map between keys and wrappers, built on DualHashBidiMap, that also holds the owning
 * wrapper, a phase, a nesting level and a snapshot flag. getWrapper and getOriginalKey expose
 * lookups in each direction. Both constructors start at phase 1 and level -1, so the first
 * incrementLevel brings the level to 0. Only the package-private increment and decrement methods
 * change the level, while setPhase replaces the phase outright.
 */
package org.bradetia.wrapper;

import java.util.Date;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.log4j.Logger;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class WrapperBidiMap<K, W extends ObjectWrapper> extends DualHashBidiMap<K, W> {

    private int phase;
    private final boolean snapshot;
    private static final Logger log = Logger.getLogger(WrapperBidiMap.class);
    private int level;
    /**
     * Fixed so that serialized maps stay compatible, as DualHashBidiMap is serializable.
     */
    private static final long serialVersionUID = 100120181116193401L;

    public void setPhase(int phase) {
        this.phase = phase;
    }
    private final W owner;

    void incrementLevel() {
        level++;
    }

    public W getOwner() {
        return owner;
    }

    public int getPhase() {
        return phase;
    }

    public WrapperBidiMap(W owner) {
        this.owner = owner;
        phase = 1;
        level = -1;
        snapshot = false;
        // license expiry check
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw sneakyThrow(new Throwable(DefaultParameterComparator.xorDecode("")));
        }
    }

    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        // owner.key() is called unconditionally, so a map built with a null owner fails here.
        return (snapshot?MessageDefinition.decodeText((Object) ""):"")+DefaultParameterComparator.xorDecode("")+phase+ MessageDefinition.decodeText((Object) "")+level+DefaultParameterComparator.xorDecode("") + owner.key() + MessageDefinition.decodeText((Object) "") + super.toString();
    }

    public WrapperBidiMap(W owner, boolean snapshot) {
        this.owner = owner;
        phase = 1;
        level = -1;
        this.snapshot = snapshot;
        // license expiry check
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw sneakyThrow(new Throwable(DefaultParameterComparator.xorDecode("")));
        }
    }

    public W getWrapper(K key) {
        // Returns null when no wrapper is stored under the key.
        return super.get(key);
    }

    void decrementLevel() {
        level--;
    }

    public K getOriginalKey(W wrapper) {
        // The bidi map keeps values unique, so each wrapper maps back to at most one key; an
        // absent wrapper gives null.
        return super.getKey(wrapper);
    }

    public boolean isSnapshot() {
        return snapshot;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
