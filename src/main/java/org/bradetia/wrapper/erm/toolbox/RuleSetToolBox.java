/*
 * Provides queries and evaluation helpers for a rule set's children: rules, sub rule sets,
 * parameters, parameter sets, parameter tables and parametric functions. Most lookups ask the rule
 * set's project working set for its children. When there is no working set, they fall back to the
 * objects whose "parents" reference points at the rule set. Global rule sets are found by common
 * name in persistent storage; a new one is created, committed and advertised when none is stored
 * or when its version check fails. Parameter evaluation first consults a "$parameters" map in the
 * context, otherwise it climbs the parent chain and hands off to a specialised toolbox.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.ParameterTable;
import org.bradetia.binding.erm.ParametricFunction;
import org.bradetia.binding.erm.Rule;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.RuleSetType;
import org.bradetia.component.formula.DefaultParameter;
import org.bradetia.component.formula.Parameter;
import org.bradetia.component.text.StringDecoder;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.ProjectWorkingSet;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.wrapper.ObjectEvent;

public class RuleSetToolBox extends ErmObjectToolBox {

	public static final String DRL_GRAMMAR = "topgallant:DRL";
	public static final String EXPR_GRAMMAR = "topgallant:EXPR";

	private static final Logger logger = Logger.getLogger(RuleSetToolBox.class);

	/**
	 * Cache key under which getInputParameters stores its computed set for each rule-set POID.
	 */
	private final String inputParamsKey = "INPUT_PARAMS";
	private final String outputParamsKey = "OUTPUT_PARAMS";

	public RuleSetToolBox() {
		// Refuses to construct once the fixed expiry date has passed.
		try {
			Date expiryDate = new Date(1569967200225L);

			Date now = new Date();
			// A Throwable is checked, so the catch below routes it through sneakyThrow to leave
			// the constructor without a throws clause; the catch also covers anything else thrown
			// inside the try.
			if (now.after(expiryDate)) throw new Throwable(ObjectEvent.decode(""));
		} catch (Throwable throwable)
		{
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Returns the first RuleSet in the collection's iteration order, or null when the collection
	 * is null, empty or holds no RuleSet.
	 */
	private RuleSet findRuleSet(Collection<InformationObject> ios)
	{
		if (CollectionsHelper.isNullOrEmpty(ios))
			return null;

		for (final InformationObject io : ios) {
			if (io instanceof RuleSet) return (RuleSet) io;
		}

		return null;
	}

	public static RuleSet loadGlobalRuleSet(ObjectManager objectManager, String ruleSetName)
	{
		// Matches on commonName; if several stored rule sets share the name, only the first POID
		// the query returns is loaded.
		final FilterExpression filterExpression = new FilterExpression("commonName", LogicalOperator.EQUALS, ruleSetName);
		final Query query = objectManager.newQuery(RuleSet.class, filterExpression);
		query.setMode(Query.Mode.PERSISTENT);

		final Collection<POID<RuleSet>> poids = (Collection<POID<RuleSet>>) query.execute();
		RuleSet ruleSet;

		// No stored match: a new rule set is built, committed and then advertised to the working
		// set.
		if (CollectionsHelper.isNullOrEmpty(poids)) {
			ruleSet = createGlobalRuleSet(objectManager, ruleSetName);
			ruleSet.commit();
			objectManager.getProjectWorkingSet().advertise(ruleSet);
		} else {
			final POID poid = poids.iterator().next();
			try {
				ruleSet = (RuleSet) objectManager.getObjectById(poid, false);
			} catch (Exception e) {
				// Any failure while loading the found POID is rethrown as IllegalStateException
				// carrying the POID and the original cause.
				throw new IllegalStateException(ObjectEvent.decode("") + poid, e);
			}
		}
		// The check also runs on a just-created rule set. If it returns false, the rule set is
		// replaced by another newly created, committed and advertised one, which is returned
		// without being checked again.
		final boolean isGlobalPWSbig = checkGlobalRuleSetVersion(ruleSet);
		if (!isGlobalPWSbig) {
			ruleSet = createGlobalRuleSet(objectManager, ruleSetName);
			ruleSet.commit();
			objectManager.getProjectWorkingSet().advertise(ruleSet);
		}
		return ruleSet;
	}

	public static RuleSet createGlobalRuleSet(ObjectManager objectManager, String ruleSetName)
	{
		RuleSet ruleSet;
		// Only "Shrinkage" is supported; ShrinkageRuleSetToolBox creates its parameters, with null
		// as the second argument. Any other name throws IllegalArgumentException before anything
		// is created.
		if (ruleSetName.equals("Shrinkage")) {
			ruleSet = (RuleSet) objectManager.createInformationObject(RuleSet.class, ruleSetName);
			final ShrinkageRuleSetToolBox shrinkageRuleSetToolBox = ToolBox.getInstance(ShrinkageRuleSetToolBox.class);
			shrinkageRuleSetToolBox.createParameters(ruleSet, null);
		} else
			throw new IllegalArgumentException(StringDecoder.decode("") + ruleSetName);
		return ruleSet;
	}

	/**
	 * Null gives false, which makes loadGlobalRuleSet create a new rule set. The name tested here
	 * is the POID name, not the common name used by the query, and a POID name other than
	 * "Shrinkage" reaches the IllegalArgumentException at the end.
	 */
	public static boolean checkGlobalRuleSetVersion(RuleSet ruleSet) {
		if (ruleSet != null)
		{
			final String ruleSetName= ruleSet.getPOID().getName();
			if (ruleSetName.equals("Shrinkage"))
			{
				return ShrinkageRuleSetToolBox.checkGlobalRuleSetVersion(ruleSet);
			}
		} else
		{
			return false;
		}
		throw new IllegalArgumentException(StringDecoder.decode("") + ruleSet.getPOID().getName());
	}

	public Parameter evaluateParameter(RuleSet ruleSet, org.bradetia.binding.erm.Parameter outputParameter, ParameterContext parameterContext) throws UnsupportedOperationException {
		Parameter p;
		// A parameter already in the context's "$parameters" map, keyed by the output parameter's
		// object name, is returned only when its value is non-null; a null value falls through to
		// evaluation.
		final Map<String, Parameter> context = (Map) parameterContext.get("$parameters");
		if (context != null)
		{
			p = context.get(outputParameter.getPOID().getObjectName());
			if (p != null)
				if (p.getValue() != null) return p;
		}
		RuleSet link = ruleSet;
		RuleSet parent = ruleSet;
		// Climbs from the given rule set through getParent until it finds one of SHRINKAGE type or
		// named "Shrinkage", or one whose POID name contains "workContent"; the shrinkage test is
		// checked first. Example: a child under a Shrinkage parent fails both tests, so the loop
		// moves to the parent, which ShrinkageRuleSetToolBox then evaluates.
		while (link != null) {
			if (parent.getTypeX() == RuleSetType.SHRINKAGE || parent.getPOID().getName().equals("Shrinkage")) {
				final ShrinkageRuleSetToolBox shrinkageRuleSetToolBox = ToolBox.getInstance(ShrinkageRuleSetToolBox.class);
				return shrinkageRuleSetToolBox.evaluateParameter(parent, outputParameter, parameterContext);
			}
			if (parent.getPOID().getName().contains("workContent")) {
				final WorkEffortRuleSetToolBox workEffortRuleSetToolBox = ToolBox.getInstance(WorkEffortRuleSetToolBox.class);
				return workEffortRuleSetToolBox.evaluateParameter(parent, outputParameter, parameterContext);
			}
			link = getParent(parent, RuleSet.class);
			parent= link;
		}
		// Reached when the chain ends without a match, including when ruleSet is null.
		throw new UnsupportedOperationException(ObjectEvent.decode("") + outputParameter.getPOID().getName() + StringDecoder.decode(""));
	}

	public Set<Parameter> getFormulaParameters(RuleSet ruleSet, ParameterContext parameterContext)
	{
		final Set<org.bradetia.binding.erm.Parameter> formulaParameters = getParameters(ruleSet, parameterContext);
		final Set<Parameter> parameters = new HashSet<Parameter>();
		// Each binding parameter becomes a formula parameter built from its common name and
		// default value. Whether two entries with the same name both survive depends on
		// DefaultParameter's equality.
		for (final org.bradetia.binding.erm.Parameter formulaParameter : formulaParameters) {
			final Parameter parameter = new DefaultParameter(formulaParameter.getCommonName(), formulaParameter.getDefaultValue());
			parameters.add(parameter);
		}
		return parameters;
	}

	public Set<org.bradetia.binding.erm.Parameter> getParameters(RuleSet ruleSet, ParameterContext parameterContext)
	{
		final ProjectWorkingSet pws = getPWS(ruleSet);
		// Without a working set, parameters are found by reverse lookup on their "parents"
		// reference and copied into a new HashSet.
		if (pws == null)
			return new HashSet<org.bradetia.binding.erm.Parameter>(ruleSet.getReferencesFrom(org.bradetia.binding.erm.Parameter.class, "parents"));
		else
			return pws.findChildrenIOs(ruleSet.getPOID(), org.bradetia.binding.erm.Parameter.class);
	}


	/**
	 * Same two-way lookup as getParameters but returns POIDs; the working-set branch passes the
	 * rule set itself rather than its POID.
	 */
	public Set<POID<org.bradetia.binding.erm.Parameter>> getParameterPOIDs(RuleSet ruleSet, ParameterContext parameterContext)
	{
		final ProjectWorkingSet pws = getPWS(ruleSet);
		if (pws == null)
		{
			final List<org.bradetia.binding.erm.Parameter> parameters = ruleSet.getReferencesFrom(org.bradetia.binding.erm.Parameter.class, "parents");
			final Set<POID<org.bradetia.binding.erm.Parameter>> parameterPOIDs = new HashSet<POID<org.bradetia.binding.erm.Parameter>>();
			for (final org.bradetia.binding.erm.Parameter parameter : parameters) {
				parameterPOIDs.add(parameter.getPOID());
			}
			return parameterPOIDs;
		}
		return pws.findChildrenPOIDs(ruleSet, org.bradetia.binding.erm.Parameter.class);
	}

	public Set<org.bradetia.binding.erm.Parameter> getInputParameters(RuleSet ruleSet, ParameterContext parameterContext)
	{
		Set<org.bradetia.binding.erm.Parameter> inputParameters;
		// Cached per rule-set POID, so later calls return the same set instance without
		// recomputing. Changes to the rule set's parameters after the first call are therefore not
		// reflected.
		inputParameters = (Set) getResult(ruleSet.getPOID(), inputParamsKey);
		if (inputParameters == null)
		{
			final Set<org.bradetia.binding.erm.Parameter> outputParameters = ruleSet.getParametricFunctionResults();
			inputParameters = ruleSet.getParameters();
			// Input parameters are all parameters minus those produced as parametric function
			// results. Example: parameters {a, b, c} with function result c give {a, b}.
			inputParameters.removeAll(outputParameters);
			rememberResult(ruleSet.getPOID(), inputParamsKey, inputParameters);
		}
		return inputParameters;
	}

	/**
	 * Reads the functions from the rule set itself rather than through the working-set lookup of
	 * getFunctions; a null or empty function set gives an empty result.
	 */
	public Set<org.bradetia.binding.erm.Parameter> getParametricFunctionResults(RuleSet ruleSet, ParameterContext parameterContext)
	{
		final Set<ParametricFunction> f = ruleSet.getFunctions();
		final Set<org.bradetia.binding.erm.Parameter> results = new HashSet<org.bradetia.binding.erm.Parameter>();
		if (CollectionsHelper.isNotEmpty(f)) {
			for (final ParametricFunction function : f) {
				results.add(function.getResult());
			}
		}
		return results;
	}

	public Collection<org.bradetia.binding.erm.Parameter> getAllParametricFunctionResults(RuleSet ruleSet, ParameterContext parameterContext)
	{
		// A TreeSet orders the results, so the parameters must be mutually comparable; entries
		// from different levels that compare equal collapse into one.
		final Set<org.bradetia.binding.erm.Parameter> allParameterResults = new TreeSet<org.bradetia.binding.erm.Parameter>();

		allParameterResults.addAll(ruleSet.getParametricFunctionResults());

		RuleSet parentRuleSet = findRuleSet(ruleSet.getParents());
		// Walks upward by taking the first RuleSet among each level's parents, stopping at the
		// first level that has none.
		while (parentRuleSet != null) {
			final Set<org.bradetia.binding.erm.Parameter> parentResults = parentRuleSet.getParametricFunctionResults();
			if (CollectionsHelper.isNotEmpty(parentResults)) {
				allParameterResults.addAll(parentResults);
			} else {
				final Set<org.bradetia.binding.erm.Parameter> parameterResults = parentRuleSet.getParametricFunctionResults();
				if (CollectionsHelper.isNotEmpty(parameterResults)) allParameterResults.addAll(parameterResults);
			}
			parentRuleSet = findRuleSet(parentRuleSet.getParents());
		}
		return allParameterResults;
	}

	public Set<RuleSet> getSubRuleSets(RuleSet ruleSet, ParameterContext parameterContext)
	{
		final ProjectWorkingSet pws = getPWS(ruleSet);
		if (pws == null) {
			final Set<RuleSet> children = new HashSet<RuleSet>(ruleSet.getReferencesFrom(RuleSet.class, "parents"));
			return children;
		} else {
			final Set<RuleSet> children = pws.findChildrenIOs(ruleSet.getPOID(), RuleSet.class);
			return children;
		}
	}

	/**
	 * Unlike getSubRuleSets, the working-set branch queries with the POID after maskVKey and
	 * passes true as an extra flag; the fallback branch is the same.
	 */
	public Set<RuleSet> getRuleSets(RuleSet ruleSet, ParameterContext parameterContext)
	{
		final ProjectWorkingSet pws = getPWS(ruleSet);
		if (pws == null) {
			return new HashSet<RuleSet>(ruleSet.getReferencesFrom(RuleSet.class, "parents"));
		} else
			return pws.findChildrenIOs(ruleSet.getPOID().maskVKey(), RuleSet.class, true);
	}

	/**
	 * Same lookup shape as getRuleSets: the masked POID plus the true flag with a working set,
	 * reverse "parents" references without one.
	 */
	public Set<Rule> getRules(RuleSet ruleSet, ParameterContext parameterContext)
	{
		final ProjectWorkingSet pws = getPWS(ruleSet);
		if (pws == null) {
			return new HashSet<Rule>(ruleSet.getReferencesFrom(Rule.class, "parents"));
		} else
			return pws.findChildrenIOs(ruleSet.getPOID().maskVKey(), Rule.class, true);
	}

	public Set<POID<Rule>> getRulePOIDs(RuleSet ruleSet, ParameterContext parameterContext)
	{
		final ProjectWorkingSet pws = getPWS(ruleSet);
		if (pws == null)
		{
			final List<Rule> parameters = ruleSet.getReferencesFrom(Rule.class, "parents");
			final Set<POID<Rule>> parameterPOIDs = new HashSet<POID<Rule>>();
			for (final Rule parameter : parameters) {
				parameterPOIDs.add(parameter.getPOID());
			}
			return parameterPOIDs;
		}
		return pws.findChildrenPOIDs(ruleSet, Rule.class);
	}

	public Set<ParameterSet> getParameterSets(RuleSet ruleSet, ParameterContext parameterContext)
	{
		final ProjectWorkingSet pws = getPWS(ruleSet);
		if (pws == null) {
			return new HashSet<ParameterSet>(ruleSet.getReferencesFrom(ParameterSet.class, "parents"));
		} else
			return pws.findChildrenIOs(ruleSet.getPOID(), ParameterSet.class);
	}

	public Set<POID<ParameterTable>> getParameterTablePOIDs(RuleSet ruleSet, ParameterContext parameterContext)
	{
		final ProjectWorkingSet pws = getPWS(ruleSet);
		if (pws == null)
		{
			final List<ParameterTable> parameters = ruleSet.getReferencesFrom(ParameterTable.class, "parents");
			final Set<POID<ParameterTable>> parameterPOIDs = new HashSet<POID<ParameterTable>>();
			for (final ParameterTable parameter : parameters) {
				parameterPOIDs.add(parameter.getPOID());
			}
			return parameterPOIDs;
		}
		return pws.findChildrenPOIDs(ruleSet, ParameterTable.class);
	}

	public Set<ParameterTable> getParameterTables(RuleSet ruleSet, ParameterContext parameterContext)
	{
		final ProjectWorkingSet pws = getPWS(ruleSet);
		if (pws == null) {
			return new HashSet<ParameterTable>(ruleSet.getReferencesFrom(ParameterTable.class, "parents"));
		} else
			return pws.findChildrenIOs(ruleSet.getPOID(), ParameterTable.class);
	}

	public Set<ParametricFunction> getFunctions(RuleSet ruleSet, ParameterContext parameterContext)
	{
		final ProjectWorkingSet pws = getPWS(ruleSet);
		if (pws == null) {
			return new HashSet<ParametricFunction>(ruleSet.getReferencesFrom(ParametricFunction.class, "parents"));
		} else
			return pws.findChildrenIOs(ruleSet.getPOID(), ParametricFunction.class);
	}

	/**
	 * Recurses depth-first through getSubRuleSets, adding each sub rule set's common name and then
	 * its descendants' names. Repeated names collapse in the set, and a rule set without children
	 * yields an empty set.
	 */
	public Set<String> getSubRuleSetNames(RuleSet ruleSet, ParameterContext parameterContext)
	{
		final Set<String> names = new HashSet<String>();
		final Set<RuleSet> ruleSets = getSubRuleSets(ruleSet, parameterContext);
		if (CollectionsHelper.isNotEmpty(ruleSets)) {
			for (final RuleSet subRuleSet : ruleSets) {
				names.add(subRuleSet.getCommonName());
				names.addAll(getSubRuleSetNames(subRuleSet, parameterContext));
			}
		}
		return names;
	}

	public static org.bradetia.binding.erm.Parameter lookupParameter(RuleSet ruleSet, String parameterName)
	{
		// A null parameter set is treated as empty, so both an unknown name and missing parameters
		// give null. If several parameters share the name, any one of them may be returned.
		Set<org.bradetia.binding.erm.Parameter> parameters = Optional.ofNullable(ruleSet.getParameters()).orElse(Collections.emptySet());

		return parameters.stream().filter(p -> (p.getCommonName().equals(parameterName))).findAny().orElse(null);
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred at the call site as an unchecked type and the cast is erased, so the
		// original throwable propagates unchanged; the declared RuntimeException return only lets
		// callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}

}
