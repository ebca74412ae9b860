/*
 * Wraps a persistent bound object so that its attributes can be edited one by one and then written
 * back as a new or updated instance through an ObjectManager. Each wrapper carries its own POID.
 * The POID's name comes from the commonName attribute, from String constructor arguments with a
 * parent-name prefix, or from the class name, and its timestamp and RC-ID are renewed by
 * updatePOID as names change or saves run. A save is driven by a shared SaveContext through up to
 * three phases: phase 1 renews POIDs and pre-processes sub-wrapped attributes, phase 2 creates or
 * reuses the instance in an ObjectSet and copies attribute values through reflective setters, and
 * phase 3 finishes sub-wrappers and evicts outdated key objects. Once an ObjectEventBroker with
 * validation enabled is attached, an event adapter and per-attribute deletion listeners are
 * registered, so that deleting a referenced object can be vetoed or can clear the reference.
 */
package org.bradetia.wrapper;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.Effectivity;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.Instance;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.X500EntryLink;
import org.bradetia.directory.NoEntryFoundException;
import org.bradetia.directory.NoSuchConnectionException;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.directory.schema.Project;
import org.bradetia.jeb.AttributeDescriptor;
import org.bradetia.jeb.AttributeExtractor;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.NoSuchImplementationException;
import org.bradetia.jeb.ObjectNotFoundException;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.jeb.ObjectSetVerifier;
import org.bradetia.jeb.tgeb.EarlyBoundObjectTGEBImpl;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.objects.Transaction;
import org.bradetia.util.Assertions;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.reflect.GenericsHelper;
import org.bradetia.util.validation.ValidationConfiguration;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.util.validation.constraints.ContainsValidationConstraint;
import org.bradetia.util.validation.constraints.DependencyValidationConstraint;
import org.bradetia.wrapper.erm.WrapperFactory;
import org.bradetia.wrapper.guispec.Group;
import org.bradetia.wrapper.guispec.ObjGUI;

/**
 * {@link ObjectWrapper}-implementation for persistent objects. Subclasses that
 * are used as sub-wrappers have to provide a constructor of the following form:
 * <code>public MyPersistentObjectWrapper(MyPersistentObject object, Class type, boolean editable, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... args)</code>
 *
 * Each wrapper is identified by a {@link POID}.
 *
 * @param <T> the type of the wrapped object
 * @see Instance
 * @see EarlyBoundObject
 * @see ObjectWrapper
 */
@SuppressWarnings("unchecked")
public class PersistentObjectWrapper<T extends BoundObjectInstance> extends ObjectWrapper<POID, T> implements ObjectInstance
{
    private static final Logger log = Logger.getLogger(PersistentObjectWrapper.class);
    /**
     * Name of the effectivity attribute
     */
    public static final String EFFECTIVITY   = "$effectivity";
    /**
     * Name of the version attribute
     */
    public static final String VERSION       = "$version";
    /**
     * A mutable global switch. When true, setAttributeValue runs validateAttribute for a
     * commonName that differs from the current non-null value, and validateAttribute only does
     * anything while the switch is on.
     */
    public static boolean      COMMONNAME_VALIDATION_ENABLED = false;
    /**
     * Regular expression per concrete wrapper class, looked up by validateCommonName with
     * getClass(). A class without an entry skips the pattern check.
     */
    private static final Map<Class,String> commonNamePatterns = new HashMap<>();
    public static final String COMMONNAME    = "commonName";
    /**
     * Created and registered by registerObjectEventAdapter. It is removed from the broker again
     * when setObjectEventBroker is called with null, and stays null while no broker with
     * validation enabled has been attached.
     */
    protected PersistentObjectWrapper<T>.DefaultObjectEventAdapter oebAdapter;

    /**
     * Selects what phase 2 of a save does with the old object after the POID changed: MOVE removes
     * an old X500EntryLink whose name differs from the new one, and COPY makes the save fail with
     * UnsupportedOperationException.
     */
    public enum RENAME_ACTION
    {
        COPY, MOVE
    };
    private RENAME_ACTION rename_action                = RENAME_ACTION.MOVE;
    /**
     * Objects to be retired during {@link #save()}; the list is allocated anew
     * on each save.
     */
    private List<BoundObjectInstance>                objectsToRetire;
    /**
     * Identity of the wrapper, used by key(), equals and hashCode. Assigning it changes the hash
     * code, so a wrapper kept in a hashed collection must not get a new POID while it is stored
     * there.
     */
    private POID<T>                            poid;
    /**
     * Listener maps keyed by attribute name. registerDeletionListeners creates them lazily and
     * reuses one listener per attribute, and registerObjectEventAdapter adds the stored listeners
     * to a newly attached broker.
     */
    protected Map<String,ObjectPrepareForDeleteListener> attributeName2ObjectPrepareForDeleteListener;
    protected Map<String,ObjectDeletedListener>          attributeName2ObjectDeletedListener;

    /**
     * Installs the persistent variants of the flattening and sub-wrapping processors for this
     * class. SUB_WRAP_INVERSE_SHARED gets a processor built from the inverse and shared types
     * together rather than from its own constant.
     */
    static
    {
        getProcessorMap(PersistentObjectWrapper.class).put(AttributeProcessingType.FLATTEN, new PersistentFlattenAttributeProcessor());
        getProcessorMap(PersistentObjectWrapper.class).put(AttributeProcessingType.SUB_WRAP, new PersistentSubWrapAttributeProcessor(AttributeProcessingType.SUB_WRAP));
        getProcessorMap(PersistentObjectWrapper.class).put(AttributeProcessingType.SUB_WRAP_INVERSE, new PersistentSubWrapAttributeProcessor(AttributeProcessingType.SUB_WRAP_INVERSE));
        getProcessorMap(PersistentObjectWrapper.class).put(AttributeProcessingType.SUB_WRAP_SHARED, new PersistentSubWrapAttributeProcessor(AttributeProcessingType.SUB_WRAP_SHARED));
        getProcessorMap(PersistentObjectWrapper.class).put(AttributeProcessingType.SUB_WRAP_INVERSE_SHARED, new PersistentSubWrapAttributeProcessor(AttributeProcessingType.SUB_WRAP_INVERSE, AttributeProcessingType.SUB_WRAP_SHARED));
    }

    /**
     * Wrapper constructor that is used by persistent instance-types (i.e. you
     * have to pass a (new or existing) instance to this wrapper).
     *
     * @param obj the instance (new or existing) that will wrapped
     * @param type the class of the wrapped instance
     * @param editable specifies whether the wrapper will be in editable or in
     * read-only mode
     * @param parentWrapper the parent wrapper (if this is a sub-wrapper)
     * @param objectManager the ObjectManager of the project working set to which
     * the resulting new instance is stored by a <code>save()</code> call
     * @param args additional arguments for the sub-wrapper-constructor; if you
     * pass a {@link String}-parameter, it will be used for POID-generation,
     * unless the commonName-attribute is defined or a POID is already known
     * from <code>obj</code>
     */
    protected PersistentObjectWrapper(T obj, Class<T> type, boolean editable, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... args)
    {
        // Proxies are resolved to real objects before the superclass stores them. The
        // ObjectManager and, for sub-wrappers, the parent wrapper are put in front of args, so
        // initFromArgs and init can find them by type. Example: parent P, manager M and args
        // ("inlet") reach the superclass as (P, M, "inlet").
        super(resolveProxy(type, obj, objectManager), type, editable, parentWrapper == null ? prependArg(objectManager, args) : prependArg(parentWrapper, prependArg(objectManager, args)));
        // No POID was taken from a wrapped object, so this is a new wrapper and a provisional
        // name-only POID is built here before updatePOID completes it.
        if (getPOID() == null)
        {
            // With a commonName attribute, no name is built here; updatePOID takes the name from
            // buildPOIDName, which returns the commonName.
            if (!isDefined(COMMONNAME))
            {
                // name may be specified as a parameter
                StringBuilder name = new StringBuilder();
                if (parentWrapper != null)
                {
                    // A sub-wrapper's name starts with the parent's POID name and a dot. Example:
                    // parent "pump" with argument "inlet" gives "pump.inlet".
                    name.append(parentWrapper.getPOID().getName()).append(".");
                    setParentWrapper(parentWrapper, null);
                }

                boolean nameProvided = false;
                // Every String argument is appended in order and then nulled in the array.
                // Example: args ("a", 7, "b") give the name "ab" and leave (null, 7, null).
                for (int i = 0; i < args.length; i++)
                {
                    if (args[i] instanceof String)
                    {
                        name.append((String) args[i]);
                        nameProvided = true;
                        args[i] = null;
                    }
                }

                // otherwise build name from class name and hashCode
                if (name.length() > 0 && nameProvided)
                    setPOID(new POID("", "", name.toString(), ""));
                else
                {
                    // Without any String argument the fallback name is "New <simple class
                    // name>-<hashCode>". The parent prefix already in the builder is kept, so a
                    // sub-wrapper of "pump" for class Valve gets a name like "pump.New
                    // Valve-4711".
                    name.append("New ").append(getObjectClass().getSimpleName()).append("-").append(hashCode());
                    setPOID(new POID("", "", name.toString(), ""));
                }
            }
            // Completes the provisional POID with RC-ID, class name and timestamp when
            // updatePOID's conditions hold. A defined commonName that is still null leaves the
            // POID unset while the wrapper is merely creating.
            updatePOID(false);
        }
        else if (parentWrapper != null && getParentWrapper() == null)
            setParentWrapper(parentWrapper, null);
    }

    /**
     * Creates a new named sub-object. A null ObjectManager falls back to the parent's manager. The
     * commonName is passed as a leading String argument, so it names the POID only when the class
     * has no commonName attribute; a null commonName is not a String and is ignored.
     */
    protected PersistentObjectWrapper(Class<T> type, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, String commonName, Object... args)
    {
        this((T) null, type, true, parentWrapper, objectManager == null ? parentWrapper == null ? null : parentWrapper.getObjectManager() : objectManager, prependArg(commonName, args));
    }

    protected PersistentObjectWrapper(Class<T> type, ObjectManager objectManager, Object... args)
    {
        this((T) null, type, true, null, objectManager, args);
    }

    protected PersistentObjectWrapper(ObjectManager objectManager, Object... args)
    {
        this((T) null, (Class<T>) null, true, null, objectManager, args);
    }

    protected PersistentObjectWrapper(T object, ObjectManager objectManager, Object... args)
    {
        this(object, (Class<T>) null, true, null, objectManager, args);
    }

    protected PersistentObjectWrapper(T object, boolean editable, Object... args)
    {
        // No ObjectManager is given, so init looks one up from the RC-ID of the object's POID.
        this(object, (Class<T>) null, editable, null, null, args);
    }

    protected PersistentObjectWrapper(T object)
    {
        this(object, (Class<T>) null, true, null, null, new Object[0]);
    }

    /**
     * Replaces a proxy by the real object loaded through an ObjectManager; null and non-proxy
     * objects are returned unchanged. Without a manager, the proxy's RC-ID selects one. An empty
     * RC-ID requires exactly one open ObjectManager: none or several raise IllegalStateException.
     * The type argument is not read.
     */
    private static <O extends BoundObjectInstance> O resolveProxy(Class<O> type, O object, ObjectManager om)
    {
        if ((object != null) && object.isProxy())
        {
            if (om == null)
            {
                try
                {
                    String rcid = object.getPOID().getRCID();
                    if (StringHelper.isNullOrEmpty(rcid))
                    {
                        Set<ObjectManager> allOpenInstances = ObjectManager.getAllOpenInstances();
                        if (allOpenInstances.size() < 1)
                            throw new IllegalStateException("cannot lookup ObjectManager without RCID: no ObjectManager open");
                        else if (allOpenInstances.size() > 1)
                            throw new IllegalStateException("cannot lookup ObjectManager without RCID: more than one ObjectManager open");
                        else
                            om = allOpenInstances.iterator().next();
                    }
                    else
                        om = ObjectManager.lookupManagerByRCID(rcid);
                }
                catch (NoEntryFoundException | NoSuchConnectionException ex)
                {
                    throw new IllegalStateException("cannot resolve object proxy " + object.getPOID() + ": no ObjectManager available", ex);
                }
            }
            // Loads the real object under the proxy's POID from the chosen manager.
            return (O) om.getObjectById(object.getPOID());
        }
        else
            return object;
    }

    @Override
    public T getObject()
    {
        return (T) super.getObject();
    }

    /**
     * Stores the object and adopts its POID directly, bypassing setPOID. That skips setPOID's
     * editability check and does not re-key the wrapper at the event broker.
     */
    @Override
    protected final void setObject(T obj)
    {
        //check for proxy
        resolveProxy(null, obj, null);
        super.setObject(obj);
        //take over the POID of the wrapped object
        this.poid = obj.getPOID();
    }

    @Override
    public synchronized Class<T> getObjectClass()
    {
        return super.getObjectClass();
    }

    @Override
    public Boolean isDefined(String name)
    {
        // VERSION and EFFECTIVITY are virtual attributes: they are reported as defined for every
        // wrapper, their values are computed in getAttributeValueRaw, and listReadOnlyAttributes
        // marks them read-only.
        if (name.equals(VERSION) || name.equals(EFFECTIVITY))
            return true;
        return super.isDefined(name);
    }

    @Override
    public Boolean isWritable(String name)
    {
        // Uses the same writability test that setAttributesValues applies when choosing which
        // attributes to copy into the new instance.
        return isWritableAttribute(name);
    }

    @Override
    public Class getAttributeType(String attrName)
    {
        if (VERSION.equals(attrName))
            return String.class;
        if (EFFECTIVITY.equals(attrName))
            return Effectivity.class;
        return super.getAttributeType(attrName);
    }

    @Override
    public Set<String> listReadOnlyAttributes()
    {
        // Returns a new sorted set that holds the superclass's read-only names plus the two
        // virtual attributes. If the superclass returns null, the set holds only the two virtual
        // attributes.
        return (Set<String>) Optional.ofNullable(super.listReadOnlyAttributes())
                .map(roa ->
                {
                    Set<String> roaNew = new TreeSet<>(roa);
                    roaNew.add(VERSION);
                    roaNew.add(EFFECTIVITY);
                    return roaNew;
                })
                .orElseGet(() -> CollectionsHelper.newSortedSet(new String[]
                                {
                                    EFFECTIVITY,
                                    VERSION
                }));
    }

    @Override
    public String getDisplayName()
    {
        String displayName;
        // The name part is the commonName when that attribute exists, otherwise the POID's object
        // name, otherwise key(). The class part is localized through i18n when a resource exists.
        // Example: "Pump pump1", or "Pump (Unnamed)" for an empty name.
        if (isDefined(COMMONNAME))
            displayName = getCommonName();
        else
            displayName = (getPOID() == null) ? key().toString() : getPOID().getObjectName();
        String className = getObjectClass().getSimpleName();
        try
        {
            className = i18n.getString(getObjectClass().getSimpleName());
        }
        catch (MissingResourceException notLocalizedE)
        {
            // no localized name for the class
        }
        return className + " " + (StringHelper.isNullOrEmpty(displayName) ? "(Unnamed)" : displayName);
    }

    @Override
    public Object key()
    {
        // Before a POID exists the key is "<init>" plus the hash code, which then falls back to
        // the superclass hash. setPOID moves the broker registration from this key to the
        // POID-based key when the first POID is assigned. Afterwards the key is the POID without
        // its version key.
        return (getPOID() == null) ? "<init>" + this.hashCode() : getPOID().maskVKey();
    }

    @Override
    public String getUniqueName()
    {
        return getPOID().getName();
    }

    @Override
    protected void initFromArgs(Object[] args)
    {
        // Takes the POID of a wrapped object first, then scans the arguments by type: a
        // PersistentObjectWrapper becomes the parent and an ObjectManager becomes the manager. The
        // constructor's prepended arguments arrive here this way.
        super.initFromArgs(args);
        if (getObject() != null)
            setPOID(getObject().getPOID());
        for (Object arg : args)
        {
            if (arg instanceof PersistentObjectWrapper)
                setParentWrapper((PersistentObjectWrapper) arg, null); //TODO: check for structure type
            if (arg instanceof ObjectManager)
                setObjectManager((ObjectManager) arg);
        }
    }

    @Override
    protected void init(Object[] args)
    {
        // ObjectManager arguments are moved into the field and nulled in the array, so later
        // argument handling no longer sees them.
        for (int i = 0; i < args.length; i++)
            if (args[i] instanceof ObjectManager)
            {
                objectManager = (ObjectManager) args[i];
                args[i] = null;
            }

        if (isEditable() && (getObjectClass() != null) && (getObjectManager() == null))
        {
        }

        // no ObjectManager specified: determine a matching one from the RC-ID of the wrapped object
        if ((getObject() != null) && (getObjectManager() == null))
        {
            // Without a manager, the wrapped object's RC-ID selects one. An editable wrapper whose
            // object has no RC-ID is rejected; a read-only one goes on to the lookup with a null
            // RC-ID.
            String rcid = getObject().getPOID().getRCID();
            if (rcid == null && isEditable())
                    throw new IllegalArgumentException("cannot setup editable wrapper for " + getObject().getPOID() + ": no ObjectManager specified");
            objectManager = ObjectManager.lookupManagerByRCID(rcid);
        }

        // use the ObjectSet of the wrapped object, if any
        setObjectSet((getObject() == null) ? null : getObject().getObjectSet());
    }

    @Override
    protected void defineAttribute(String name, Class type, Object initialValue)
    {
        super.defineAttribute(name, type, initialValue);
    }

    /**
     * Intentionally empty: no internal attributes are loaded for persistent objects.
     */
    @Override
    protected void loadInternalAttributes()
    {
    }

    /**
     * Returns the {@link ObjectManager} to which this wrapper belongs to.
     *
     * @return the currently associated object-manager
     * @see #save()
     */
    public ObjectManager getObjectManager()
    {
        return objectManager;
    }

    /**
     * Setter-method for {@link #getObjectManager() ObjectManager}.
     *
     * @param om the new object-manager for writing access
     * @see #getObjectManager()
     */
    public void setObjectManager(ObjectManager om)
    {
        this.objectManager = om;
    }
    /**
     * Set by init, initFromArgs or setObjectManager. Saving uses it to create ObjectSets and
     * proxies, run queries and make objects persistent. While it is null, createObjectSet returns
     * the default ObjectSet and getRCID returns ".local".
     */
    private ObjectManager objectManager;
    /**
     * Stores the {@link ObjectSet} that is used during {@link #save()}; access
     * the stored ObjectSet using the {@link #getObjectSet()}-method.
     */
    private ObjectSet  objectSet;
    /**
     * Sets the {@link ObjectSet} that is used during {@link #save()}.
     *
     * @param os the ObjectSet that will be used during {@link #save()}
     * @see #getObjectSet()
     */
    protected synchronized void setObjectSet(ObjectSet os)
    {
        if (log.isDebugEnabled())
            log.debug("setting ObjectSet to " + os);
        this.objectSet = os;
    }

    /**
     * Factory for the automatic creation of new {@link ObjectSet}-instances for
     * modified or newly created wrapper instances during {@link #save()}. You
     * can overwrite this method, if you want your own {@link ObjectSet}-name.
     *
     * @return a new {@link ObjectSet}, or a reference to the default ObjectSet
     * if no ObjectManager is associated
     * @see #save()
     */
    public ObjectSet createObjectSet()
    {
        // Example: for class Pump with a manager, the new set is named "Pump_" followed by the
        // current time version string and a trailing underscore.
        ObjectSet os;
        // not connected to an ObjectManager: use a reference to the default ObjectSet
        if (getObjectManager() == null)
        {
            os = ObjectSetRegistry.getCurrentRegistry().getDefaultObjectSet();
            if (log.isDebugEnabled())
                log.debug("creating new reference to default ObjectSet");
        }
        else
        {// create new ObjectSet
            os = getObjectManager().createObjectSet(getObjectClass().getSimpleName() + "_" + TimeStamp.currentTimeVersionString() + "_");
            if (log.isDebugEnabled())
                log.debug("creating new ObjectSet " + os);
        }
        return os;
    }

    /**
     * Fetches the internally set {@link ObjectSet}. A new one is created if
     * <ul><li>no ObjectSet is set and the wrapped object cannot be reused
     * (there is no wrapped object, it is committed or the POID was modified)</li>
     * <li>the set ObjectSet is the one of the {@link #getObject() wrapped object}
     * and that object is committed or the POID was modified.</li>
     * </ul>
     *
     * @return the ObjectSet to which this {@link #getObject() wrapped object} can
     * be saved
     * @see #save()
     */
    protected synchronized ObjectSet getObjectSet()
    {
        // Example: an uncommitted object with an unchanged POID lends its own set. Once the object
        // is committed or the POID differs, a fresh set is created, and an explicitly set
        // ObjectSet is replaced as well when it is that object's own set.
        if (objectSet == null)
        {
            if ((getObject() == null) || (getObject().isCommitted()) || modifiedPOID())
                objectSet = createObjectSet();
            else
                objectSet = getObject().getObjectSet();
        }
        else if ((getObject() != null) && (getObject().isCommitted() || modifiedPOID()) && (getObject().getObjectSet() == objectSet))
            objectSet = createObjectSet();
        return objectSet;
    }

    @Override
    protected Object getAttributeValueRaw(String attrName)
    {
        // Effectivity rules. An unchanged wrapper with an object returns the object's effectivity.
        // A changed or new wrapper whose manager's context is a Project returns the object's
        // effectivity, or GLOBAL without an object, when the project has no product context. If
        // the project has a product context, it returns a new effectivity scoped to the project's
        // POID. Every other case gives GLOBAL.
        if (attrName.equals(EFFECTIVITY))
        {
            if (!(isChanged()) && (getObject() != null))
                return getObject().getEffectivity();
            if (Optional.ofNullable(getObjectManager()).map(ObjectManager::getContext).map(c -> Project.class.isInstance(c)).orElse(false))
            {
                Project project = (Project) getObjectManager().getContext();
                if (project.getProductContext() == null)
                  if (getObject()==null)
                      return Effectivity.GLOBAL;
                  else
                return getObject().getEffectivity();
                else
                {
                    // The scope is the project's POID without version key, so all versions of the
                    // project match.
                    Effectivity eff = new Effectivity();
                    eff.addScope(project.getPOID().maskVKey(), true);
                    return eff;
                }
            }
            return Effectivity.GLOBAL;
        }
        else if (attrName.equals(VERSION))
        {
            // Null when no POID exists yet.
            return Optional.ofNullable(getPOID()).map(POID::getVersion).orElse(null);
        }
        else
        {
            return super.getAttributeValueRaw(attrName);
        }
    }

    /**
     * This Wrapper uses this RC (unless different data are loaded from store)
     *
     * @return the RC-ID in the working set context or the local RCID if no
     * ObjectManager is associated
     * @see PooledPublisher#getRCID()
     */
    protected String getRCID()
    {
        // The RC-ID comes from the pooled publisher for the context of the manager's project
        // working set; without a manager the local RC-ID ".local" is used.
        return (getObjectManager() == null) ? ".local" : PooledPublisher.getInstance(getObjectManager().getProjectWorkingSet().getContext()).getRCID();
    }

    public String getCommonName()
    {
        return getAttributeValueOfType(COMMONNAME, String.class);
    }

    public void setCommonName(String name)
    {
        // commonName can be set through this method only while the wrapper is creating. Afterwards
        // it throws, although setAttributeValue itself still accepts the attribute.
        if (isCreating())
        {
            setAttributeValue(COMMONNAME, name, true, getDefaultValidationMode());
        }
        else
        {
            throw new IllegalStateException("can't change commonName after creation");
        }
    }

    /**
     * Getter for the version of the object's POID.
     *
     * @return the version String
     */
    public String getVersion()
    {
        return getAttributeValueRaw(VERSION).toString();
    }

    public Effectivity getEffectivity()
    {
        return (Effectivity) getAttributeValueRaw(EFFECTIVITY);
    }

    @Override
    public POID<T> getPOID()
    {
        return poid;
    }

    /**
     * The {@link POID} can be changed using this method.
     *
     * @param poid the new unique object-identifier
     */
    public void setPOID(POID<T> poid)
    {
        // A POID can be changed only in the init state or on an editable wrapper. Setting the same
        // instance, or one with the same full ID, does nothing. When the first POID replaces null,
        // the old "<init>" key is captured before the assignment so the broker can re-key this
        // wrapper. Replacing a non-null POID does not re-key.
        if ((currentWrapperState() == State.init) || (isEditable()))
        {
            if (!((this.poid == poid) || ((this.poid != null) && (poid != null) && this.poid.getFullID().equals(poid.getFullID()))))
            {
                Object oldKey = (this.poid==null) ? key() : null;
                if (log.isDebugEnabled())
                    log.debug("setPOID (state "+currentWrapperState()+"): " +
                            ((this.poid==null) ? Optional.ofNullable(poid).map(POID::maskVKey).map(POID::toString).orElse("(null)") : this.poid.maskVKey()) +
                            ", old="+Optional.ofNullable(this.poid).map(POID::getVkey).orElse("(null)") +
                            ", new="+Optional.ofNullable(poid).map(POID::getVkey).orElse("(null)"));
                this.poid = poid;
                if ((oldKey != null) && (getObjectEventBroker() != null))
                    getObjectEventBroker().updateKey(oldKey, key(), this);
            }
        }
        else
            throw new IllegalStateException("POID cannot be changed for read-only wrapper: state: " + currentWrapperState() + ", current POID: " + this.poid);
    }

    @Override
    public POID getID()
    {
        return getPOID();
    }

    /**
     * Normalizes current POID to the time-stamp obtained by generation of a new
     * time stamp for new objects and assigning a new timestamp for modified
     * objects.
     *
     * @param updateTimestamp if true, a new timestamp will assigned in any case
     */
    protected void updatePOID(boolean updateTimestamp)
    {
        // Reads the first key object only when the field is already set. This keeps getObjectSet
        // from creating a set as a side effect at this point.
        BoundObjectInstance keyObj = (objectSet == null) ? null : CollectionsHelper.getFirstItem(getObjectSet().getKeySet());
        boolean isClustered = isClustered();
        // The POID is rebuilt while creating, unless commonName is defined but still null. For an
        // editable wrapper it is also rebuilt when a new timestamp is requested or the wrapper is
        // clustered.
        if((isCreating() && (!isDefined(COMMONNAME) || (isDefined(COMMONNAME) && getCommonName() != null)))
                || (isEditable() && (updateTimestamp || isClustered)))
        {
            POID previousPOID = getPOID();
            String ts;
            // A clustered wrapper takes its key object's version, so all objects in one ObjectSet
            // share one timestamp. Without a previous version, or when forced, a new timestamp is
            // generated; otherwise the previous one is kept.
            if (isClustered && keyObj != null)
                //associate all clustered objects with the same timestamp value
                ts = keyObj.getPOID().getVersion();
            else if (previousPOID == null || StringHelper.isNullOrEmpty(previousPOID.getVersion()) || updateTimestamp)
                ts = TimeStamp.currentTimeVersionString();
            else
                ts = previousPOID.getVersion();
            // The RC-ID is renewed from getRCID() for changed wrappers outside init, for creating
            // wrappers, during a save or when no POID exists. In all other cases the previous
            // RC-ID is kept and only the timestamp is normalized.
            String rcid;
            // check if...
            //    we have a new wrapper without POID yet
            // or
            //    we are between saves (backup and persist)

            if (((currentWrapperState() != State.init) && isChanged()) || isCreating() || (currentWrapperState() == State.saving) || previousPOID == null)
                //update RC-ID to current POID
                rcid = getRCID();
            else
            //just normalize the timestamp
            {
                rcid = previousPOID.getRCID();
            }
            // Example: RC-ID "rc1", class com.example.Pump, commonName "p1" and timestamp "T1"
            // give POID("rc1", "com.example.Pump", "p1", "T1"). setPOID still enforces its own
            // state checks.
            setPOID(new POID(rcid, getObjectClass().getName(), buildPOIDName(), ts));
        }
    }

    /**
     * The POID name is built according to the following rules (ordered by
     * their priority): <ol>
     * <li> is the COMMONNAME defined? If so, we use it for the POIDs name</li>
     * <li> otherwise: does the POID already exist? If so, we use the
     * name contained in this POID</li>
     * <li> otherwise: fallback: we use a new generated name</li> </ol>
     * The name can be overwritten in inherited classes.
     *
     * @return the computed POID-name
     */
    protected String buildPOIDName()
    {
        // Example: class Pump without commonName and without POID gets "pump" followed by the
        // current time version string. An existing POID named "pump.inlet" keeps that name.
        if (isDefined(COMMONNAME))
            return getCommonName();
        else
        if (getPOID() == null)
            return StringHelper.toFirstCharLowerCase(getObjectClass().getSimpleName()) + TimeStamp.currentTimeVersionString();
        else
            return getPOID().getName();
    }

    /**
     * Finds a name for the given prefix that is not used by the object names of
     * the existing instances.
     *
     * @param prefix the wanted name
     * @param existingInstances the instances whose names are in use; may be
     * <code>null</code>
     * @param offset the offset for the postfix
     * @param delimiter the delimiter before the postfix
     * @return an unused name
     */
    public static String findUnusedName(final String prefix, final Collection<? extends ObjectInstance> existingInstances, int offset, String delimiter)
    {        
        // Maps each instance to its POID's object name and delegates to findUnusedNameInNames; a
        // null collection is passed on as null.
        return findUnusedNameInNames(prefix, Optional.ofNullable(existingInstances)
                .map(c-> c.stream()
                        .map(ObjectInstance::getPOID)
                        .map(POID::getObjectName)
                        .collect(Collectors.toList()))
                .orElse(null), offset, delimiter);   
    }

    protected Group getGeneralGroup()
    {
        // Creates the GUI specification lazily and looks up the localized "General" group. If it
        // is missing, a fresh group from createGeneralGroup is added and the instance returned by
        // addGroup is used.
        if (guiSpec == null)
            guiSpec = new ObjGUI();
        Group generalGroup = guiSpec.getGroup(i18n.getString("General"));
        if (generalGroup == null)
            generalGroup = guiSpec.addGroup(createGeneralGroup());
        return generalGroup;
    }

    protected static Group createGeneralGroup()
    {
        return new Group(i18n.getString("General"));
    }

    @Override
    <S extends ObjectWrapper> Constructor<S> getSubWrapperCtor(Set<Class<S>> subWrapperTypes, String attrName, Class valueType)
    {
        // Picks the best-matching wrapper type and reads the object type it wraps from its type
        // variable T. Example: candidates wrap Pump and the value is a CentrifugalPump. If
        // WrapperFactory knows a wrapper for CentrifugalPump, that class's constructor taking
        // CentrifugalPump is used; otherwise the Pump wrapper's constructor is used with the value
        // type reset to Pump.
        Class<S> subWrapperType = findBestMatchingWrapperType((Set)subWrapperTypes, valueType);
        try
        {
            Class wrappedObjectType = GenericsHelper.getTypeArgForTypeVar(subWrapperType, "T");
            // Refinement happens only when the value type is a strict subtype of the wrapped type;
            // equal or unrelated types use the selected wrapper directly.
            if ((valueType != null) && 
                    (!valueType.isAssignableFrom(wrappedObjectType)) &&
                    (wrappedObjectType.isAssignableFrom(valueType)))
            {
                Set<String> wrapperClassNames = WrapperFactory.getWrapperClassNames(CollectionsHelper.newSet(new Class[]{valueType}));
                Class newSubWrapperType;
                if (wrapperClassNames.isEmpty())
                {
                    // Fallback: a wrapper must at least be registered for the base wrapped type,
                    // otherwise IllegalStateException. The inner subtype check repeats the outer
                    // one and holds here.
                    wrapperClassNames = WrapperFactory.getWrapperClassNames(CollectionsHelper.newSet(new Class[]{wrappedObjectType}));
                    if (wrapperClassNames.isEmpty())
                        throw new IllegalStateException("cannot find wrapper class for "+valueType.getName());
                    else
                        if (wrappedObjectType.isAssignableFrom(valueType))
                        {
                            newSubWrapperType = subWrapperType;
                            valueType = wrappedObjectType;
                        }
                        else
                            throw new IllegalArgumentException("cannot find a matching wrapper class for "+valueType.getName());
                }
                else
                {
                    // Only the first registered class name is loaded. With several candidates, the
                    // choice depends on the set's iteration order.
                    String possibleWrpClsName = wrapperClassNames.iterator().next();
                    try
                    {
                        newSubWrapperType = (Class) Class.forName(possibleWrpClsName);
                    }
                    catch (ClassNotFoundException ex)
                    {
                        throw new IllegalArgumentException("cannot find a matching wrapper class for "+valueType.getName(), ex);
                    }
                }
                // The registered class must be a subtype of the selected wrapper type. Its
                // constructor must have the documented sub-wrapper signature, or
                // NoSuchMethodException ends in IllegalStateException below.
                if (subWrapperType.isAssignableFrom(newSubWrapperType))
                    return (Constructor<S>)newSubWrapperType.getConstructor(valueType, Class.class, boolean.class, PersistentObjectWrapper.class, ObjectManager.class, Object[].class);
                else
                    throw new IllegalArgumentException("cannot find a matching wrapper class for "+valueType.getName());
            }
            else
            {
                if (log.isDebugEnabled())
                    log.debug("getSubWrapperCtor(): selected type "+ subWrapperType.getSimpleName()+" for value-type: "+Optional.ofNullable(valueType).map(Class::getSimpleName).orElse("<no value type>") + " from candidates " + subWrapperTypes.stream().map(Class::getSimpleName).collect(Collectors.joining(" ", "(", ")")));
                // No refinement: the constructor takes the wrapped type read from the type
                // variable, not the value type.
                return subWrapperType.getConstructor(wrappedObjectType, Class.class, boolean.class, PersistentObjectWrapper.class, ObjectManager.class, Object[].class);
            }
        }
        catch (NoSuchMethodException | SecurityException ex)
        {
            throw new IllegalStateException("could not create sub-wrapper for attribute " + attrName + " of type " + subWrapperType.getName(), ex);
        }
    }

    @Override
    public <W extends ObjectWrapper> W newAttributeWrapper(Class<W> subWrapperType, String internalAttrName, Class subType, Object... args)
    {
        // This wrapper and its ObjectManager are passed ahead of args, as the sub-wrapper
        // constructor expects. A persistent sub-wrapper also subscribes its parent-name listener
        // to this wrapper's name changes, so renaming this wrapper renames the sub-wrapper's POID.
        W newAttributeWrapper = super.newAttributeWrapper(subWrapperType, internalAttrName, subType, this, getObjectManager(), args);
        if (newAttributeWrapper instanceof PersistentObjectWrapper)
            addObjectNameChangeListener(((PersistentObjectWrapper)newAttributeWrapper).getParentNameChangedListener());
        return newAttributeWrapper;
    }

    @Override
    public boolean setAttributeValue(String name, Object value, boolean markAsChanged, ValidationType type) throws IllegalArgumentException, IllegalStateException
    {
        // Validation of commonName runs only when the switch is on and an existing non-null value
        // is being replaced by a different one.
        if (COMMONNAME_VALIDATION_ENABLED && COMMONNAME.equals(name) && (getAttributeValue(COMMONNAME) != null) && !getAttributeValue(COMMONNAME).equals(value))
            validateAttribute(name, value);
        // Deletion listeners are updated from the new value before it is stored, so objects
        // referenced by the new value get delete filters.
        if (getObjectEventBroker() != null)
            registerDeletionListeners(getObjectEventBroker(), name, value);
        // The previous commonName is captured before the superclass overwrites it. If a POID
        // exists, the event below reports the POID's object name instead.
        String oldName = null;
        if (COMMONNAME.equals(name))
            oldName = getAttributeValueOfType(name, String.class);
        boolean changed = super.setAttributeValue(name, value, markAsChanged, type);
        if (changed && COMMONNAME.equals(name))
        {
            if (getPOID() != null)
                oldName = getPOID().getObjectName();
            POID oldPOID = getPOID();
            // A changed commonName rebuilds the POID, with a new timestamp unless the POID already
            // differs from the wrapped object's. The event then carries both names and both POIDs
            // to listeners such as sub-wrappers' parent-name listeners.
            updatePOID(!modifiedPOID());
            sendObjectNameChangeEvent(name, (String) value, oldName, oldPOID, getPOID());
        }
        return changed;
    }

    @Override
    public void save() throws IllegalStateException, IllegalArgumentException, IOException
    {
        // Clustered wrappers live in another object's ObjectSet and are refused here. An unchanged
        // wrapper is not saved at all, and a changed read-only wrapper throws and lists the
        // changed attributes.
        if (isClustered())
            throw new IllegalStateException("clustered wrapper " + key() + " cannot be saved independently");
        if (isChanged())
        {
            if (!isEditable())
                throw new IllegalStateException("Read-only wrapper is changed! Changed attributes: " + CollectionsHelper.toFormattedString(getChangedAttributeNames()));
            // A fresh SaveContext owned by this wrapper drives all phases. The result is made
            // persistent and the changed state is cleared.
            save(true, true, new SaveContext(this));
        }
    }

    @Override
    public T saveSnapshot()
    {
        throw new UnsupportedOperationException("snapshots are not supported for persistent objects");
    }

    public void save(boolean makePersistent) throws IOException
    {
        // Unlike save(), this skips the clustered, changed and editable checks.
        save(makePersistent, true, new SaveContext(this));
    }

    public void copy(boolean makePersistent) throws IOException
    {
        // Copies the state to the store without clearing the changed markers, so the wrapper still
        // reports its attributes as changed afterwards.
        save(makePersistent, false, new SaveContext(this));
    }

    public void save(ObjectSet os, SaveContext saveContext) throws IOException
    {
        // Saves without validation; a null set makes the result persistent.
        save(os, ValidationType.noValidation, saveContext);
    }

    /**
     * Saves this wrapper to the given ObjectSet; the result is made persistent
     * only if no ObjectSet is given.
     *
     * @param os the ObjectSet to use; may be <code>null</code>
     * @param type the validation type
     * @param saveContext the context of the current save operation
     * @throws IOException if saving fails
     */
    public void save(ObjectSet os, ValidationType type, SaveContext saveContext) throws IOException
    {
        synchronized (this)
        {
            // A wrapper already recorded in the context during phase 1 is skipped, so a wrapper
            // reached twice through sub-wrappers is processed once per phase.
            if (saveContext.getPhase() == 1 && saveContext.containsValue(this))
                return;
            // The given set overrides the field. With null, getObjectSet picks or creates a set
            // later and the result is made persistent.
            objectSet = os;
            save(os == null, true, saveContext);
        }
    }

    protected void save(boolean makePersistent, boolean clearChangedState, SaveContext saveContext) throws IOException
    {
        // On an exception the finally block restores the state the wrapper had before; only a
        // completed save sets viewing.
        State nextWrapperState = currentWrapperState();
        try
        {
            setWrapperState(State.saving);
            saveContext.incrLevel();
            synchronized (this)
            {
                T oldObject = getObject();
                // Both lists are allocated anew here, so entries added before the save starts are
                // discarded.
                objectsToRetire = new ArrayList<>();
                additionalObjects = new ArrayList<>();
                if (saveContext.getPhase() == 1)
                {
                    if (log.isDebugEnabled())
                        log.debug(StringHelper.getSpaces(saveContext.getLevel() * 4) + "=== starting save (PHASE 1) " + key());
                    // A new or committed object whose POID is unchanged gets a new timestamp; an
                    // already changed POID keeps its version.
                    updatePOID(((getObject() == null) || getObject().isCommitted()) && !modifiedPOID());
                    // Called for its side effect of choosing or creating the ObjectSet used by the
                    // following phases.
                    getObjectSet();
                    // Only the context owner checks the key object. An empty key set gets a proxy
                    // for this POID. Otherwise every key object must carry this POID, or be an
                    // X500EntryLink whose POID equals this POID without version key; anything else
                    // throws.
                    if (saveContext.getOwner() == this)
                    {
                        Set<BoundObjectInstance> keySet = getObjectSet().getKeySet();
                        if (keySet.isEmpty())
                            getObjectSet().setKeySet(Collections.singleton(getObjectManager().createProxy(getPOID())));
                        else
                        {
                            for (BoundObjectInstance bo : keySet)
                            {
                                if (!bo.getPOID().equals(getPOID()) && (!(bo instanceof X500EntryLink) || !bo.getPOID().equals(getPOID().maskVKey())))
                                    throw new IllegalStateException("saving " + getPOID() + ": new ObjectSet has already a key object set: " + getObjectSet().getKeySet());
                            }
                        }
                    }
                    // An uncommitted old object is made transient before a new instance replaces
                    // it. A committed one is left to the store.
                    if (makePersistent && (oldObject != null) && !oldObject.isCommitted())
                        objectManager.makeTransient(getObject());
                    // Phase 1 of prepareForSave returns null, so newObject is null until phase 2.
                    newObject = prepareForSave(null, saveContext);
                    // Sub-wrappers that run with this context stop after each phase; only the
                    // owner moves the context to phase 2 and later to phase 3.
                    if (saveContext.getOwner() != this)
                        return;
                    saveContext.setPhase(2);
                }
                if (saveContext.getPhase() == 2)
                {
                    if (log.isDebugEnabled())
                        log.debug(StringHelper.getSpaces(saveContext.getLevel() * 4) + "=== starting save (PHASE 2) " + key());
                    newObject = prepareForSave(null, saveContext);
                    // Read before setObject, because setObject copies the new object's POID into
                    // the wrapper and afterwards the POIDs match.
                    boolean modifiedPOID = modifiedPOID();
                    setObject(newObject);
                    if (makePersistent && (getObject() instanceof Instance))
                    {
                        // X500EntryLinks among the objects to retire are deleted together with
                        // their ObjectSets and persistent counterparts.
                        if (CollectionsHelper.isNotEmpty(objectsToRetire))
                        {
                            for (BoundObjectInstance boundObjectInstance : objectsToRetire)
                            {
                                if (boundObjectInstance instanceof X500EntryLink)
                                    removeX500EntryLink((X500EntryLink) boundObjectInstance);
                            }
                        }
                        // The old object is handled only when it was not retired and has the same
                        // type name as the new one. In both branches an X500EntryLink whose name
                        // differs from the new POID name is removed.
                        if ((oldObject != null) && !objectsToRetire.contains(oldObject) && oldObject.getPOID().getTypeName().equals(newObject.getPOID().getTypeName()))
                        {
                            if (modifiedPOID)
                            {
                                switch (rename_action)
                                {
                                    case MOVE:
                                        if ((oldObject instanceof X500EntryLink) && !oldObject.getPOID().getName().equals(getPOID().getName()))
                                            removeX500EntryLink((X500EntryLink) oldObject);
                                        break;
                                    case COPY:
                                        // COPY is not implemented; the save fails and the finally
                                        // block restores the previous wrapper state.
                                        throw new UnsupportedOperationException("Copying objects on rename is not supported");
                                    default:
                                        break;
                                }
                            }
                            else if ((oldObject instanceof X500EntryLink) && !oldObject.getPOID().getName().equals(getPOID().getName()))
                                removeX500EntryLink((X500EntryLink) oldObject);
                        }
                    }
                    if (saveContext.getOwner() != this)
                        return;
                    saveContext.setPhase(3);
                }
                // Phase 3 finishes sub-wrappers and evicts outdated key objects; its return value
                // is not used.
                if (saveContext.getPhase() > 2)
                {
                    if (log.isDebugEnabled())
                        log.debug(StringHelper.getSpaces(saveContext.getLevel() * 4) + "=== starting save (PHASE 3) " + key());
                    prepareForSave(null, saveContext);
                }
                if (saveContext.getOwner() == this)
                {
                    // The system property verifySavedOS accepts "true", "1" or "yes" in any letter
                    // case. The verification report is only logged and never aborts the save.
                    boolean doVerify = System.getProperty("verifySavedOS", "false").matches("(?i)true|1|yes");
                    if (doVerify)
                    {
                        ValidationReport<POID> verificationReport = verifyObject();
                        if (verificationReport != null)
                        {
                            if (verificationReport.hasErrors())
                                log.error(verificationReport);
                            else if (verificationReport.hasWarnings())
                                log.warn(verificationReport);
                        }
                    }
                    logSave(log, saveContext);
                }
                // Listeners get the POID under which the context recorded this wrapper, which may
                // differ from the newly saved one.
                sendObjectChangedEvent(saveContext.getOriginalPOID(this));
                // Only Instance objects are made persistent, together with any additional objects
                // collected for this save.
                if (makePersistent && (getObject() instanceof Instance))
                {
                    Assertions.notNull("objectManager", objectManager);
                    objectManager.makePersistent(getObject());
                    if (log.isTraceEnabled())
                    {
                        OutputStream out = new ByteArrayOutputStream();
                        getObject().getObjectSet().save(out);
                        out.close();
                        log.trace("dump of object data for " + getObject().getPOID() + ":" + StringHelper.LINEFEED + out.toString());
                    }
                    if (CollectionsHelper.isNotEmpty(additionalObjects))
                    {
                        for (BoundObjectInstance boundObjectInstance : additionalObjects)
                            objectManager.makePersistent(boundObjectInstance);
                    }
                }
                // After a save the wrapper is read-only, and newObject is cleared, so getNewObject
                // returns null until the next save.
                if (clearChangedState)
                    clearModified();
                setEditable(false);
                newObject = null;
            }
            nextWrapperState = State.viewing;
        }
        finally
        {
            saveContext.decrLevel();
            setWrapperState(nextWrapperState);
        }
    }

    /**
     * Typed view of the save context. It maps the POID a wrapper had when it entered the save to
     * that wrapper, and getOriginalPOID is the reverse lookup.
     */
    protected static class SaveContext extends org.bradetia.wrapper.SaveContext<POID, PersistentObjectWrapper>
    {
        SaveContext(PersistentObjectWrapper owner)
        {
            super(owner);
        }

        @Override
        public PersistentObjectWrapper getOwner()
        {
            return (PersistentObjectWrapper)super.getOwner();
        }

        @Override
        public void putAll(Map<? extends POID, ? extends PersistentObjectWrapper> m)
        {
            super.putAll(m);
        }

        @Override
        public PersistentObjectWrapper put(POID originalPOID, PersistentObjectWrapper wrapper)
        {
            return (PersistentObjectWrapper)super.put(originalPOID, wrapper);
        }

        @Override
        public PersistentObjectWrapper getWrapper(POID originalPOID)
        {
            return (PersistentObjectWrapper)super.getWrapper(originalPOID);
        }

        public POID getOriginalPOID(PersistentObjectWrapper wrapper)
        {
            return (POID)super.getKey(wrapper);
        }

        @Override
        public PersistentObjectWrapper get(Object originalPOID)
        {
            return (PersistentObjectWrapper)super.get(originalPOID);
        }
    }

    /**
     * With a changed POID, this wrapper is recorded under its old POID: the object's POID, or its
     * own POID for a new wrapper. The result is true if the context held no entry or a different
     * wrapper under that key. An unchanged POID removes the object's entry and returns false.
     */
    protected boolean updateSaveContext(SaveContext saveContext)
    {
        if (modifiedPOID() && (getObject() != null))
            return (this != saveContext.put(getObject().getPOID(), this));
        else
            if (modifiedPOID())
                return (this != saveContext.put(getPOID(), this));
            else
            {
                if (getObject() != null)
                    saveContext.remove(getObject().getPOID());
                return false;
            }
    }

    /**
     * Returns null when there is no wrapped object to verify.
     */
    public ValidationReport<POID> verifyObject()
    {
        ValidationReport<POID> report = null;
        if (this.getObject() != null)
        {
            report = ObjectSetVerifier.verify(this.getObject().getObjectSet());
        }
        return report;
    }

    /**
     * Removes the given link and its ObjectSet, then the persistent counterpart found by a POID
     * query and its set. Sets that are already gone raise NoEntryFoundException or
     * IllegalStateException, which are ignored.
     */
    private void removeX500EntryLink(X500EntryLink x500EntryLink)
    {
        delete(x500EntryLink);
        try
        {
            x500EntryLink.getObjectSet().remove();
        }
        catch (NoEntryFoundException | IllegalStateException ex)
        {
            // object set already removed
        }

        X500EntryLink persistent = getPersistent(x500EntryLink);
        if (null != persistent)
        {
            delete(persistent);
            try
            {
                persistent.getObjectSet().remove();
            }
            catch (NoEntryFoundException | IllegalStateException ex)
            {
                // object set already removed
            }
        }
    }

    /**
     * Detaches the link from the transaction and evicts it. If a persistent version exists, its
     * POID is recorded as retired in the current transaction.
     */
    private void delete(X500EntryLink object)
    {
        objectManager.makeNontransactional(object);
        objectManager.evict(object);
        X500EntryLink persistent = getPersistent(object);
        if (null != persistent)
        {
            objectManager.currentTransaction().insertRetiredObject(persistent.getPOID());
        }
    }

    private X500EntryLink getPersistent(X500EntryLink object)
    {
        // Searches persistent objects by POID without version. A single match is loaded by its id,
        // no match gives null, and more than one match throws.
        List persistent = getObjectManager().executeQuery(object.getPOID().getType(), Query.Mode.PERSISTENT, new FilterExpression("POID", "==", object.getPOID().maskVersion()));
        if (CollectionsHelper.isNotEmpty(persistent))
        {
            if (persistent.size() > 1)
                throw new IllegalStateException("Found more than one persistent object for " + object.getPOID());
            return (X500EntryLink) getObjectManager().getObjectById((POID) persistent.get(0));
        }
        else
        {
            return null;
        }
    }

    /**
     * True for a new wrapper without object and for any difference between the object's POID and
     * the wrapper's POID, including a version-only difference.
     */
    protected boolean modifiedPOID()
    {
        return getObject() == null || !getObject().getPOID().equals(getPOID());
    }
    /**
     * Compares only the names, so a new timestamp alone does not count as a change here.
     */
    protected boolean modifiedPOIDName()
    {
        return null == getObject() || !getObject().getPOID().getName().equals(getPOID().getName());
    }

    protected void logSave(Logger log, SaveContext saveContext)
    {
        // Logs only when phase 2 produced an object; newObject is null otherwise.
        if (newObject == null)
            return;
        if (log.isDebugEnabled())
        {
            ObjectSet os = newObject.getObjectSet();
            log.debug(StringHelper.getSpaces(saveContext.getLevel()*4) +
                    "saved " +
                    getObjectClass().getSimpleName() +
                    " " + getPOID() +
                    " to " + os.getRCID() +
                    " (" + os.getContent().size() + " instances)"+
                    StringHelper.LINEFEED);
        }
    }

    /**
     * Dispatches on the context phase: phase 1 prepares and returns null, phase 2 builds and fills
     * the instance to save and returns it, phase 3 post-processes and returns the current object.
     * Any other phase throws.
     */
    protected T prepareForSave(Set<String> excludedAttributes, SaveContext saveContext) throws IOException
    {
        Objects.requireNonNull(saveContext, "no save context specified");
        if (log.isDebugEnabled())
            log.debug(StringHelper.getSpaces(saveContext.getLevel() * 4) + "saving wrapper for " + ((getObject() == null) ? getPOID().maskVKey() + " (new object)" : " (old version: " + getObject().getPOID() + ")"));
        // Starts from the current object; phase 2 replaces it when a new instance is needed.
        newObject = getObject();
        // The previous set is captured before getObjectSet may replace the field with a fresh set.
        ObjectSet previousObjectSet = (getObject() == null) ? null : getObject().getObjectSet();
        ObjectSet os = getObjectSet();
        if (saveContext.getPhase() == 1)
        {
            // Phase 1 renews the POID, records the wrapper under its original POID and
            // pre-processes attributes.
            updatePOID(!modifiedPOID());
            if (updateSaveContext(saveContext) && log.isDebugEnabled())
                log.debug(StringHelper.getSpaces(saveContext.getLevel() * 4) + "saved POID is " + getPOID());
            setAttributesValuesPreAndPostprocess(excludedAttributes, saveContext);
            return null;
        }
        if (saveContext.getPhase() == 2)
        {
            // A new instance is created when there is no object, when it is committed or renamed,
            // or when it belongs to another set. Otherwise the uncommitted object is filled in
            // place.
            if ((getObject() == null) || getObject().isCommitted() || modifiedPOID() || (getObject().getObjectSet() != os))
            {
                // When the old object is its set's key object and the parent name changed without
                // the "#parent" attribute being marked changed, the object moves to another
                // parent, and the persistent old version is deleted first.
                if ((getObject() != null) && !isAttributeChanged("#parent"))
                {
                    Set<BoundObjectInstance> objKeys = getObject().getObjectSet().getKeySet();
                    if (CollectionsHelper.isNotEmpty(objKeys))
                    {
                        BoundObjectInstance boi = objKeys.iterator().next();
                        // the key object moves to another parent
                        if (!StringHelper.equals(getObject().getPOID().getParentName(), getPOID().getParentName()) && boi.equals(getObject()))
                            delete();
                    }
                }
                // A missing POID at this point throws IllegalStateException.
                POID newPOID = getPOID();
                if (newPOID == null)
                    throw new IllegalStateException("cannot prepare for save: no POID defined for wrapper instance " + toString());
                // Without a manager the instance is created by name only; with one it also gets
                // this wrapper's RC-ID and the POID's version.
                if (getObjectManager() == null)
                    newObject = (T) ErmFactory.create(getObjectClass(), os, newPOID.getName());
                else
                    newObject = (T) ErmFactory.create(getObjectClass(), os, getRCID(), newPOID.getName(), newPOID.getVersion());
                // A set that is new for this object and has no key object yet gets the new
                // instance as its key.
                if ((previousObjectSet != os) && CollectionsHelper.isNullOrEmpty(os.getKeySet()))
                    os.setKeySet(Collections.singleton(newObject));
            }
            Set<String> excludes = new HashSet<>();
            if (CollectionsHelper.isNotEmpty(excludedAttributes))
                excludes.addAll(excludedAttributes);
            // These attributes are never copied into the new instance, whatever the caller
            // excluded.
            excludes.add("pathName");
            excludes.add("targets");
            excludes.add("&ValRpt");
            excludes.add("&ConsolidatedValRpt");
            setAttributesValues(newObject, excludes, saveContext);
            return newObject;
        }
        if (saveContext.getPhase() == 3)
        {
            // Phase 3 repeats the pre-processing of sub-wrapped attributes before cleaning up.
            setAttributesValuesPreAndPostprocess(excludedAttributes, saveContext);
            // evict uncommitted key objects that were saved under a changed POID
            List<BoundObjectInstance> outdatedObjects = new ArrayList<>();
            for (Map.Entry<POID, PersistentObjectWrapper> objEntry : saveContext.entrySet())
            {
                POID entryPOID = objEntry.getKey();
                // An entry whose wrapper now has a different POID was renamed during this save.
                // Its uncommitted key object that is still registered under the old POID is
                // collected for eviction.
                if (!objEntry.getValue().getPOID().equals(entryPOID))
                {
                    BoundObjectInstance oldBO = getObjectSet().getRegistry().lookup(entryPOID);
                    if ((oldBO != null) && oldBO.getObjectSet().isKeyObject(oldBO) && !oldBO.isCommitted())
                        outdatedObjects.add(oldBO);
                }
            }
            // Eviction happens after the loop, so the registry is not changed while it is being
            // searched.
            outdatedObjects.forEach(ebo -> getObjectManager().evict(ebo));
            return getObject();
        }
        throw new UnsupportedOperationException("unsupported phase " + saveContext.getPhase());
    }

    /**
     * Rewrites references after renames. POIDs and object instances found in the context under
     * their old POID become the wrapper's new POID. Collections are processed item by item, nulls
     * are dropped, and sets stay sets while other collections become lists. Example: owner renamed
     * from "pumpA" to "pumpB", and the unmatched early-bound reference "pumpA.seal" is dropped.
     */
    private Object updateObjectRefValues(Object value, SaveContext saveContext)
    {
        if (value instanceof Collection)
        {
            List c = new ArrayList<>((Collection) value);
            for (int i = 0; i < c.size(); i++)
            {
                Object newItem = updateObjectRefValues(c.get(i), saveContext);
                c.set(i, newItem);
            }
            // The result is a new collection; the attribute's own collection object is not
            // modified.
            value = c.stream().filter(item -> item != null).collect((value instanceof Set) ? Collectors.toSet() : Collectors.toList());
        }
        else
        {
            POID oldPOID;
            if (value instanceof POID)
                oldPOID = (POID) value;
            else if (value instanceof ObjectInstance)
                oldPOID = ((ObjectInstance) value).getPOID();
            else
                return value;
            PersistentObjectWrapper w = saveContext.getWrapper(oldPOID);
            if (w != null)
                value = w.getPOID();
            else if (value instanceof EarlyBoundObject)
            {
                // drop references to objects named after the former name of the renamed owner
                String newOwnerName = saveContext.getOwner().getPOID().getName();
                // The owner's former name is the key it was recorded under in the context; a null
                // key means no rename is known.
                String oldOwnerName = Optional.ofNullable(saveContext.getKey(saveContext.getOwner())).map(POID::getName).orElse(null);
                boolean ownerNameHasChanged = (oldOwnerName != null) && !newOwnerName.equals(oldOwnerName);
                // Only early-bound objects that are not in the context and whose name starts with
                // the owner's former name are dropped; other values are kept unchanged.
                if (ownerNameHasChanged && oldPOID.getName().startsWith(oldOwnerName))
                    value = null;
            }
        }
        return value;
    }

    @Override
    public <V> V getAttributeValueOfType(String name, Class<V> targetType)
    {
        return super.getAttributeValueOfType(name, targetType);
    }

    protected void setAttributesValuesPreAndPostprocess(Set<String> excludedAttributes, SaveContext saveContext)
    {
        // Runs in phases 1 and 3. Attributes whose names start with "&" or "#" are skipped, as are
        // excluded ones.
        Set<String> attributeNames = listAttributeNames();
        for (String attrName : attributeNames)
        {
            if (attrName.startsWith("&") || attrName.startsWith("#") || ((excludedAttributes != null) && excludedAttributes.contains(attrName)))
                continue;
            AttributeProcessor attributeProcessor = getAttributeProcessor(attrName);
            // Sub-wrapping processors pre-process their attribute with the shared context in both
            // phases.
            if (attributeProcessor instanceof SubWrapAttributeProcessor || attributeProcessor instanceof PersistentSubWrapAttributeProcessor)
            {
                if (log.isDebugEnabled())
                    log.debug(StringHelper.getSpaces(saveContext.getLevel() * 4) + getPOID().maskVKey() + ": phase 1 - pre-processing attribute " + attrName);
                attributeProcessor.beforeSaving(this, attrName, saveContext);
            }
            // In phase 1, plain writable attributes holding second-class early-bound objects from
            // other sets are copied into this wrapper's set.
            if ((saveContext.getPhase() == 1) && (attributeProcessor == null) && !isReadOnlyAttribute(attrName))
            {
                Object value = getAttributeValueRaw(attrName);
                // A collection is processed in place and nested collections are handled
                // recursively; the attribute value is not set again.
                if (value instanceof Collection)
                {
                    Collection c = (Collection) value;
                    ensureAccessibilityOfCollection(attrName, c);
                    continue;
                }
                if ((value instanceof EarlyBoundObject) && !(value instanceof Instance))
                {
                    // A copy replaces the value without marking the attribute as changed and
                    // without validation.
                    EarlyBoundObject newEbo = ensureAccessibility(attrName, (EarlyBoundObject) value);
                    if (newEbo != null)
                        setAttributeValue(attrName, newEbo, false, ValidationType.noValidation);
                }
            }
        }
    }

    /**
     * Copies a 2nd-class object that is not contained in this wrapper's
     * ObjectSet into it.
     *
     * @return the copy, or <code>null</code> if no copy is needed
     */
    private EarlyBoundObject ensureAccessibility(String attrName, EarlyBoundObject ebo)
    {
        if (log.isDebugEnabled())
            log.debug("checking accessibility of " + ebo);
        // Proxies and objects already in this wrapper's set need no copy. The registry is then
        // searched for an object with the same POID that already lives in this set.
        if (!ebo.isProxy() && (ebo.getObjectSet() != objectSet))
        {
            boolean alreadyInOS = false;
            for (EarlyBoundObject matchingEBO : objectSet.getRegistry().lookupAll(ebo.getPOID()))
            {
                if (matchingEBO.getObjectSet() == getObjectSet())
                {
                    alreadyInOS = true;
                    break;
                }
            }
            if (!alreadyInOS)
            {
                BoundObjectInstance oldKeyObject = (BoundObjectInstance) CollectionsHelper.getFirstItem(ebo.getObjectSet().getKeySet());
                // The name prefix to rewrite is the old set's key object name, or the object's
                // parent name when that set has no key object.
                String oldPrefix = Optional.ofNullable(oldKeyObject).map(o -> o.getPOID().getName()).orElse(ebo.getPOID().getParentName());
                // Requires a key object in this wrapper's set; an empty key set makes
                // iterator().next() throw NoSuchElementException.
                BoundObjectInstance keyObject = getObjectSet().getKeySet().iterator().next();
                // The copy is placed in this wrapper's set with this wrapper's RC-ID, the same
                // prefix as old and new prefix, and the key object's VTS.
                EarlyBoundObject newEBO = ebo.copyByValue(getObjectSet(), getPOID().getRCID(), oldPrefix, oldPrefix, keyObject.getPOID().getVTS());
                if (log.isDebugEnabled())
                    log.debug("copy inaccessible/unclustered 2nd-class object " + ebo + StringHelper.LINEFEED + "to: " + newEBO);
                return newEBO;
            }
            return null;
        }
        return null;
    }

    private void ensureAccessibilityOfCollection(String attrName, Collection c)
    {
        // Nested collections are handled first, so their items are copied before the outer level.
        c.stream().filter(item -> item instanceof Collection).forEach(item -> ensureAccessibilityOfCollection(attrName, (Collection) item));
        List<Pair<EarlyBoundObject, EarlyBoundObject>> changedEBOPairs = ((Collection<?>) c).stream()
                .filter(item -> item instanceof EarlyBoundObject && !(item instanceof Instance))
                .map(EarlyBoundObject.class::cast)
                .map(ebo -> Pair.of(ebo, ensureAccessibility(attrName, ebo)))
                .collect(Collectors.toList());
        // If no item is a second-class early-bound object, the collection is left untouched;
        // otherwise it is rebuilt in place, so it must be modifiable.
        if (!changedEBOPairs.isEmpty())
        {
            // replace copied objects by proxies of their copies
            List<?> newCollection = new ArrayList<>(c);
            // The collection is cleared and refilled in the original order. Each copied item is
            // replaced by a proxy for its copy's POID, and every other item is kept.
            c.clear();
            for (Object object : newCollection)
            {
                if (object instanceof EarlyBoundObject)
                {
                    EarlyBoundObject ebo = (EarlyBoundObject) object;
                    // Items are matched by identity with the pairs, so an item equal to, but not
                    // the same as, a copied one stays as it is.
                    EarlyBoundObject newEbo = changedEBOPairs.stream()
                            .filter(p -> p.getKey() == ebo)
                            .filter(p -> p.getValue() != null)
                            .map(Pair::getValue)
                            .findAny()
                            .orElse(null);
                    if (newEbo == null)
                        c.add(ebo);
                    else
                        c.add(getObjectManager().createProxy(newEbo.getPOID()));
                }
                else
                    c.add(object);
            }
        }
    }

    protected void setAttributesValues(T newObject, Set<String> excludedAttributes, SaveContext saveContext)
    {
        // Phase 2: fills the new instance attribute by attribute through reflective setters.
        // Changed values are written, unchanged ones are copied from the old object, and a
        // brand-new object without an old one gets only its changed values.
        Set<String> attributeNames = listAttributeNames();
        for (String attrName : attributeNames)
        {
            if (attrName.startsWith("&") || attrName.startsWith("#") || ((excludedAttributes != null) && excludedAttributes.contains(attrName)))
                continue;
            // Any attribute processor runs before its attribute is written, including flattening
            // ones, unlike phases 1 and 3.
            AttributeProcessor attributeProcessor = getAttributeProcessor(attrName);
            if (attributeProcessor != null)
            {
                if (log.isDebugEnabled())
                    log.debug(StringHelper.getSpaces(saveContext.getLevel() * 4) + getPOID() + ": phase 2 - pre-processing attribute " + attrName);
                attributeProcessor.beforeSaving(this, attrName, saveContext);
            }
            if (isWritableAttribute(attrName))
            {
                Object value = null;
                Method setter = null;
                try
                {
                    // Example: attribute "capacity" with type Integer needs setCapacity(Integer).
                    // For collection types, a setter taking Collection is accepted as well.
                    String methodName = "set" + StringHelper.toFirstCharUpperCase(attrName);
                    Class methodArgType = getAttributeType(attrName);
                    try
                    {
                        try
                        {
                            setter = newObject.getClass().getMethod(methodName, methodArgType);
                        }
                        catch (NoSuchMethodException noSuchMethodException)
                        {
                            if (!Collection.class.isAssignableFrom(methodArgType))
                                throw noSuchMethodException;
                            setter = newObject.getClass().getMethod(methodName, Collection.class);
                        }
                    }
                    catch (NoSuchMethodException ex)
                    {
                        // A missing setter is an error only when the value was changed; unchanged
                        // attributes without a setter are skipped.
                        if (isAttributeChanged(attrName))
                            throw new IllegalStateException("writing to " + attrName + " is not possible (no writer method), but the value has been changed", ex);
                        continue;
                    }
                    value = getAttributeValueRaw(attrName);
                    if (isAttributeChanged(attrName))
                    {
                        // A POID value for an object-typed setter switches to the setter overload
                        // that takes a POID.
                        if ((value instanceof POID) && BoundObjectInstance.class.isAssignableFrom(setter.getParameterTypes()[0]))
                            setter = newObject.getClass().getMethod(methodName, POID.class);
                        else if ((getObject() != null) && (value instanceof Collection))
                        {
                            // Changed collections first get renamed references rewritten, then
                            // proxies resolved from the old set into the new one. This happens
                            // only when an old object exists.
                            value = updateObjectRefValues(value, saveContext);
                            value = resolveProxy(value, getObject().getObjectSet(), newObject.getObjectSet());
                        }
                        if (log.isDebugEnabled())
                            log.debug(getPOID() + ": phase 2 - setting modified attribute " + attrName + " to " + value);
                        setter.invoke(newObject, value);
                        continue;
                    }
                    // copy unmodified values from the old object
                    if (getObject() != null)
                    {
                        // The old value is read through get<Name>, or is<Name> for boolean-style
                        // getters; if neither exists, NoSuchMethodException ends in the
                        // IllegalStateException below.
                        Method getter;
                        try
                        {
                            getter = newObject.getClass().getMethod("get" + StringHelper.toFirstCharUpperCase(attrName));
                        }
                        catch (NoSuchMethodException ex)
                        {
                            getter = newObject.getClass().getMethod("is" + StringHelper.toFirstCharUpperCase(attrName));
                        }
                        value = getter.invoke(getObject());
                        // Non-null old values go through the same rewriting as changed
                        // collections; a null is copied as null.
                        if (value != null)
                        {
                            value = updateObjectRefValues(value, saveContext);
                            value = resolveProxy(value, getObject().getObjectSet(), newObject.getObjectSet());
                            if ((value instanceof POID) && BoundObjectInstance.class.isAssignableFrom(setter.getParameterTypes()[0]))
                                setter = newObject.getClass().getMethod(methodName, POID.class);
                        }
                        if (log.isDebugEnabled())
                        {
                            log.debug(getPOID() + ": phase 2 - copying to unmodified attribute " + attrName + " old value " + value);
                            if (attrName.equals("capacity"))
                                log.debug("stop");
                        }
                        setter.invoke(newObject, value);
                    }
                }
                catch (NoSuchMethodException | IllegalStateException ex)
                {
                    // Missing setters or getters and nested state errors are reported with the
                    // value and its type.
                    throw new IllegalStateException("could not save value " + value + " (type: " + ((value == null) ? "(untyped null value)" : value.getClass().getSimpleName()) + ") for attribute " + attrName + " to new instance, could not identify attribute or find setter method", ex);
                }
                catch (IllegalArgumentException | SecurityException | IllegalAccessException | InvocationTargetException | NoSuchImplementationException | IOException ex)
                {
                    // Reflection and I/O failures are reported with the setter's parameter type
                    // added.
                    throw new IllegalStateException("could not save value " + value + " (type: " + ((value == null) ? "(untyped null value)" : value.getClass().getSimpleName()) + ") for attribute '" + attrName + "' (type: " + ((setter == null) ? "(null)" : setter.getParameterTypes()[0].getSimpleName()) + ") to new instance", ex);
                }
            }
        }
    }

    /**
     * Collections are rebuilt into a HashSet or an ArrayList, so a sorted set's order is lost.
     * Proxies of early-bound objects are looked up in this wrapper's registry. A match already in
     * the destination set is kept, and a match in the source set is copied into the destination
     * with the key object's RC-ID and VTS. Without any registry match and with different sets, a
     * new proxy in the destination set is returned.
     */
    protected Object resolveProxy(Object value, ObjectSet srcOs, ObjectSet dstOs) throws NoSuchImplementationException, IOException
    {
        if (value instanceof Collection)
        {
            Collection newCollection = (value instanceof Set) ? new HashSet<>() : new ArrayList<>();
            for (Object itemValue : (Collection) value)
                newCollection.add(resolveProxy(itemValue, srcOs, dstOs));
            return newCollection;
        }
        if (value instanceof EarlyBoundObjectTGEBImpl)
        {
            EarlyBoundObjectTGEBImpl ebo = (EarlyBoundObjectTGEBImpl) value;
            if (ebo.isProxy())
            {
                List<EarlyBoundObject> matchingEBOs = objectSet.getRegistry().lookupAll(ebo.getPOID());
                if (CollectionsHelper.isNotEmpty(matchingEBOs))
                {
                    // already available in the destination ObjectSet
                    for (EarlyBoundObject clusteredEBOCandidate : matchingEBOs)
                    {
                        if (clusteredEBOCandidate.getObjectSet().equals(dstOs))
                            return value;
                    }
                    // copy from the source ObjectSet
                    for (EarlyBoundObject clusteredEBOCandidate : matchingEBOs)
                    {
                        if (clusteredEBOCandidate.getObjectSet().equals(srcOs))
                        {
                            // The destination set needs a key object for the copy; without one,
                            // IllegalStateException is thrown.
                            POID keyPOID = Optional.ofNullable(CollectionsHelper.getFirstItem(dstOs.getKeySet()))
                                    .map(keyObject -> keyObject.getPOID())
                                    .orElseThrow(() -> new IllegalStateException("no key object set"));
                            value = clusteredEBOCandidate.copyByValue(dstOs, keyPOID.getRCID(), null, null, keyPOID.getVTS());
                        }
                    }
                }
                else if (srcOs != dstOs)
                    return EarlyBoundObjectTGEBImpl.newProxy(dstOs, ebo);
            }
        }
        return value;
    }

    /**
     * Cache for possibly changed objects after
     * {@link #prepareForSave(java.util.Set, org.bradetia.wrapper.PersistentObjectWrapper.SaveContext) } or {@link #save()}.
     */
    private T newObject;

    /**
     * Non-null only while a save is running, or after a failed one; a completed save clears it.
     */
    public T getNewObject()
    {
        return newObject;
    }

    /**
     *
     * @return <code>true</code> if the object is saved to a different object
     */
    public boolean isSavedToNewObject()
    {
        // Compares by identity.
        return newObject != getObject();
    }

    /**
     * Removes this wrapper; uncommitted changes of the wrapped object in the
     * current transaction are discarded.
     */
    @Override
    public synchronized void remove()
    {
        if (isValid())
        {
            if (log.isDebugEnabled())
                log.debug("removing wrapper " + key());
            // Only a changed wrapper over an uncommitted object in a dirty transaction is undone,
            // and only when neither the object nor its set's first key object is new in that
            // transaction.
            if (isChanged() && getObject() != null && !getObject().isCommitted())
            {
                POID objPOID = getObject().getPOID();
                Transaction tx = Optional
                        .ofNullable(ObjectManager.lookupManagerByPOID(objPOID))
                        .map(ObjectManager::currentTransaction)
                        .orElse(null);
                if (tx != null && tx.isDirty())
                {
                    if (!tx.isNew(objPOID) && !tx.isNew(getObject().getObjectSet().getKeySet().iterator().next().getPOID()))
                    {
                        //not a new object. undo by discarding current transaction
                        T object = getObject();
                        if (object instanceof EarlyBoundObject)
                        {
                            ObjectSet os = object.getObjectSet();
                            // Removing the object from the key set has an effect in both branches.
                            // If it was the last key object the whole set is removed; otherwise
                            // the object itself is removed.
                            if (os.getKeySet().remove(object) && os.getKeySet().isEmpty())
                                object.getObjectSet().remove();
                            else
                                ((EarlyBoundObject) object).remove();
                        }
                    }
                }
            }
            super.remove();
        }
    }
    
    public void delete()
    {
        delete(ValidationType.noValidation);
    }
        
    public void delete(ValidationType validationType)
    {
        // With throwException, the prepare-for-delete event is sent first, and a false answer,
        // meaning a listener vetoed, throws VetoException with the collected report.
        if (ValidationType.throwException.equals(validationType))
        {
            ObjectPrepareForDeleteEvent event = new ObjectPrepareForDeleteEvent(this, null);
            boolean veto = this.sendPrepareForObjectDeleteEvent(event);
            if (veto == false && ValidationType.throwException.equals(validationType))
            {
                throw new VetoException(event.getStateReport());
            }
        }
        // Deletion proceeds for an existing object or in the forceSetting and noValidation modes.
        // The persistent object is deleted by this POID, and the deleted event then lets listeners
        // clear their references.
        if (this.getObject() != null || ValidationType.forceSetting.equals(validationType) || ValidationType.noValidation.equals(validationType))
        {
            this.getObjectManager().deletePersistent(this.poid);
            ObjectDeletedEvent event = new ObjectDeletedEvent(this, null);
            this.sendObjectDeletedEvent(event);
        }
    }

    /**
     * Validates this object, using the POID of the wrapped object as the old
     * value and the current POID as the new value.
     *
     * @return a report with the results of the validation operation
     * @throws IllegalArgumentException
     */
    @Override
    public ValidationReport<POID> validate() throws IllegalArgumentException
    {
        if( ValidationProcessor.vLog.isDebugEnabled() )
        {
            ValidationProcessor.vLog.debug("PersistentObjectWrapper: validating "+getPOID());
        }
        // The wrapped object's POID is the old value, or null for a new wrapper; the current POID
        // is the new value.
        DefaultValidationDescriptor dvd = new DefaultValidationDescriptor(this);
        dvd.setOldValue(this.getObject()==null ? null : this.getObject().getPOID()); //the wrapped object may not exist yet
        dvd.setNewValue(this.getPOID());
        ValidationProcessor.validate(this, dvd,null);
        ValidationReport<POID> report = dvd.getStateReport();
        return report;
    }

    @Override
    public void validateAttribute(String name, Object value) throws IllegalArgumentException
    {
        if (name.equals(COMMONNAME) && COMMONNAME_VALIDATION_ENABLED)
        {
            // A wrapper without POID is not validated.
            if (this.getPOID() == null)
            {
                return;
            }
            
            DefaultValidationDescriptor dvd = new DefaultValidationDescriptor(this);
            if (StringHelper.isNotEmpty(this.getPOID().getParentName()))
            {
                // The prospective name is prefixed with the parent name and an em dash. Example:
                // parent "pump" and value "seal" give "pump—seal". The POID gets this wrapper's
                // RC-ID and an empty version.
                value = this.getPOID().getParentName() + '—' + value;
            }
            //POID with the new name to validate against
            POID tmpPOID = new POID(this.getRCID(), this.getAPIClassName(), (String) value, "");
            dvd.setNewValue(tmpPOID);
            //perform the validation
            if( ValidationProcessor.vLog.isDebugEnabled() )
            {
                ValidationProcessor.vLog.debug("PersistentObjectWrapper: validating attribute "+name+" on "+getPOID());
            }
            // A failed validation throws IllegalArgumentException wrapping a VetoException with
            // the report.
            boolean validationOK = ValidationProcessor.validate(this, dvd, null);
            if (!validationOK)
            {
                throw new IllegalArgumentException("attribute " + name + " of " + this.key() + " has validation errors", new VetoException(dvd.getStateReport()));
            }
        }
    }
    
    @Override
    public String toString()
    {
        // A wrapper without POID prints its init key; with a POID the text gets "[INVALID]" and
        // "(Changed)" markers as applicable.
        if (getPOID() == null)
        {
            try
            {
                return key() + "-" + super.toString();
            }
            catch (IllegalArgumentException ex)
            {
                return "(unnamed) - " + super.toString();
            }
        }
        return (isValidRaw() ? "" : "[INVALID]") + getPOID().toString() + ((isChanged()) ? " (Changed)" : "");
    }

    public void commit()
    {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public synchronized boolean isCommitted()
    {
        // A new wrapper without object is never committed.
        return getObject() != null && ((ObjectInstance)getObject()).isCommitted();
    }

    @Override
    public synchronized boolean isValid()
    {
        return isValidRaw();
    }
    
    /**
     * Unsynchronized variant of isValid, used by toString.
     */
    private boolean isValidRaw()
    {
        return super.isValid() && (getObject() == null || ((ObjectInstance)getObject()).isValid());
    }

    @Override
    public int compareTo(ObjectInstance o)
    {
        // Orders by POID; both wrappers need a POID.
        return getPOID().compareTo(o.getPOID());
    }

    @Override
    public Class getAPIClass()
    {
        return getObjectClass();
    }

    public String getAPIClassName()
    {
        return getAPIClass().getName();
    }

    private void registerAllDeletionListeners(ObjectEventBroker oeb)
    {
        // With validation disabled on the broker, no deletion listeners are registered.
        if (!oeb.isValidationEnabled())
        {
            log.info("validation is turned off - will not register any deletion listeners");
            return;
        }
        for (String attrName : listAttributeNames())
        {
            // The two validation report attributes are skipped. Only non-null values that are
            // attribute accessors or collections are passed on.
            if (!attrName.equals("&ConsolidatedValRpt") && !attrName.equals("&ValRpt"))
            {
                Object value = getAttributeValueRaw(attrName);
                if (value != null)
                {
                    if (value instanceof AttributeAccessor || value instanceof Collection)
                    {
                        registerDeletionListeners(oeb, attrName, value);
                    }
                }
            }

        }
    }

    /**
     * Keeps one prepare-for-delete listener and one deleted listener per attribute name. Filters
     * from the new value are added to the existing ones and never removed. Both listeners are
     * handed to the broker only when the filter set is non-empty.
     */
    private void registerDeletionListeners(ObjectEventBroker oeb, String name, Object value)
    {
        if (value == null || !(value instanceof AttributeAccessor || value instanceof Collection))
        {
            return;
        }

        if (this.attributeName2ObjectPrepareForDeleteListener == null)
        {
            this.attributeName2ObjectPrepareForDeleteListener = new HashMap<String, ObjectPrepareForDeleteListener>();
        }
        if (this.attributeName2ObjectDeletedListener == null)
        {
            this.attributeName2ObjectDeletedListener = new HashMap<String, ObjectDeletedListener>();
        }

        PersistentObjectWrapper<T>.DefaultPrepareForDeleteListener dpfdl = (PersistentObjectWrapper.DefaultPrepareForDeleteListener) attributeName2ObjectPrepareForDeleteListener.get(name);

        if (dpfdl == null)
        {
            dpfdl = new DefaultPrepareForDeleteListener();
            dpfdl.setAttributeName(name);
            attributeName2ObjectPrepareForDeleteListener.put(name, dpfdl);
        }
        Set<POID> dpfdFilters = dpfdl.getFilters();
        if (CollectionsHelper.isNullOrEmpty(dpfdFilters))
        {
            dpfdFilters = new HashSet<POID>();
        }
        PersistentObjectWrapper<T>.DefaultObjectDeletedListener ddl = (PersistentObjectWrapper.DefaultObjectDeletedListener) this.attributeName2ObjectDeletedListener.get(name);
        if (ddl == null)
        {
            ddl = new DefaultObjectDeletedListener();
            ddl.setAttributeName(name);
            attributeName2ObjectDeletedListener.put(name, ddl);
        }
        Set<POID> ddlFilters = ddl.getFilters();
        if (CollectionsHelper.isNullOrEmpty(ddlFilters))
        {
            ddlFilters = new HashSet<POID>();
        }

        Set<POID> newFilters = new HashSet<POID>();
        try
        {
            // RuntimeExceptions other than IllegalStateException from the walk are wrapped in
            // IllegalStateException.
            getFiltersForValue(value, newFilters, new HashSet<POID>());
        }
        catch (IllegalStateException ex)
        {
            throw ex;
        }
        catch (RuntimeException ex)
        {
            throw new IllegalStateException(ex);
        }
        dpfdFilters.addAll(newFilters);
        ddlFilters.addAll(newFilters);

        dpfdl.setFilters(dpfdFilters);

        ddl.setFilters(ddlFilters);
        if (!dpfdFilters.isEmpty())
        {
            oeb.addPrepareForDeleteListener(dpfdl, dpfdl.getFilters());
            oeb.addDeletedListener(ddl, ddl.getFilters());
        }
    }

    /**
     * Walks the object graph behind a value and collects POIDs without version key for referenced
     * objects. Rule sets are ignored and collections are walked item by item. The visited set
     * stops cycles. Objects in this wrapper's own set are walked but not added as filters.
     */
    private Set<POID> getFiltersForValue(Object value, Set<POID> filters, Set<POID> visited) throws IllegalStateException
    {
        if (value != null)
        {
            if (value instanceof RuleSet)
            {
                return filters;
            }
            if (value instanceof Collection)
            {
                for (Object object : (Collection) value)
                {
                    filters = getFiltersForValue(object, filters, visited);
                }
            }
            else if (value instanceof AttributeAccessor && value instanceof ObjectInstance)
            {
                POID valueFilter = ((ObjectInstance)value).getPOID().maskVKey();
                if (!filters.contains(valueFilter) && !visited.contains(valueFilter))
                {
                    visited.add(valueFilter);
                    if (value instanceof Instance)
                    {
                        // An Instance becomes a filter when this wrapper has no set yet or the
                        // Instance lives in another set.
                        if (this.objectSet == null || !this.getObjectSet().equals(((Instance)value).getObjectSet()))
                        {
                            filters.add(valueFilter);
                        }
                        Map<String,AttributeDescriptor> attrDescrMap;
                        try
                        {
                            attrDescrMap = AttributeExtractor.getAttributesViaBeanInfo(value.getClass());
                        }
                        catch (IntrospectionException ex)
                        {
                            throw new IllegalStateException("cannot retrieve meta-data of attributes for object " + value, ex);
                        }
                        for (Map.Entry<String,AttributeDescriptor> attrDescrEntry : attrDescrMap.entrySet())
                        {
                            AttributeDescriptor attrDesc = attrDescrEntry.getValue();
                            // Only writable, non-transient, non-virtual attributes that hold
                            // Instances or collections are followed.
                            if (!attrDesc.isReadOnly() && !attrDesc.isTransient(value) && !attrDesc.isVirtual(value) )
                            {
                                Class<?> propertyType = attrDescrEntry.getValue().getPropertyType();
                                // only follow associations and collections
                                if ((Instance.class.isAssignableFrom(propertyType) || Collection.class.isAssignableFrom(propertyType)))
                                {
                                    Object nextValue;
                                    try
                                    {
                                        nextValue = AttributeExtractor.extractValue(attrDescrEntry.getKey(), value.getClass(), value, value.getClass());
                                    }
                                    catch (InvocationTargetException ex)
                                    {
                                        // A proxy that cannot be loaded ends the walk through this
                                        // object's attributes and returns the filters collected so
                                        // far; other invocation failures skip only the attribute.
                                        if (ex.getCause() instanceof ObjectNotFoundException && 
                                            (
                                                (value instanceof BoundObjectInstance && ((BoundObjectInstance)value).isProxy())
                                                ||
                                                (value instanceof EarlyBoundObjectTGEBImpl.ProxyPOID)
                                            ))
                                        {
                                            // proxy-object/POID cannot be loaded: do not proceed
                                            return filters;
                                        }
                                        else
                                        continue;
                                    }
                                    catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException ex)
                                    {
                                        throw new IllegalStateException("cannot retrieve value of attribute " + attrDescrEntry.getKey() + " from object " + value, ex);
                                    }
                                    filters = getFiltersForValue(nextValue, filters, visited);
                                }
                            }
                        }
                    }
                    else 
                    if (value instanceof PersistentObjectWrapper)
                    {
                        if (this.objectSet == null || !this.getObjectSet().equals(((PersistentObjectWrapper)value).getObjectSet()))
                        {
                            filters.add(valueFilter);
                        }
                        PersistentObjectWrapper pow = (PersistentObjectWrapper)value;
                        Set<String> nonPrivateAttrNames = pow.listNonPrivateAttributeNames();
                        // Only internal attribute names of the referenced wrapper are followed,
                        // and only those typed as wrapper, Instance or collection; other
                        // attributes pass null, which adds nothing.
                        List<String> attributeNames = nonPrivateAttrNames.stream().filter(ObjectWrapper::isInternalAttrName).collect(Collectors.toList());
                        for (String aName : attributeNames)
                        {
                            Class attributeType = pow.getAttributeType(aName);
                            Object nextValue = null;
                            if (PersistentObjectWrapper.class.isAssignableFrom(attributeType) || 
                                    Instance.class.isAssignableFrom(attributeType) || 
                                    Collection.class.isAssignableFrom(attributeType))
                            {
                                nextValue = pow.getAttributeValueRaw(aName);
                            }
                            filters = getFiltersForValue(nextValue, filters, visited);
                        }
                    }
                }
            }
        }
        return filters;
    }

    /**
     * Reacts to the deletion of a referenced object. A collection attribute loses the deleted
     * item, and a single reference is set to null. The wrapper is made editable for this and
     * revalidated afterwards. Events about this wrapper itself are ignored.
     */
    protected class DefaultObjectDeletedListener implements ObjectDeletedListener
    {

        Set<POID> filters;
        String attributeName;

        public String getAttributeName()
        {
            return attributeName;
        }

        public void setAttributeName(String attributeName)
        {
            this.attributeName = attributeName;
        }

        public Set<POID> getFilters()
        {
            return filters;
        }

        public void setFilters(Set<POID> filters)
        {
            this.filters = filters;
        }

        @Override
        public void objectDeleted(ObjectDeletedEvent ev)
        {
            Class attributeType = PersistentObjectWrapper.this.getAttributeType(attributeName);
            if (ev.getWrapper() == PersistentObjectWrapper.this)
            {
                return;
            }
            PersistentObjectWrapper source = (PersistentObjectWrapper) ev.getSource();
            if (Collection.class.isAssignableFrom(attributeType))
            {
                Collection attributeValue = (Collection) PersistentObjectWrapper.this.getAttributeValue(this.attributeName);
                if (CollectionsHelper.isNotEmpty(attributeValue))
                {
                    for (Object item : attributeValue)
                    {
                        POID poid = null;
                        if (item instanceof ObjectInstance)
                        {
                            poid = ((ObjectInstance) item).getPOID();
                        }
                        else if (item instanceof POID)
                        {
                            poid = (POID) item;
                        }

                        if (poid != null && poid.equals(source.getPOID()))
                        {
                            // A deep copy without the deleted item is set as the new value, so the
                            // stored collection is not modified in place.
                            Collection newAttributeValue = CollectionsHelper.deepCopy(attributeValue);
                            newAttributeValue.remove(item);
                            // The wrapper stays editable after the change; nothing here resets
                            // that.
                            PersistentObjectWrapper.this.setEditable(true);
                            try
                            {
                                PersistentObjectWrapper.this.setAttributeValue(this.attributeName, newAttributeValue, true, ValidationType.noValidation);
                            }
                            catch (VetoException ex)
                            {

                            }
                            PersistentObjectWrapper.this.validateAndSetReport(new HashSet<String>());
                        }
                    }
                }
            }
            else
            {
                Object value = PersistentObjectWrapper.this.getAttributeValue(this.attributeName);
                if (value != null)
                {
                    if (value instanceof AttributeAccessor && value instanceof ObjectInstance)
                    {
                        if (source == null || source.getPOID() == null)
                        {
                            throw new IllegalStateException("no source object");
                        }

                        // The references are compared without version key, so any version of the
                        // deleted object matches.
                        if (source.getPOID().maskVKey().equals(((ObjectInstance)value).getPOID().maskVKey()))
                        {
                            PersistentObjectWrapper.this.setEditable(true);
                            try
                            {
                                PersistentObjectWrapper.this.setAttributeValue(this.getAttributeName(), null, true, ValidationType.noValidation);
                            }
                            catch (VetoException ex)
                            {

                            }
                            PersistentObjectWrapper.this.validateAndSetReport(new HashSet<String>());
                        }
                    }
                    else
                    {
                        // A single value that is not an object instance is not supported.
                        throw new UnsupportedOperationException("no support of value of type " + value.getClass().getName());
                    }
                }
            }
        }
    }

    /**
     * Vetoes the deletion of an object that this wrapper still references, by adding an error to
     * the event's report and returning false.
     */
    protected class DefaultPrepareForDeleteListener implements ObjectPrepareForDeleteListener
    {

        Set<POID> filters;
        String attributeName;

        public String getAttributeName()
        {
            return attributeName;
        }

        public void setAttributeName(String attributeName)
        {
            this.attributeName = attributeName;
        }

        public Set<POID> getFilters()
        {
            return filters;
        }

        public void setFilters(Set<POID> filters)
        {
            this.filters = filters;
        }

        @Override
        public boolean prepareForDelete(ObjectPrepareForDeleteEvent ev) throws VetoException
        {
            Class attributeType = PersistentObjectWrapper.this.getAttributeType(getAttributeName());
            // The event source is reduced to an object instance; a wrapper source contributes its
            // wrapped object.
            ObjectInstance source = ev.getSource() instanceof PersistentObjectWrapper ? ((PersistentObjectWrapper) ev.getSource()).getObject() : (ObjectInstance) ev.getSource();
            if (Collection.class.isAssignableFrom(attributeType))
            {
                Collection attributeValue = (Collection) PersistentObjectWrapper.this.getAttributeValue(getAttributeName());
                if (CollectionsHelper.isNotEmpty(attributeValue))
                {
                    Object first = attributeValue.iterator().next();
                    // Collections are checked only when their first item is an object instance or
                    // a POID, and membership is tested with contains on the source object.
                    if ((first instanceof ObjectInstance || first instanceof POID) && attributeValue.contains(source))
                    {
                        ev.getStateReport().addError(PersistentObjectWrapper.this.getObject().getPOID().getName() + " references " + ((EarlyBoundObject) source).getPOID().getName() + " via attribute " + getAttributeName(), PersistentObjectWrapper.this.getPOID(), new String[]
                                {
                                    getAttributeName()
                        });
                        return false;
                    }
                }
            }
            else
            {
                Object value = PersistentObjectWrapper.this.getAttributeValue(getAttributeName());
                if (value != null)
                {
                    if (value instanceof ObjectInstance)
                    {
                        // A single reference matches on the POID without version key.
                        if (source.getPOID().maskVKey().equals(((ObjectInstance)value).getPOID().maskVKey()))
                        {
                            ev.getStateReport().addError(PersistentObjectWrapper.this.getObject().getPOID().getName() + " references " + ((EarlyBoundObject) source).getPOID().getName() + " via attribute " + getAttributeName(), PersistentObjectWrapper.this.getPOID(), new String[]
                                {
                                    getAttributeName()
                        });
                            return false;
                        }
                    }
                    else
                    {
                        throw new UnsupportedOperationException("no support of value of type " + value.getClass().getName());
                    }
                }
            }
            return true;
        }

        @Override
        public String toString()
        {
            return "for " + PersistentObjectWrapper.this.key();
        }
    }

    protected class DefaultObjectEventAdapter extends ObjectEventAdapter
    {

        private final Logger log = Logger.getLogger(DefaultObjectEventAdapter.class);

        @Override
        public boolean prepareForAttributeChange(ObjectPrepareForAttributeChangeEvent ev)
        {
            ((PersistentObjectWrapper) ev.getWrapper()).getPOID();
            POID thisPOID = PersistentObjectWrapper.this.getPOID();
            if( ValidationProcessor.vLog.isDebugEnabled() )
            {
                ValidationProcessor.vLog.debug("PersistentObjectWrapper.DefaultObjectEventAdapter: preparing for change of attribute "+ev.getAttributeName()+": validating "+thisPOID);
            }
            // An attribute change is allowed only if validation of this wrapper for the event
            // passes.
            return ValidationProcessor.validate(PersistentObjectWrapper.this, ev, null);
        }

        @Override
        public boolean prepareForChange(ObjectPrepareForChangeEvent ev) throws VetoException
        {
            if( ValidationProcessor.vLog.isDebugEnabled() )
            {
                ValidationProcessor.vLog.debug("PersistentObjectWrapper.DefaultObjectEventAdapter: preparing for change of object: validating "+PersistentObjectWrapper.this.getPOID());
            }
            boolean vetoIt = !ValidationProcessor.validate(PersistentObjectWrapper.this, ev, null);
            return !vetoIt;
        }

        @Override
        public void valueChanged(ObjectNameChangeEvent ev)
        {
            // Only name changes that this wrapper itself sent are handled, and revalidation
            // happens only while a broker is attached.
            if (ev.getSource() != PersistentObjectWrapper.this)
                return;
            String oldObjectName = ev.getOldObjectName();
            if (getObjectEventBroker() != null)
            {
                if (log.isDebugEnabled())
                    log.debug("valueChanged(" + ev.getSource() + ") [Name Change from " + oldObjectName + "] received by " + PersistentObjectWrapper.this.getDisplayName());
                if( ValidationProcessor.vLog.isDebugEnabled() )
                {
                    ValidationProcessor.vLog.debug("PersistentObjectWrapper.DefaultObjectEventAdapter: name change of object: validating "+PersistentObjectWrapper.this.getPOID());
                }
                ev.getWrapper().validateAndSetReport(new HashSet<String>());
            }
        }

        public PersistentObjectWrapper<T> forWrapper()
        {

            return PersistentObjectWrapper.this;
        }

         @Override
        public String toString()
        {
            return "DefaultObjectEventAdapter for " + PersistentObjectWrapper.this.key();
        }

    }

    @Override
    public void setObjectEventBroker(ObjectEventBroker oeb)
    {
        setObjectEventBroker(oeb, null);
    }

    /**
     * Registers this wrapper at the given broker, or unregisters it if
     * <code>null</code> is given.
     *
     * @param oeb the broker used for filter management
     * @param targetPOID may be <code>null</code> - if not, it is used as the
     * target for the {@link org.bradetia.util.validation.ValidationConstraint}s
     * of this wrapper
     */
    public void setObjectEventBroker(ObjectEventBroker oeb, POID targetPOID)
    {
        // Passing null unregisters the adapter. The first broker with validation enabled registers
        // the adapter and deletion listeners. The same broker again, or another broker while one
        // is attached, throws IllegalArgumentException. A first broker with validation disabled is
        // only stored by the superclass.
        if (oeb == null && objectEventBroker != null)
        {
            //unregister PersistentObjectWrapper
            objectEventBroker.removeEventAdapter(oebAdapter);
        }
        else if (oeb != null)
        {
            if (objectEventBroker == null && oeb.isValidationEnabled())
            {
                //register PersistentObjectWrapper
                registerObjectEventAdapter(oeb, targetPOID);
                registerAllDeletionListeners(oeb);
            }
            else if (objectEventBroker != null && objectEventBroker.equals(oeb))
            {
                throw new IllegalArgumentException("Duplicated registration of object event broker in wrapper " + this.getPOID());
            }
            else if (objectEventBroker != null && !objectEventBroker.equals(oeb))
            {
                throw new IllegalArgumentException("Trying to replace an object event broker in wrapper " + this.getPOID());
            }
        }
        super.setObjectEventBroker(oeb);
    }

    /**
     * The adapter receives five event kinds from this wrapper.
     */
    private void addListener(ObjectEventAdapter adapter)
    {
        addCreatedListener(adapter);
        addObjectAttributeChangeListener(adapter);
        addObjectNameChangeListener(adapter);
        addPrepareForAttributeChangeListener(adapter);
        addPrepareForChangeListener(adapter);
    }

    /**
     * Builds a placeholder POID whose name is the init key, with empty RC-ID and version, so a
     * wrapper can register before it has a POID.
     */
    POID<T> getPOIDForInitStage(Object key)
    {
        return POID.of("", (Class<? extends BoundObjectInstance>)getObjectClass(), key.toString(), "");
    }

    /**
     * Registers the adapter for this wrapper's POID, or for a placeholder during init; outside
     * init a missing POID throws. With validation enabled, the adapter is also registered for the
     * targets of validation constraints configured for this class. Stored deletion listeners are
     * then handed to the broker.
     */
    private void registerObjectEventAdapter(ObjectEventBroker oeb, POID targetPOID)
    {
        Assertions.notNull("oeb", oeb);
        oebAdapter = createObjectEventAdapter();
        addListener(oebAdapter);
        POID<T> currentPOID =  getPOID();
        if (currentPOID == null)
            if (currentWrapperState() == State.init)
                currentPOID = getPOIDForInitStage(key());
            else
                throw new IllegalStateException("cannot register wrapper with undefined POID");
        oeb.addEventAdapterForAllEventTypes(oebAdapter, currentPOID);
        if (oeb.isValidationEnabled())
        {
            //get validation constraints for this wrapper
            ValidationConfiguration config = ValidationConfiguration.getInstance();
            Set<ValidationConstraint> validationConstraints = null;
            if (config != null)
            {
                validationConstraints = config.getValidationConstraintsByClass(this.getClass());
            }
            Set<POID> poids = new HashSet<POID>();
            // With no constraints the method returns here, before the stored deletion listeners
            // below are handed to the broker.
            if (CollectionsHelper.isNullOrEmpty(validationConstraints))
            {
                return;
            }
            for (ValidationConstraint validationConstraint : validationConstraints)
            {
                if (validationConstraint instanceof DependencyValidationConstraint)
                {
                    //this is a dependency constraint
                    //check if the current type and name of this wrapper is this constraint's type and attribute
                    DependencyValidationConstraint dvc = (DependencyValidationConstraint) validationConstraint;
                    // Operator precedence groups this as (POID present and target type matches the
                    // POID type) or (target type matches the object class). A constraint on this
                    // wrapper's own type needs no extra registration.
                    if (getPOID() != null && dvc.getTargetType().isAssignableFrom(getPOID().getType())
                            || dvc.getTargetType().isAssignableFrom(this.getObjectClass()))
                    {
                        continue;
                    }
                    //else register this wrapper to be listening to the target wrapper of the constraint
                    //the target wrapper is specified by (targetType,targetAttribute) combination where targetType is its API interface
                    //the target is identified by the nearest parent wrapper of the target type
                    if (targetPOID != null)
                    {
                        poids.add(targetPOID);
                        continue;
                    }
                    // The target name stays empty when the constraint has no target attribute or
                    // no ancestor wrapper of the target type exists.
                    String targetName = "";
                    if (StringHelper.isNotEmpty(dvc.getTargetAttribute()))
                    {
                        ObjectWrapper parentWrapper = getParentWrapper();
                        // Walks up the parent chain to the nearest ancestor whose object class
                        // fits the target type.
                        while (parentWrapper != null && !dvc.getTargetType().isAssignableFrom(parentWrapper.getObjectClass()))
                        {
                            parentWrapper = parentWrapper.getParentWrapper();
                        }
                        if (parentWrapper != null)
                        {
                            targetName = ((PersistentObjectWrapper) parentWrapper).getPOID().getName();
                        }
                    }
                    poids.add(new POID("", dvc.getTargetType(), targetName, ""));
                }
                else if (validationConstraint instanceof ContainsValidationConstraint)
                {
                    ContainsValidationConstraint cvc = (ContainsValidationConstraint) validationConstraint;
                    //this is a contains constraint
                    //check if the current type and name of this wrapper is this constraint's type and attribute
                    if (getPOID() != null && cvc.getTargetType().isAssignableFrom(getPOID().getType())
                            || cvc.getTargetType().isAssignableFrom(this.getObjectClass()))
                    {
                        continue;
                    }
                    //else register this wrapper to be listening to the target wrapper of the constraint
                    if (targetPOID != null)
                    {
                        poids.add(targetPOID);
                        continue;
                    }
                    // A contains constraint registers for the target type with an empty name.
                    poids.add(new POID("", cvc.getTargetType(), "", ""));
                }

            }
            for (POID poid : poids)
            {
                oeb.addEventAdapterForAllEventTypes(oebAdapter, poid);
            }
        }
        // Prepare-for-delete listeners are added with their whole filter set, and deleted
        // listeners once per filtered POID.
        if (attributeName2ObjectPrepareForDeleteListener != null)
        {
            for (Map.Entry<String, ObjectPrepareForDeleteListener> entry : attributeName2ObjectPrepareForDeleteListener.entrySet())
            {
                Set<POID> filters = ((PersistentObjectWrapper.DefaultPrepareForDeleteListener) entry.getValue()).getFilters();
                if (CollectionsHelper.isNotEmpty(filters))
                {
                    oeb.addPrepareForDeleteListener(entry.getValue(), filters);
                }
            }
        }
        if (attributeName2ObjectDeletedListener != null)
        {
            for (Map.Entry<String, ObjectDeletedListener> entry : attributeName2ObjectDeletedListener.entrySet())
            {
                Set<POID> filters = ((PersistentObjectWrapper.DefaultObjectDeletedListener) entry.getValue()).getFilters();
                for (POID poid : filters)
                {
                    oeb.addDeletedListener(entry.getValue(), poid);
                }
            }
        }

    }

    protected PersistentObjectWrapper<T>.DefaultObjectEventAdapter createObjectEventAdapter()
    {
        return new DefaultObjectEventAdapter();
    }

    /**
     * A name is accepted only as a non-null String that matches the class pattern, if one is set.
     * No other wrapper of the same class at the broker may have this POID name, ignoring case,
     * and, while creating, no persistent instance of the class may have exactly this name.
     */
    private boolean validateCommonName(Object value)
    {
        return validateCommonName(this.objectEventBroker, value);
    }

    private boolean validateCommonName(ObjectEventBroker objectEventBroker, Object value)
    {
        if (value == null)
            return false;
        if (!(value instanceof String))
            return false;
        String newValue = (String) value;
        String pattern = commonNamePatterns.get(this.getClass());
        if ((pattern != null) && !newValue.matches(pattern))
            return false;
        if (objectEventBroker != null)
        {
            List<? extends ObjectWrapper> wrappers = objectEventBroker.getWrappersByObjectType(getObjectClass());

            if (CollectionsHelper.isNotEmpty(wrappers))
            {
                for (ObjectWrapper ow : wrappers)
                {
                    if (ow.equals(this))
                        continue;
                    if (ow.getObjectClass().equals(getObjectClass()) && ow instanceof PersistentObjectWrapper)
                    {
                        if (newValue.equalsIgnoreCase(((PersistentObjectWrapper) ow).getPOID().getName()))
                        {
                            return false;
                        }
                    }
                }
            }
        }
        if (objectManager != null)
        {
            Collection<Instance> loadObjects = objectManager.queryAndLoad(getObjectClass(), Query.Mode.PERSISTENT, null);
            if (CollectionsHelper.isNotEmpty(loadObjects))
            {
                for (Instance instance : loadObjects)
                {
                    if (newValue.equals(instance.getPOID().getName()) && isCreating())
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    public boolean hasParentNameChangedListener()
    {
        return parentNameChangedListener != null;
    }
    
    /**
     * Created lazily by getParentNameChangedListener and reused afterwards.
     */
    private ObjectNameChangeListener parentNameChangedListener;

    /**
     * Returns the listener that adapts the POID of this wrapper to name
     * changes of its parent.
     */
    public ObjectNameChangeListener getParentNameChangedListener()
    {
        // Renames this POID along with its parent. POID names are compared when the event carries
        // both POIDs, object names otherwise. String.replace replaces every occurrence:
        // "pumpA.seal" becomes "pumpB.seal" when the parent goes from "pumpA" to "pumpB". The POID
        // is then rebuilt with a new timestamp unless it already differs from the object's.
        if (parentNameChangedListener == null)
            parentNameChangedListener = (ev) ->
            {
            
                if(ev.getOldPOID() != null && ev.getNewPOID() != null)
                {
                    if (!ev.getOldPOID().getName().equals(ev.getNewPOID().getName()))
                    {
                        POID currentPOID = this.poid;
                        if (currentPOID != null)
                        {
                            String newName = currentPOID.getName().replace(ev.getOldPOID().getName(), ev.getNewPOID().getName());
                            this.poid = new POID(currentPOID.getRCID(), currentPOID.getTypeName(), newName, currentPOID.getVersion());
                        }
                        this.updatePOID(!modifiedPOID());
                    }
                }
                else
                {
                    if (!ev.getOldObjectName().equals(ev.getNewObjectName()))
                    {
                        POID currentPOID = this.poid;
                        if (currentPOID != null)
                        {
                            String newName = currentPOID.getName().replace(ev.getOldObjectName(), ev.getNewObjectName());
                            this.poid = new POID(currentPOID.getRCID(), currentPOID.getTypeName(), newName, currentPOID.getVersion());
                        }
                        this.updatePOID(!modifiedPOID());
                    }
                }
            };
        return parentNameChangedListener;
    }

    public RENAME_ACTION getRenameAction()
    {
        return rename_action;
    }

    public void setRenameAction(RENAME_ACTION rename_action)
    {
        this.rename_action = rename_action;
    }

    /**
     * Additional new objects that have to be made persistent along with the
     * saved main instance; the list is allocated anew on each {@link #save()}.
     */
    private List<BoundObjectInstance> additionalObjects;

    public List<BoundObjectInstance> getAdditionalObjects()
    {
        return additionalObjects;
    }

    /**
     * The list is created on first use; a save allocates a new one and discards earlier entries.
     */
    public void addAdditionalObjects(List<BoundObjectInstance> additionalObjects)
    {
        if (this.additionalObjects == null)
        {
            this.additionalObjects = new ArrayList<BoundObjectInstance>();
        }
        this.additionalObjects.addAll(additionalObjects);
    }

    public List<BoundObjectInstance> getObjectsToRetire() {
        return objectsToRetire;
    }

    /**
     * The list is created on first use; a save allocates a new one and discards earlier entries.
     */
    public void addObjectsToRetire(List<BoundObjectInstance> objectsToRetire) {
        if (this.objectsToRetire == null)
        {
            this.objectsToRetire = new ArrayList<BoundObjectInstance>();
        }
        this.objectsToRetire.addAll(objectsToRetire);
    }

    @Override
    public boolean isClustered()
    {        
        // With a set whose key set is non-empty, a wrapper without object is clustered unless its
        // POID is among the keys, and one with object is clustered when the object is not a key of
        // its own set. Without such a set, the same object test applies. A creating wrapper that
        // has a set and a parent also counts as clustered.
        if(Optional.ofNullable(objectSet).map(ObjectSet::getKeySet).map(ks -> !ks.isEmpty()).orElse(false))
        {
            if (getObject() == null)
            {
                boolean isKeyObject = false;
                for (BoundObjectInstance ebo : objectSet.getKeySet())
                {
                    if (ebo.getPOID().equals(this.getPOID()))
                    {
                        isKeyObject = true;
                        break;
                    }
                }
                return !isKeyObject;
            }
            else
            if (!getObject().getObjectSet().getKeySet().contains(getObject()))
                        return true;
        }
        else
        {
            if (Optional.ofNullable(getObject()).map(BoundObjectInstance::getObjectSet).map(ObjectSet::getKeySet).map(s -> !s.contains(getObject())).orElse(false))
            {
                return true;
            }
            else
            if (isCreating() && this.objectSet != null && this.getParentWrapper() != null)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Example: with a POID the result is 59 * 5 plus the POID hash; without one the superclass
        // hash is used, so assigning the first POID changes the hash code.
        int hash = 5;
        //if POID is set, hash by POID, otherwise use the inherited hash code
        hash = 59 * hash + Optional.ofNullable(poid).map(Objects::hashCode).orElse(super.hashCode());
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final PersistentObjectWrapper<?> other = (PersistentObjectWrapper<?>) obj;
        // Requires the same runtime class and equal POIDs, compared with Objects.equals, so two
        // null POIDs count as equal.
        return Objects.equals(this.poid, other.poid);
    }

}
