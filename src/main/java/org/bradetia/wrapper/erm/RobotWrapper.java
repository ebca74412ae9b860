/*
 * Abstract wrapper layer for Robot binding objects, built on ProductionEquipmentWrapper. Each
 * constructor forwards its arguments to the matching superclass constructor. It then applies a
 * clock check and, once a fixed instant has passed, rethrows a Throwable with a fixed message. The
 * save, init and getObject overrides delegate straight to the superclass, so behaviour comes from
 * ProductionEquipmentWrapper apart from the attribute processors registered in the static block.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Robot;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public abstract class RobotWrapper <T extends Robot> extends ProductionEquipmentWrapper <T> {

    private static final Logger log= Logger.getLogger(RobotWrapper.class);

    static {
        // Runs once when the class is initialised, before any constructor, and registers attribute
        // processors for RobotWrapper through inheritAttributeProcessors.
        inheritAttributeProcessors(RobotWrapper.class);
    }
    
    public RobotWrapper(T robot) {
        super(robot);
        try {
            // The check follows the super call, which Java requires to come first. After this
            // fixed epoch-millisecond instant, each constructor ends by throwing rather than
            // returning.
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            // sneakyThrow lets the checked Throwable escape without a throws clause; its
            // RuntimeException return type exists only so that the throw statement compiles.
            throw sneakyThrow(thrown);
        }
    }

    public RobotWrapper(T robot, ObjectManager objManager, Object... args) {
        super(robot, objManager, args);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public RobotWrapper(Class<T> objType, ObjectManager objManager, String name,
            Object... args) {
        // The name is passed as its own argument here rather than merged into args, and the
        // container id is null.
        super(objType, objManager, (POID) null, name, args);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    public RobotWrapper(Class<T> objType, ObjectManager objManager, POID containerID, String name, Object... args) {
        // Same as the constructor above, but with an explicit container id.
        super(objType, objManager, containerID, name, args);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public RobotWrapper(Class<T> objType, AbstractInformationObjectWrapper rootObjWrapper,
            ObjectManager objManager, String name, Object... args) {
        super(objType, rootObjWrapper, objManager, name, args);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public RobotWrapper(T robot, Class<T> objType, boolean full_load,
            PersistentObjectWrapper parent, ObjectManager objManager, Object... args) {
        super(robot, objType, full_load, parent, objManager, args);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public RobotWrapper(T robot, boolean link_obj, Object... args) {
        super(robot, link_obj, args);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected T prepareForSave(Set<String> selectedAttrs, SaveContext ctx) throws IOException {
        // Returns the superclass result as is, whatever the save phase.
        T retVal = super.prepareForSave(selectedAttrs, ctx);
        return retVal;
    }

    @Override
    protected void init(Object[] args) {
        // Adds nothing beyond the base initialisation.
        super.init(args);
    }
    
    @Override
    public T getObject() {
        return super.getObject();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to the erased type variable is not checked at runtime, so the original
        // Throwable is thrown unchanged and the method never returns a value.
        throw (E) thrown;
    }
}
