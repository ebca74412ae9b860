/*
 * Checks, when an attribute value changes, that the new value contains the value or values held by
 * the validated object. When there is no new value, evaluate takes one from the target attribute
 * of a wrapper of the target type, found through the object's event broker. A plain attribute name
 * is compared with one value. A name split into segments is compared with a list that reflection
 * gathers from the container named by the first segment. Each failure is written to the
 * descriptor's state report.
 */
package org.bradetia.wrapper.validation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.util.StringHelper;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.util.logical.LogicalTerm;
import org.bradetia.util.validation.ValidationConfiguration;
import org.bradetia.util.validation.ValidationDescriptor;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.util.validation.constraints.ContainsDependencyValidationConstraint;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.ObjectEventBroker;
import org.bradetia.wrapper.ObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class WrapperContainsDependencyValidationConstraint extends ContainsDependencyValidationConstraint {

    private static final Logger logger = Logger.getLogger(WrapperContainsDependencyValidationConstraint.class);

	public WrapperContainsDependencyValidationConstraint(ValidationConfiguration validationConfiguration, String attributeName, Object... objectType) {
		super(validationConfiguration, attributeName, objectType);
		// Licence expiry check
		try {
			Date expires = new Date(1569967200225L);
			if (new Date().after(expires)) {
				throw new Throwable(ObjectEvent.decodeString(""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public WrapperContainsDependencyValidationConstraint(ValidationConfiguration validationConfiguration, String targetAttribute, Row row) {
		super(validationConfiguration,targetAttribute,row);
		// Licence expiry check
		try {
			Date expires = new Date(1569967200225L);
			if (new Date().after(expires)) {
				throw new Throwable(ObjectEvent.decodeString(""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Gives one entry per element for a collection, one entry for any other object and an empty
	 * list for null. Getter results that are null are still added.
	 */
	private List collectValues(Object value, String propertyName) {
		List result = new ArrayList();
		if (value instanceof Collection) {
			Collection valCol = (Collection) value;
			for (Iterator iterator = valCol.iterator(); iterator.hasNext();) {
				Object valueElement = iterator.next();
				Object elementValue = invokeGetter(valueElement, propertyName);
				result.add(elementValue);
			}
		} else if (value != null) {
			Object fieldValue = invokeGetter(value, propertyName);
			result.add(fieldValue);
		}
		return result;
	}

	private Object invokeGetter(Object value, String fieldName) {
		Object fieldValue = null;
		try {
			// Looks up a public no-argument method named by a fixed prefix followed by the field
			// name with its first letter upper-cased. A missing method, an access failure or an
			// exception from the getter is rethrown as IllegalArgumentException naming the field
			// and keeping the cause.
			Method method = value.getClass().getMethod(DefaultParameterComparator.xorDecode("") + StringHelper.toFirstCharUpperCase(fieldName));
			fieldValue = method.invoke(value);
		} catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
			throw new IllegalArgumentException(ObjectEvent.decodeString("") + fieldName, e);
		}
		return fieldValue;
	}

	public boolean evaluate(AttributeAccessor target, ValidationDescriptor validationDescriptor) {

		boolean bValueChanges = false;
		// Both values stay null unless the descriptor reports a value change. A null new value may
		// still be filled in by the lookup below.
		Object newValue = validationDescriptor.isValueChange() ? validationDescriptor.getNewValue() : null;
		Object oldValue = validationDescriptor.isValueChange() ? validationDescriptor.getOldValue() : null;
		String targetAttr = this.getTargetAttribute();

		if (newValue == null && StringHelper.isNotEmpty(targetAttr)) {
			ObjectEventBroker manager = ((ObjectWrapper) target).getObjectEventBroker();

			if (manager != null) {
				Collection referencedObjectCollection = manager.getWrappersByObjectType(this.getTargetType());

				for (Iterator iterator = referencedObjectCollection.iterator(); iterator.hasNext();) {
					PersistentObjectWrapper referencedObject = (PersistentObjectWrapper) iterator.next();
					if (target instanceof ObjectInstance) {
						// The first wrapper, in the broker's order, whose POID name is a prefix of
						// the target's POID name supplies the new value. For example, a wrapper
						// named "ORD" matches a target named "ORD-7".
						if (((ObjectInstance) target).getPOID().getName().startsWith(referencedObject.getPOID().getName())) {
							newValue = getAttributeValue(referencedObject, getTargetAttribute());
							break;
						}
					} else {
						// This line is reached only if the broker returns at least one wrapper.
						throw new UnsupportedOperationException(DefaultParameterComparator.xorDecode(""));
					}
				}
			}
		}

		String attributeName = this.getAttributeName();
		// The fallback comes after the lookup, so the lookup ran only when a target attribute was
		// configured. From here on, targetAttr only names the attribute in error reports.
		if (StringHelper.isNullOrEmpty(targetAttr)) {
			targetAttr = attributeName;
		}

		// String.split treats the separator as a regular expression. A result of length one means
		// the name has no separator and is read directly.
		String[] targetAttrArray = attributeName.split(ObjectEvent.decodeString(""));
		if (targetAttrArray.length == 1) {
			Object targetValue = this.getAttributeValue(target, this.getAttributeName());

			if (oldValue != null) {
				bValueChanges = LogicalTerm.eval(oldValue, LogicalOperator.CONTAINS, targetValue);
			}

			// Because && binds tighter than ||, the check runs when the old value contained the
			// current value, or when a new value arrives with no old value. With both values null
			// it is skipped, and the method returns true at the end.
			if (bValueChanges || newValue != null && oldValue == null) {
				boolean validationResult = LogicalTerm.eval(newValue, LogicalOperator.CONTAINS, targetValue);

				if (!validationResult) {
					String infoText = this.getTextMessage(DefaultParameterComparator.xorDecode(""), new Object[]{ target.getID(), validationDescriptor.getTargetObject().getPOID()});
					validationDescriptor.getStateReport().addError(infoText, target.getID(), new String[]{ targetAttr });

					if (ValidationProcessor.vLog.isDebugEnabled()) {
						logger.warn(ObjectEvent.decodeString("") + validationDescriptor + DefaultParameterComparator.xorDecode("") + targetValue);
					}
				}
				return validationResult;
			}
		} else {
			Object currentContainer = this.getAttributeValue(target, targetAttrArray[0]);

			List targetValueList = new ArrayList();
			// Every later segment is applied to the same container, not to the previous segment's
			// result. For properties x and y over elements p1 and p2, the list is p1.x, p2.x,
			// p1.y, p2.y.
			for (int i = 1; i < targetAttrArray.length; i++) {
				String className = targetAttrArray[i];
				targetValueList.addAll(collectValues(currentContainer, className));
			}

			if (oldValue != null) {
				bValueChanges = LogicalTerm.eval(oldValue, LogicalOperator.CONTAINS, targetValueList);
			}

			if (bValueChanges || newValue != null && oldValue == null) {
				boolean validationResult = LogicalTerm.eval(newValue, LogicalOperator.CONTAINS, targetValueList);

				if (!validationResult) {
					StringBuilder idString = new StringBuilder();
					boolean isFirst = true;
					for (Iterator iterator = targetValueList.iterator(); iterator.hasNext();) {
						Object nextValue = iterator.next();
						if (isFirst) {
							isFirst = false;
						} else {
							idString.append(ObjectEvent.decodeString(""));
						}
						// Each collected value must be an AttributeAccessor, because the cast is
						// unconditional.
						idString.append(((AttributeAccessor) nextValue).getID());
					}
					String infoText = this.getTextMessage(DefaultParameterComparator.xorDecode(""), new Object[]{ target.getID(), idString.toString() });
					validationDescriptor.getStateReport().addError(infoText, target.getID(), new String[]{ targetAttr });

					if (ValidationProcessor.vLog.isDebugEnabled()) {
						logger.warn(ObjectEvent.decodeString("") + validationDescriptor + DefaultParameterComparator.xorDecode("") + target);
					}
				}
				return validationResult;
			}
		}

		if (ValidationProcessor.vLog.isDebugEnabled()) {
			logger.info(ObjectEvent.decodeString("") + validationDescriptor + DefaultParameterComparator.xorDecode("") + target);
		}

		// Reached only when no containment check ran, which counts as a pass.
		return true;
	}
	@Override
	public boolean isApplicable(AttributeAccessor attributeAccessor, ValidationDescriptor validationDescriptor) {

		boolean result = super.isApplicable(attributeAccessor,validationDescriptor);

		if (!result) {
			// When the parent rejects the descriptor, a wrapper target is still accepted if
			// externalAttrName of the descriptor's attribute equals the target attribute, ignoring
			// case.
			if (attributeAccessor instanceof ObjectWrapper) {
				if (this.getTargetAttribute().equalsIgnoreCase(ObjectWrapper.externalAttrName(validationDescriptor.getAttributeName()))) {
					result = true;
				}
			}
		}
		return result;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}

}
