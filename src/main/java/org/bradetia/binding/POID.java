package org.bradetia.binding;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bradetia.util.TimeStamp;

/**
 * Persistent object identifier: identifies one version of an object in the object store.
 * <p>
 * A POID has four parts, none of them null; an empty part is "not set" and acts as a wildcard
 * when POIDs are matched ({@link #matches(POID)}); an RCID or version that is not set also
 * equals any ({@link #equals(Object)}):
 * <ul>
 * <li>RCID: the repository code system id (the repository/project the object lives in),</li>
 * <li>type: the name of the model interface of the object (e.g. {@code org.bradetia.binding.erm.Part}),</li>
 * <li>name: a structured name whose segments are separated by {@link #NAME_SEPARATOR},</li>
 * <li>version: the version time stamp ({@code yyyyMMddHHmmssSSS}, UTC), optionally followed by
 * {@link #TOE_MARKER} or {@link #EOL_MARKER}.</li>
 * </ul>
 * The string form (see {@link #toString()}, parsed by {@link #POID(String)}) is
 * {@code [RCID/]Type:Name[@Version]}, where Type is the simple name for types of the
 * {@code org.bradetia.binding.erm} package, e.g. {@code proj1/Part:ASSY1—P7@20190312101500000}.
 *
 * @param <T> the model type of the identified object
 */
public class POID<T> implements Comparable<POID<?>>, Serializable {

    private static final long serialVersionUID = 1L;

    /** Separator of the segments of a structured name (em dash). */
    public static final char NAME_SEPARATOR = '\u2014';

    /** Marks a version as the top of edition (the newest version at that time). */
    public static final char TOE_MARKER = '+';

    /** Marks a version as end of life (retired). */
    public static final char EOL_MARKER = '!';

    /** Package whose types are written with their simple name in the string form. */
    private static final String MODEL_PACKAGE = "org.bradetia.binding.erm";

    private static final Pattern VERSION_PATTERN = Pattern.compile("\\d*[" + Pattern.quote("" + TOE_MARKER + EOL_MARKER) + "]?");

    private static final String VERSION_FORMAT = "yyyyMMddHHmmssSSS";

    private static final ConcurrentHashMap<String, Class<?>> TYPE_CACHE = new ConcurrentHashMap<>();

    /** Parent entry of the objects at the top level of a hierarchy. */
    public static final POID TOP_LEVEL_MARKER = new POID("", "", "(top level)", "");

    /** What {@link #mask(MaskMode)} clears. */
    public enum MaskMode {
        /** nothing */
        NONE,
        /** the version */
        VERSION,
        /** the version key: RCID and version */
        VKEY
    }

    private final String rcid;
    private final String typeName;
    private final String name;
    private final String version;

    public POID(String rcid, Class type, String name, String version) {
        this(rcid, type == null ? "" : type.getName(), name, version);
    }

    public POID(String rcid, String typeName, String name, String version) {
        this.rcid = rcid == null ? "" : rcid;
        this.typeName = typeName == null ? "" : expandTypeName(typeName);
        this.name = name == null ? "" : name;
        this.version = version == null ? "" : version;
    }

    /**
     * Parses the string form {@code [RCID/]Type:Name[@Version]}.
     */
    public POID(String poidString) {
        Objects.requireNonNull(poidString, "poidString");
        String s = poidString.trim();
        int colon = s.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("not a POID (expected [RCID/]Type:Name[@Version]): " + poidString);
        }
        String head = s.substring(0, colon);
        String rest = s.substring(colon + 1);
        int slash = head.lastIndexOf('/');
        this.rcid = slash < 0 ? "" : head.substring(0, slash);
        this.typeName = expandTypeName(head.substring(slash + 1));
        int at = rest.lastIndexOf('@');
        if (at >= 0 && VERSION_PATTERN.matcher(rest.substring(at + 1)).matches()) {
            this.name = rest.substring(0, at);
            this.version = rest.substring(at + 1);
        } else {
            this.name = rest;
            this.version = "";
        }
    }

    /**
     * Copy constructor for subclasses.
     */
    protected POID(POID<?> other) {
        this(other.rcid, other.typeName, other.name, other.version);
    }

    /**
     * @return a POID of the given parts; its type parameter is chosen by the caller
     */
    public static <T> POID<T> of(String rcid, Class<?> type, String name, String version) {
        return new POID<T>(rcid, type, name, version);
    }

    private static String expandTypeName(String typeName) {
        String t = typeName.trim();
        if (!t.isEmpty() && t.indexOf('.') < 0 && Character.isUpperCase(t.charAt(0))
                && resolveType(MODEL_PACKAGE + "." + t) != null) {
            return MODEL_PACKAGE + "." + t;
        }
        return t;
    }

    private static Class<?> resolveType(String typeName) {
        if (typeName.isEmpty()) {
            return null;
        }
        Class<?> c = TYPE_CACHE.get(typeName);
        if (c == null) {
            try {
                c = Class.forName(typeName, false, POID.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError ex) {
                c = Void.class; // remembered as unknown
            }
            TYPE_CACHE.put(typeName, c);
        }
        return c == Void.class ? null : c;
    }

    public String getRCID() {
        return rcid;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * @return the model type, or null when the type is not set or not a known class
     */
    @SuppressWarnings("unchecked")
    public Class<T> getType() {
        return (Class<T>) resolveType(typeName);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /**
     * @return the version time stamp, or null when the version is not set or is no time stamp
     */
    public TimeStamp getVTS() {
        String digits = version;
        if (isTOE() || isEOL()) {
            digits = digits.substring(0, digits.length() - 1);
        }
        if (digits.isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(VERSION_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            return new TimeStamp(format.parse(digits).getTime());
        } catch (ParseException ex) {
            return null; // a version that is no time stamp has no VTS
        }
    }

    public boolean isTOE() {
        return !version.isEmpty() && version.charAt(version.length() - 1) == TOE_MARKER;
    }

    public boolean isEOL() {
        return !version.isEmpty() && version.charAt(version.length() - 1) == EOL_MARKER;
    }

    /**
     * @return true if the type is known and is the given class or a subtype of it
     */
    public boolean isA(Class<?> clazz) {
        Class<?> type = getType();
        return type != null && clazz != null && clazz.isAssignableFrom(type);
    }

    /**
     * @return the last segment of the structured name
     */
    public String getObjectName() {
        int i = name.lastIndexOf(NAME_SEPARATOR);
        return i < 0 ? name : name.substring(i + 1);
    }

    /**
     * @return the structured name without its last segment, or null for a top-level name
     */
    public String getParentName() {
        int i = name.lastIndexOf(NAME_SEPARATOR);
        return i < 0 ? null : name.substring(0, i);
    }

    /**
     * Joins the given name parts with {@link #NAME_SEPARATOR}; null and empty parts are skipped.
     */
    public static String buildStructuredName(String... parts) {
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (String part : parts) {
                if (part != null && !part.isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append(NAME_SEPARATOR);
                    }
                    sb.append(part);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Splits a structured name into its segments.
     */
    public static String[] splitName(String name) {
        if (name == null || name.isEmpty()) {
            return new String[0];
        }
        List<String> parts = new ArrayList<>();
        int start = 0;
        int i;
        while ((i = name.indexOf(NAME_SEPARATOR, start)) >= 0) {
            parts.add(name.substring(start, i));
            start = i + 1;
        }
        parts.add(name.substring(start));
        return parts.toArray(new String[0]);
    }

    /**
     * @return the version key: the parts that tell which version of the object in which repository
     * this is, written {@code RCID@version} (what {@link #maskVKey()} clears)
     */
    public String getVkey() {
        return rcid + '@' + version;
    }

    /**
     * @return this POID with an empty version (matches every version of the object)
     */
    public POID<T> maskVersion() {
        return version.isEmpty() ? this : new POID<T>(rcid, typeName, name, "");
    }

    /**
     * @return this POID with empty RCID and version: the version-independent key of the object
     */
    public POID<T> maskVKey() {
        return (version.isEmpty() && rcid.isEmpty()) ? this : new POID<T>("", typeName, name, "");
    }

    public POID<T> mask(MaskMode mode) {
        switch (mode == null ? MaskMode.NONE : mode) {
            case VERSION:
                return maskVersion();
            case VKEY:
                return maskVKey();
            default:
                return this;
        }
    }

    /**
     * @return true if a part that identifies the version of an object (RCID, name, version) is not set
     */
    public boolean isWildcard() {
        return rcid.isEmpty() || name.isEmpty() || version.isEmpty();
    }

    /**
     * Matches with wildcards: every non-empty part of this POID must equal the part of the other
     * one; the type also matches subtypes.
     */
    public boolean matches(POID<?> other) {
        if (other == null) {
            return false;
        }
        if (!rcid.isEmpty() && !rcid.equals(other.rcid)) {
            return false;
        }
        if (!name.isEmpty() && !name.equals(other.name)) {
            return false;
        }
        if (!version.isEmpty() && !version.equals(other.version)) {
            return false;
        }
        if (!typeName.isEmpty() && !typeName.equals(other.typeName)) {
            Class<?> type = getType();
            Class<?> otherType = other.getType();
            return type != null && otherType != null && type.isAssignableFrom(otherType);
        }
        return true;
    }

    /**
     * @return the string form (same as {@link #toString()})
     */
    public String getFullID() {
        return toString();
    }

    private String shortTypeName() {
        if (typeName.startsWith(MODEL_PACKAGE + ".") && typeName.indexOf('.', MODEL_PACKAGE.length() + 1) < 0
                && resolveType(typeName) != null) {
            return typeName.substring(MODEL_PACKAGE.length() + 1);
        }
        return typeName;
    }

    /**
     * @return a filter value for LDAP-style searches: the string form with RFC 4515 escapes,
     * where an unset RCID or version is a {@code *} wildcard
     */
    public String toLDAPSearchExpr() {
        StringBuilder sb = new StringBuilder();
        sb.append(rcid.isEmpty() ? "*" : ldapEscape(rcid)).append('/');
        sb.append(ldapEscape(shortTypeName())).append(':').append(ldapEscape(name));
        sb.append('@').append(version.isEmpty() ? "*" : ldapEscape(version));
        return sb.toString();
    }

    private static String ldapEscape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @return "Type name (version)"
     */
    public String print() {
        return print(true);
    }

    /**
     * @return "Type name", with " (version)" if requested and set
     */
    public String print(boolean withVersion) {
        StringBuilder sb = new StringBuilder();
        sb.append(typeName.isEmpty() ? "?" : typeName.substring(typeName.lastIndexOf('.') + 1));
        sb.append(' ').append(name);
        if (withVersion && !version.isEmpty()) {
            sb.append(" (").append(version).append(')');
        }
        return sb.toString();
    }

    /**
     * The string form {@code [RCID/]Type:Name[@Version]}; {@link #POID(String)} parses it back.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (!rcid.isEmpty()) {
            sb.append(rcid).append('/');
        }
        sb.append(shortTypeName()).append(':').append(name);
        if (!version.isEmpty() || name.indexOf('@') >= 0) {
            // an '@' in the name needs the (possibly empty) version after it to parse back
            sb.append('@').append(version);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof POID)) {
            return false;
        }
        POID<?> other = (POID<?>) obj;
        return (rcid.isEmpty() || other.rcid.isEmpty() || rcid.equals(other.rcid)) && typeName.equals(other.typeName)
                && name.equals(other.name) && (version.isEmpty() || other.version.isEmpty() || version.equals(other.version));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{typeName, name});
    }

    @Override
    public int compareTo(POID<?> o) {
        int c = typeName.compareTo(o.typeName);
        if (c == 0) {
            c = name.compareTo(o.name);
        }
        if (c == 0) {
            c = version.compareTo(o.version);
        }
        if (c == 0) {
            c = rcid.compareTo(o.rcid);
        }
        return c;
    }
}
