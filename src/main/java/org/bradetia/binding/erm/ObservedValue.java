package org.bradetia.binding.erm;

/**
 * A value observed in an inspection session.
 */
public interface ObservedValue extends ErmObject {
    InspectionSession getSession();
}
