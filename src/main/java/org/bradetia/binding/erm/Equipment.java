/*
 * A facility with its installation type, fixed or portable; maker, model and mass have setters
 * without matching getters here.
 */
package org.bradetia.binding.erm;

/**
 * An equipment.
 */
public interface Equipment extends Facility {
    EquipmentPackagingType getPackaging();

    void setPackaging(EquipmentPackagingType packaging);

    void setMaker(String maker);

    void setModelName(String modelName);

    void setMass(MassMeasure mass);
}
