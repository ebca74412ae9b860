package org.bradetia.binding.erm;

/**
 * A homogeneous transformation (4x4 matrix).
 */
public interface HomogeneousTransformation extends InformationObject {
    /** @return the 16 values of the 4x4 matrix, row by row */
    Double[] getMatrix();

    void setMatrix(Double[] matrix);
}
