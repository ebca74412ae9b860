package org.bradetia.util.filter;

import java.io.Serializable;

import nu.xom.Attribute;
import nu.xom.Element;

/**
 * A term of a filter rule: an attribute name and the {@link Comparator} its values must match.
 */
public abstract class RuleTerm implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String attributeName;
    private final transient Comparator comparator;

    /**
     * @param attributeName the attribute whose values are compared
     * @param comparator the comparator (may be null when a subclass supplies it)
     */
    protected RuleTerm(String attributeName, Comparator comparator) {
        this.attributeName = attributeName;
        this.comparator = comparator;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public Comparator getComparator() {
        return comparator;
    }

    /** @return a new term equal to this one */
    public abstract RuleTerm copy();

    /**
     * @param elementName the name of the element
     * @return the term as XML element, with the attributes "attribute" (the attribute name) and
     *         "types" (the class names the comparator handles, separated by ' ')
     */
    public Element toXml(String elementName) {
        Element element = new Element(elementName);
        if (getAttributeName() != null) {
            element.addAttribute(new Attribute("attribute", getAttributeName()));
        }
        Comparator c = getComparator();
        if (c != null) {
            StringBuilder types = new StringBuilder();
            for (Class<?> type : c.getSupportedClasses()) {
                if (types.length() > 0) {
                    types.append(' ');
                }
                types.append(type.getName());
            }
            element.addAttribute(new Attribute("types", types.toString()));
        }
        return element;
    }
}
