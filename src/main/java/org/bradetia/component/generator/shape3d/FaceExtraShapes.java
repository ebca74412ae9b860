package org.bradetia.component.generator.shape3d;

public class FaceExtraShapes {
}
