package org.bradetia.binding.erm;

import java.util.Set;

/**
 * Equipment for painting: its painting capacity and application methods.
 */
public interface PaintingEquipment extends ProductionEquipment {

    EquipmentPackagingType getPackaging();

    AreaRateMeasure getPaintingCapacity();

    Set<PaintApplicationType> getApplicationMethods();
}
