package org.bradetia.binding.erm;

/**
 * The description of cutting a plate: the burning data and the raw material it is cut from.
 */
public interface PlateCuttingDescription extends PartCuttingActivityDescription {

    BurningData getBurningInfo();

    RawMaterial getRawMaterial();
}
