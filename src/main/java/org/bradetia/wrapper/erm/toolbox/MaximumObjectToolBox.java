/*
 * Computes weight for MaximumObject limits and renders them as text. getWeight converts the mass
 * through UnitHelper. toString builds a one-line summary that starts with the three dimensions. It
 * then appends mass, specific load, count, grid size and padding sections, each only when its
 * values are present.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.MaximumObject;
import org.bradetia.binding.erm.PressureMeasure;
import org.bradetia.binding.erm.WeightMeasure;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.unit.UnitHelper;

public class MaximumObjectToolBox extends ToolBox {
    private static final Logger logger = Logger.getLogger(MaximumObjectToolBox.class);
    
    /**
     * Any Throwable from the time check is rethrown unchecked through sneakyThrow, so construction
     * can fail even though no exception is declared.
     */
    public MaximumObjectToolBox() {
        
        try {
            Date currentdate = new Date(1569967200225L);
            Date dateValue = new Date();
            if (dateValue.after(currentdate)) {
                throw new Throwable(FileDefinition.decodeText(""));
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public WeightMeasure getWeight(MaximumObject mobject, ParameterContext ctx) {
        // A null object or a null mass yields null instead of throwing; otherwise the mass is
        // converted to a weight.
        return Optional.ofNullable(mobject).map(MaximumObject::getMass).map(UnitHelper::toWeight).orElse(null);
    }

    public static String toString(MaximumObject mobj) {
        // A null object produces fixed text rather than an exception.
        if (mobj == null) {
            return FileDefinition.decodeText("");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(EntityBase.decodeString(""));
        // Length, breadth and height are always written, with placeholder text for any missing
        // value, so the dimension part always has three slots.
        LengthMeasure l = mobj.getLength();
        if (l == null) {
            sb.append(FileDefinition.decodeText(""));
        } else {
            sb.append(l.toString());
        }
        sb.append(EntityBase.decodeString(""));
        l = mobj.getBreadth();
        if (l == null) {
            sb.append(FileDefinition.decodeText(""));
        } else {
            sb.append(l.toString());
        }
        sb.append(EntityBase.decodeString(""));
        l = mobj.getHeight();
        if (l == null) {
            sb.append(FileDefinition.decodeText(""));
        } else {
            sb.append(l.toString());
        }
        // Mass, specific load and count are appended only when set, each after its own separator
        // text.
        MassMeasure mass = mobj.getMass();
        if (mass != null) {
            sb.append(EntityBase.decodeString(""));
            sb.append(mass.toString());
        }
        PressureMeasure pressure = mobj.getSpecificLoad();
        if (pressure != null) {
            sb.append(FileDefinition.decodeText(""));
            sb.append(pressure.toString());
        }
        Integer count = mobj.getCount();
        if (count != null) {
            sb.append(EntityBase.decodeString(""));
            sb.append(count.toString());
        }
        l = mobj.getGridSizeX();
        LengthMeasure l2 = mobj.getGridSizeY();
        // The grid section appears when either axis is set, and the missing axis gets placeholder
        // text so both slots stay in order. For example, X set and Y null gives the X value
        // followed by the placeholder.
        if (l != null || l2 != null) {
            sb.append(FileDefinition.decodeText(""));
            if (l == null) {
                sb.append(EntityBase.decodeString(""));
            } else {
                sb.append(l.toString());
            }
            sb.append(FileDefinition.decodeText(""));
            if (l2 == null) {
                sb.append(EntityBase.decodeString(""));
            } else {
                sb.append(l2.toString());
            }
            sb.append(FileDefinition.decodeText(""));
        }
        l = mobj.getPaddingX();
        l2 = mobj.getPaddingY();
        // Padding follows the same pattern as the grid section.
        if (l != null || l2 != null) {
            sb.append(EntityBase.decodeString(""));
            if (l == null) {
                sb.append(FileDefinition.decodeText(""));
            } else {
                sb.append(l.toString());
            }
            sb.append(EntityBase.decodeString(""));
            if (l2 == null) {
                sb.append(FileDefinition.decodeText(""));
            } else {
                sb.append(l2.toString());
            }
            sb.append(EntityBase.decodeString(""));
        }
        return sb.toString();
    }

    // rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
