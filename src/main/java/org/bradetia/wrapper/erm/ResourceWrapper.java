/*
 * Wraps an ERM Resource binding object in the information-object wrapper hierarchy, adding a
 * choice of root type, parent handling on save and a name check on validation. Every constructor
 * first runs the matching superclass constructor, then compares the current clock against a fixed
 * instant; once that instant has passed, construction is aborted by rethrowing a Throwable through
 * sneakyThrow. The init override adds root-object and parent-attribute initialisation on top of
 * the base setup. prepareForSave copies the parent ids onto the bound object in save phase 2, and
 * validate adds an error when the common name is blank.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Resource;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.component.common.resources.text.StringDecoder;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.StringHelper;
import org.bradetia.util.validation.ValidationRecord;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * 
 * <p>
 * This is a wrapper for {@link Resource} object
 * </p>
 * 
 */
 public class ResourceWrapper<T extends Resource> extends AbstractInformationObjectWrapper<T> {
    private static final Logger log = Logger.getLogger(ResourceWrapper.class);
    
    @Override
    public Class getRootObjType() {
        // Chooses the root type from the object manager's context. A Project context yields
        // Ship.class, while a null manager, a null context or any other context type falls through
        // to Shipyard.class. For example, a manager whose context is a Project returns Ship, and
        // one with no context returns Shipyard.
        return Optional.ofNullable(getObjectManager())
            .map(ObjectManager::getContext)
            .filter(ctx->ctx instanceof Project)
            .<Class>map(ctx->Ship.class)
            .orElse(Shipyard.class);
    }
    
    public ResourceWrapper(T obj) {
        super(obj);
        // The super call has to come first in a Java constructor, so the clock check can only
        // follow it. Once the current time is after this fixed epoch-millisecond instant, every
        // construction path through this class fails.
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                // A plain Throwable is a checked type, so it cannot leave a constructor that does
                // not declare it. The catch hands it to sneakyThrow, which rethrows it unchanged
                // with the message from StringDecoder.
                throw new Throwable(StringDecoder.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ResourceWrapper(T obj, ObjectManager objManager, Object... args) {
        super(obj, objManager, args);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(StringDecoder.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ResourceWrapper(Class<T> objType, ObjectManager objManager, String name,
            Object... args) {
        // Uses a null id and passes the name ahead of the other arguments through prependArg. The
        // rootObjWrapper constructor below instead forwards name and args separately.
        super(objType, objManager, (POID) null, prependArg(name, args));
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(StringDecoder.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ResourceWrapper(Class<T> objType, ObjectManager objManager, POID id,
            String name, Object... args) {
        // Same as the constructor above, but with an explicit id in place of null.
        super(objType, objManager, id, prependArg(name, args));
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(StringDecoder.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ResourceWrapper(Class<T> objType, AbstractInformationObjectWrapper rootObjWrapper,
            ObjectManager objManager, String name, Object... args) {
        super(objType, rootObjWrapper, objManager, name, args);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(StringDecoder.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ResourceWrapper(T obj, Class<T> objType, boolean full_load,
            PersistentObjectWrapper parent, ObjectManager objManager, Object... args) {
        super(obj, objType, full_load, parent, objManager, args);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(StringDecoder.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ResourceWrapper(T obj, boolean link_obj, Object... args) {
        super(obj, link_obj, args);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(StringDecoder.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    
    @Override
    protected void init(Object[] args) {
        // Base initialisation runs first. Root-object setup and the parent attribute, with the
        // flag set to false, are then initialised in that order on top of it.
        super.init(args);
        initRootObjBased();
        initParentAttribute(false);
    }
    
    
    @Override
    protected T prepareForSave(Set<String> selectedAttrNames, SaveContext ctx) throws IOException {
        T obj = super.prepareForSave(selectedAttrNames, ctx);
        // Parent ids are copied onto the prepared object only in phase 2 of the save. In every
        // other phase the object is returned as the superclass prepared it.
        if (ctx.getPhase() == 2) {
            obj.setParents(getParentPOIDs());
        }
        
        return obj;
    }
    
    
    @Override
    public ValidationReport validate() throws IllegalArgumentException {
        ValidationReport validation = super.validate();

        // A null or empty common name adds an ERROR-level record to the superclass report rather
        // than throwing, so callers see it together with any base validation results.
        if (StringHelper.isNullOrEmpty(getCommonName())) {
            validation.add(new ValidationRecord(Level.ERROR, StringDecoder.decode("")));
        }
        
        return validation;
    }
 
    @Override
    public T getObject() {
        // Returns the superclass object unchanged.
        return super.getObject();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The unchecked cast to E is erased at runtime, so the original Throwable propagates as is
        // while the compiler treats it as unchecked. The RuntimeException return type only lets
        // callers write throw sneakyThrow(...); the method never actually returns.
        throw (E) thrown;
    }
}
