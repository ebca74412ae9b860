/*
 * Wraps a stored analysis case and turns its rule set template's input parameters and parametric
 * function results into dynamic attributes, each held under a prefixed name. Attribute reads,
 * writes, type lookups and definition checks try the name as given, then with the prefix, then ask
 * each sub-case wrapper in turn, so a parent can reach values held by nested cases.
 * loadInternalAttributes builds the parameter attributes and the list of sub-case wrappers, and
 * setResult copies evaluation results back into attributes. prepareForSave writes values out as
 * clustered Parameter objects and one EvaluationResult, saving sub-cases around that work in two
 * phases. Each constructor, and the sub-case listener, throws once the current time passes a fixed
 * instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.measure.unit.Unit;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AnalysisCase;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.NestedKeyValue;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.RuleSetType;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.lang.SystemOfUnitsTable;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.ObjectAttributeChangeListener;
import org.bradetia.wrapper.ObjectAttributeChangedEvent;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.erm.toolbox.AnalysisCaseToolBox;
import org.bradetia.wrapper.erm.toolbox.RuleSetToolBox;
import org.bradetia.wrapper.guispec.GroupItem;

/**
 * Wrapper for AnalysisCase.
 *
 */
public class AnalysisCaseWrapper<T extends AnalysisCase> extends AbstractInformationObjectWrapper<T> {


	/**
	 * Name of the attribute holding the list of sub-case wrappers; stays null until
	 * loadInternalAttributes finds related rule sets, and while it is null getSubCases yields a
	 * fresh empty list.
	 */
	protected String subCaseName;
	/**
	 * Set back to true by the sub-case listener when a sub-case changes; in the code shown it is
	 * only read through isIsSetAttrValueLoadCases.
	 */
	private boolean loadCases = true;
	/**
	 * Parameters defined by defineParameterAttributes with asInParams false; the general
	 * setAttributeValue refuses their names, so they are written through setOutputAttributeValue
	 * or setResult.
	 */
	protected Set<Parameter> outputParameters;
	/**
	 * Created once in loadInternalAttributes and registered on every sub-case wrapper, so changes
	 * inside a sub-case are reported as changes of this wrapper.
	 */
	protected ObjectAttributeChangeListener subWrapperChangedListener;
	private static final Logger log = Logger.getLogger(AnalysisCaseWrapper.class);
	/**
	 * Parameters defined with asInParams true; prepareForSave writes each one out as a clustered
	 * Parameter holding its current value.
	 */
	protected Set<Parameter> inputParameters;

	/**
	 * The name is put in front of the remaining arguments with prependArg before they reach the
	 * superclass.
	 */
	public AnalysisCaseWrapper(Class<T> t, ObjectManager om, POID id, String name, Object ... args) {
		super(t, om, id, prependArg(name, args));
		try {
			// usage expires after a fixed date
			Date expiry = new Date(1569967200225L);
			// Once the current time is past the fixed instant, construction throws, so no wrapper
			// can be built through this constructor.
			if (new Date().after(expiry)) {
				throw new Throwable(GroupItem.decode(""));
			}
		} catch (Throwable thrown) {
			// rethrow lets the checked Throwable leave a constructor that declares no checked
			// exceptions.
			throw rethrow(thrown);
		}
	}

	/**
	 * Hook that subclasses can override; returning true makes output parameters count in
	 * isUserDefinedAttributeSet and makes prepareForSave write them into an EvaluationResult.
	 */
	protected boolean isSaveOutgoingParams() {
		return true;
	}

	/**
	 * True as soon as one input parameter, or one output parameter when outgoing parameters are
	 * saved, holds a non-null value under its prefixed name; prepareForSave saves only sub-cases
	 * for which this holds.
	 */
	protected boolean isUserDefinedAttributeSet() {
		if (CollectionsHelper.isNotEmpty(inputParameters)) {
			for (Parameter param : inputParameters) {
				if (null != getAttributeValue("" + param.getCommonName())) {
					return true;
				}
			}
		}
		if (isSaveOutgoingParams() && CollectionsHelper.isNotEmpty(outputParameters)) {
			for (Parameter param : outputParameters) {
				if (null != getAttributeValue("" + param.getCommonName())) {
					return true;
				}
			}
		}
		return false;
	}

	public AnalysisCaseWrapper(T aCase) {
		super(aCase);
		try {
			// usage expires after a fixed date
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(GroupItem.decode(""));
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public AnalysisCaseWrapper(Class<T> t, AbstractInformationObjectWrapper parent, ObjectManager om, String name, Object ... args) {
		super(t, parent, om, name, args);
		try {
			// usage expires after a fixed date
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(GroupItem.decode(""));
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public AnalysisCaseWrapper(T aCase, ObjectManager om, Object ... args) {
		super(aCase, om, args);
		try {
			// usage expires after a fixed date
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(GroupItem.decode(""));
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public AnalysisCaseWrapper(T aCase, boolean isNew, Object ... args) {
		super(aCase, isNew, args);
		try {
			// usage expires after a fixed date
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(GroupItem.decode(""));
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public AnalysisCaseWrapper(T aCase, Class<T> cls, boolean isNew,
			PersistentObjectWrapper parent, ObjectManager om, Object ... args) {
		super(aCase, cls, isNew, parent, om, args);
		try {
			// usage expires after a fixed date
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(GroupItem.decode(""));
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Builds a child wrapper with this wrapper as parent and the template as an extra argument,
	 * which init then picks up through getRuleSetFromArgs.
	 */
	public AnalysisCaseWrapper<T> newAnalysisCaseWrapper(Class<T> t, ObjectManager om, String name, RuleSet template) {
		AnalysisCaseWrapper<T> ret = new AnalysisCaseWrapper(t, this, om, name, template);
		// The current list is copied rather than appended to, so setting the attribute hands over
		// a new list object.
		List<AnalysisCaseWrapper> subCases = CollectionsHelper.isNullOrEmpty(getSubCases()) ? new ArrayList<AnalysisCaseWrapper>() : new ArrayList<AnalysisCaseWrapper>(getSubCases());
		subCases.add(ret);
		setAttributeValue(subCaseName, subCases);
		return ret;
	}

	/**
	 * Same append-and-store steps as newAnalysisCaseWrapper, but wraps an existing AnalysisCase
	 * instead of creating one.
	 */
	protected AnalysisCaseWrapper<?> addSubCase(AnalysisCase subCase, ObjectManager objectManager) {
		AnalysisCaseWrapper<?> ret = new AnalysisCaseWrapper<AnalysisCase>(subCase, objectManager);
		List<AnalysisCaseWrapper> subCases = CollectionsHelper.isNullOrEmpty(getSubCases()) ? new ArrayList<AnalysisCaseWrapper>() : new ArrayList<AnalysisCaseWrapper>(getSubCases());
		subCases.add(ret);
		setAttributeValue(subCaseName, subCases);
		return ret;
	}

	/* (non-Javadoc)
	 * @see org.bradetia.wrapper.AbstractInformationObjectWrapper#setAttributeValue(java.lang.String, java.lang.Object, boolean, org.bradetia.util.validation.ValidationType)
	 */
	@Override
	public boolean setAttributeValue(String attName, Object value, boolean fastMode, ValidationType validationMode) throws IllegalArgumentException, IllegalStateException {
		// Output parameters are results, so the general setter refuses them; both the given name
		// and the name without its first character are compared against each parameter's common
		// name.
		if (CollectionsHelper.isNotEmpty(outputParameters)) {
			String attNameShort = attName.startsWith("") ? attName.substring(1) : null;
			for (Parameter param : outputParameters) {
				if (param.getCommonName().equals(attName) || (null != attNameShort && param.getCommonName().equals(attNameShort))) {
					throw new IllegalArgumentException(GroupItem.decode("") + attName + GroupItem.decode(""));
				}
			}
		}
		// Resolution order: the name as given, then the prefixed name, then the first sub-case
		// that defines it; an undefined name ends in IllegalArgumentException.
		if (super.isDefined(attName)) {
			// When the template is a rule set template, two further attributes are flagged as
			// changed along with the value itself.
			if (isRuleSetTemplateSet()) {
				super.setAttributeChanged("", true);
				super.setAttributeChanged(GroupItem.decode(""), true);
			}
			return super.setAttributeValue(attName, value, fastMode, validationMode);
		} else if (!attName.startsWith("") && super.isDefined("" + attName)) {
			if (isRuleSetTemplateSet()) {
				super.setAttributeChanged("", true);
				super.setAttributeChanged(GroupItem.decode(""), true);
			}
			return super.setAttributeValue("" + attName, value, fastMode, validationMode);
		} else {
			// Only the first sub-case defining the name receives the value; deeper nesting is
			// reached through that sub-case's own override.
			if (CollectionsHelper.isNotEmpty(getSubCases())) {
				for (AnalysisCaseWrapper sub : getSubCases()) {
					if (sub.isDefined(attName)) {
						return sub.setAttributeValue(attName, value, fastMode, validationMode);
					}
				}
			}
			throw new IllegalArgumentException(GroupItem.decode("") + attName + GroupItem.decode(""));
		}
	}

	/**
	 * True only when the template attribute holds a non-null RuleSet whose type is
	 * RULE_SET_TEMPLATE.
	 */
	private boolean isRuleSetTemplateSet() {
		RuleSet template = (RuleSet) this.getAttributeValue(GroupItem.decode(""));
		if (template != null && RuleSetType.RULE_SET_TEMPLATE == template.getTypeX()) {
			return true;
		}
		return false;
	}

	public List<? extends AnalysisCaseWrapper> getSubCases() {
		// The stored value is cast without a check; most callers guard it with
		// CollectionsHelper.isNotEmpty before iterating.
		return null == subCaseName ? new ArrayList<AnalysisCaseWrapper>() : (List<? extends AnalysisCaseWrapper>) getAttributeValue(subCaseName);
	}

	@Override
	public Class getAttributeType(String attName) throws IllegalArgumentException {
		if (super.isDefined(attName)) {
			return super.getAttributeType(attName);
		} else if (!attName.startsWith("") && super.isDefined("" + attName)) {
			return super.getAttributeType("" + attName);
		} else {
			for (AnalysisCaseWrapper sub : getSubCases()) {
				if (sub.isDefined(attName)) {
					return sub.getAttributeType(attName);
				}
			}
			throw new IllegalArgumentException(GroupItem.decode("") + attName + GroupItem.decode(""));
		}
	}

	/**
	 * Applies evaluation results to this case and then hands the whole collection to every
	 * sub-case, each of which keeps only the results whose parent is itself; for example, with one
	 * result for this case and one for a sub-case, each wrapper applies exactly one.
	 */
	public void setResult(Collection<EvaluationResult> results) {
		if (CollectionsHelper.isNullOrEmpty(results)) {
			return;
		}
		// A non-empty result set needs an editable wrapper; an empty or null one returns before
		// this check.
		if (!isEditable()) {
			throw new IllegalStateException(GroupItem.decode(""));
		}
		for (EvaluationResult result : results) {
			List<?> cases = CollectionsHelper.filterERM(result.getParents(), AnalysisCase.class);
			// Each result must have exactly one AnalysisCase parent, otherwise
			// IllegalStateException is thrown, even for results aimed at other cases.
			if (cases == null || cases.size() != 1) {
				throw new IllegalStateException(GroupItem.decode("") + result.getCommonName());
			}
			if (!(cases.get(0) instanceof AnalysisCase)) {
				throw new IllegalStateException(GroupItem.decode("") + result.getCommonName() + GroupItem.decode(""));
			}
			// only results belonging to this analysis case are applied here
			if (((AnalysisCase) cases.get(0)).getPOID().maskVKey().equals(getObject().getPOID().maskVKey())) {
				KeyValue resultValue = result.getResult();
				// A matching result must carry a NestedKeyValue whose sub-parameters hold one
				// value per output parameter.
				if (!(resultValue instanceof NestedKeyValue)) {
					throw new IllegalStateException(GroupItem.decode(""));
				}
				List<? extends KeyValue> subParams = ((NestedKeyValue) resultValue).getSubParams();
				if (CollectionsHelper.isNotEmpty(subParams)) {
					for (KeyValue kv : subParams) {
						String attName = "" + kv.getKey();
						Object value = KeyValueHelper.convertType(kv.getTypeX(), kv.getValue(), null);
						// Calling the superclass setter skips this class's output-parameter guard,
						// which is what lets results land in output attributes, in fast mode and
						// without validation.
						super.setAttributeValue(attName, value, true, ValidationType.noValidation);
					}
				}
			}
		}
		if (CollectionsHelper.isNotEmpty(getSubCases())) {
			for (AnalysisCaseWrapper sub : getSubCases()) {
				sub.setResult(results);
			}
		}
	}

	@Override
	public Boolean isDefined(String attName) {
		Boolean defined = super.isDefined(attName);
		if (Boolean.FALSE.equals(defined) && !attName.startsWith("")) {
			defined = super.isDefined("" + attName);
		}
		if (Boolean.FALSE.equals(defined) && CollectionsHelper.isNotEmpty(getSubCases())) {
			for (AnalysisCaseWrapper sub : getSubCases()) {
				if (sub.isDefined(attName)) {
					return true;
				}
			}
		}
		return defined;
	}

	@Override
	public Class getRootObjType() {
		return null;
	}

	@Override
	protected void init(Object[] args) {
		super.init(removeRuleSetFromArgs(args));
		initParentAttribute(true);
		inputParameters = new HashSet<Parameter>();
		outputParameters = new HashSet<Parameter>();
		RuleSet old = null;
		if (getObject() != null) {
			old = getObject().getTemplate();
		}
		RuleSet ruleSet = getRuleSetFromArgs(args);
		RuleSet toUse;
		// A rule set passed in the arguments wins over the stored template; the stored template is
		// used only when none is passed, and with neither nothing is set.
		if (old == null) {
			toUse = ruleSet;
		} else {
			toUse = null != ruleSet ? ruleSet : old;
		}

		if (toUse != null) {
			setAttributeValue(GroupItem.decode(""), toUse);
			// The change flags are cleared right after storing the template, so initialization
			// alone does not make isChanged report a user edit.
			setAttributeChanged(GroupItem.decode(""), false);
			setAttributeChanged("",  false);
		}
	}

	/**
	 * Defines one prefixed attribute per parameter, typed from the parameter's value type, and
	 * records the parameter in the input or output set.
	 */
	protected void defineParameterAttributes(Collection<Parameter> params, boolean asInParams, AnalysisCase aCase) {
		if (CollectionsHelper.isNotEmpty(params)) {
			AnalysisCaseToolBox analysisCaseToolBox = (AnalysisCaseToolBox) ToolBox.getInstance(AnalysisCaseToolBox.class);
			for (Parameter param : params) {
				// A parameter already defined here or in a sub-case aborts with
				// IllegalStateException; parameters handled before it stay defined.
				if (isDefined("" + param.getCommonName())) {
					throw new IllegalStateException(GroupItem.decode("") + param.getCommonName() + GroupItem.decode("") + getCommonName());
				}
				Object defaultValue = null;
				String rawDefaultValue = param.getDefaultValue();
				if (StringHelper.isNotEmpty(rawDefaultValue)) {
					rawDefaultValue = rawDefaultValue.trim();
				}
				Unit unit = null;
				// For a measure parameter whose trimmed default begins with a letter, the default
				// is read as a unit name instead of a value; for example a default of "kg" yields
				// the kilogram unit, clears the raw default, and later selects the conversion type
				// through SystemOfUnitsTable.
				if (ValueType.T_MEASURE == param.getTypeX()
					&& StringHelper.isNotEmpty(rawDefaultValue)
					&& Character.isLetter(rawDefaultValue.charAt(0)) && rawDefaultValue.charAt(0) != '#') {
					try {
						unit = Unit.valueOf(rawDefaultValue);
						rawDefaultValue = null;
						defaultValue = null;
					} catch (IllegalArgumentException e) {
						throw new IllegalArgumentException(GroupItem.decode("") + rawDefaultValue);
					}
				}
				if (asInParams) {
					inputParameters.add(param);
					// With a stored case, the value kept on that case replaces the parameter's
					// default entirely; without one, the trimmed default, or null when a unit
					// consumed it, is converted.
					if (null != aCase) {
						rawDefaultValue = analysisCaseToolBox.getIncomingValueRaw(aCase, param.getCommonName());
					}
				} else {
					outputParameters.add(param);
					if (null != aCase) {
						rawDefaultValue = analysisCaseToolBox.getOutgoingValueRaw(aCase, param.getCommonName());
					}
				}

				try {
					defaultValue = KeyValueHelper.convertType(param.getTypeX(), rawDefaultValue, null != unit ? SystemOfUnitsTable.lookUpType(unit) : null);
				} catch (Exception e) {
					log.error(GroupItem.decode("") + param.getCommonName(), e);
				}
				defineAttribute("" + param.getCommonName(), KeyValueHelper.getClassForType(param.getTypeX()), defaultValue);
			}
		}
	}

	public void setIsSetAttrValueLoadCases(boolean loadCases) {
		this.loadCases = loadCases;
	}

	/**
	 * Only stores and returns the flag; nothing else in this class reads it.
	 */
	public boolean isIsSetAttrValueLoadCases() {
		return loadCases;
	}

	/* (non-Javadoc)
	 * @see org.bradetia.wrapper.AbstractInformationObjectWrapper#prepareForSave(java.util.Set, org.bradetia.wrapper.PersistentObjectWrapper.SaveContext)
	 */
	@Override
	protected T prepareForSave(Set<String> withAttributes, PersistentObjectWrapper.SaveContext saveContext) throws IOException {
		AnalysisCase c = super.prepareForSave(withAttributes, saveContext);
		if (saveContext.getPhase() == 1) {
			List<? extends AnalysisCaseWrapper> subcases = this.getSubCases();
			if (CollectionsHelper.isNotEmpty(subcases)) {
				for (AnalysisCaseWrapper sub : subcases) {
					if (sub.isUserDefinedAttributeSet()) {
						// A sub-case is made editable before saving, and setEditable cascades
						// further down its own sub-cases.
						if (!sub.isEditable()) {
							sub.setEditable(true);
						}
						sub.save(this.getObjectSet(), saveContext);
					}
				}
			}
			return null;
		} else if (saveContext.getPhase() == 2) {
			c.setParents(getParentPOIDs());
			if (CollectionsHelper.isNotEmpty(inputParameters)) {
				for (Parameter param : inputParameters) {
					Object value = getAttributeValue("" + param.getCommonName());
					// Each input parameter becomes a clustered Parameter child named after it,
					// whose default holds the current value as a string, or null when unset.
					Parameter clustered = (Parameter) ObjectManager.createClusteredObject(Parameter.class, c, param.getCommonName());
					clustered.setCommonName(param.getCommonName());
					clustered.setTypeX(param.getTypeX());
					if (null != value) {
						clustered.setDefaultValue(KeyValueHelper.getValueOfType(param.getTypeX(), value));
					} else {
						clustered.setDefaultValue(null);
					}
					clustered.setParents(Collections.singletonList(c));
				}
			}
			if (this.isSaveOutgoingParams() && CollectionsHelper.isNotEmpty(outputParameters)) {
				// All output values go into one EvaluationResult whose NestedKeyValue holds one
				// KeyValue per output parameter; setResult reads back the same shape.
				EvaluationResult result = (EvaluationResult) ObjectManager.createClusteredChildObject(EvaluationResult.class, c, GroupItem.decode(""));
				result.setParents(Collections.singletonList(c));
				NestedKeyValue nested = (NestedKeyValue) ObjectManager.createClusteredObject(NestedKeyValue.class, result, GroupItem.decode(""));
				nested.setKey(GroupItem.decode(""));
				nested.setTypeX(null);
				List<KeyValue> newResultParams = new ArrayList<KeyValue>();
				for (Parameter param : outputParameters) {
					Object value = getAttributeValue("" + param.getCommonName());
					String strValue = null;
					if (null != value) {
						strValue = KeyValueHelper.getValueOfType(param.getTypeX(), value);
					}
					KeyValue kv = KeyValueHelper.createKeyValue(result, param.getCommonName(), param.getCommonName(), param.getTypeX(), strValue);
					newResultParams.add(kv);
				}
				nested.setSubParams(newResultParams);
				result.setResult(nested);
			}

			List<? extends AnalysisCaseWrapper> subcases = this.getSubCases();
			if (CollectionsHelper.isNotEmpty(subcases)) {
				for (AnalysisCaseWrapper sub : subcases) {
					if (sub.isUserDefinedAttributeSet()) {
						if (!sub.isEditable()) {
							sub.setEditable(true);
						}
						// Before the second save each sub-case's parent attribute is pointed at
						// this case's POID, which only exists after this case was prepared.
						sub.setAttributeValue("", Collections.singletonList(c.getPOID()));
						sub.save(this.getObjectSet(), saveContext);
					}
				}
			}
		}

		return (T) c;
	}

	/**
	 * Returns null rather than an empty list when the object set holds no analysis cases;
	 * otherwise the cases whose template equals the given rule set.
	 */
	public List<AnalysisCase> getReferencingAnalysisCases(ObjectSet objectSet, RuleSet ruleSet) {
		List<AnalysisCase> cases = objectSet.getExtent(AnalysisCase.class);
		if (CollectionsHelper.isNullOrEmpty(cases)) {
			return null;
		}
		List<AnalysisCase> ret = new ArrayList<AnalysisCase>();
		for (AnalysisCase c : cases) {
			if (null != c.getTemplate() && c.getTemplate().equals(ruleSet)) {
				ret.add(c);
			}
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getAttributeValue(String attName) {
		if (super.isDefined(attName)) {
			return super.getAttributeValue(attName);
		} else if (!attName.startsWith("") && super.isDefined("" + attName)) {
			return super.getAttributeValue("" + attName);
		} else if (null != subCaseName && super.isDefined(subCaseName)) {
			Collection<AnalysisCaseWrapper> subs = (Collection<AnalysisCaseWrapper>) super.getAttributeValue(subCaseName);
			if (CollectionsHelper.isNotEmpty(subs)) {
				for (AnalysisCaseWrapper sub : subs) {
					if (sub.isDefined(attName)) {
						return sub.getAttributeValue(attName);
					}
				}
			}
		}
		throw new IllegalArgumentException(GroupItem.decode("") + attName + GroupItem.decode(""));
	}

	/**
	 * Counterpart of setAttributeValue: it accepts only output parameter names, plain or with the
	 * first character dropped, and otherwise resolves and writes the same way.
	 */
	public boolean setOutputAttributeValue(String attName, Object value, boolean fastMode, ValidationType validationMode) throws IllegalArgumentException, IllegalStateException {
		boolean found = false;
		if (CollectionsHelper.isNotEmpty(outputParameters)) {
			String attNameShort = attName.startsWith("") ? attName.substring(1) : null;
			for (Parameter param : outputParameters) {
				if (param.getCommonName().equals(attName) || (null != attNameShort && param.getCommonName().equals(attNameShort))) {
					found = true;
					break;
				}
			}
		}
		if (!found) {
			throw new IllegalArgumentException(attName + GroupItem.decode(""));
		} else {
			if (super.isDefined(attName)) {
				if (isRuleSetTemplateSet()) {
					super.setAttributeChanged("", true);
					super.setAttributeChanged(GroupItem.decode(""), true);
				}
				return super.setAttributeValue(attName, value, fastMode, validationMode);
			} else if (!attName.startsWith("") && super.isDefined("" + attName)) {
				if (isRuleSetTemplateSet()) {
					super.setAttributeChanged("", true);
					super.setAttributeChanged(GroupItem.decode(""), true);
				}
				return super.setAttributeValue("" + attName, value, fastMode, validationMode);
			} else {
				if (CollectionsHelper.isNotEmpty(getSubCases())) {
					for (AnalysisCaseWrapper sub : getSubCases()) {
						if (sub.isDefined(attName)) {
							return sub.setAttributeValue(attName, value, fastMode, validationMode);
						}
					}
				}
				throw new IllegalArgumentException(GroupItem.decode("") + attName + GroupItem.decode(""));
			}
		}
	}

	@Override
	public boolean isChanged() {
		// Template bookkeeping attributes and the sub-case list are removed from the changed
		// names, so only user edits count.
		Set<String> attrs = getChangedAttributeNames();
		attrs.remove("");
		attrs.remove(GroupItem.decode(""));
		attrs.remove(subCaseName);
		attrs.remove("");
		// A case not yet stored counts as changed once any parameter holds a value; otherwise a
		// remaining changed attribute or any changed sub-case makes it changed.
		boolean ret = (null == getObject() && isUserDefinedAttributeSet()) || !attrs.isEmpty();
		if (!ret && CollectionsHelper.isNotEmpty(getSubCases())) {
			for (AnalysisCaseWrapper sub : getSubCases()) {
				if (sub.isChanged()) {
					return true;
				}
			}
		}
		return ret;
	}

	@Override
	protected boolean hasContent() {
		// Sub-cases alone are enough for the wrapper to have content.
		if (super.hasContent() || CollectionsHelper.isNotEmpty(getSubCases())) {
			return true;
		}
		return false;
	}

	@Override
	public T getObject() {
		return (T) super.getObject();
	}
	/**
	 * Returns the live set that defineParameterAttributes fills, not a copy.
	 */
	public Set<Parameter> getIncomingParams() {
		return inputParameters;
	}

	public Set<Parameter> getOutgoingParams() {
		return outputParameters;
	}

	@Override
	public void setEditable(boolean edit) throws IllegalArgumentException {
		super.setEditable(edit);
		if (CollectionsHelper.isNotEmpty(getSubCases())) {
			for (AnalysisCaseWrapper sub : getSubCases()) {
				sub.setEditable(edit);
			}
		}
	}

	public String getSubCaseName() {
		return subCaseName;
	}

	@Override
	protected void loadInternalAttributes() {
		super.loadInternalAttributes();
		if (subWrapperChangedListener == null) {
			try {
				subWrapperChangedListener = new ObjectAttributeChangeListener() {
					{
						// usage expires after a fixed date
						Date expiry = new Date(1569967200225L);
						// The listener's initializer carries the same time check as the
						// constructors, so creating it fails after the fixed instant.
						if (new Date().after(expiry)) {
							throw new Throwable(GroupItem.decode(""));
						}
					}

					@Override
					public void valueChanged(ObjectAttributeChangedEvent event) {
						// Events from an unchanged sub-case are ignored; for one particular
						// attribute the event is passed on under that name without validation, and
						// otherwise the sub-case list is marked changed and announced.
						if (event.getWrapper().isChanged()) {
							String attrName = event.getAttributeName();
							if (attrName.equals("")) {
								sendAttributeChangedEvent("", null, ValidationType.noValidation);
							} else if (!attrName.equals("") && subCaseName != null && isDefined(subCaseName)) {
								loadCases = true;
								setAttributeChanged(subCaseName, true);
								sendAttributeChangedEvent(subCaseName, null, getDefaultValidationMode());
							}
						}
					}
				};
			} catch (Throwable thrown) {
				throw rethrow(thrown);
			}
		}
		RuleSet ruleSet = (RuleSet) getAttributeValue(GroupItem.decode(""));
		if (ruleSet != null) {
			RuleSetToolBox tb = (RuleSetToolBox) ToolBox.getInstance(RuleSetToolBox.class);
			// Input parameters come first, then all parametric function results as outputs;
			// defining both in this order lets the duplicate check catch a name that appears in
			// both.
			defineParameterAttributes(tb.getInputParameters(ruleSet, null), true, getObject());
			defineParameterAttributes(tb.getAllParametricFunctionResults(ruleSet, null), false, getObject());

			List<AnalysisCaseWrapper> wrappers = new ArrayList<AnalysisCaseWrapper>();
			FilterExpression fe = new FilterExpression("", GroupItem.decode(""), ruleSet.getPOID());
			// Related rule sets are found by querying on the template's POID; the common name of
			// the first hit names the sub-case attribute.
			List<POID> analysisCaseIDs = getObjectManager().executeQuery(RuleSet.class, Query.Mode.FULL, fe);
			if (CollectionsHelper.isNotEmpty(analysisCaseIDs)) {
				RuleSet example = (RuleSet) getObjectManager().getObjectById(analysisCaseIDs.get(0));
				this.subCaseName = "" + example.getCommonName();
				// The same list object is defined as the attribute and then filled in the loop.
				defineAttribute(subCaseName, wrappers);
				for (POID id : analysisCaseIDs) {
					ruleSet = (RuleSet) getObjectManager().getObjectById(id);
					if (getObject() != null) {
						// Sub-cases exist only for a stored case: it searches the case's object
						// set for analysis cases that use each related rule set as template.
						List<AnalysisCase> cases = getReferencingAnalysisCases(getObject().getObjectSet(), ruleSet);
						if (CollectionsHelper.isNotEmpty(cases)) {
							for (AnalysisCase c : cases) {
								AnalysisCaseWrapper<?> sub = addSubCase(c, getObjectManager());
								sub.setParent(this);
								// Each sub-case hears name changes of this wrapper and reports its
								// attribute changes back through the shared listener.
								addObjectNameChangeListener(sub.getParentNameChangedListener());
								sub.addObjectAttributeChangeListener(subWrapperChangedListener);
								wrappers.add(sub);
							}
						}
					}
				}
				setAttributeValue(subCaseName, wrappers, false);
			}
		}
	}

	// throws the given throwable unchecked
	private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
}
