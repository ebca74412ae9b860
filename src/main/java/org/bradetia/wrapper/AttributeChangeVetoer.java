package org.bradetia.wrapper;

public interface AttributeChangeVetoer {

    public boolean prepareForAttributeChange(ObjectPrepareForAttributeChangeEvent e)
            throws VetoException;

}
