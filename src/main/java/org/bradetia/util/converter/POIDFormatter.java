package org.bradetia.util.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;

/**
 * Writes the POID of an object masked to a part of it, as named by a mask spec:
 * <pre>  MASK[:/regex/[selection]/joiner/]</pre>
 * MASK is a {@link PoidMask} name. The optional part cuts the masked text at the regular
 * expression, keeps the selected pieces and joins them with the joiner. The selection holds
 * indexes separated by ',' (0 = first piece, -1 = last piece) or ranges "from:to" (to excluded,
 * either may be left out). A '/' inside a part is written "\/".
 * <p>
 * Example: {@code POID_ONLY_OBJECTNAME:/\./[-1]/ /} writes the object name "B100.P7" as "P7".
 */
public final class POIDFormatter {

    /** The part of a POID that is written. */
    public enum PoidMask {
        /** only the object name: the last segment of the structured name */
        POID_ONLY_OBJECTNAME;

        String apply(POID<?> poid) {
            switch (this) {
            case POID_ONLY_OBJECTNAME:
                return poid.getObjectName();
            default:
                throw new IllegalStateException("mask " + this);
            }
        }
    }

    private POIDFormatter() {
    }

    /** @return the mask named at the start of the spec, or null if the spec names none */
    static PoidMask getMask(String spec) {
        if (spec == null) {
            return null;
        }
        int colon = spec.indexOf(':');
        String name = (colon < 0 ? spec : spec.substring(0, colon)).trim();
        for (PoidMask mask : PoidMask.values()) {
            if (mask.name().equals(name)) {
                return mask;
            }
        }
        return null;
    }

    /**
     * Writes the POID (of the object) as the mask spec says.
     *
     * @param value a POID or an ObjectInstance
     * @throws IllegalArgumentException if the spec names no mask, is malformed, or the value has
     *         no POID
     */
    static String format(Object value, String spec) {
        PoidMask mask = getMask(spec);
        if (mask == null) {
            throw new IllegalArgumentException("no POID mask: " + spec);
        }
        POID<?> poid;
        if (value instanceof POID) {
            poid = (POID<?>) value;
        } else if (value instanceof ObjectInstance) {
            poid = ((ObjectInstance<?>) value).getPOID();
        } else {
            throw new IllegalArgumentException("no POID to mask: " + value);
        }
        String text = mask.apply(poid);
        int colon = spec.indexOf(':');
        if (colon < 0 || spec.substring(colon + 1).trim().isEmpty() || text == null) {
            return text;
        }
        return select(text, spec.substring(colon + 1).trim());
    }

    private static String select(String text, String selection) {
        List<String> parts = splitSlashes(selection);
        if (parts.size() != 3) {
            throw new IllegalArgumentException("selection must be /regex/[indexes]/joiner/: " + selection);
        }
        String[] pieces = Pattern.compile(parts.get(0)).split(text, -1);
        String indexes = parts.get(1).trim();
        if (!indexes.startsWith("[") || !indexes.endsWith("]")) {
            throw new IllegalArgumentException("indexes must be written [..]: " + selection);
        }
        List<String> selected = new ArrayList<>();
        for (String item : indexes.substring(1, indexes.length() - 1).split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            int colon = s.indexOf(':');
            try {
                if (colon < 0) {
                    int i = index(Integer.parseInt(s), pieces.length);
                    if (i >= 0 && i < pieces.length) {
                        selected.add(pieces[i]);
                    }
                } else {
                    String from = s.substring(0, colon).trim();
                    String to = s.substring(colon + 1).trim();
                    int a = Math.max(0, from.isEmpty() ? 0 : index(Integer.parseInt(from), pieces.length));
                    int b = Math.min(pieces.length, to.isEmpty() ? pieces.length : index(Integer.parseInt(to), pieces.length));
                    for (int i = a; i < b; i++) {
                        selected.add(pieces[i]);
                    }
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad index '" + s + "' in " + selection, e);
            }
        }
        return String.join(parts.get(2), selected);
    }

    private static int index(int i, int length) {
        return i < 0 ? length + i : i;
    }

    /** "/a/b/c/" -> [a, b, c]; "\/" stands for '/' */
    private static List<String> splitSlashes(String s) {
        if (!s.startsWith("/") || !s.endsWith("/") || s.length() < 2) {
            throw new IllegalArgumentException("selection must be /regex/[indexes]/joiner/: " + s);
        }
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() - 1 && s.charAt(i + 1) == '/') {
                cur.append('/');
                i++;
            } else if (c == '/') {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        return parts;
    }
}
