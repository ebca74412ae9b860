package org.bradetia.binding.erm;

public enum FeaElementShapeType {
}
