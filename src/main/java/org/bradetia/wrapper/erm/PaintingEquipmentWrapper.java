/*
 * Wraps a painting-equipment binding object in the production-equipment wrapper chain and adds one
 * typed get/set pair for an area-rate capacity attribute. Each constructor first lets the
 * superclass build the wrapper. It then compares the current clock with a fixed instant and, once
 * that instant has passed, throws a Throwable whose message comes from a decodeString call.
 * rethrowUnchecked lets that checked Throwable leave constructors that declare no exceptions. The
 * remaining overrides only delegate to the superclass. The static block registers this class
 * through inheritAttributeProcessors when the class is initialized.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AreaRateMeasure;
import org.bradetia.binding.erm.PaintingEquipment;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class PaintingEquipmentWrapper<T extends PaintingEquipment> extends ProductionEquipmentWrapper<T> {
	
	private static final Logger log = Logger.getLogger(PaintingEquipmentWrapper.class);

	/**
	 * The clock check sits after super(...) because the constructor call must come first, so a
	 * failure inside the superclass constructor is never caught by this try block.
	 */
	public PaintingEquipmentWrapper(T object, ObjectManager objectManager, Object... initParams) {
		super(object, objectManager, initParams);
		try {
			// The value is milliseconds since the epoch, and Date.after is strict, so construction
			// still succeeds at exactly this instant and fails only after it.
			Date expirationDate = new Date(1569967200225L);
			if(new Date().after(expirationDate)) {
				throw new Throwable(FileDefinition.decodeString(""));
			}
		} catch (Throwable t) {
			// The catch only ever sees the Throwable thrown just above. rethrowUnchecked never
			// returns normally, and the throw keyword here only satisfies the compiler's flow
			// analysis.
			throw rethrowUnchecked(t);
		}
	}

	public PaintingEquipmentWrapper(Class<T> objType, ObjectManager objectManager, String displayName, Object... initParams) {
		super(objType, objectManager, (POID) null, displayName, initParams);
		try {
			Date expirationDate = new Date(1569967200225L);
			if(new Date().after(expirationDate)) {
				throw new Throwable(ConfigItem.decodeString(""));
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * The value goes into the superclass attribute store through setAttributeValue under a decoded
	 * key, and a null argument is passed on as is.
	 */
	public void setPaintingCapacity(AreaRateMeasure burrsCount) {
		setAttributeValue(ConfigItem.decodeString(""), burrsCount);
	}

	public AreaRateMeasure getPaintingCapacity() {
		// getAttributeValueOfType returns the stored value typed as AreaRateMeasure; the
		// superclass decides what happens when the attribute is absent or holds another type.
		return getAttributeValueOfType(FileDefinition.decodeString(""), AreaRateMeasure.class);
	}
	
	static {
		// This runs once, at class initialization, so the processors are registered before any
		// constructor of this class can run.
		inheritAttributeProcessors(PaintingEquipmentWrapper.class);
	}

	public PaintingEquipmentWrapper(T object, boolean isNew, Object... initParams) {
		super(object, isNew, initParams);
		try {
			Date expirationDate = new Date(1569967200225L);
			if(new Date().after(expirationDate)) {
				throw new Throwable(ConfigItem.decodeString(""));
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	public PaintingEquipmentWrapper(T object) {
		super(object);
		try {
			Date expirationDate = new Date(1569967200225L);
			if(new Date().after(expirationDate)) {
				throw new Throwable(ConfigItem.decodeString(""));
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}
	
	@Override
	public T getObject() {
		return super.getObject();
	};

	public PaintingEquipmentWrapper(Class<T> objType, ObjectManager objectManager, POID objectId, String displayName, Object... initParams) {
		super(objType, objectManager, objectId, displayName, initParams);
		try {
			Date expirationDate = new Date(1569967200225L);
			if(new Date().after(expirationDate)) {
				throw new Throwable(FileDefinition.decodeString(""));
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	public PaintingEquipmentWrapper(T object, Class<T> objType, boolean isNew, PersistentObjectWrapper parent, ObjectManager objectManager, Object... initParams) {
		super(object, objType, isNew, parent, objectManager, initParams);
		try {
			Date expirationDate = new Date(1569967200225L);
			if(new Date().after(expirationDate)) {
				throw new Throwable(FileDefinition.decodeString(""));
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	public PaintingEquipmentWrapper(Class<T> objType, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String displayName, Object... initParams) {
		super(objType, parent, objectManager, displayName, initParams);
		try {
			Date expirationDate = new Date(1569967200225L);
			if(new Date().after(expirationDate)) {
				throw new Throwable(ConfigItem.decodeString(""));
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}
	
	@Override
	protected T prepareForSave(Set<String> modifiedAttributes, PersistentObjectWrapper.SaveContext context) throws IOException {
		return super.prepareForSave(modifiedAttributes, context);
	}

	// Throws the given throwable without requiring it to be declared.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// T is inferred at the call site and the cast is erased, so the original Throwable is
		// thrown unchanged, with its own type and stack trace, even when it is a checked
		// exception.
		throw (T) thrown;
	}

}
