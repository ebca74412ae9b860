/*
 * Wraps a stored rule set and exposes its functions, parameters, rules and child rule sets as
 * sub-wrappers, along with a grammar key. The static block registers the attribute processors,
 * builds the wrapped-attribute names held in the public constants, adds a notNull validation and
 * creates a shared cache of global rule-set wrappers. Every constructor delegates to the base
 * wrapper and then throws, unchecked, once the clock is past a fixed timestamp. Parameter lookups
 * climb the chain of parent rule-set wrappers, and save phase 2 fills in parent references.
 * Expression text can be syntax-checked with the ANTLR expression parser.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Expression;
import org.bradetia.binding.erm.ParametricFunction;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.component.formula.expr.ExprLexer;
import org.bradetia.component.formula.expr.ExprParser;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.ProjectWorkingSet;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.erm.toolbox.RuleSetToolBox;
import org.bradetia.wrapper.guispec.GroupItem;

public class RuleSetWrapper<T extends RuleSet> extends AbstractInformationObjectWrapper<T> {
	
	/**
	 * These constants are set in the static block from wrappedAttrName, so they hold the base
	 * class's wrapped name for each attribute and not the raw attribute key; getters and
	 * newAttributeWrapper take them.
	 */
	public static final String FUNCTIONS_WRAPPER;

	public static final String INPUTPARAMETERS_WRAPPER;

	public static final String PARAMETERSETS_WRAPPER;

	public static final String PARAMETERS_WRAPPER;
	
	public static final String PARAMETRICFUNCTIONRESULTS_WRAPPER;

	public static final String RULESETS_WRAPPER;

	public static final String RULES_WRAPPER;

	public static final String TEMPLATE_WRAPPER;
	private static final Logger log = Logger.getLogger(RuleSetWrapper.class);
	/**
	 * Keyed by the object manager context's common name joined with the rule set's common name.
	 * getGlobalRuleSetWrapper fills it lazily, and this class never removes entries.
	 */
	private static final Map<String, RuleSetWrapper> globalRuleSetWrapperMap;
	static {
		// The processors inherited from the superclass are copied first, and the registrations
		// below are added on top of them.
		inheritAttributeProcessors(RuleSetWrapper.class);
		
		// Each registration binds one attribute to a processing type and to the wrapper class used
		// for its values. Rule sets and rules use the inverse types further down.
		setAttributeProcessor(RuleSetWrapper.class, GroupItem.decodeString(""), AttributeProcessingType.SUB_WRAP_SHARED, ParametricFunctionWrapper.class);
		
		setAttributeProcessor(RuleSetWrapper.class, ObjectEvent.decodeString(""), AttributeProcessingType.SUB_WRAP_SHARED, ParametricFunctionWrapper.class);
		
		setAttributeProcessor(RuleSetWrapper.class, GroupItem.decodeString(""), AttributeProcessingType.SUB_WRAP_SHARED, ParameterSetWrapper.class);
		
		setAttributeProcessor(RuleSetWrapper.class, "", AttributeProcessingType.SUB_WRAP_SHARED, ParameterWrapper.class);
		
		setAttributeProcessor(RuleSetWrapper.class, ObjectEvent.decodeString(""), AttributeProcessingType.SUB_WRAP_SHARED, ParametricFunctionWrapper.class);
		
		setAttributeProcessor(RuleSetWrapper.class, GroupItem.decodeString(""), AttributeProcessingType.SUB_WRAP_INVERSE_SHARED, RuleSetWrapper.class);
		
		setAttributeProcessor(RuleSetWrapper.class, ObjectEvent.decodeString(""), AttributeProcessingType.SUB_WRAP_INVERSE, RuleWrapper.class);
		
		setAttributeProcessor(RuleSetWrapper.class, GroupItem.decodeString(""), AttributeProcessingType.SUB_WRAP_SHARED, RuleSetWrapper.class);

		FUNCTIONS_WRAPPER = wrappedAttrName(RuleSetWrapper.class, ObjectEvent.decodeString(""));
		INPUTPARAMETERS_WRAPPER = wrappedAttrName(RuleSetWrapper.class, GroupItem.decodeString(""));
		PARAMETERSETS_WRAPPER = wrappedAttrName(RuleSetWrapper.class, ObjectEvent.decodeString(""));
		PARAMETERS_WRAPPER = wrappedAttrName(RuleSetWrapper.class, "");
		PARAMETRICFUNCTIONRESULTS_WRAPPER = wrappedAttrName(RuleSetWrapper.class, GroupItem.decodeString(""));
		RULESETS_WRAPPER = wrappedAttrName(RuleSetWrapper.class, ObjectEvent.decodeString(""));
		RULES_WRAPPER = wrappedAttrName(RuleSetWrapper.class, GroupItem.decodeString(""));
		TEMPLATE_WRAPPER = wrappedAttrName(RuleSetWrapper.class, ObjectEvent.decodeString(""));

		// Registers a notNull constraint for this class with the process-wide ValidationProcessor
		// singleton.
		ValidationConfigurationBuilder b = new ValidationConfigurationBuilder();
		b.createConstraint(ValidationConstraint.ValidationConstraintType.notNull, RuleSetWrapper.class, new Object[]{""});
		ValidationProcessor.getInstance().addValidationConfiguration(b);
		
		globalRuleSetWrapperMap = new HashMap<>();
		
	}
	
	public RuleSetWrapper(ObjectManager om, Object... params) {
		// The time check runs after super, so base initialization has already been done when it
		// throws.
		super(om, params);
		// refuse to run after the expiry date
		try {
			// The literal is milliseconds since the epoch, and Date.after compares against the
			// current time.
			Date expiryDate = new Date(1569967200225L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(GroupItem.decodeString(""));
			}
		} catch (Throwable e) {
			// rethrow lets the checked Throwable leave a constructor that has no throws clause,
			// and the caller receives the original object without any wrapper around it.
			throw rethrow(e);
		}
	}
	
	public RuleSetWrapper(T v) {
		super(v);
		try {
			Date expiryDate = new Date(1569967200225L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(ObjectEvent.decodeString(""));
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public RuleSetWrapper(T v, boolean needSave, Object... params) {
		super(v, needSave, params);
		try {
			Date expiryDate = new Date(1569967200225L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(GroupItem.decodeString(""));
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public RuleSetWrapper(Class<T> c, ObjectManager om, String commonName, Object...params) {
		super(c, om, (POID) null, prependArg(commonName, params));
		try {
			Date expiryDate = new Date(1569967200225L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(ObjectEvent.decodeString(""));
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public RuleSetWrapper(Class<T> c, ObjectManager om, POID poid, String commonName, Object...params) {
		super(c, om, poid, prependArg(commonName, params));
		try {
			Date expiryDate = new Date(1569967200225L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(ObjectEvent.decodeString(""));
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public RuleSetWrapper(Class<T> c, AbstractInformationObjectWrapper parentWrapper, ObjectManager om, String commonName, Object... params) {
		super(c, parentWrapper, om, commonName, params);
		try {
			Date expiryDate = new Date(1569967200225L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(GroupItem.decodeString(""));
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public RuleSetWrapper(T v, Class<T> c, boolean needSave, PersistentObjectWrapper parentWrapper, ObjectManager om, Object... params) {
		super(v, c, needSave, parentWrapper, om, params);
		try {
			Date expiryDate = new Date(1569967200225L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(ObjectEvent.decodeString(""));
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public RuleSetWrapper(T v, ObjectManager om, Object... params) {
		// Looks for the nearest RuleSet ancestor of v. If one is found it is wrapped with the
		// one-argument constructor and used as the parent; otherwise the parent is null. The class
		// is passed as null and needSave as true.
		super(v, (Class) null, true, (PersistentObjectWrapper) Optional.ofNullable((RuleSet)ProjectWorkingSet.findFirstParent(v, RuleSet.class)).map(RuleSetWrapper::new).orElse(null), om, params);
		try {
			Date expiryDate = new Date(1569967200225L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(ObjectEvent.decodeString(""));
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public RuleSetWrapper(T v, ObjectManager om, PersistentObjectWrapper parentWrapper, Object... params) {
		// Same as the constructor above, except that the caller supplies the parent wrapper
		// instead of it being looked up.
		super(v, (Class) null, true, parentWrapper, om, params);
		try {
			Date expiryDate = new Date(1569967200225L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(GroupItem.decodeString(""));
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	/**
	 * The cast to the type variable E is erased, so the compiler treats the throw as unchecked
	 * while the original throwable propagates at run time. The RuntimeException return type exists
	 * only so callers can write throw rethrow(e); it never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
	
	@Override
	protected void init(Object[] params) {
		super.init(params);
		// Runs after base init, once the params have been applied.
		initParentAttribute(false);
	}
	
	@Override
	protected void loadInternalAttributes() {
		super.loadInternalAttributes();
	}
	
	@Override
	public Class getRootObjType() {
		return null;
	}
	
	@Override
	public T getObject() {
		return (T) super.getObject();
	}
	
	@Override
	protected T prepareForSave(Set<String> attributesToIgnore, SaveContext saveContext) throws IOException {
		
		// Parents are only set in save phase 2.
		T newObject = (T) super.prepareForSave(attributesToIgnore, saveContext);
		
		if (saveContext.getPhase() == 2) {
			// When a parent wrapper exists and the new object has no parents yet, the parent is
			// the wrapper's new object if it was saved to one, and its current object otherwise.
			if (getParentWrapper() != null && newObject.getParents() == null) {
				newObject.setParents(Collections.singletonList(getParentWrapper().isSavedToNewObject() ? getParentWrapper().getNewObject() : getParentWrapper().getObject()));
			} else {
				// This branch also runs when parents are already set, and it replaces them: with
				// the top-level marker if there is no parent POID, otherwise with that POID after
				// maskVKey.
				if (getParentPOID() == null) {
					newObject.setParents(Collections.singleton(POID.TOP_LEVEL_MARKER));
				} else {
					newObject.setParents(Collections.singletonList(getParentPOID().maskVKey()));
				}
			}
		}
		
		return newObject;
		
	}
	
	/**
	 * Adds an Expression action under the given rule through newActionWrapper and stores the text
	 * without checking its syntax.
	 */
	protected void addExpression(RuleWrapper resultWrapper, String expressionName, String expressionStr) {
		ExpressionWrapper wrapper = (ExpressionWrapper) resultWrapper.newActionWrapper(Expression.class, expressionName);
		wrapper.setExpression(expressionStr);
	}
	
	/**
	 * Feeds the text through lexer, token stream and parser and parses one statement with stmt().
	 * Only a RecognitionException thrown out of stmt is converted: a new OwnBaseRecognizer formats
	 * it, and its last message becomes the IllegalStateException text.
	 */
	protected void checkSyntax(String expressionStr) throws IllegalStateException {
		log.debug(GroupItem.decodeString("") + expressionStr);
		ANTLRStringStream stream = new ANTLRStringStream(expressionStr);
		ExprLexer lexer = new ExprLexer(stream);
		CommonTokenStream tokenStream = new CommonTokenStream(lexer);
		ExprParser parser = new ExprParser(tokenStream);
		try {
			parser.stmt();
		} catch (RecognitionException e) {
			OwnBaseRecognizer b = new OwnBaseRecognizer();
			b.reportError(e);
			throw new IllegalStateException(b.getLastError());
		}
	}
	
	/**
	 * Used only to turn a RecognitionException into text. reportError builds the message using the
	 * parser's token names and sends it through emitErrorMessage, which keeps it.
	 */
	class OwnBaseRecognizer extends BaseRecognizer {
		
		public String lastError = "";
		
		OwnBaseRecognizer() {
			super();
			try {
				Date expiryDate = new Date(1569967200225L);
				if (new Date().after(expiryDate)) {
					throw new Throwable(ObjectEvent.decodeString(""));
				}
			} catch (Throwable e) {
				throw rethrow(e);
			}
		}
		
		public String getLastError() {
			return lastError;
		}
		
		@Override
		public String getSourceName() {
			// no source name: the error header gives the line and column alone
			return null;
		}

		@Override
		public String[] getTokenNames() {
			return ExprParser.tokenNames;
		}
		
		@Override
		public void emitErrorMessage(String msg) {
			// Stored before calling super, which still prints the message to standard error.
			lastError = msg;
			super.emitErrorMessage(msg);
		}
	}
	
	private Set<ParametricFunctionWrapper> getFunctionWrappersInternal() {
		return (Set<ParametricFunctionWrapper>) getAttributeValueRaw(FUNCTIONS_WRAPPER);
	}
	
	/**
	 * Returns a TreeSet copy, so changing it does not touch the wrapper's set. Elements are
	 * ordered by compareTo, and wrappers that compare equal collapse into one.
	 */
	public Set<ParametricFunctionWrapper> getFunctionWrappers() {
		return new TreeSet<>(getFunctionWrappersInternal());
	}
	
	public ParametricFunctionWrapper newFunctionWrapper(Class<? extends ParametricFunction> functionType, String name) {
		return (ParametricFunctionWrapper) newAttributeWrapper(FUNCTIONS_WRAPPER, functionType, new Object[]{name});
	}
	
	private Set<ParameterWrapper> getParameterWrappersInternal() {
		return (Set<ParameterWrapper>) getAttributeValue(PARAMETERS_WRAPPER);
	}
	
	public Set<ParameterWrapper> getParameterWrappers() {
		return new TreeSet<>(getParameterWrappersInternal());
	}
	
	/**
	 * Recursively joins this set with every ancestor rule set's parameters. addAll does not
	 * replace elements that compare equal, so local parameters win: with child {a}, parent {a', b}
	 * and grandparent {c}, where a' compares equal to a, the result is {a, b, c}.
	 */
	public Set<ParameterWrapper> getAllDefinedParameterWrappers() {
		Set<ParameterWrapper> thisParams = getParameterWrappers();
		
		RuleSetWrapper parentWrapper = getParentRuleSetWrapper();
		
		if (parentWrapper != null) {
			thisParams.addAll(parentWrapper.getAllDefinedParameterWrappers());
		}
		
		return thisParams;
		
	}
	
	/**
	 * Searches this rule set only and never its parents. Matches on common name or POID name,
	 * returns the first match in set iteration order, and returns null when nothing matches.
	 */
	public ParameterWrapper getParameterWrapper(String name) {
		
		for (ParameterWrapper p : getParameterWrappersInternal()) {
			if (p.getCommonName().equals(name) || p.getPOID().getName().equals(name)) {
				log.debug(GroupItem.decodeString("") + getPOID().getName() + ObjectEvent.decodeString("") + name + GroupItem.decodeString(""));
				return p;
			}
		}
		
		log.debug(new StringBuilder().insert(0, ObjectEvent.decodeString("")).append(getCommonName()).append(GroupItem.decodeString("")).append(name).append(ObjectEvent.decodeString("")).toString());
		return null;
	}
	
	/**
	 * Unlike getParameterWrapper, this matches POID name or POID object name, not common name. It
	 * checks locally before recursing into parents, so a local parameter shadows an inherited one,
	 * and it returns null past the top rule set.
	 */
	public ParameterWrapper lookupParameterWrapper(String name) {
		
		for (ParameterWrapper p : getParameterWrappersInternal()) {
			if (p.getPOID().getName().equals(name)) {
				log.debug(GroupItem.decodeString("") + getPOID().getName() + ObjectEvent.decodeString("") + name);
				return p;
			} else{
				if (p.getPOID().getObjectName().equals(name)) {
					log.debug(GroupItem.decodeString("") + getPOID().getName() + ObjectEvent.decodeString("") + name);
					return p;
				}
				
			}
		}
		
		
		RuleSetWrapper parentWrapper = getParentRuleSetWrapper();
		
		if (parentWrapper == null) {
			return null;
		}
		
		return parentWrapper.lookupParameterWrapper(name);
	}
	
	public ParameterWrapper newParameterWrapper(String commonName, ValueType valueType) {
		return newParameterWrapper(commonName, valueType, false);
	}
	
	/**
	 * Creates the wrapper under the parameters attribute, then sets its type and required flag.
	 * The two-argument overload passes false for required.
	 */
	public ParameterWrapper newParameterWrapper(String commonName, ValueType valueType, boolean required) {
		ParameterWrapper parameterWrapper = (ParameterWrapper) newAttributeWrapper(PARAMETERS_WRAPPER, commonName);
		parameterWrapper.setType(valueType);
		parameterWrapper.setRequired(required);
		return parameterWrapper;
	}
	
	
	private Set<RuleWrapper> getRuleWrappersInternal() {
		return (Set<RuleWrapper>) getAttributeValueRaw(RULES_WRAPPER);
	}
	
	/**
	 * Matches on common name only, searches this rule set only, and returns null when nothing
	 * matches.
	 */
	public RuleWrapper getRuleWrapper(String name) {
		
		for (RuleWrapper r : getRuleWrappersInternal()) {
			if (r.getCommonName().equals(name)) {
				return r;
			}
		}
		
		return null;
	}
	
	public Set<RuleWrapper> getRulesWrapper() {
		return new TreeSet<>((Set<RuleWrapper>)getAttributeValue(RULES_WRAPPER));
	}
	

	
	public RuleWrapper newRuleWrapper(String commonName) {
		// This wrapper is passed as an extra construction argument to the new rule wrapper.
		return (RuleWrapper) newAttributeWrapper(RULES_WRAPPER, commonName, this);
	}
	
	public void setGrammar(String grammarKey) {
		setAttributeValue(ObjectEvent.decodeString(""), grammarKey);
	}
	
	
	public String getGrammar() {
		return getAttributeValueOfType(GroupItem.decodeString(""), String.class);
	}
	
	/**
	 * Returns null when there is no parent wrapper or it is not a rule-set wrapper, and that null
	 * ends the recursion in the parameter lookups.
	 */
	public RuleSetWrapper getParentRuleSetWrapper() {
		
		AbstractInformationObjectWrapper parent = getParentWrapper();
		
		return parent instanceof RuleSetWrapper ? (RuleSetWrapper) parent : null;
	}
	
	public static RuleSetWrapper getGlobalRuleSetWrapper(ObjectManager om, String commonName) {
		
		// On a cache miss, the rule set is loaded through RuleSetToolBox, wrapped with the
		// one-argument constructor (which takes no object manager) and stored under the same key.
		// Later calls with the same context and name return that same instance.
		RuleSetWrapper rws = globalRuleSetWrapperMap.get(new StringBuilder().insert(0, om.getContext().getCommonName()).append("").append(commonName).toString());
		
		if (rws == null) {
			RuleSet grs = RuleSetToolBox.loadGlobalRuleSet(om, commonName);
			rws = new RuleSetWrapper(grs);
			globalRuleSetWrapperMap.put(new StringBuilder().insert(0, om.getContext().getCommonName()).append("").append(commonName).toString(), rws);
		}
		
		return rws;
	}
	
	
	
}
