/*
 * Wraps a Project and keeps two of its reference attributes in step with renames of the objects
 * they point to. A PrimaryNameListener or SecondaryNameListener is registered with the
 * ObjectEventBroker when one of those attributes is set, when init runs, or when a broker is
 * assigned. The registration is keyed by a POID reduced to type and name. init also adds a unique
 * common-name constraint, at most once per JVM, guarded by a static flag. prepareForSave stops the
 * save while one required attribute is null.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Project;
import org.bradetia.binding.erm.X500EntryLink;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractX500EntryLinkWrapper;
import org.bradetia.wrapper.ObjectEventBroker;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class ProjectWrapper<T extends Project> extends AbstractX500EntryLinkWrapper<T> {

	/**
	 * Created lazily on first need and then reused, so each remove and re-add works on the same
	 * instance for this wrapper.
	 */
	private SecondaryNameListener secondaryNameListener;
	private PrimaryNameListener primaryNameListener;
	@Override
	public T getObject() {
		return (T) super.getObject();
	}

	/**
	 * Shared by every ProjectWrapper instance and subclass, so only the first class whose init
	 * runs builds the constraint; later ones skip the builder.
	 */
	private static boolean IS_COMMONNAME_VALIDATION_INITIALIZED = false;

	private final static Logger log = Logger.getLogger(ProjectWrapper.class);

	public ProjectWrapper(T obj, ObjectManager objectManager, Object... settings) {
		super(obj, objectManager, settings);
		// Refuse to run once the licence has expired
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(EntityBase.decodeString(""));
			}
		} catch (Throwable throwable) {
			// The expiry check runs only after the superclass constructor has returned, so
			// whatever that constructor did has already happened when this throws.
			throw sneakyThrow(throwable);
		}
	}

	public ProjectWrapper(T obj) {
		super(obj);
		// Refuse to run once the licence has expired
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(ObjectFactory.decodeText(""));
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public ProjectWrapper(Class<T> entityClass, ObjectManager objectManager, POID poid, String commonName, Object... settings) {
		super(entityClass, objectManager, poid, commonName, settings);
		// Refuse to run once the licence has expired
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(EntityBase.decodeString(""));
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public ProjectWrapper(Class<T> entityClass, ObjectManager objectManager, String commonName, Object... settings) {
		// The cast to POID selects the super constructor that takes a POID and passes it no id.
		super(entityClass, objectManager, (POID)null, commonName, settings);
		// Refuse to run once the licence has expired
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(ObjectFactory.decodeText(""));
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	@Override
	public void setObjectEventBroker(ObjectEventBroker objectEventBroker) {
		// Listeners are attached only after the broker is stored, because addListeners returns
		// without doing anything while getObjectEventBroker is null.
		super.setObjectEventBroker(objectEventBroker);
		addListeners();
	}


	/**
	 * Builds a new POID that holds only the type and name, with empty first and last parts, from a
	 * link, a POID or a wrapper. For example, a POID of type A and name B becomes POID("", A, B,
	 * ""). Any other object, including null, yields null.
	 */
	private POID toPOID(Object object){
		if (object instanceof X500EntryLink){
			return new POID("", ((X500EntryLink) object).getPOID().getType(), ((X500EntryLink) object).getPOID().getName(),"");
		} else if (object instanceof POID){
			return new POID("", ((POID) object).getType(), ((POID) object).getName(),"");
		} else if (object instanceof PersistentObjectWrapper){
			return new POID("", ((PersistentObjectWrapper) object).getPOID().getType(), ((PersistentObjectWrapper) object).getPOID().getName(),"");
		}

		return null;
	}

	@Override
	protected void init(Object[] settings){
        super.init(settings);
        // The static flag means the unique-name constraint, keyed by this runtime class's simple
        // name, is added to the shared ValidationProcessor at most once.
        if (COMMONNAME_VALIDATION_ENABLED && !IS_COMMONNAME_VALIDATION_INITIALIZED){
    		ValidationConfigurationBuilder builder = new ValidationConfigurationBuilder();
	        builder.createConstraint(ValidationConstraint.ValidationConstraintType.unique , this.getClass().getSimpleName(), settings);
	        ValidationProcessor.getInstance().addValidationConfiguration(builder);
	        IS_COMMONNAME_VALIDATION_INITIALIZED = true;
        }
        addListeners();
    }

	@Override
	protected T prepareForSave(Set<String> savedAttributeNames, SaveContext ctx) throws IOException {
		// Saving stops here with an IllegalStateException whose message ends in the common name,
		// and super.prepareForSave is not reached.
		if (getAttributeValue(ObjectFactory.decodeText("")) == null) {
			throw new IllegalStateException(new StringBuilder().insert(0, EntityBase.decodeString(""))
					.append(getCommonName()).toString());
		}
		return super.prepareForSave(savedAttributeNames, ctx);
	}

    @Override
	public boolean setAttributeValue(String attributeName, Object value, boolean triggerEvent, ValidationType validationType) throws IllegalArgumentException, IllegalStateException {

	// Listeners are rewired before super stores the value. The old registration is removed first,
	// and a new one is added only for a non-null value, keyed by toPOID of that value.
	if (EntityBase.decodeString("").equals(attributeName) && null != getObjectEventBroker()) {
			if (primaryNameListener == null) {
				primaryNameListener = new PrimaryNameListener(this);
			}
			getObjectEventBroker().removeNameChangeListener(primaryNameListener);
			if (value != null) {
				getObjectEventBroker().addNameChangeListener(primaryNameListener, toPOID(value));
			}
		}
		// Same rewiring for the secondary listener, keyed on the attribute named through
		// ObjectFactory.decodeText.
		if (ObjectFactory.decodeText("").equals(attributeName) && null != getObjectEventBroker()) {
			if (secondaryNameListener == null) {
				secondaryNameListener = new SecondaryNameListener(this);
			}
			getObjectEventBroker().removeNameChangeListener(secondaryNameListener);
			if (value != null) {
				getObjectEventBroker().addNameChangeListener(secondaryNameListener, toPOID(value));
			}
		}
        return super.setAttributeValue(attributeName, value, triggerEvent, validationType);
    }

    /**
     * Re-registers the listeners from attribute values already stored, for when the wrapper is
     * initialised or gets a broker after its attributes were set.
     */
    private void addListeners() {
    	if (getObjectEventBroker() == null){
    		return;
		}
		if (null != getAttributeValue(EntityBase.decodeString(""))) {
			if (primaryNameListener == null) {
				primaryNameListener = new PrimaryNameListener(this);
			}
			getObjectEventBroker().removeNameChangeListener(primaryNameListener);
			getObjectEventBroker().addNameChangeListener(primaryNameListener,
					toPOID(getAttributeValue(ObjectFactory.decodeText(""))));
		}
		if (null != getAttributeValue(EntityBase.decodeString(""))) {
			if (secondaryNameListener == null) {
				secondaryNameListener = new SecondaryNameListener(this);
			}
			getObjectEventBroker().removeNameChangeListener(secondaryNameListener);
			getObjectEventBroker().addNameChangeListener(secondaryNameListener,
					toPOID(getAttributeValue(ObjectFactory.decodeText(""))));
		}
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
