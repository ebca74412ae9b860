/*
 * A prepare-for-attribute-change listener that can reject a pending change by throwing
 * VetoException.
 */
package org.bradetia.wrapper;

public interface AttributeChangeVetoer extends ObjectPrepareForAttributeChangeListener {

    public boolean prepareForAttributeChange(ObjectPrepareForAttributeChangeEvent e)
            throws VetoException;

}
