package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.Catalogue;
import org.bradetia.binding.erm.CatalogueItemInstance;
import org.bradetia.binding.erm.CatalogueProperty;
import org.bradetia.binding.erm.CataloguePropertyType;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.PartTypeDefinition;
import org.bradetia.binding.erm.TimeSeriesRecord;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.component.formula.DefaultParameter;
import org.bradetia.component.formula.Parameter;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.framework.ApplicationContext;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.erm.toolbox.AssemblyLevelDefinitionToolBox;
import org.bradetia.wrapper.erm.toolbox.FabricationMethodToolBox;
import org.bradetia.wrapper.erm.toolbox.PartToolBox;
import org.bradetia.wrapper.erm.toolbox.PartTypeDefinitionToolBox;
import org.bradetia.wrapper.erm.toolbox.WorkCenterToolBox;

/**
 * Wraps a Part so it can be edited through attributes. Besides the part's own attributes it keeps
 * internal attributes for catalogue property definitions, a set of Parameter objects, a
 * calculation mode and a work plan table. Parameters move both ways: reads rebuild Parameter
 * objects from stored KeyValues when the set is empty, writes validate them against the catalogue
 * definitions, and the second save phase turns them back into KeyValues.
 */
public class PartWrapper<T extends Part> extends AbstractInformationObjectWrapper<T> {

    public static final String WORKPLANTABLE = "##workPlanTable";
    /**
     * Fields without an initialiser are assigned exactly once in the static initializer below,
     * from flattenedAttrName, so they hold names of flattened sub-attributes of position,
     * parameters and the other flattened attributes.
     */
    public static final String BBOX_Y2;
    public static final String CALCULATION_MODE = "#calculationMode";
    public static final String POSITION_ORIGIN_Y;
    public static final String POSITION_ORIGIN_Z;
    /**
     * Shared PartToolBox instance obtained from ToolBox.getInstance in the static initializer.
     */
    protected static final PartToolBox partTB;
    public static final String PARAMETERS_TYPENAMEX;
    public static final String POSITION_ORIGIN_X;
    public static final String BBOX_EXTENT_Z;
    public static final String SHOW_WORKEFFORT = "showWorkEffort";
    @SuppressWarnings("unused")
    public static final String BBOX_X2;
    public static final String PARAMETERS_PARAMETERS;
    @SuppressWarnings("unused")
    public static final String BBOX_Y1;
    public static final String PARAMETERS_NAMESPACE;
    public static final String POSITION_AXIS2_X;
    public static final String POSITION_AXIS2_Y;
    public static final String BBOX_EXTENT_X;
    public static final String BBOX_Z1;
    public static final String POSITION_AXIS2_Z;
    @SuppressWarnings("unused")
    public static final String POSITION_AXIS1_Z;
    @SuppressWarnings("unused")
    public static final String BBOX_Z2;
    public static final String PROPERTYDEFS = "$propertyDefs";
    public static final String POSITION_AXIS1_X;
    public static final String BBOX_EXTENT_Y;
    public static final String POSITION_AXIS1_Y;
    public static final String PARAMETERVALUES = "$parameterValues";
    @SuppressWarnings("unused")
    public static final String BBOX_X1;
    /**
     * Set in loadInternalAttributes from the showMeasurements configuration setting; when true,
     * the work plan table is loaded there as well.
     */
    protected boolean showMeasurements = false;

    private static final Logger log = Logger.getLogger(PartWrapper.class);

    /**
     * After the superclass has set up the wrapper, construction fails once the current time is
     * past a fixed instant. The Throwable is caught by the surrounding catch and passed through
     * rethrowUnchecked, so it reaches the caller as is, not wrapped, and without a throws clause.
     */
    public PartWrapper(Class<T> type, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String attributeName, Object... args) {
        super(type, parent, objectManager, attributeName, args);
        // stops working after the expiry date
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectFactory.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Same post-construction time check as the first constructor.
     */
    public PartWrapper(T object, Class<T> type, boolean isNew, PersistentObjectWrapper parent, ObjectManager objectManager, Object... args) {
        super(object, type, isNew, parent, objectManager, args);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(EntityBase.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Same post-construction time check as the first constructor.
     */
    public PartWrapper(ObjectManager objectManager, Object... args) {
        super(objectManager, args);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(EntityBase.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Same post-construction time check as the first constructor.
     */
    public PartWrapper(Class<T> type, ObjectManager objectManager, POID poid, Object... args) {
        super(type, objectManager, poid, args);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(EntityBase.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Same post-construction time check as the first constructor.
     */
    public PartWrapper(T object, boolean isNew, Object... args) {
        super(object, isNew, args);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(EntityBase.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Same post-construction time check as the first constructor.
     */
    public PartWrapper(T object, ObjectManager objectManager, Object... args) {
        super(object, objectManager, args);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectFactory.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Same post-construction time check as the first constructor.
     */
    public PartWrapper(T object) {
        super(object);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(EntityBase.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public T getNewObject() {
      return (super.getNewObject());
    }

    @Override
    public T getObject() {
      return (super.getObject());
    }

    /**
     * Searches the filtered view from getParameterValues() by exact name, so a stored parameter
     * that fails catalogue validation is not found. Returns null when no parameter has that name.
     */
    public Parameter getParameter(String key){
        return getParameterValues().stream()
            .filter(p->p.getName().equals(key))
            .findAny().orElse(null);
    }

    /**
     * Defines the internal attributes for property definitions, parameter values, calculation mode
     * and work plan data and takes the parameters from the catalogue item reference.
     */
    @Override
    protected void init(Object[] args) {
        super.init(args);
        defineAttribute(PROPERTYDEFS, Map.class, null);
        defineAttribute(PARAMETERVALUES, Set.class, null);
        defineAttribute(CALCULATION_MODE, String.class, null); 
        // Must run after PROPERTYDEFS and PARAMETERVALUES are defined, because it writes
        // PARAMETERVALUES through setAttributeValue, which reads both.
        updateParametersFromCatItemRef();
        defineAttribute("#workPlanTable", List.class, null);
        defineAttribute("#thckMeasurementResults", List.class, null);
    }

    public void setCatalogueItemRef(final CatalogueItemInstance ref) {
        setAttributeValue(EntityBase.decode(""), ref);
    }

    public CatalogueItemInstance getCatalogueItemRef() {
        return getAttributeValueOfType(ObjectFactory.decode(""), CatalogueItemInstance.class);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Class getRootObjType() {
        return null;
    }

    @Override
    protected void loadInternalAttributes() {
        super.loadInternalAttributes();
      
      // The calculation mode is read from the local environment map rather than from the part.
      setAttributeValue(CALCULATION_MODE, (ToolBox.ValueCalculationMode)ToolBox.getValueFromLocalEnvironmentMap(EntityBase.decode("")), false);      
      final PartTypeDefinition pType = getObject() == null ? null : getObject().getPartType();
      // A missing part or part type is stored as NO_PARENT rather than null.
      setAttributeValue(ObjectFactory.decode(""), pType == null ? NO_PARENT : pType, false);
      try {
        // Boolean.valueOf yields false for a missing setting or any text other than "true" in any
        // case. A missing configuration shows up as IllegalStateException and also leaves the flag
        // false.
        showMeasurements = Boolean.valueOf((String)ApplicationContext.getInstance().getConfiguration().getSettings().get("showMeasurements"));
      } catch (IllegalStateException ise){
        showMeasurements = false;
      }
      if(showMeasurements)loadWorkPlanTable(true);
    }
  
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void loadWorkPlanTable(boolean skipValidation){
        // Workplan Table
      if (getObject() == null || getObject().getPartType() == null) return;
      
      try {
        // The returned POIDs are not used here. An IllegalStateException from any of these four
        // calls ends the method before the table is set.
        FabricationMethodToolBox.getFabricationMethodPOIDs(getObjectManager());
        WorkCenterToolBox.getWorkCenterPOIDs(getObjectManager());
        AssemblyLevelDefinitionToolBox.getAssemblyLevelPOIDs(getObjectManager());
        PartTypeDefinitionToolBox.getPartTypeDefinitionsPOIDs(getObjectManager());
      } catch (IllegalStateException ise){
        return;
      }
     
      final List parents = getObject().getParents();
      AssemblyNode n = null;
      // The loop stops at the first AssemblyNode, so the order of parents decides which work plan
      // table is used.
      for (final Iterator iterator = parents.iterator(); iterator.hasNext();) {
        final InformationObject o = (InformationObject) iterator.next();
        if (o instanceof AssemblyNode) {
          n = (AssemblyNode) o;
          break;
        }
      }
      
      // If there is no AssemblyNode parent, or its table is null, the Optional falls back to an
      // empty list, so the stored value is not null after this line.
      setAttributeValue("#workPlanTable", Optional.ofNullable(n).map(ActivityDescription::getWorkPlanTable).orElse(Collections.emptyList()), !skipValidation);
    }
  
    static {
        // Runs once at class load. It marks position, parameters and one further attribute for
        // flattening, then derives the public constant names; all final fields without
        // initialisers must be assigned here.
        inheritAttributeProcessors(PartWrapper.class);
        setAttributeProcessor(PartWrapper.class, "position", AttributeProcessingType.FLATTEN);
        setAttributeProcessor(PartWrapper.class, ObjectFactory.decode(""), AttributeProcessingType.FLATTEN);
        setAttributeProcessor(PartWrapper.class, "parameters", AttributeProcessingType.FLATTEN);

        POSITION_ORIGIN_X = flattenedAttrName(PartWrapper.class, "position", EntityBase.decode(""), "");
        POSITION_ORIGIN_Y = flattenedAttrName(PartWrapper.class, "position", ObjectFactory.decode(""), "");
        POSITION_ORIGIN_Z = flattenedAttrName(PartWrapper.class, "position", EntityBase.decode(""), "");
        POSITION_AXIS1_X = flattenedAttrName(PartWrapper.class, "position", ObjectFactory.decode(""), "");
        POSITION_AXIS1_Y = flattenedAttrName(PartWrapper.class, "position", EntityBase.decode(""), "");
        POSITION_AXIS1_Z = flattenedAttrName(PartWrapper.class, "position", ObjectFactory.decode(""), "");
        POSITION_AXIS2_X = flattenedAttrName(PartWrapper.class, "position", EntityBase.decode(""), "");
        POSITION_AXIS2_Y = flattenedAttrName(PartWrapper.class, "position", ObjectFactory.decode(""), "");
        POSITION_AXIS2_Z = flattenedAttrName(PartWrapper.class, "position", EntityBase.decode(""), "");
        BBOX_EXTENT_X = flattenedAttrName(PartWrapper.class, ObjectFactory.decode(""), EntityBase.decode(""));
        BBOX_EXTENT_Y = flattenedAttrName(PartWrapper.class, ObjectFactory.decode(""), EntityBase.decode(""));
        BBOX_EXTENT_Z = flattenedAttrName(PartWrapper.class, ObjectFactory.decode(""), EntityBase.decode(""));
        BBOX_X1 = flattenedAttrName(PartWrapper.class, ObjectFactory.decode(""), "lower", "");
        BBOX_Y1 = flattenedAttrName(PartWrapper.class, EntityBase.decode(""), "lower", "");
        BBOX_Z1 = flattenedAttrName(PartWrapper.class, ObjectFactory.decode(""), "lower", "");
        BBOX_X2 = flattenedAttrName(PartWrapper.class, EntityBase.decode(""), "upper", "");
        BBOX_Y2 = flattenedAttrName(PartWrapper.class, ObjectFactory.decode(""), "upper", "");
        BBOX_Z2 = flattenedAttrName(PartWrapper.class, EntityBase.decode(""), "upper", "");
        
        PARAMETERS_NAMESPACE = flattenedAttrName(PartWrapper.class, "parameters", ObjectFactory.decode(""));
        PARAMETERS_TYPENAMEX = flattenedAttrName(PartWrapper.class, "parameters", EntityBase.decode(""));
        PARAMETERS_PARAMETERS = flattenedAttrName(PartWrapper.class, "parameters", "parameters");
        partTB = ToolBox.getInstance(PartToolBox.class);
      }


    /**
     * Joins the Catalogue class name, a decoded separator and the catalogue's path name. Returns
     * null when the reference, its catalogue or the path name is missing. getParameterValues later
     * recognises such a namespace by its Catalogue class-name prefix.
     */
    private String getCatalogueNamespace() {
        return Optional.ofNullable((CatalogueItemInstance)getAttributeValueRaw(EntityBase.decode("")))
            .map(CatalogueItemInstance::getCatalogue)
            .map(Catalogue::getPathName)
            .map(s -> {
                StringBuilder sb = new StringBuilder();
                sb.append(Catalogue.class.getName());
                sb.append(ObjectFactory.decode(""));
                sb.append(s);
                return sb.toString();
            })
            .orElse(null);
    }

    @SuppressWarnings("unchecked")
    public void setParameter(String key, Object val) {
        Set<Parameter> parameterSet = getParameterValues().stream()
            .filter(p -> !p.getName().equals(key))
            .collect(Collectors.toSet());

        if(val == null) {
            // nothing
        } else if (val instanceof Parameter) {
            parameterSet.add((Parameter)val);
        } else {
            Parameter newParam = new DefaultParameter(key, val, Parameter.AccessMode.RW_META);
            parameterSet.add(newParam);
        }

        // The base set here is the filtered view, but setAttributeValue adds back old parameters
        // that the catalogue does not define and re-sorts everything by name.
        setAttributeValue(PARAMETERVALUES, parameterSet);
    }

    @Override
    protected Object getAttributeValueRaw(String attributeName) throws IllegalArgumentException {
        // Reading the flattened parameter list directly is refused. For PROPERTYDEFS the values of
        // the lazily built map are returned, and for PARAMETERVALUES the filtered set. Methods in
        // this class call super.getAttributeValueRaw to get the stored objects instead.
        if (attributeName.equals(PARAMETERS_PARAMETERS)) {
            throw new IllegalArgumentException(PARAMETERS_PARAMETERS + ObjectFactory.decode("") + PARAMETERVALUES + EntityBase.decode(""));
        }
        switch (attributeName) {
            case PROPERTYDEFS:
                return getPropertyDefsMap().values();
            case PARAMETERVALUES:
                return getParameterValues();
            default:
                return super.getAttributeValueRaw(attributeName);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected T prepareForSave(Set<String> processedAttributes, PersistentObjectWrapper.SaveContext context) throws IOException {
        // In phase 2 with changed parameter values, the stored list is cleared before the
        // superclass builds the part and refilled after it, so stale entries are not saved
        // alongside the new ones.
        if (context.getPhase() == 2 && isAttributeChanged(PARAMETERVALUES)) {
            // clear the stored parameter list; it is rebuilt below from the parameter values
            setAttributeValue(PARAMETERS_PARAMETERS, null, false, ValidationType.noValidation);
        }

        T part = super.prepareForSave(processedAttributes, context);

        if (context.getPhase() == 2 && isAttributeChanged(PARAMETERVALUES)){
           ParameterSet paramSet = part.getParameters();
            // create parameter set if necessary.
            if(paramSet == null) {
                // A missing parameter set is created as a clustered child of the part under
                // "parameters" and stamped with the current catalogue namespace.
                paramSet = ObjectManager.createClusteredObject(ParameterSet.class, part, "parameters"); 
                paramSet.setNameSpace(getCatalogueNamespace());
            }


            // This is the filtered view, so when a catalogue namespace is present, parameters that
            // fail validation are not written.
            Set<Parameter> parameterSet = getParameterValues();
            List<KeyValue> list = new ArrayList<>();
            for (Parameter p : parameterSet) {
                // Each KeyValue is clustered under the parameter set by parameter name. The names
                // are unique because the parameter sets in this class are ordered by name.
                KeyValue kv = ObjectManager.createClusteredObject(KeyValue.class, paramSet, p.getName());
                kv.setKey(p.getName());
                kv.setValue(KeyValueHelper.getValue(p.getValue()));
                ValueType type = KeyValueHelper.getValueType(p.getValue());
                // When no type can be derived from the value, the catalogue definition's data type
                // is used. T_STRING is used when the name has no definition or the definition has
                // no data type.
                if(type == null) {
                    type = Optional.ofNullable(getPropertyDefsMap())
                        .map(pdm -> pdm.get(p.getName()))
                        .map(CatalogueProperty::getDataType)
                        .orElse(ValueType.T_STRING);
                }
                kv.setTypeX(type);

                list.add(kv);
            }
            paramSet.setParameters(list);
            // Mirrors the saved list in the wrapper attribute, without validation, so later reads
            // of the stored KeyValues match the part.
            setAttributeValue(PARAMETERS_PARAMETERS, list, false, ValidationType.noValidation);
        }

        return part;
    }

    /**
     * Liefert ein PropertyDefs Objekt und legt es für die Wrapperlebensdauer als Attribute ab.
     * 1. Check ob attribute schon existiert -> return if exists
     * 2. Ansonsten hole catalogueItemRef
     *      2.1 Falls null -> return empty map
     *      2.2 Sonst gefilterte definitions holen und in einer map legen
     * 3. In Attribut speichern, falls nicht leer
     * 4. Rueckgabe unmodifiableMap
     */
    public Map<String, CatalogueProperty> getPropertyDefsMap() {
        // Calls super because this class's getAttributeValueRaw override for PROPERTYDEFS calls
        // this method and would recurse.
        Map pds = (Map)super.getAttributeValueRaw(PROPERTYDEFS);
        if(!CollectionsHelper.isNullOrEmpty(pds)) {
            return Collections.unmodifiableMap(pds);
        }
        
        final CatalogueItemInstance catalogueItem = (CatalogueItemInstance)super.getAttributeValueRaw(ObjectFactory.decode(""));
        if(catalogueItem == null) {
            return Collections.emptyMap();
        }

        // catalogueItem is non-null here; the Optional only covers getAllPropertyDefinitions
        // returning null.
        Set<CatalogueProperty> defs = Optional.ofNullable(catalogueItem)
            .map(CatalogueItemInstance::getAllPropertyDefinitions)
            .orElse(Collections.emptySet());

        // Keeps definitions that have no type, are STATIC or are CONFIGURABLE. Collectors.toMap
        // throws IllegalStateException if two kept definitions share a common name.
        pds = defs.stream().filter(pd -> {
            if (pd.getTypeX() == null || pd.getTypeX() == CataloguePropertyType.STATIC || pd.getTypeX() == CataloguePropertyType.CONFIGURABLE) {
                return true;
            }
            return false;
        })
        .collect(Collectors.toMap(InformationObject::getCommonName, Function.identity()));
        // An empty map is not cached, so it is recomputed on the next call. The super setter is
        // used because this class's override rejects PROPERTYDEFS.
        if(!pds.isEmpty()){
            super.setAttributeValue(PROPERTYDEFS, pds, false, ValidationType.noValidation);
        }

        return Collections.unmodifiableMap(pds);
    }

    /**
     * Turns the two exceptions from validateParameter into false. Through validateParameter it can
     * also set the type of an untyped parameter.
     */
    private boolean isLegalParameter(Parameter p, Map<String, CatalogueProperty> propertyDefs){
        try{
            validateParameter(p, propertyDefs);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns the parameter values; if none are set yet, they are built from the stored key values.
     * With checkPd and a catalogue namespace only the parameters legal for the property definitions are returned.
     *
     *  @return unmodifiableSet<Parameter>
     */
    @SuppressWarnings("unchecked")
    private Set<Parameter> getParameterValues(boolean checkPd) {
        // Calls super because the override for PARAMETERVALUES calls back into this method.
        Set<Parameter> params = (Set<Parameter>)super.getAttributeValueRaw(PARAMETERVALUES);
        if(CollectionsHelper.isNullOrEmpty(params)) {
            // Falls back to the stored KeyValues only when the parameter set is null or empty, and
            // caches the rebuilt set so later calls skip the conversion.
            List<KeyValue> addParams = (List)super.getAttributeValueRaw(PARAMETERS_PARAMETERS);
            if(CollectionsHelper.isNotEmpty(addParams)) {
                // The set is ordered by name, so if two KeyValues share a key, the first one is
                // kept.
                params = new TreeSet<>(Comparator.comparing(Parameter::getName));
                for (KeyValue kv : addParams) {
                    DefaultParameter parameter = new DefaultParameter(
                            kv.getKey(), 
                            KeyValueHelper.convertType(kv.getTypeX(), kv.getValue(), null),
                            KeyValueHelper.getClassForType(kv.getTypeX()),
                            Parameter.AccessMode.RW);
                    params.add(parameter);
                }
                super.setAttributeValue(PARAMETERVALUES, params, false, ValidationType.noValidation);
            } 
        }
        
        if(CollectionsHelper.isNotEmpty(params)) {
            // Filters only when checkPd is true and the stored namespace starts with the Catalogue
            // class name, the prefix getCatalogueNamespace builds. A missing namespace counts as
            // empty and is not filtered. Example: stored {a, b} with a definition only for a
            // returns {a}, while b stays stored.
            if (checkPd && Optional.ofNullable((String)getAttributeValueRaw(PARAMETERS_NAMESPACE)).orElse("").startsWith(Catalogue.class.getName())){
                Map<String, CatalogueProperty> propertyDefs = getPropertyDefsMap();
                Set<Parameter> legalParams = new TreeSet<>(Comparator.comparing(Parameter::getName));
                for (Parameter p : params) {
                    if(isLegalParameter(p, propertyDefs)) {
                        legalParams.add(p);
                    }
                }
                return Collections.unmodifiableSet(legalParams);
            } else {
                return Collections.unmodifiableSet(params);
            }
        }

        return Collections.emptySet();
    }

    /**
     * The public accessor returns the filtered view.
     */
    public Set<Parameter> getParameterValues(){
        return getParameterValues(true);
    }

    @SuppressWarnings("unchecked")
    public Set<TimeSeriesRecord> getRecordedData() {
        return getAttributeValueOfType("recordedData", Set.class);
    }

    /**
     * Checks the parameter lists before they are set. With a catalogue namespace every new parameter
     * is validated against the property definitions and previous parameters that are not replaced
     * and not defined by the catalogue are kept. A changed catalogue item reference resets the
     * property definitions, the namespace and the parameters.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public boolean setAttributeValue(String attributeName, Object value, boolean doValidation,
                                     ValidationType validationType) throws IllegalArgumentException, IllegalStateException {
        // Property definitions are derived from the catalogue item, so only the super setter may
        // write them.
        if (attributeName.equals(PROPERTYDEFS)) {
            throw new IllegalArgumentException(EntityBase.decode(""));
        }
        // For the flattened list, this only checks that the value is null or a non-empty list of
        // KeyValue; an empty list is accepted. The checked copy is only used for the check, and
        // the original value is passed on.
        if (attributeName.equals(PARAMETERS_PARAMETERS)) {
            List<KeyValue> list = new ArrayList<>();
            if (value instanceof List && !((List) value).isEmpty()) {
                try {
                    // The checked list throws ClassCastException at the first element that is not
                    // a KeyValue, which becomes an IllegalArgumentException.
                    Collections.checkedList(list, KeyValue.class).addAll((List) value);
                } catch (ClassCastException e) {
                    throw new IllegalArgumentException(ObjectFactory.decode("") + KeyValue.class.getName());
                }
            } else if(value != null) {
                throw new IllegalArgumentException(EntityBase.decode("") + KeyValue.class.getName() + ObjectFactory.decode(""));
            }            
        } else if (attributeName.equals(PARAMETERVALUES)) {
            // The incoming collection is copied into a set ordered by name, which keeps the first
            // entry for a repeated name. A null value or an empty collection gives an empty set.
            // Any other non-collection value is rejected.
            Set<Parameter> newValues = new TreeSet<>(Comparator.comparing(Parameter::getName));
            
            if (value instanceof Collection && !((Collection) value).isEmpty()) {
                try {
                    Collections.checkedSet(newValues, Parameter.class).addAll((Collection<? extends Parameter>) value);
                } catch (ClassCastException e) {
                    throw new IllegalArgumentException(EntityBase.decode("") + org.bradetia.lang.KeyValue.class.getName(), e);
                }
            } else if(value != null) {
                throw new IllegalArgumentException(ObjectFactory.decode("") + KeyValue.class.getName() + EntityBase.decode(""));
            }

            // Reads the unfiltered previous parameters before the new value is stored.
            Set<Parameter> oldParamValues = getParameterValues(false);
            
            // Validation applies only when the catalogue reference yields a namespace.
            // validateParameter throws at the first undefined name or mismatched type, so one bad
            // entry rejects the whole set.
            if((Optional.ofNullable((String)getCatalogueNamespace()).isPresent())) {                
                Map<String, CatalogueProperty> propertyDefs = getPropertyDefsMap();
                for (Parameter p : newValues) {
                    validateParameter(p, propertyDefs);
                }
                // keep previous parameters that are not replaced and not defined by the catalogue
                if(CollectionsHelper.isNotEmpty(oldParamValues)){
                    for (Parameter p : oldParamValues) {
                        // Example: old {x, y, z}, with y and z defined by the catalogue, and new
                        // {y'} gives {x, y'}. x is kept because the catalogue does not define it,
                        // and z is dropped because it does.
                        if (newValues.stream().noneMatch(np -> np.getName().equals(p.getName())) && !isLegalParameter(p, propertyDefs)) {
                            newValues.add(p);
                        }
                    }
                }
            }

            value = newValues;
        }

        // After the attribute checked here changes, the cached definitions are cleared, the
        // namespace is recomputed and the catalogue defaults are rewritten. That last step calls
        // this method again with PARAMETERVALUES.
        final boolean changed = super.setAttributeValue(attributeName, value, doValidation, validationType);
        if (changed && attributeName.equals(ObjectFactory.decode(""))) {
            super.setAttributeValue(PROPERTYDEFS, null, false, ValidationType.noValidation);
            super.setAttributeValue(PARAMETERS_NAMESPACE, getCatalogueNamespace());
            updateParametersFromCatItemRef();
        }
        return changed;
    }

    /**
     * Turns each property KeyValue of the catalogue item into an RW DefaultParameter and writes
     * them together through setAttributeValue, where they are validated and merged with the old
     * parameters. With no reference or no properties nothing is written, so existing parameters
     * stay.
     */
    private void updateParametersFromCatItemRef() throws IllegalStateException, IllegalArgumentException{
        Set<KeyValue> defaultParams = Optional.ofNullable(getCatalogueItemRef())
            .map(CatalogueItemInstance::getProperties)
            .orElse(null);

        if (CollectionsHelper.isNotEmpty(defaultParams)) {
            List<Parameter> addList = new ArrayList<>();
            for(KeyValue kv : defaultParams){
                Class<?> class1 = KeyValueHelper.getClassForType(kv.getTypeX());                
                DefaultParameter param = new DefaultParameter(kv.getKey(), KeyValueHelper.getTypedValue(kv), class1, Parameter.AccessMode.RW);
                addList.add(param);
            }
            setAttributeValue(PARAMETERVALUES, addList, false);
        }
    }

    /**
     * Validate parameter value.
     * 1. Is parametername contained in propertyDefs map
     * 2. Is the value type the same as the catalogue definition
     * 3. If the parameter has no type yet, the type of the catalogue definition is set.
     */
    private void validateParameter(Parameter p, Map<String, CatalogueProperty> propertyDefs) throws IllegalArgumentException, IllegalStateException {
        
        String key = p.getName();
        CatalogueProperty property = propertyDefs.get(key);
        if(property == null){
            throw new IllegalArgumentException(ObjectFactory.decode("") + key + EntityBase.decode(""));
        }
        
        ValueType dataType = property.getDataType();
        ValueType vType = null;
        Class<?> pType = p.getType();
        // A declared class wins over the value; the type is derived from the value only when the
        // parameter has no class.
        if(pType == null) {
            vType = KeyValueHelper.getValueType(p.getValue());
        } else {
            vType = KeyValueHelper.getValueTypeOfClass(pType);
        }
        // A type that cannot be derived (null) is accepted. A definition of T_STRING and a
        // parameter whose class maps to another ValueType throws IllegalStateException.
        if (vType != null && dataType != vType){
            throw new IllegalStateException(ObjectFactory.decode("") + key + EntityBase.decode("") + vType + ObjectFactory.decode("") + dataType);
        }
        // Changes the passed parameter, so even checks made through isLegalParameter give untyped
        // parameters the catalogue's type.
        if (pType == null) {
            pType = KeyValueHelper.getClassForType(dataType);
            if(pType != null) {
                p.setType(pType);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
