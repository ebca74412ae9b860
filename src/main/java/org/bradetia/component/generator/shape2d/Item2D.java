/*
 * Extends Node2D with stroke and paint accessors for drawable leaf items.
 */
package org.bradetia.component.generator.shape2d;

import java.awt.Paint;
import java.awt.Stroke;

public interface Item2D extends Node2D {
    void setStroke(Stroke stroke);
    Stroke getStroke();

    void setPaint(Paint paint);
    Paint getPaint();
}
