package org.bradetia.jeb;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.util.TimeStamp;

/**
 * An object of the object store whose attributes are accessed through the accessor methods of
 * its model interface.
 * <p>
 * Stand-in for the object store (early-bound objects) that is not available here.
 */
public interface EarlyBoundObject extends BoundObjectInstance {

    /**
     * Removes this object from its ObjectSet (and so from the registry).
     */
    void remove();

    /**
     * Copies this object and, by value, the clustered (2nd-class) objects it refers to into
     * another ObjectSet.
     *
     * @param dst       the ObjectSet of the copy
     * @param rcid      RCID of the copies
     * @param oldPrefix name prefix to replace in the names of the copies (null: keep the names)
     * @param newPrefix the replacement of {@code oldPrefix}
     * @param vts       version time stamp of the copies (null: keep the versions)
     * @return the copy of this object
     */
    EarlyBoundObject copyByValue(ObjectSet dst, String rcid, String oldPrefix, String newPrefix, TimeStamp vts);
}
