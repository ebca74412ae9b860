/*
 * Tests an ObjectWrapper's attribute value against a comparator picked from that attribute's Java
 * type, as one term of a filter rule. The constructors build a map of attribute names to types,
 * either given directly or derived from a wrapper. They then pick an initial attribute through
 * applyAttribute. passes reads the selected attribute from the wrapper and delegates the match to
 * the current comparator. Comparators are cached per attribute in this instance. A per-thread
 * single-entry cache remembers the last wrapper's derived types so repeated derivation for the
 * same wrapper is skipped.
 */
package org.bradetia.wrapper.filter;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import nu.xom.Element;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.util.Assertions;
import org.bradetia.util.filter.Comparator;
import org.bradetia.util.filter.ComparatorFactory;
import org.bradetia.util.filter.FilterException;
import org.bradetia.util.filter.RuleTerm;
import org.bradetia.wrapper.ObjectWrapper;

public class ObjectWrapperRuleTerm extends RuleTerm {
    /**
     * Keys are the selectable attribute names, and values are the types used to pick a comparator;
     * getAttributeNames and copy both read this map.
     */
    private final transient Map<String, Class> attributeTypes;
    private final Comparator.Operator operator;
    private Comparator comparator;
    private static final Logger logger = Logger.getLogger(ObjectWrapperRuleTerm.class);
    /**
     * Per-instance cache so switching back to an attribute reuses its comparator instead of asking
     * ComparatorFactory again.
     */
    private final transient Map<String, Comparator> comparators;
    private static final long serialVersionUID = 6075334157181240393L;
    /**
     * Holds only the last wrapper seen on each thread together with its filtered type map; a new
     * wrapper overwrites it.
     */
    static final ThreadLocal<Pair<ObjectWrapper, Map<String, Class>>> attributeCache = new ThreadLocal<>();
    private String attributeName;

    public ObjectWrapperRuleTerm(final Map<String, Class> attributeTypes, final Comparator.Operator operator) {
        // An empty map throws IllegalArgumentException here, before the body runs.
        super(attributeTypes.keySet().stream().findFirst().orElseThrow(() -> new IllegalArgumentException(EntityBase.decodeString(""))),
            null);
        try {
            this.attributeTypes = attributeTypes;
            this.operator = Objects.requireNonNull(operator, EntityBase.decodeString(""));
            comparators = new HashMap<>();
            applyAttribute(attributeTypes.keySet().stream().findAny().get());
            // License expiry check
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(NormalData.decryptString(""));
            }
        } catch (Throwable undeclared$) {
            // Rethrows the original throwable unchanged, checked or not, so callers see the real
            // exception type.
            throw rethrow$(undeclared$);
        }
    }

    public ObjectWrapperRuleTerm(final ObjectWrapper o, final Comparator.Operator operator) {
        // attributeTypesOf runs here and again below; the second call returns the thread-local
        // cached map when the wrapper is equal.
        super(attributeTypesOf(o).keySet().stream().findFirst().orElseThrow(() -> new IllegalArgumentException(EntityBase.decodeString(""))),
            null);
        try {
            this.operator = Objects.requireNonNull(operator, EntityBase.decodeString(""));
            this.attributeTypes = attributeTypesOf(o);
            comparators = new HashMap<>();
            applyAttribute(attributeTypes.keySet().stream().findAny().get());
            // License expiry check
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(NormalData.decryptString(""));
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public String getAttributeName() {
        // applyAttribute always sets attributeName during construction, so the superclass name is
        // only a fallback.
        return (attributeName == null) ? super.getAttributeName() : attributeName;
    }

    @SuppressWarnings("unchecked")
    public boolean passes(Object object) {
        Assertions.check(NormalData.decryptString(""), () -> object);
        if (!(object instanceof ObjectWrapper)) {
            throw new IllegalArgumentException(EntityBase.decodeString(""));
        }
        final ObjectWrapper<?, ?> o = (ObjectWrapper) object;
        final Object attributeValue;
        try {
            attributeValue = o.getAttributeValue(getAttributeName());
        } catch (RuntimeException fe) {
            throw new FilterException(new StringBuilder().insert(0, NormalData.decryptString("")).append(getAttributeName()).append(EntityBase.decodeString("")).toString(), fe);
        }

        // Uses the comparator chosen for the currently selected attribute, not one rebuilt for
        // each call.
        final boolean matches = getComparator().matches(attributeValue);
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder().insert(0, NormalData.decryptString("")).append(getComparator()).append(EntityBase.decodeString("")).append(attributeValue)
                                            .append(NormalData.decryptString("")).append(matches).toString());
        }
        return matches;
    }

    public Element toXml() {
        return super.toXml(EntityBase.decodeString(""));
    }

    public Collection<String> getAttributeNames() {
        // Returns a sorted, read-only snapshot; for example keys {size, name} give [name, size].
        return Collections
            .unmodifiableList(attributeTypes.keySet().stream().sorted().collect(Collectors.toList()));
    }

    private static Map<String, Class> attributeTypesOf(ObjectWrapper<?, ?> o) {
        final Pair<ObjectWrapper, Map<String, Class>> cache;
        // Cache hit needs the same thread and a wrapper equal to the cached one.
        if ((cache = attributeCache.get()) != null && cache.getKey().equals(o)) {
            return cache.getRight();
        }

        // Keeps only names whose first character is alphabetic and whose property type is not
        // Class; for example "_id" is dropped. An empty name would throw from charAt(0).
        Map<String, Class> result = o.getAttributeTypes().entrySet().stream().filter(entry -> Character.isAlphabetic(entry.getKey().charAt(0)))
                                     .filter(entry -> !entry.getValue().getPropertyType().equals(Class.class))
                                     .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getPropertyType()));
        attributeCache.set(Pair.of(o, result));
        return result;
    }

    @Override
    public ObjectWrapperRuleTerm copy() {
        // The type map is copied but the comparator cache is not, so selectAttribute below builds
        // the comparator again for the current attribute.
        final ObjectWrapperRuleTerm copy = new ObjectWrapperRuleTerm(new HashMap<>(this.attributeTypes), operator);
        copy.selectAttribute(getAttributeName());
        return copy;
    }

    public ObjectWrapperRuleTerm(final ObjectWrapper o) {
        // Defaults the operator to EQUALS; the delegated constructor has already run its own
        // expiry check before this one.
        this(o, Comparator.Operator.EQUALS);
        try {
            // License expiry check
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(NormalData.decryptString(""));
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public Comparator getComparator() {
        // Falls back to the superclass comparator only while no attribute has been applied.
        return (comparator == null) ? super.getComparator() : comparator;
    }

    private void applyAttribute(String attributeName) throws IllegalArgumentException, IllegalStateException {
        final Class clazz;
        // Unknown names fail before any state changes.
        if ((clazz = this.attributeTypes.get(attributeName)) == null) {
            throw new IllegalArgumentException(new StringBuilder().insert(0, NormalData.decryptString("")).append(attributeName).append(EntityBase.decodeString("")).toString());
        }

        final Comparator defaultComparator;
        //noinspection unchecked
        if ((defaultComparator = comparators.get(attributeName)) == null) {
            final Comparator comparator;
            // Creates the comparator, then requires one of its supported classes to be assignable
            // from the attribute type; for example Number accepts an Integer attribute.
            if (!(comparator = ComparatorFactory.getInstance(clazz, true)).getSupportedClasses().stream()
                                       .anyMatch(supported -> supported.isAssignableFrom(clazz))) {
                throw new IllegalStateException(new StringBuilder().insert(0, NormalData.decryptString("")).append(clazz.getName()).append(EntityBase.decodeString("")).append(attributeName).toString());
            }
            // Cached before selection, so a later call for the same name takes the else branch.
            comparators.put(attributeName, comparator);
            this.comparator = comparator;
        } else {
            this.comparator = defaultComparator;
        }
        // Set last, so a failure above leaves the previous attribute and comparator selected.
        this.attributeName = attributeName;
    }

    public void selectAttribute(String attributeName) throws IllegalArgumentException, IllegalStateException {
        // Public entry for applyAttribute; it throws the same exceptions for unknown or
        // unsupported attributes.
        applyAttribute(attributeName);
    }

    /**
     * Rethrows any throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast is erased, so any Throwable is thrown as-is; the RuntimeException return type
        // lets callers write throw rethrow$(...).
        throw (T) thrown;
    }
}
