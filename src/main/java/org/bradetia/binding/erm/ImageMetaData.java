package org.bradetia.binding.erm;

/**
 * Meta data of an image.
 */
public interface ImageMetaData extends InformationObject {
    /** @return the exposure time in ISO high resolution date format */
    String getTimeStamp();
}
