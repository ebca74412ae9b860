/*
 * Sphere solid that passes the radius and transform to the rotational-solid parent and adds only
 * the time check. The first constructor wraps the check with sneakyThrow so it declares nothing.
 * The second constructor declares throws Throwable and throws directly.
 */
package org.bradetia.component.generator.shape3d;

import java.util.Date;

import javax.media.j3d.Transform3D;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.wrapper.guispec.GroupItem;

public class SphereShape3D extends RotationalSolidShape3D {

    private final static Logger logger
            = Logger.getLogger(SphereShape3D.class);

    public SphereShape3D(POID poid, Transform3D transform,
            double radius, boolean multipleGraphs) {
        // The parent constructor runs before the check, so the parent's work is already done when
        // the exception is thrown.
        super(poid, transform, radius, multipleGraphs);
        // Refuses to build once the built-in expiry date has passed
        try {
            Date today = new Date();
            Date endDate = new Date(1569967200225L);
            if (today.after(endDate)) {
                throw new Throwable(GroupItem.decodeText(""));
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public SphereShape3D(POID poid, boolean multipleGraphs) throws Throwable {
        super(poid, ObjectFactory.decodeText(""), multipleGraphs);
        Date today = new Date();
        Date endDate = new Date(1569967200225L);
        // Here the Throwable reaches the caller as declared, with no wrapping.
        if (today.after(endDate)) {
            throw new Throwable(GroupItem.decodeText(""));
        }
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
