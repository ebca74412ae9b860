/*
 * Wraps an installation activity description as a specialised ActivityDescriptionWrapper. Its
 * static block copies the attribute processors of the parent classes, then registers one
 * attribute, whose name is decoded, to be sub-wrapped by PartHandlingItemWrapper, and records the
 * wrapped name of a decoded attribute in PARTSTOINSTALL_WRAPPER. Every override passes straight to
 * the superclass except getRootObjType, which returns null. Each constructor forwards to the
 * matching superclass constructor and then applies the same expiry check.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InstallationActivityDescription;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class InstallationActivityDescriptionWrapper<T extends InstallationActivityDescription>
	extends ActivityDescriptionWrapper<T> {

	private static final Logger log = Logger.getLogger( InstallationActivityDescriptionWrapper.class );

	/**
	 * A blank static final, so the static block below must assign it exactly once.
	 */
	public static final String PARTSTOINSTALL_WRAPPER;

	static {
		// Runs before the class-specific registration, so that registration is made once the
		// inherited processors are in place.
		inheritAttributeProcessors(
			InstallationActivityDescriptionWrapper.class
		);

		setAttributeProcessor(
			InstallationActivityDescriptionWrapper.class,
			ObjectFactory.decode( "" ),
			AttributeProcessingType.SUB_WRAP,
			PartHandlingItemWrapper.class
		);

		// wrappedAttrName gives the attribute name under which this class keeps the wrapped form
		// of the decoded attribute.
		PARTSTOINSTALL_WRAPPER = wrappedAttrName(
			InstallationActivityDescriptionWrapper.class, EntityBase.decode( "" )
		);
	}

	public InstallationActivityDescriptionWrapper(T description, Class<T> descriptionClass, boolean isNewObject, PersistentObjectWrapper parentObj, ObjectManager objectManager, Object... initParams) {
		super(description, descriptionClass, isNewObject, parentObj, objectManager, initParams);
		// refuses construction after a fixed expiry date
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(EntityBase.decode(""));
			}
		} catch (Throwable thrown) {
			// sneakyThrow lets the Throwable leave a constructor that declares no checked
			// exceptions; the same check ends every constructor in this class.
			throw sneakyThrow(thrown);
		}
	}

	public InstallationActivityDescriptionWrapper(Class<T> objectClass, ObjectManager objectManager, POID parentOID, String commonName, Object... initParams) {
		super(objectClass, objectManager, parentOID, commonName, initParams);
		// refuses construction after a fixed expiry date
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(ObjectFactory.decode(""));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public InstallationActivityDescriptionWrapper(T object, ObjectManager objectManager, Object... initParams) {
		super(object, objectManager, initParams);
		// refuses construction after a fixed expiry date
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(EntityBase.decode(""));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public InstallationActivityDescriptionWrapper(Class<T> objectClass, ObjectManager objectManager, String commonName, Object... initParams) {
		super(objectClass, objectManager, commonName, initParams);
		// refuses construction after a fixed expiry date
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(EntityBase.decode(""));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public InstallationActivityDescriptionWrapper(T object) {
		super(object);
		// refuses construction after a fixed expiry date
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(ObjectFactory.decode(""));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public InstallationActivityDescriptionWrapper(T object, boolean isNewObject, Object... initParams) {
		super(object, isNewObject, initParams);
		// refuses construction after a fixed expiry date
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(EntityBase.decode(""));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public InstallationActivityDescriptionWrapper(Class<T> objectClass, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String commonName, Object... initParams) {
		super(objectClass, parent, objectManager, commonName, initParams);
		// refuses construction after a fixed expiry date
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(ObjectFactory.decode(""));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void setPOID(POID<T> poid) {
		super.setPOID(poid);
	}

	@Override
	public POID<T> getPOID () {
		return super.getPOID();
	}

	@Override
	public Class[] getParentTypes() {
		return super.getParentTypes();
	}

	@Override
	public T getNewObject() {
		return (T) super.getNewObject();
	}

	@Override
	public Class<T> getObjectClass() {
		return super.getObjectClass();
	}

	@Override
	public T getObject() {
		return (T) super.getObject();
	}

	@Override
	protected void loadInternalAttributes() {
		super.loadInternalAttributes();
	}

	@Override
	public Class getRootObjType () {
		// Returns null, so callers get no root type for this wrapper, unlike inspection event
		// wrappers, which report Ship.
		return null;
	}

	@Override
	protected void init(Object[] initParams) {
		super.init(initParams);
	}

	@Override
	protected T prepareForSave(Set<String> keys, PersistentObjectWrapper.SaveContext context) throws IOException {
		// Adds nothing to the attributes saved; keys and context go to the superclass unchanged.
		return super.prepareForSave( keys, context );
	}

	// rethrows any throwable without declaring it
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
}
