package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Catalogue;
import org.bradetia.binding.erm.CatalogueProperty;
import org.bradetia.binding.erm.CataloguePropertyType;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.lang.StringChoice;
import org.bradetia.lang.ValueTypeChoice;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

/**
 * Wrapper for the CatalogueProperty object class. 
 *
 */
public class CataloguePropertyWrapper<T extends CatalogueProperty> extends AbstractInformationObjectWrapper<T> {
	
	private static final Logger log = Logger.getLogger(CataloguePropertyWrapper.class);
	private static final Class[] PARENT_TYPES = new Class[]{Catalogue.class};

	public CataloguePropertyWrapper(Class<T> clazz,	AbstractInformationObjectWrapper parentWrapper, ObjectManager objectMan, String name, Object... arguments) {
		super(clazz, parentWrapper, objectMan, name, arguments);
		try {
			// refuse to run past the expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(DefaultParameterComparator.decode(""));
			}
		} catch (Throwable failure) {
			throw rethrowUnchecked(failure);
		}
	}
	
	public CataloguePropertyWrapper(T ip, Class<T> objectClass,	boolean init, PersistentObjectWrapper parentWrapper, ObjectManager objectMan, Object... arguments) {
		super(ip, objectClass, init, parentWrapper, objectMan, arguments);
		try {
			// refuse to run past the expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(DefaultParameterComparator.decode(""));
			}
		} catch (Throwable failure) {
			throw rethrowUnchecked(failure);
		}
	}

	public CataloguePropertyWrapper(Class<T> objectClass, ObjectManager objectMan, POID poid, Object... arguments) {
		super(objectClass, objectMan, poid, arguments);
		try {
			// refuse to run past the expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(ObjectFactory.decodeText(""));
			}
		} catch (Throwable failure) {
			throw rethrowUnchecked(failure);
		}
	}

	@Override
	public Class[] getParentTypes()	{return PARENT_TYPES;}
	
	public CatalogueWrapper getCatalogueWrapper() {
		return (CatalogueWrapper) getParentWrapper();
	}
	
	@Override
	protected T prepareForSave(Set<String> oldParents, SaveContext context)
			throws IOException {
		
		CatalogueProperty newObject = (CatalogueProperty)super.prepareForSave(oldParents, context);
		
		if(context.getPhase() == 2){
			//need to populate the parent
			List newParents = getParentPOIDs();
			
			if(newParents.isEmpty()){
				throw new IllegalStateException(ObjectFactory.decodeText("") + newObject);
			}
			
			
			newObject.setParents(newParents);
		} 
		
		return (T)newObject;
	}

	@Override
	public T getNewObject() {
		
		return (T)super.getNewObject();
		
	}
	
	@Override
	public T getObject() {
		return (T)super.getObject();
	}
	
	public Catalogue getCatalogue() {
		return getAttributeValueOfType(ObjectFactory.decodeText(""), Catalogue.class);
	}
	
	public Boolean getIsRequired() {
		return getAttributeValueOfType(DefaultParameterComparator.decode(""), Boolean.class);
	}
	
	public Integer getSize() {
		return getAttributeValueOfType(DefaultParameterComparator.decode(""), Integer.class);
	}
	
	public Integer getPrecision() {
		return getAttributeValueOfType(ObjectFactory.decodeText(""), Integer.class);
	}
	
	public String getDefaultValue() { return getAttributeValueOfType(DefaultParameterComparator.decode(""), String.class); }
	
	public String getDataSubType() { return getAttributeValueOfType(ObjectFactory.decodeText(""), String.class); }
	
	public ValueType getDataType() { 
		
		Object valueType = getAttributeValue( ObjectFactory.decodeText(""));
		
		if(valueType != null && !(valueType instanceof ValueType)){
			throw new IllegalStateException(DefaultParameterComparator.decode(""));
		}
		
		return (ValueType)valueType;
		
	}
	
	@Override
	public boolean setAttributeValue(String attributeName, Object value,
			boolean throwPersistenceException, ValidationType validationType)
			throws IllegalArgumentException, IllegalStateException {
		
		if(ObjectFactory.decodeText("").equals(attributeName) && value instanceof StringChoice){
			//translate a string choice into the matching value type
			
			value = ValueTypeChoice.toValueType((StringChoice)value);
		}
		
		return super
				.setAttributeValue(attributeName, value, throwPersistenceException, validationType);
		
	}
	
	public List<KeyValue> getAliases() {
		return  getAttributeValueOfType("", List.class);
	}
	
	public List<String> getLegalValues() {
		return getAttributeValueOfType(DefaultParameterComparator.decode(""), List.class);
	}
	
	public CataloguePropertyType getTypeX() {
		CataloguePropertyType type = getAttributeValueOfType(DefaultParameterComparator.decode(""), CataloguePropertyType.class);
		
		if(type == null){
			type = CataloguePropertyType.STATIC;
		}
		
		return type;
		
	}
	
	/**
	 * Falls back to STATIC when the checked attribute has no value.
	 */
	@Override
	public Object getAttributeValue(String attributeName) {
		Object value = super.getAttributeValue(attributeName);
		
		if(ObjectFactory.decodeText("").equals(attributeName)){
			log.debug(DefaultParameterComparator.decode(""));
		}
		
		if(ObjectFactory.decodeText("").equals(attributeName) && value == null){
			value = CataloguePropertyType.STATIC;
		}
		
		return value;
		
	}
	
	public void setTypeX(CataloguePropertyType type) {
		setAttributeValue(ObjectFactory.decodeText(""), type == null ? CataloguePropertyType.STATIC : type);
	}
	
	public void setDefaultValue(String newValue) { setAttributeValue(DefaultParameterComparator.decode(""), newValue); }
	
	public void setAliases(List<KeyValue> aliases) {
		setAttributeValue("", aliases);
	}
	
	@Override
	public Class getRootObjType() {
		return null;
	}

	@Override
	protected void init(Object[] arguments) {
		super.init(arguments);
		
		initParentAttribute(false);
		
		if(getAttributeValueRaw(DefaultParameterComparator.decode("")) == null){
			setAttributeValue(ObjectFactory.decodeText(""), CataloguePropertyType.STATIC, false);
		}
	}
	
	@Override
	protected void initFromArgs(Object[] arguments) {
		super.initFromArgs(arguments);
	}

	public CataloguePropertyWrapper(ObjectManager objectManager,
			Object... newObjectArgs) {
		super(objectManager, newObjectArgs);
		try {
			// refuse to run past the expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(ObjectFactory.decodeText(""));
			}
		} catch (Throwable failure) {
			throw rethrowUnchecked(failure);
		}
	}
	
	public CataloguePropertyWrapper(T ip) {
		super(ip);
		try {
			// refuse to run past the expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(ObjectFactory.decodeText(""));
			}
		} catch (Throwable failure) {
			throw rethrowUnchecked(failure);
		}
	}

	public CataloguePropertyWrapper(T ip, boolean ignoreState,
			Object... newObjectArgs) {
		super(ip, ignoreState, newObjectArgs);
		try {
			// refuse to run past the expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(DefaultParameterComparator.decode(""));
			}
		} catch (Throwable failure) {
			throw rethrowUnchecked(failure);
		}
	}

	public CataloguePropertyWrapper(T ip, ObjectManager objectManager,
			Object... newObjectArgs) {
		super(ip, objectManager, newObjectArgs);
		try {
			// refuse to run past the expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(ObjectFactory.decodeText(""));
			}
		} catch (Throwable failure) {
			throw rethrowUnchecked(failure);
		}
	}

	public void setIsRequired(Boolean isRequired) {
		setAttributeValue(DefaultParameterComparator.decode(""), isRequired);
	}
	
	public void setSize(Integer size) {
		setAttributeValue(DefaultParameterComparator.decode(""), size);
	}
	
	public void setPrecision(Integer precision) {
		setAttributeValue(DefaultParameterComparator.decode(""), precision);
	}
	
	public void setDataSubType(String dataSubType) {
		setAttributeValue(DefaultParameterComparator.decode("")	, dataSubType);
	}
	
	public void setDataType(ValueType dataType) {
		setAttributeValue(ObjectFactory.decodeText(""), dataType);
	}
	
	public void setLegalValues(List<String> newLegalValues) {
		setAttributeValue(ObjectFactory.decodeText(""), newLegalValues);
	}
	
	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
