/*
 * Wraps a catalogue item instance and exposes its parent item class's static (non-dynamic)
 * property definitions as typed attributes, so they can be read, set and checked like ordinary
 * attributes. init builds those attributes from the instance's stored key values, falling back to
 * the property defaults, and adds string attributes for document references when the item class is
 * flagged as a document type. validateAttribute checks candidate values against each property's
 * legal values. prepareForSave runs in phases and, in phase 2, writes parents, document fields and
 * one KeyValue per static property back onto the instance.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.measure.Measure;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Catalogue;
import org.bradetia.binding.erm.CatalogueItemClass;
import org.bradetia.binding.erm.CatalogueItemInstance;
import org.bradetia.binding.erm.CatalogueProperty;
import org.bradetia.binding.erm.CataloguePropertyType;
import org.bradetia.binding.erm.DocumentReference;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.directory.schema.Tiss;
import org.bradetia.lang.NumberRange;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeTypes;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * Instance wrapper typed on the concrete CatalogueItemInstance subtype, with copy-on-write
 * attribute types; its parent must be a CatalogueItemClass and its root object type is Catalogue.
 */
@AttributeTypes(mode = AttributeTypes.AttributeTypesMode.COPY_ON_WRITE)
public class CatalogueItemInstanceWrapper<T extends CatalogueItemInstance> extends  AbstractInformationObjectWrapper<T> {

    /**
     * The superclass result is always computed first, then the save phase decides the outcome:
     * phase 1 yields null, phase 2 fills in the instance as below, and any other phase returns the
     * superclass result unchanged.
     */
    @Override
    protected T prepareForSave(Set<String> attributes, PersistentObjectWrapper.SaveContext context) throws IOException {
        CatalogueItemInstance instance = (CatalogueItemInstance)super.prepareForSave(attributes, context);
        if(context.getPhase() == 1) {
            return null;
        } else if(context.getPhase() == 2) {
            // An instance without at least one parent POID cannot be saved; the exception message
            // carries the instance for diagnosis.
            List parentPOIDs = this.getParentPOIDs();
            if(parentPOIDs.isEmpty()) {
                throw new IllegalStateException(ObjectEvent.decodeString("") + instance);
            } else {
                instance.setParents(parentPOIDs);
                CatalogueItemClass itemClass = instance.getItemClass();
                // A null document-type flag counts as false. When the flag is set, the instance is
                // cast to DocumentReference, so the instance must really be one or the cast throws
                // ClassCastException.
                if(((Boolean)Optional.ofNullable(itemClass.getIsDocumentType()).orElse(Boolean.valueOf(false))).booleanValue()) {
                    DocumentReference reference = (DocumentReference)instance;
                    if(log.isDebugEnabled()) {
                        log.debug(NormalData.decryptString("") + instance);
                    }

                    // Each document field is read back from its string attribute, as defined in
                    // init, and copied onto the reference.
                    reference.setUri(this.getAttributeValueOfType(ObjectEvent.decodeString(""), String.class));
                    reference.setId(this.getAttributeValueOfType(NormalData.decryptString(""), String.class));
                    reference.setTitle(this.getAttributeValueOfType(ObjectEvent.decodeString(""), String.class));
                    reference.setRevision(this.getAttributeValueOfType(NormalData.decryptString(""), String.class));
                    reference.setRole(this.getAttributeValueOfType(ObjectEvent.decodeString(""), String.class));
                    reference.setPortionId(this.getAttributeValueOfType(NormalData.decryptString(""), String.class));
                    reference.setDistributionDate(this.getAttributeValueOfType(ObjectEvent.decodeString(""), String.class));
                }

                ArrayList values = new ArrayList();
                // Dynamic properties are filtered out here with the same test init uses, so only
                // properties that received attributes in init are turned into key values.
                Set staticProperties = (Set)itemClass.getAllProperties().stream().filter((candidate) -> {
                    return candidate.getTypeX() != CataloguePropertyType.DYNAMIC;
                }).collect(Collectors.toSet());
                Iterator iterator = staticProperties.iterator();

                while(iterator.hasNext()) {
                    CatalogueProperty property = (CatalogueProperty)iterator.next();
                    String commonName = property.getCommonName();
                    Object attributeValue = this.getAttributeValue("" + commonName);
                    // A missing value or one equal to NOT_SET falls back to the property default.
                    // When there is no default, or the default is a unit specification, the
                    // property is skipped and no KeyValue is produced for it, so it is absent from
                    // the saved list rather than stored empty.
                    if(attributeValue == null || attributeValue instanceof String && NOT_SET.equals(attributeValue)) {
                        String defaultValue = property.getDefaultValue();
                        if(defaultValue == null) {
                            continue;
                        }

                        // Unit specifications as defaults are not stored as values
                        if(KeyValueHelper.isUnitSpec(defaultValue)) {
                            continue;
                        }
                        defaultValue = defaultValue.trim();
                        // The default is trimmed before conversion, so a default of " 12 " on a
                        // numeric property converts the same as "12".
                        attributeValue = KeyValueHelper.convertType(property.getDataType(), defaultValue, (Class)null);
                    }

                    // The common name is passed both as key and as the next argument; the
                    // KeyValue's type comes from the property's data type, not from the Java class
                    // of the value.
                    KeyValue value = KeyValueHelper.createKeyValueOfType(instance, commonName, commonName, property.getDataType(), attributeValue);
                    Class valueClass = KeyValueHelper.getClassForType(property.getDataType());
                    // For numeric data types the instance and common name are also handed to
                    // Tiss.setExtendedAttrFromNumericAttr before the list is assigned.
                    if(Number.class.isAssignableFrom(valueClass)) {
                        Tiss.setExtendedAttrFromNumericAttr(instance, commonName);
                    }

                    values.add(value);
                }

                // The same freshly built list becomes both the properties and the extended
                // attributes, replacing whatever the instance held before.
                instance.setProperties(values);
                instance.setExtendedAttributes(values);
                return (T)instance;
            }
        } else {
            return (T)instance;
        }
    }

    static {
        // Runs once per class load: attribute processors are inherited from the superclass chain,
        // then a notNull constraint on one attribute is registered with the shared validation
        // processor.
        inheritAttributeProcessors(CatalogueItemInstanceWrapper.class);
        ValidationConfigurationBuilder builder = new ValidationConfigurationBuilder();
        builder.createConstraint(ValidationConstraint.ValidationConstraintType.notNull, CatalogueItemInstanceWrapper.class, new Object[]{NormalData.decryptString("")});
        ValidationProcessor.getInstance().addValidationConfiguration(builder);
    }

    /**
     * Marker value that prepareForSave treats like a missing value when an attribute holds a
     * String equal to it.
     */
    public static final String NOT_SET = "";
    private static final Logger log = Logger.getLogger(CatalogueItemInstanceWrapper.class);

    /**
     * The attribute is read as a raw Set and cast without element checks, so callers rely on it
     * holding KeyValue elements.
     */
    public Set<KeyValue> getProperties() {
        return (Set)this.getAttributeValueOfType(NormalData.decryptString(""), Set.class);
    }

    @Override
    public boolean setAttributeValue(String name, Object value, boolean notify, ValidationType validationType) throws IllegalArgumentException, IllegalStateException {
        // One attribute name is refused outright with IllegalArgumentException; every other name
        // goes to the superclass unchanged.
        if(NormalData.decryptString("").equals(name)) {
            throw new IllegalArgumentException(ObjectEvent.decodeString("") + name);
        } else {
            return super.setAttributeValue(name, value, notify, validationType);
        }
    }

    /**
     * Before a wrapped object exists, the item class is looked up through the parent POID: a null
     * POID throws NullPointerException, and a POID that is not a CatalogueItemClass yields null.
     * Once an object exists, the value comes from an attribute instead.
     */
    public CatalogueItemClass getItemClass() {
        if(this.getObject() == null) {
            POID parentPOID = this.getParentPOID();
            Objects.requireNonNull(parentPOID, ObjectEvent.decodeString(""));
            return parentPOID.isA(CatalogueItemClass.class) ? (CatalogueItemClass)this.getObjectManager().getObjectById(parentPOID) : null;
        }
        return this.getAttributeValueOfType(NormalData.decryptString(""), CatalogueItemClass.class);
    }

    /**
     * Read through the attribute layer as a raw Set and cast without checking its elements.
     */
    public Set<CatalogueProperty> getAllPropertyDefinitions() {
        return (Set)this.getAttributeValueOfType(NormalData.decryptString(""), Set.class);
    }

    /**
     * Each overload builds the attribute name from a common name in the same way init and
     * prepareForSave do, so a value set here is the one prepareForSave later turns into a
     * KeyValue.
     */
    public void setPropertyValue(String name, Object value) {
        String attributeName = "" + name;
        this.setAttributeValue(attributeName, value);
    }

    /**
     * Uses the definition's common name, so a caller needs no knowledge of how attribute names are
     * formed.
     */
    public void setPropertyValue(CatalogueProperty property, Object value) {
        String commonName = property.getCommonName();
        String attributeName = "" + commonName;
        this.setAttributeValue(attributeName, value);
    }

    /**
     * Same mapping as the overload above, taking the wrapper form of a property definition.
     */
    public void setPropertyValue(CataloguePropertyWrapper<?> property, Object value) {
        String commonName = property.getCommonName();
        String attributeName = "" + commonName;
        this.setAttributeValue(attributeName, value);
    }

    @Override
    public void validateAttribute(String name, Object value) throws IllegalArgumentException {
        CatalogueItemClass itemClass = this.getItemClass();
        Set<CatalogueProperty> allProperties = itemClass.getAllProperties();
        Optional<CatalogueProperty> match = allProperties.stream().filter((candidate) -> {
            return candidate.getCommonName().equals(name.substring(1));
        }).findAny();
        if(match.isPresent()) {
            CatalogueProperty property = (CatalogueProperty)match.get();
            List legalValues = property.getLegalValues();
            if(CollectionsHelper.isNotEmpty(legalValues)) {
                // A legal-values list holding a particular marker entry marks the property as a
                // numeric range.
                boolean isRange = legalValues.stream().anyMatch(Predicate.isEqual(ObjectEvent.decodeString("")));
                // Numbers are checked only against ranges: for an inclusive range parsed from 1 to
                // 10, the value 11 is rejected and 10 is accepted, while a number on a property
                // whose list is not a range is accepted without a check.
                if(value instanceof Number) {
                    try {
                        if(isRange) {
                            NumberRange range = NumberRange.parseRange(legalValues);
                            if(!range.isInInclusiveRange((Number)value)) {
                                throw new IllegalArgumentException(NormalData.decryptString("") + value + ObjectEvent.decodeString("") + property.getCommonName() + NormalData.decryptString("") + legalValues.stream().collect(Collectors.joining(ObjectEvent.decodeString(""))) + NormalData.decryptString(""));
                            }
                        }
                    } catch (ParseException e) {
                        // A list that cannot be parsed as a range is reported as
                        // IllegalArgumentException, with the ParseException kept as the cause.
                        throw new IllegalArgumentException(ObjectEvent.decodeString("") + property.getCommonName() + NormalData.decryptString(""), e);
                    }
                } else if(legalValues.stream().noneMatch(Predicate.isEqual(value.toString()))) {
                    throw new IllegalArgumentException(ObjectEvent.decodeString("") + value + NormalData.decryptString("") + property.getCommonName() + ObjectEvent.decodeString("") + legalValues.stream().collect(Collectors.joining(NormalData.decryptString(""))) + ObjectEvent.decodeString(""));
                }
            }

        }
    }

    @Override
    protected Object getAttributeValueRaw(String name) throws IllegalArgumentException {
        // One attribute name is answered live from the item class's full property set instead of
        // stored state; if the item class is null, the lookup falls through to the superclass.
        if(ObjectEvent.decodeString("").equals(name)) {
            CatalogueItemClass itemClass = this.getItemClass();
            if(itemClass != null) {
                return itemClass.getAllProperties();
            }
        }

        return super.getAttributeValueRaw(name);
    }

    @Override
    public Class[] getParentTypes() {
        // Only catalogue item classes are accepted as parents.
        return new Class[]{CatalogueItemClass.class};
    }

    @Override
    protected void init(Object[] args) {
        // Order matters: the superclass, root-object and parent-attribute setup run first, because
        // getParentPOID and getItemClass below depend on them.
        super.init(args);
        this.initRootObjBased();
        this.initParentAttribute(false);
        Map values = new HashMap();
        if(this.getObject() != null) {
            // Stored key values become a name-to-value map; a new wrapper with no object, or a
            // null map, leaves the empty map, so every property starts from its default.
            values = (Map)Optional.ofNullable(KeyValueHelper.getTypedMapFromKeyValues(this.getObject().getProperties())).orElse(values);
        }

        CatalogueItemClass parentClass = (CatalogueItemClass)this.getObjectManager().getObjectById(this.getParentPOID());
        if(((Boolean)Optional.ofNullable(parentClass.getIsDocumentType()).orElse(Boolean.valueOf(false))).booleanValue()) {
            DocumentReference reference = (DocumentReference)this.getObject();
            // Each document field is defined as a String attribute, taken from the reference when
            // one exists and null otherwise.
            this.defineAttribute(NormalData.decryptString(""), String.class, Optional.ofNullable(reference).map(DocumentReference::getContent).orElse(null));
            this.defineAttribute(ObjectEvent.decodeString(""), String.class, Optional.ofNullable(reference).map(DocumentReference::getUri).orElse(null));
            this.defineAttribute(NormalData.decryptString(""), String.class, Optional.ofNullable(reference).map(DocumentReference::getAuthorCreator).orElse(null));
            this.defineAttribute("", String.class, Optional.ofNullable(reference).map(DocumentReference::getDistribution).orElse(null));
            this.defineAttribute(ObjectEvent.decodeString(""), String.class, Optional.ofNullable(reference).map(DocumentReference::getDistributionDate).orElse(null));
            this.defineAttribute(NormalData.decryptString(""), String.class, Optional.ofNullable(reference).map(DocumentReference::getId).orElse(null));
            this.defineAttribute(ObjectEvent.decodeString(""), String.class, Optional.ofNullable(reference).map(DocumentReference::getPortionId).orElse(null));
            this.defineAttribute(NormalData.decryptString(""), String.class, Optional.ofNullable(reference).map(DocumentReference::getPortionType).orElse(null));
            this.defineAttribute(ObjectEvent.decodeString(""), String.class, Optional.ofNullable(reference).map(DocumentReference::getRevision).orElse(null));
            this.defineAttribute(NormalData.decryptString(""), String.class, Optional.ofNullable(reference).map(DocumentReference::getRole).orElse(null));
            this.defineAttribute(ObjectEvent.decodeString(""), String.class, Optional.ofNullable(reference).map(DocumentReference::getTitle).orElse(null));
        }

        Set<CatalogueProperty> allProperties = this.getItemClass().getAllProperties();
        Set staticProperties = (Set)allProperties.stream().filter((candidate) -> {
            return candidate.getTypeX() != CataloguePropertyType.DYNAMIC;
        }).collect(Collectors.toSet());
        Iterator iterator = staticProperties.iterator();

        while(iterator.hasNext()) {
            CatalogueProperty property = (CatalogueProperty)iterator.next();
            String commonName = property.getCommonName();
            // A property without a data type is treated as a string.
            ValueType dataType = (ValueType)Optional.ofNullable(property.getDataType()).orElse(ValueType.T_STRING);
            // The attribute's Java class depends on both the data type and the default value.
            Class valueClass = KeyValueHelper.getClassForType(dataType, property.getDefaultValue());
            Object value = values.get(commonName);
            // A stored value wins. Without one, the default is converted, so an integer property
            // with default "3" starts at 3. Measure-typed properties and unit-specification
            // defaults get no converted default and stay null.
            if(value == null && property.getDefaultValue() != null && !Measure.class.isAssignableFrom(valueClass)) {
                if(!KeyValueHelper.isUnitSpec(property.getDefaultValue())) {
                    value = KeyValueHelper.convertType(dataType, property.getDefaultValue(), valueClass);
                }
            }

            String attributeName = "" + commonName;
            this.defineAttribute(attributeName, valueClass, value);
        }

    }

    /**
     * Every constructor calls its superclass counterpart first and then runs the same expiry
     * check; the Throwable is caught and rethrown unchecked through sneakyThrow, so no constructor
     * declares it.
     */
    public CatalogueItemInstanceWrapper(T object) {
        super(object);
        try {
            // Refuses construction after the expiry date
            Date expiry = new Date(1569967200225L);
            if(new Date().after(expiry)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Full form passing type, flag, parent wrapper, object manager and extra arguments straight to
     * the superclass.
     */
    public CatalogueItemInstanceWrapper(T object, Class<T> type, boolean flag, PersistentObjectWrapper parent, ObjectManager objectManager, Object... args) {
        super(object, type, flag, parent, objectManager, args);
        try {
            Date expiry = new Date(1569967200225L);
            if(new Date().after(expiry)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Form addressed by POID rather than by an object in hand.
     */
    public CatalogueItemInstanceWrapper(Class<T> type, ObjectManager objectManager, POID poid, Object... args) {
        super(type, objectManager, poid, args);
        try {
            Date expiry = new Date(1569967200225L);
            if(new Date().after(expiry)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Form for a new named child under a parent wrapper.
     */
    public CatalogueItemInstanceWrapper(Class<T> type, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String name, Object... args) {
        super(type, parent, objectManager, name, args);
        try {
            Date expiry = new Date(1569967200225L);
            if(new Date().after(expiry)) {
                throw new Throwable(NormalData.decryptString(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Form taking an existing object and an object manager.
     */
    public CatalogueItemInstanceWrapper(T object, ObjectManager objectManager, Object... args) {
        super(object, objectManager, args);
        try {
            Date expiry = new Date(1569967200225L);
            if(new Date().after(expiry)) {
                throw new Throwable(NormalData.decryptString(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Form taking an existing object and a flag.
     */
    public CatalogueItemInstanceWrapper(T object, boolean flag, Object... args) {
        super(object, flag, args);
        try {
            Date expiry = new Date(1569967200225L);
            if(new Date().after(expiry)) {
                throw new Throwable(NormalData.decryptString(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public T getNewObject() {
        // Narrows the superclass result to T with an unchecked cast.
        return (T)super.getNewObject();
    }

    @Override
    public T getObject() {
        // Same unchecked narrowing to T, so callers get the concrete instance type.
        return (T)super.getObject();
    }

    @Override
    public Class getRootObjType() {
        // Instances of this wrapper belong under a Catalogue as their root object.
        return Catalogue.class;
    }

    // Rethrows any throwable without declaring it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to E is unchecked and erased, so the original throwable propagates unchanged;
        // the RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (E) thrown;
    }
}
