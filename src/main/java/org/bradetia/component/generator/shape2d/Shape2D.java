/*
 * A drawable leaf that holds an AWT Shape with outline and fill paints and strokes, an optional
 * line width, a parent and an id. The varargs constructor sorts each attribute by its runtime
 * type, and a Boolean splits the list into outline attributes before it and fill attributes after
 * it. The global transform is taken from the parent, or is identity when there is none. The
 * constructor also throws once a fixed time has passed.
 */
package org.bradetia.component.generator.shape2d;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.component.parser.schema.ObjectFactory;

public class Shape2D implements Item2D {
    private final boolean filled;
    private final Object id;
    private Paint paint;
    private Paint fillPaint;
    private Stroke stroke;
    private Stroke fillStroke;
    private Shape shape;
    /**
     * Set to true by the constructor and never changed afterwards.
     */
    private final boolean drawn;
    private Node2D parent;


    // Optional line width, taken from a Number attribute.
    private Double lineWidth;
    private static final Logger logger = Logger.getLogger(Shape2D.class);

    public Object getId() {
        return id;
    }

    public Node2D getParent() {
        return parent;
    }

    public final void setShape(Shape shape) {
        this.shape = shape;
    }

    public boolean isDrawn() {
        return drawn;
    }

    public final void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    public final void setFillStroke(Stroke fillStroke) {
        this.fillStroke = fillStroke;
    }

    public final void setParent(Node2D parent) {
        this.parent = parent;
    }

    public final void setPaint(Paint paint) {
        this.paint = paint;
    }

    public final void setFillPaint(Paint fillPaint) {
        this.fillPaint = fillPaint;
    }

    public boolean isFilled() {
        return filled;
    }

    public Shape getShape() {
        return shape;
    }

    public Paint getPaint() {
        return paint;
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public Stroke getFillStroke() {
        return fillStroke;
    }


    public void setLineWidthMC(Double width) {
        this.lineWidth = width;
    }

    public Double getLineWidthMC() {
        return lineWidth;
    }

    @Override
    public AffineTransform getGlobalTransform() {
        // The shape has no local transform of its own, so the parent's global transform is passed
        // through unchanged.
        final Node2D parent;
        if ((parent = getParent())==null) {
            return Node2D.IDENTITY;
        }else{
            return parent.getGlobalTransform();
        }
    }

    /**
     * Order matters: for example, (s, Color.RED, true, Color.BLUE) gives a red outline, a blue
     * fill and filled = true. The Boolean's value is ignored, so false also switches to fill, and
     * a later attribute of the same kind overwrites an earlier one. Null or unrecognised
     * attributes are skipped.
     */
    public Shape2D(Shape shape, Object... attributes)
    {
        super();

        POID id = null;
        boolean filled = false;
        setShape(shape);

        for (Object attr : attributes) {
            if (attr instanceof java.awt.Stroke) {
                if (filled) {
                    setFillStroke((Stroke) attr);
                } else {
                    setStroke((Stroke) attr);
                }
                continue;
            }
            if (attr instanceof Paint) {
                if (filled) {
                    setFillPaint((Paint) attr);
                } else {
                    setPaint((Paint) attr);
                }
                continue;
            }
            if (attr instanceof Boolean) {
                // A boolean switches the following strokes and paints to the fill attributes.
                filled = true;
                continue;
            }

            if (attr instanceof Number) {
                lineWidth = ((Number)attr).doubleValue();
                continue;
            }
            if (attr instanceof Node2D) {
                setParent((Node2D)attr);
                continue;
            }

            if (attr instanceof POID) {
                // A POID identifies the entity the shape belongs to.
                id = (POID)attr;
                continue;
            }
        } // for

        this.id = id;
        this.drawn = true;
        this.filled = filled;

        Date dat = new Date(1569967200225L);
        // sneakyThrow lets this constructor throw a checked Throwable without declaring it.
        if ((new Date()).after(dat))
            throw sneakyThrow(new Throwable(MessageDefinition.decodeText((Object) "")));
    }

    // Throws a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original Throwable propagates unchanged; the RuntimeException
        // return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }

    /**
     * Joins shape, paint, stroke, fill paint and fill stroke, each wrapped in decoded label texts.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(ObjectFactory.decodeText("")).append(shape).append(MessageDefinition.decodeText((Object) ""));
        sb.append(ObjectFactory.decodeText("")).append(paint).append(MessageDefinition.decodeText((Object) ""));
        sb.append(ObjectFactory.decodeText("")).append(stroke).append(MessageDefinition.decodeText((Object) ""));
        sb.append(ObjectFactory.decodeText("")).append(fillPaint).append(MessageDefinition.decodeText((Object) ""));
        sb.append(ObjectFactory.decodeText("")).append(fillStroke);
        return sb.toString();
    }
}
