package org.bradetia.util;

import java.math.BigInteger;
import java.util.Comparator;

import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;

/**
 * Orders information objects and their POIDs (mixed) by the POID names. Names are compared
 * "naturally": runs of digits compare as numbers, so "B2" comes before "B10".
 */
public class InformationObjectOrPOIDComparator implements Comparator<Object> {

    /** Compares names part by part, digit runs as numbers and the other parts as text. */
    protected final Comparator<String> patternBasedComparator = InformationObjectOrPOIDComparator::compareNatural;

    /**
     * The POID of an object instance, or the POID itself.
     *
     * @throws IllegalArgumentException for anything else
     */
    protected POID getPOID(Object o) {
        if (o instanceof POID) {
            return (POID) o;
        }
        if (o instanceof ObjectInstance) {
            return ((ObjectInstance<?>) o).getPOID();
        }
        throw new IllegalArgumentException("neither information object nor POID: " + o);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return patternBasedComparator.compare(getPOID(o1).getName(), getPOID(o2).getName());
    }

    static int compareNatural(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int ei = i;
                while (ei < a.length() && Character.isDigit(a.charAt(ei))) {
                    ei++;
                }
                int ej = j;
                while (ej < b.length() && Character.isDigit(b.charAt(ej))) {
                    ej++;
                }
                int c = new BigInteger(a.substring(i, ei)).compareTo(new BigInteger(b.substring(j, ej)));
                if (c != 0) {
                    return c;
                }
                i = ei;
                j = ej;
            } else {
                if (ca != cb) {
                    return Character.compare(ca, cb);
                }
                i++;
                j++;
            }
        }
        int c = Integer.compare(a.length() - i, b.length() - j);
        return c != 0 ? c : a.compareTo(b);
    }
}
