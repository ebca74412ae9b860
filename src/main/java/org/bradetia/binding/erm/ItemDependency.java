/*
 * Links two information objects as a directed from/to pair, typed as DEPENDENCY or SEQUENCE.
 */
package org.bradetia.binding.erm;

/**
 * A dependency between two items.
 */
public interface ItemDependency extends InformationObject {
    InformationObject getFrom();

    void setFrom(InformationObject from);

    InformationObject getTo();

    void setTo(InformationObject to);

    void setTypeX(InfoObjLinkType typeX);

    InfoObjLinkType getTypeX();
}
