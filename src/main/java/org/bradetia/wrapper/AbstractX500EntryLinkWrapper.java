package org.bradetia.wrapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Instance;
import org.bradetia.binding.erm.X500EntryLink;
import org.bradetia.component.core.runtime.resources.StringDecoder;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.validation.ValidationType;

/**
 * Common superclass for wrappers of {@link X500EntryLink} objects.
 *
 * @param <T> the non-abstract subclass of {@link X500EntryLink} that is being wrapped by a sub-class of
 *            this class
 * @see ObjectWrapper
 */
public class AbstractX500EntryLinkWrapper<T extends X500EntryLink> extends PersistentObjectWrapper<T> {

    /** The log4j logger for this class */
    private static final Logger log = Logger.getLogger(AbstractX500EntryLinkWrapper.class);

    private static int NEW_OBJECT_COUNT = 0;

    /**
     * The parent of this object. It will contain a {@link POID}, an {@link Instance} or a
     * {@link PersistentObjectWrapper}.
     */
    private Object parentValue;

    /**
     * {@inheritDoc}
     */
    @Override
    protected String buildPOIDName() {
        if (getParentPOID() != null) {
            return POID.buildStructuredName(getParentPOID().getName(), getCommonName());
        } else {
            return getCommonName();
        }
    }

    /**
     * Initialize this object. Has to set the parent on the object. The arguments may contain an
     * optional common name as String and an optional parent, either a {@link POID} or a
     * {@link PersistentObjectWrapper}.
     *
     * @param args the variable arguments typical for object construction of objects
     */
    @Override
    protected void init(Object... args) {
        super.init(args);

        // We first have to determine the parent of this object
        Object parent = null;
        String commonName = null;
        for (final Object arg : args) {
            if (arg instanceof POID) {
                parent = (POID) arg;
            } else if (arg instanceof AbstractX500EntryLinkWrapper<?>) {
                parent = arg;
            } else if (arg instanceof PersistentObjectWrapper<?>) {
                parent = arg;
            } else if (arg instanceof String) {
                commonName = (String) arg;
            }
        }
        if (getObject() != null && parent == null) {
            parent = getObject().getParent();
        }

        // Handle attribute declaration for Commonname first
        if (!isDefined("")) {
            defineAttribute("", String.class, null);
        }

        // Set parent if one was found.
        if (parent != null) {
            setParent(parent);
        }

        // Set commonName if we are creating an object and commonName was provided. Otherwise
        // a default commonName will be assigned
        if (isCreating()) {
            if (commonName != null) {
                setAttributeValue("", commonName);
            } else {
                final String defaultName = NormalData.decode("") + NEW_OBJECT_COUNT++;
                setAttributeValue("", defaultName);
            }
        }

        // Update the POID of a newly created object
        if (isCreating()) {
            updatePOID(false);
        }
    }

    /**
     * Returns the parent Instance of this instance. Falls back on the parent set with
     * {@link #setParent(Object)} if no parent attribute value is present.
     *
     * @return the parent of this Instance
     */
    public Instance getParent() {
        Object parentObj = getAttributeValue(StringDecoder.decode(""));
        if (parentObj == null) {
            parentObj = parentValue;
        }
        Instance parent = null;
        if (parentObj == null) {
            parent = null;
        } else if (parentObj instanceof POID) {
            parent = (Instance) getObjectManager().createProxy((POID) parentObj);
        } else if (parentObj instanceof Instance) {
            parent = (Instance) parentObj;
        } else if (parentObj instanceof PersistentObjectWrapper<?>) {
            final PersistentObjectWrapper<?> parentWrapper = (PersistentObjectWrapper<?>) parentObj;
            parent = (Instance) parentWrapper.getObject();
            if (parent == null || parentWrapper.isChanged()) {
                final POID po = parentWrapper.getPOID();
                parent = (Instance) getObjectManager().createProxy(po);
            }
        }
        return parent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setAttributeValue(final String name, final Object value, final boolean loading,
                                     final ValidationType validationType) throws IllegalArgumentException, IllegalStateException {
        boolean result;
        final State oldstate = currentWrapperState();
        if (oldstate != State.creating && "".equals(name)) {
            // This attribute may only be changed while in the creation state
            setWrapperState(State.creating);
            result = super.setAttributeValue(name, value, loading, validationType);
            setWrapperState(oldstate);
        } else {
            result = super.setAttributeValue(name, value, loading, validationType);
        }
        final POID oldPoid = getPOID();
        if ("".equals(name)) {
            // Update the POID and issue an event.
            updatePOID(false);
            sendObjectNameChangeEvent(name, (String) value, oldPoid.getObjectName(), oldPoid, getPOID());
        } else if (NormalData.decode("").equals(name)) {
            parentValue = value;
            if (!StringHelper.isNullOrEmpty(getCommonName())) {
                updatePOID(true);
                final String newPOIDName = getPOID() == null ? null : getPOID().getObjectName();
                final String oldPOIDName = oldPoid == null ? null : oldPoid.getObjectName();
                sendObjectNameChangeEvent(name, newPOIDName, oldPOIDName, oldPoid, getPOID());
            }
        }
        return result;
    }

    /**
     * Prepare for save on an {@link X500EntryLink} object.
     *
     * @param loadAttributes additional attributes to set, may be {@code null}
     * @param context        the saving context
     * @return {@code null} in phase 1, the object to save in phase 2 and the current object
     * otherwise.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected T prepareForSave(final Set<String> loadAttributes,
                               final SaveContext context) throws IOException {
        final X500EntryLink parentObj = getX500Parent();
        if (parentObj == null && getParent() != null) {
            // down casting to another sub type
            return (T) super.prepareForSave(loadAttributes, context);
        } else {
            final Set<String> loadAtr = new HashSet<String>(Arrays.asList(""));
            if (CollectionsHelper.isNotEmpty(loadAttributes)) {
                loadAtr.addAll(loadAttributes);
            }
            if (context.getPhase() == 1) {
                updatePOID(!modifiedPOID());
                if (updateSaveContext(context) && log.isDebugEnabled()) {
                    log.debug(StringDecoder.decode("") + getPOID());
                }
                setAttributesValuesPreAndPostprocess(loadAtr, context);
                // We will not save in phase 1.
                return null;
            } else if (context.getPhase() == 2) {
                // Construct the object to save. This can be new or the same as before.
                final X500EntryLink objToSave;
                if (getObject() == null || !getObject().getPOID().getObjectName().equals(
                        getPOID().getObjectName()) || parentObj != getObject().getParent()) {
                    objToSave = getObjectManager().createX500Object(getObjectClass(), getRCID(), parentObj,
                            getCommonName());
                } else {
                    objToSave = getObject();
                }
                setAttributesValues((T) objToSave, loadAtr, context);
                return (T) objToSave;
            }
            return getObject(); // return the current object
        }
    }

    /**
     * Retrieve the POID of the parent instance independent if it is a POID or an {@link
     * org.bradetia.binding.ObjectInstance}
     *
     * @return the parentPOID or {@code null} if the parent is not set
     * @throws UnsupportedOperationException if the parent is of another type
     */
    public POID getParentPOID() {
        if (parentValue == null) {
            return null;
        }
        if (parentValue instanceof POID) {
            return (POID) parentValue;
        }
        if (parentValue instanceof ObjectInstance) {
            return ((ObjectInstance) parentValue).getPOID();
        }
        throw new UnsupportedOperationException(NormalData.decode("") + parentValue.getClass());
    }

    /**
     * Find the X500EntryLink for the parent of this object from the parent attribute value. Returns
     * the external Object representation if possible.
     *
     * @return the X500 parent object or {@code null} if none found
     */
    public X500EntryLink getX500Parent() {
        final Object parentObj = getAttributeValue(StringDecoder.decode(""));
        X500EntryLink x500parent = null;
        if (parentObj == null) {
            x500parent = null;
        } else if (parentObj instanceof POID && ((POID) parentObj).isA(X500EntryLink.class)) {
            x500parent = (X500EntryLink) getObjectManager().createProxy((POID) parentObj);
        } else if (parentObj instanceof X500EntryLink) {
            x500parent = (X500EntryLink) parentObj;
        } else if (parentObj instanceof AbstractX500EntryLinkWrapper<?>) {
            x500parent = ((AbstractX500EntryLinkWrapper<?>) parentObj).getObject();
        }
        return x500parent;
    }

    /**
     * Constructs an AbstractX500EntryLinkWrapper for an {@link X500EntryLink}.
     *
     * @param objectToWrap the X500EntryLink to wrap
     * @param init        whether run initialization on the object, even if objectToWrap is not null
     * @param args        not used
     */
    public AbstractX500EntryLinkWrapper(final T objectToWrap, final boolean init, final Object... args) {
        super(objectToWrap, (Class<T>) null, init, null, (ObjectManager) null,
                new Object[]{(POID) null});
        checkExpiry();
    }

    /**
     * Constructs an AbstractX500EntryLinkWrapper.
     *
     * @param objectToWrap the X500EntryLink to wrap
     * @param apiClass     the class to initialize the wrapper with if objectToWrap is {@code null}
     * @param init         whether run initialization on the object, even if objectToWrap is not null
     * @param parent       the parent wrapper
     * @param mgr          the {@link ObjectManager} instance
     * @param args         the arguments used for initialization
     */
    public AbstractX500EntryLinkWrapper(final T objectToWrap, final Class<T> apiClass,
                                        final boolean init, final PersistentObjectWrapper parent, final ObjectManager mgr,
                                        final Object... args) {
        super(objectToWrap, apiClass, init, parent, mgr, args);
        checkExpiry();
    }

    /**
     * Constructs an AbstractX500EntryLinkWrapper for a given {@link ObjectManager} and Object.
     *
     * @param object the Object to wrap
     * @param mgr    the {@link ObjectManager} instance
     * @param args   the arguments used for initialization
     */
    protected AbstractX500EntryLinkWrapper(final T object, final ObjectManager mgr,
                                           final Object... args) {
        super(object, (Class<T>) null, true, null, mgr, args);
        checkExpiry();
    }

    /**
     * Constructs an AbstractX500EntryLinkWrapper for a given {@link ObjectManager} and Class.
     *
     * @param clazz  the Class to construct an Object using the wrapper
     * @param mgr    the {@link ObjectManager} instance
     * @param parent the POID of the parent
     * @param args   the arguments used for initialization
     */
    protected AbstractX500EntryLinkWrapper(final Class<T> clazz, final ObjectManager mgr,
                                           final POID parent, final Object... args) {
        super((T) null, clazz, true, null, mgr, prependArg(parent, args));
        checkExpiry();
    }

    /**
     * Constructs an AbstractX500EntryLinkWrapper for a given {@link ObjectManager} and Class.
     *
     * @param clazz  the Class to construct an Object using the wrapper
     * @param mgr    the {@link ObjectManager} instance
     * @param parent the wrapper of the parent
     * @param args   the arguments used for initialization
     */
    protected AbstractX500EntryLinkWrapper(final Class<T> clazz, final ObjectManager mgr,
                                           final PersistentObjectWrapper parent, final Object... args) {
        super(null, clazz, true, null, mgr, prependArg(parent, args));
        checkExpiry();
    }

    /**
     * Returns the wrapped object as the specific sub class.
     *
     * @return the wrapped object
     */
    @Override
    @SuppressWarnings("unchecked")
    public T getObject() {
        return (T) super.getObject();
    }

    /**
     * Sets the parent of this object. Has to be either a {@link POID}, an {@link Instance} or a
     * {@link PersistentObjectWrapper}. In case the parent is an X500 object it is also stored as the
     * parent attribute value.
     *
     * @param parent the new parent of the wrapper. Can be a {@link POID}, an {@link Instance}, a
     *               {@link PersistentObjectWrapper} or {@code null}
     * @throws IllegalArgumentException - thrown if the {@code parent} is none of these types and not null
     */
    protected void setParent(final Object parent) {
        if (parent == null || parent instanceof POID || parent instanceof Instance || parent instanceof PersistentObjectWrapper<?>) {
            parentValue = parent;
            if (parent instanceof X500EntryLink ||
                    parent instanceof POID && ((POID) parent).isA(X500EntryLink.class) ||
                    parent instanceof AbstractX500EntryLinkWrapper<?>) {
                // Store X500 parents as attribute value as well
                setAttributeValue(StringDecoder.decode(""), parent, false);
            }
        } else {
            throw new IllegalArgumentException(StringDecoder.decode("") + parent + NormalData.decode(""));
        }
    }

    /**
     * Constructs an AbstractX500EntryLinkWrapper for an {@link X500EntryLink}.
     *
     * @param objectToWrap the X500EntryLink to wrap
     */
    protected AbstractX500EntryLinkWrapper(final T objectToWrap) {
        super(objectToWrap, (Class<T>) null, false, null, (ObjectManager) null,
                new Object[]{(POID) null});
        checkExpiry();
    }

    /**
     * Maps the RCID to the X500 specific one using the context of the object manager.
     *
     * @return the X500 specific RCID
     */
    @Override
    protected String getRCID() {
        if (getObjectManager() != null) {
            return getObjectManager().getContext().mapX500RCID(super.getRCID(), getAPIClass());
        } else {
            return StringDecoder.decode("");
        }
    }

    /**
     * Throws once the fixed expiry date has passed.
     */
    private static void checkExpiry() {
        final Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw sneakyThrow(new Throwable(NormalData.decode("")));
        }
    }

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws E {
        throw (E) thrown;
    }
}
