package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Catalogue;
import org.bradetia.binding.erm.CatalogueItem;
import org.bradetia.binding.erm.CatalogueItemClass;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeTypes;
import org.bradetia.wrapper.PersistentObjectWrapper;

@AttributeTypes(mode = AttributeTypes.AttributeTypesMode.COPY_ON_WRITE)
public class CatalogueItemWrapper<T extends CatalogueItem> extends CatalogueItemInstanceWrapper<T>{
	
	public static final String NOT_SET = "";
	
	private static final Logger log = Logger.getLogger(CatalogueItemWrapper.class);
	
	/**
	 * validation configuration
	 */
	static {
		
		inheritAttributeProcessors(CatalogueItemWrapper.class);
		
		ValidationConfigurationBuilder vb = new ValidationConfigurationBuilder();
		vb.createConstraint(ValidationConstraint.ValidationConstraintType.notNull, CatalogueItemWrapper.class, new Object[]{ConfigItem.decodeString("")});
		ValidationProcessor.getInstance().addValidationConfiguration(vb);
	}
	
	public CatalogueItemWrapper(T ip, ObjectManager om, Object... arguments) {
		super(ip, om, arguments);
		try {
			// refuse to run past the expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(MessageDefinition.decode((Object) ""));
			}
		} catch (Throwable failure) {
			throw rethrowUnchecked(failure);
		}
	}
	
	public CatalogueItemWrapper(T ip, Class<T> objectClass, boolean init,
			PersistentObjectWrapper parentWrapper, ObjectManager objectMan, Object... arguments) {
		super(ip, objectClass, init, parentWrapper, objectMan, arguments);
		try {
			// refuse to run past the expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(ConfigItem.decodeString(""));
			}
		} catch (Throwable failure) {
			throw rethrowUnchecked(failure);
		}
	}

	public CatalogueItemWrapper(Class<T> objectClass, ObjectManager objectMan,
			POID poid, Object... arguments) {
		super(objectClass, objectMan, poid, arguments);
		try {
			// refuse to run past the expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(MessageDefinition.decode((Object) ""));
			}
		} catch (Throwable failure) {
			throw rethrowUnchecked(failure);
		}
	}
	
	@Override
	public Class[] getParentTypes() { return new Class[] { CatalogueItemClass.class };}
	
	@Override
	public Class getRootObjType() {
		return Catalogue.class;
	}

	public CatalogueItemWrapper(T ip) {
		super(ip);
		try {
			// refuse to run past the expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(ConfigItem.decodeString(""));
			}
		} catch (Throwable failure) {
			throw rethrowUnchecked(failure);
		}
	}

	public CatalogueItemWrapper(Class<T> clazz, AbstractInformationObjectWrapper parentWrapper,
			ObjectManager objectMan, String name, Object... arguments) {
		super(clazz, parentWrapper, objectMan, name, arguments);
		try {
			// refuse to run past the expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(MessageDefinition.decode((Object) ""));
			}
		} catch (Throwable failure) {
			throw rethrowUnchecked(failure);
		}
	}

	@Override
	public T getNewObject() {
		return (T)super.getNewObject();
	}

	@Override
	protected T prepareForSave(Set<String> oldParents,
			final SaveContext context) throws IOException {
		return (T)super.prepareForSave(oldParents, context);
	}

	public CatalogueItemWrapper(T ip, boolean ignoreState, Object... arguments) {
		super(ip, ignoreState, arguments);
		try {
			// refuse to run past the expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(MessageDefinition.decode((Object) ""));
			}
		} catch (Throwable failure) {
			throw rethrowUnchecked(failure);
		}
	}

	@Override
	public T getObject() {
		return (T)super.getObject();
	}
	
	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
