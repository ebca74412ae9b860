package org.bradetia.binding;

import java.util.Objects;

import org.bradetia.util.TimeStamp;

/**
 * An object of the model: it carries its {@link POID} and its attributes by name.
 *
 * @param <T> the model type of the object
 */
public interface ObjectInstance<T> {

    /**
     * @return the identifier of this object version
     */
    POID<T> getPOID();

    /**
     * @return the model interface of this object (raw, so that callers holding an
     * {@code ObjectInstance<?>} can narrow it)
     */
    @SuppressWarnings("rawtypes")
    Class getAPIClass();

    /**
     * @return true once this version has been made persistent; it can no longer be changed
     */
    boolean isCommitted();

    /**
     * @return true if the object is usable: it has an identifier and, if it stands in for
     * another object, that object can be reached
     */
    boolean isValid();

    /**
     * Compares the identifiers of two objects; two nulls are equal.
     *
     * @param ignoreVersion compare the version-independent keys ({@link POID#maskVKey()})
     */
    static boolean isEqualPOID(ObjectInstance<?> a, ObjectInstance<?> b, boolean ignoreVersion) {
        if (a == null || b == null) {
            return a == b;
        }
        POID<?> pa = a.getPOID();
        POID<?> pb = b.getPOID();
        if (pa == null || pb == null) {
            return pa == pb;
        }
        return ignoreVersion ? pa.maskVKey().equals(pb.maskVKey()) : pa.equals(pb);
    }

    /**
     * @return true if {@code a} is a newer version than {@code b}: its version time stamp is later,
     * or {@code b} has none. Objects without a time stamp are never newer.
     */
    static boolean isNewer(ObjectInstance<?> a, ObjectInstance<?> b) {
        Objects.requireNonNull(a, "a");
        TimeStamp ta = a.getPOID() == null ? null : a.getPOID().getVTS();
        if (ta == null) {
            return false;
        }
        TimeStamp tb = (b == null || b.getPOID() == null) ? null : b.getPOID().getVTS();
        return tb == null || ta.after(tb);
    }
}
