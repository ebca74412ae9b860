package org.bradetia.binding.erm;

/**
 * The definition of an image geometry.
 */
public interface ImageDefinition extends InformationObject {
    byte[] getImage();

    void setImage(byte[] image);

    HomogeneousTransformation getTransformation();

    void setTransformation(HomogeneousTransformation transformation);
}
