/*
 * Wraps an AnalysisScenario. Beyond delegation, its logic sits in init: when an ObjectManager is
 * present, it makes sure a set-valued attribute of Context proxies includes the manager's current
 * context. On creation that set holds only the current context. Otherwise existing entries are
 * copied and the current one is appended only if containsPoid finds no entry with its POID.
 * containsPoid accepts POIDs or ObjectInstances on either side and compares POIDs. Each of the
 * seven constructors runs the same fixed-instant clock check as the case wrapper.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AnalysisScenario;
import org.bradetia.binding.erm.Context;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.Assertions;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class SimulationAnalysisScenarioWrapper<T extends AnalysisScenario> extends AbstractInformationObjectWrapper<T> {

    private static Logger log = Logger.getLogger(SimulationAnalysisScenarioWrapper.class);

    public SimulationAnalysisScenarioWrapper(T object, ObjectManager objectManager, Object... params) {
        super(object, objectManager, params);
        // refuse to run after the expiry date
        try {
            Date expiry = new Date(1569967200225L);
            // Throws once the system clock is past the fixed instant; sneakyThrow then lets the
            // Throwable leave the constructor undeclared.
            if (new Date().after(expiry)) {
                throw new Throwable(EntityBase.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public SimulationAnalysisScenarioWrapper(T object, boolean link, Object... params) {
        super(object, link, params);
        // refuse to run after the expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(ObjectEvent.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Checks, if a collection of POIDs or ObjectInstances contains a POID or related Instance.
     * @param poids list of POIDs
     * @param poidOrInstance POID or Instance
     * @return true, if POID is in the list, false otherwise
     */
    private boolean containsPoid(Collection poids, Object poidOrInstance) {
        // Both arguments must be non-null, or the assertion fails before any comparison.
        Assertions.notNull(EntityBase.decode(""), poids);
        Assertions.notNull(ObjectEvent.decode(""), poidOrInstance);

        POID aPoid;

        // The probe is reduced to a POID. Anything that is neither a POID nor an ObjectInstance
        // throws IllegalArgumentException carrying its class name.
        if (poidOrInstance instanceof POID) {
            aPoid = (POID) poidOrInstance;
        } else if (poidOrInstance instanceof ObjectInstance) {
            aPoid = ((ObjectInstance) poidOrInstance).getPOID();
        } else {
            throw new IllegalArgumentException(EntityBase.decode("") + poidOrInstance.getClass().getName());
        }

        // Collection elements that are neither type are skipped. For example, a set holding one
        // Context proxy whose POID equals the probe's POID gives true on the first match.
        for (Object anotherPoidOrObject : poids) {
            if (anotherPoidOrObject instanceof POID) {
                if (((POID) anotherPoidOrObject).equals(aPoid)) return true;
            } else if (anotherPoidOrObject instanceof ObjectInstance) {
                if (((ObjectInstance) anotherPoidOrObject).getPOID().equals(aPoid)) return true;
            }
        }
        return false;
    }

    @Override
    public Class getRootObjType() {
        return null;
    }

    public SimulationAnalysisScenarioWrapper(Class<T> objClass, AbstractInformationObjectWrapper<?> parentWrapper, ObjectManager objectManager, String objName, Object... params) {
        super(objClass, parentWrapper, objectManager, objName, params);
        // refuse to run after the expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(ObjectEvent.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // no validation is done for the attributes of this wrapper
    public void validateAttribute(String attr, Object value) throws IllegalArgumentException {}

    public SimulationAnalysisScenarioWrapper(Class<T> aClass, ObjectManager objectManager, String name) {
        super(aClass, objectManager, (POID) null, name);
        // refuse to run after the expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(EntityBase.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public SimulationAnalysisScenarioWrapper(T object) {
        super(object);
        // refuse to run after the expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(ObjectEvent.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public SimulationAnalysisScenarioWrapper(Class<T> aClass, ObjectManager objectManager, POID poid, String name, Object... params) {
        super(aClass, objectManager, poid, prependArg(name,params));
        // refuse to run after the expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(EntityBase.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    protected void init(Object[] params) {
        super.init(params);

        final ObjectManager objectManager = getObjectManager();

        // With no ObjectManager the context set is left untouched.
        if (objectManager != null) {
            Set<Context> contexts = new HashSet<Context>();

            // make sure the context of the current edit session is in the set
            if (isCreating()) {
                // A proxy is built from the current context's POID and stored, rather than the
                // context object returned by getContext.
                Context current = (Context) objectManager.createProxy(objectManager.getContext().getPOID());
                contexts.add(current);
                // On creation the set written here contains only the current context proxy, passed
                // with update=true.
                setAttributeValue(ObjectEvent.decode(""), contexts, true);
            } else {
                Set<Context> existingContexts = getAttributeValueOfType(EntityBase.decode(""), Set.class);
                if (CollectionsHelper.isNotEmpty(existingContexts)) {
                    contexts.addAll(existingContexts);
                }

                // getContext() itself is passed as the probe, so it must be a POID or
                // ObjectInstance, or containsPoid throws. The attribute is rewritten only when the
                // current context is missing, so a scenario that already lists it triggers no set
                // call.
                if (contexts.isEmpty() || !containsPoid(contexts, objectManager.getContext())) {
                    Context current = (Context) objectManager.createProxy(objectManager.getContext().getPOID());
                    contexts.add(current);
                    setAttributeValue(ObjectEvent.decode(""), contexts, true);
                }
            }
        }
    }

    public T getObject() {

        return (T) super.getObject();
    }

    public SimulationAnalysisScenarioWrapper(T object, Class<T> aClass, boolean link, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... params) {
        super(object, aClass, link, parentWrapper, objectManager, params);
        // refuse to run after the expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(ObjectEvent.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    protected T prepareForSave(Set<String> pojoAttributes, SaveContext saveContext) throws IOException {
        // Adds nothing to the superclass save; the prepared object is returned as is.
        T object = super.prepareForSave(pojoAttributes, saveContext);
        return object;
    }

    // rethrows any throwable without declaring it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // Same undeclared rethrow as in the case wrapper: the erased cast lets any Throwable leave
        // the caller unchanged.
        throw (E) thrown;
    }

}
