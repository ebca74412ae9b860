/*
 * Wraps an assembly template rule set and exposes its rules as four sorted sets of stochastic
 * parameters: plain parameters, subassemblies, plate parts and profile parts. On load,
 * loadInternalAttributes walks each rule wrapper, parses its action expressions and sorts the
 * results into the four sets by the rule's common name. In save phase 2, prepareForSave deletes
 * every rule and function wrapper and rebuilds the Parameters, Subassemblies and Parts rules from
 * the sets; after the superclass save it marks every parameter read-only. The sets are stored only
 * through setAttributeValue, which copies any incoming collection into a TreeSet ordered by
 * DefaultParameterComparator. Every constructor runs the expiry check after the superclass
 * constructor returns.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.antlr.runtime.tree.Tree;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyTemplateRuleSet;
import org.bradetia.binding.erm.Catalogue;
import org.bradetia.binding.erm.Expression;
import org.bradetia.binding.erm.PartTypeDefinition;
import org.bradetia.binding.erm.PlateType;
import org.bradetia.binding.erm.ProfileType;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.formula.Parameter;
import org.bradetia.component.formula.StochasticalParameter;
import org.bradetia.component.formula.StochasticalPartsParameter;
import org.bradetia.component.formula.StochasticalPlateParameter;
import org.bradetia.component.formula.StochasticalProfileParameter;
import org.bradetia.component.formula.expr.ExprWalkerUtil;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.ObjectsWorkingSet;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.validation.ValidationRecord;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.erm.toolbox.ShipToolBox;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

/**
 * The type parameter lets callers bind any subtype of the rule set. getParentTypes only allows a
 * Catalogue as parent.
 */
public class AssemblyTemplateRuleSetWrapper<T extends AssemblyTemplateRuleSet> extends RuleSetWrapper<T> {
	
	/**
	 * Attribute key for the plain named parameters. Like the three keys below, it is declared as a
	 * TreeSet attribute in init and filled by loadInternalAttributes.
	 */
	public static final String STOCHASTICAL_PARAMETERS = "#stochasticalParameters";
	
	public static final String STOCHASTICAL_SUBASSEMBLIES = "#stochasticalSubassemblies";
	
	public static final String STOCHASTICAL_PARTS_PLATES = "#stochasticalPartsPlates";
	
	public static final String STOCHASTICAL_PARTS_PROFILES = "#stochasticalPartsProfiles";
	
	static {
		
		// Runs once when the class is loaded, before any constructor of this class can run.
		inheritAttributeProcessors(AssemblyTemplateRuleSetWrapper.class);		
	}
	
	private static final Logger log = Logger.getLogger(AssemblyTemplateRuleSetWrapper.class);
	
	/**
	 * Each constructor calls checkExpiry after the superclass constructor, so past the cut-off the
	 * caller gets the thrown Throwable instead of an instance.
	 */
	public AssemblyTemplateRuleSetWrapper(Class<T> clazz, ObjectManager initialObjectManager, RuleSetWrapper parentObject, String name) {

		super(clazz, parentObject, initialObjectManager, name);
		checkExpiry();
	}
	
	public AssemblyTemplateRuleSetWrapper(Class<T> clazz, ObjectManager initialObjectManager, String name) {

		super(clazz, initialObjectManager, name);
		checkExpiry();
	}
	
	public AssemblyTemplateRuleSetWrapper(Class<T> clazz, ObjectManager initialObjectManager, POID parentId, String name) {

		super(clazz, initialObjectManager, parentId, name);
		checkExpiry();
	}
	
	public AssemblyTemplateRuleSetWrapper(T object) {

		super(object);
		checkExpiry();
	}

	public AssemblyTemplateRuleSetWrapper(T object, ObjectManager initialObjectManager) {

		super(object, initialObjectManager, new Object[] {});
		checkExpiry();
	}
	
	// refuses to run after the fixed expiry date
	private static void checkExpiry() {
		
		// The Throwable is created inside the try only so it can be caught and passed to
		// sneakyThrow. That lets it leave this method unchecked, although the method declares no
		// throws clause.
		try {
			// The comparison is in epoch milliseconds against the current clock. Any moment
			// strictly after the constant fails; the exact constant still passes.
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(FileDefinition.decode(""));
			}
		} catch (Throwable thrown) {
			// sneakyThrow always throws, so its RuntimeException return value is never reached.
			// The throw keyword only satisfies the compiler's flow analysis.
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * At the call site E is inferred as RuntimeException. Because of erasure the cast does nothing
	 * at run time, so the original Throwable propagates unwrapped with its real type.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		
		throw (E) thrown;
	}
	
	@Override
	protected void init(Object[] args) {

		// Base attributes are defined first, then the four TreeSet-typed parameter attributes are
		// added.
		super.init(args);
		
		// The default is null until loadInternalAttributes stores a set. Before then the public
		// getters would throw NullPointerException, because copying a null collection into a
		// HashSet throws.
		defineAttribute(STOCHASTICAL_PARAMETERS, TreeSet.class, null);
		defineAttribute(STOCHASTICAL_SUBASSEMBLIES, TreeSet.class, null);
		defineAttribute(STOCHASTICAL_PARTS_PLATES, TreeSet.class, null);
		defineAttribute(STOCHASTICAL_PARTS_PROFILES, TreeSet.class, null);
	}
	
	@SuppressWarnings("unchecked")
	private Set<StochasticalProfileParameter> getStochasticalPartsProfilesInternal() {
		
		// Returns the live stored set, so changes made through the internal getters alter the
		// attribute directly.
		return (Set<StochasticalProfileParameter>)getAttributeValue(STOCHASTICAL_PARTS_PROFILES);
	}
	
	@SuppressWarnings("unchecked")
	private Set<StochasticalParameter> getStochasticalParametersInternal() {
		
		return (Set<StochasticalParameter>)getAttributeValue(STOCHASTICAL_PARAMETERS);
	}
	
	@SuppressWarnings("unchecked")
	private Set<StochasticalParameter> getStochasticalSubassemblyInternal() {
		
		return (Set<StochasticalParameter>)getAttributeValue(STOCHASTICAL_SUBASSEMBLIES);
	}
	
	@SuppressWarnings("unchecked")
	private Set<StochasticalPlateParameter> getStochasticalPartsPlatesInternal() {
		
		return (Set<StochasticalPlateParameter>)getAttributeValue(STOCHASTICAL_PARTS_PLATES);
	}
	
	public Set<StochasticalParameter> getStochasticalParameters() {
		
		// Each public getter returns a shallow HashSet copy. Adding or removing elements leaves
		// the stored set untouched, but the copy loses the comparator order, and its elements are
		// the same parameter objects as in the stored set.
		return new HashSet<StochasticalParameter>(getStochasticalParametersInternal());
	}
	
	public Set<StochasticalParameter> getStochasticalSubassemblies() {
		
		return new HashSet<StochasticalParameter>(getStochasticalSubassemblyInternal());
	}
	
	public Set<StochasticalPlateParameter> getStochasticalPartsPlates() {
		
		return new HashSet<StochasticalPlateParameter>(getStochasticalPartsPlatesInternal());
	}
	
	public Set<StochasticalProfileParameter> getStochasticalPartsProfiles() {
		
		return new HashSet<StochasticalProfileParameter>(getStochasticalPartsProfilesInternal());
	}
	
	@Override
	public void validateAttribute(String name, Object value) throws IllegalArgumentException {
		
		super.validateAttribute(name, value);
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean setAttributeValue(String name, Object value, boolean propagate, ValidationType validationType) throws IllegalArgumentException, IllegalStateException {

		// For the four parameter keys, any incoming collection is copied into a fresh
		// comparator-ordered TreeSet. Entries that compare equal under DefaultParameterComparator
		// collapse into one, and a null value makes addAll throw NullPointerException.
		if (name.equals(STOCHASTICAL_PARAMETERS) || 
				name.equals(STOCHASTICAL_PARTS_PLATES) || 
					name.equals(STOCHASTICAL_PARTS_PROFILES) ||
						name.equals(STOCHASTICAL_SUBASSEMBLIES)) {
			
			TreeSet<StochasticalParameter> result = new TreeSet<StochasticalParameter>(new DefaultParameterComparator());
			
			result.addAll((Collection<? extends StochasticalParameter>)value);
			
			value = result;
		}
		
		return super.setAttributeValue(name, value, propagate, validationType);
	}
	
	public void setStochasticalParameters(Set<StochasticalParameter> stochasticalParams) {
		
		// The setters go through the overridden setAttributeValue with the default validation
		// mode, so a set passed here is re-sorted before it is stored.
		setAttributeValue(STOCHASTICAL_PARAMETERS, stochasticalParams, getDefaultValidationMode());
	}
	
	public void setStochasticalSubassembly(Set<StochasticalParameter> stochasticalSubassembly) {
		
		setAttributeValue(STOCHASTICAL_SUBASSEMBLIES, stochasticalSubassembly, getDefaultValidationMode());
	}
	
	public void setStochasticalPartsPlates(Set<StochasticalPlateParameter> stochasticalPartsPlates) {
		
		setAttributeValue(STOCHASTICAL_PARTS_PLATES, stochasticalPartsPlates, getDefaultValidationMode());
	}
	
	public void setStochasticalPartsProfiles(Set<StochasticalProfileParameter> stochasticalPartsProfiles) {
		
		setAttributeValue(STOCHASTICAL_PARTS_PROFILES, stochasticalPartsProfiles, getDefaultValidationMode());
	}
	
	@Override
	protected void loadInternalAttributes() {

		super.loadInternalAttributes();

		// The assembly level is stored under a fixed key with propagation off; it is null when no
		// object is bound.
		setAttributeValue(FileDefinition.decode(""), getObject() == null ? null : getObject().getAssemblyLevel(), false);
		
		// Fresh comparator-ordered sets are created. With no bound object they stay empty, so the
		// getters always receive a non-null set after a load.
		Set<StochasticalParameter> parameters = new TreeSet<StochasticalParameter>(new DefaultParameterComparator());
		Set<StochasticalParameter> subassembly = new TreeSet<StochasticalParameter>(new DefaultParameterComparator());
		Set<StochasticalPlateParameter> plates = new TreeSet<StochasticalPlateParameter>(new DefaultParameterComparator());
		Set<StochasticalProfileParameter> profiles = new TreeSet<StochasticalProfileParameter>(new DefaultParameterComparator());
		
		if (getObject() != null) {
			
			// Rules with an empty action list are skipped. The switch then dispatches on the
			// rule's common name, and any name other than the three cases is ignored.
			for (RuleWrapper rWrapper : getRulesWrapper()) {
				
				List<ParametricFunctionWrapper> actionWrappers = null;

				if (CollectionsHelper.isNotEmpty(actionWrappers = rWrapper.getActionsWrapper())) {

					switch (rWrapper.getCommonName()) {
					case "Parameters":

						List<? extends ParametricFunctionWrapper> parameterWrappers = null;

						// The action list is fetched a second time here. The skip check below
						// compares against its size, not against the parameter count.
						if (CollectionsHelper.isNotEmpty(parameterWrappers = rWrapper.getActionsWrapper())) {

							for (Iterator<? extends ParametricFunctionWrapper> iterator = parameterWrappers.iterator(); iterator.hasNext(); ) {
								
								ParametricFunctionWrapper pWrapper = iterator.next();

								String paramExpression = pWrapper.getExpression();
								
								// A rule holding exactly one action whose expression equals the
								// fixed text is skipped and yields no parameter.
								if(parameterWrappers.size() == 1 && paramExpression.equals(FileDefinition.decode(""))){
									continue;
								}

								// When the common name starts with the fixed prefix, its first and
								// last characters are dropped. A name of n characters keeps
								// indexes 1 to n-2, so a six-character name yields its inner four.
								String paramNameStr = 	pWrapper.getCommonName().startsWith(FileDefinition.decode(""))?
										  				pWrapper.getCommonName().substring(1, pWrapper.getCommonName().length()-1):
										  					pWrapper.getCommonName();
								
								StochasticalParameter stochasticalParameter = new StochasticalParameter(paramNameStr);

								Tree expressionTree = ExprWalkerUtil.getTreeFromExpression(paramExpression);
								
								// Only a tree with exactly two children gives a value: the text of
								// child 1. Any other shape leaves the parameter without a value,
								// but it is still added.
								if(expressionTree.getChildCount() == 2){
									String paramValueStr = ExprWalkerUtil.getStringFromTree(expressionTree.getChild(1));
									
									stochasticalParameter.setValue(paramValueStr);
								}
								
								parameters.add(stochasticalParameter);
							}
						}

						break;
					case "Subassemblies":

						for (Iterator<? extends ParametricFunctionWrapper> iterator = actionWrappers.iterator(); iterator.hasNext(); ) {
							
							ParametricFunctionWrapper pWrapper = iterator.next();

							String name = pWrapper.getCommonName();

							StochasticalParameter stochasticalParam = new StochasticalParameter(name);

							Tree expressionTree = ExprWalkerUtil.getTreeFromExpression(pWrapper.getExpression());
							
							// For a node of type 4, the value is the text of child 0. Child 1 is
							// checked independently of that type to see whether a template is
							// referenced.
							if (expressionTree.getChildCount() > 0) {
								if(expressionTree.getType() == 4){
									
									stochasticalParam.setValue(ExprWalkerUtil.getStringFromTree(expressionTree.getChild(0)));
								}
								
								Tree invokeTree = expressionTree.getChild(1);
								
								if(invokeTree != null && invokeTree.getType() == 5){
									
									String functionName = invokeTree.getChild(0).getText();
									
									// The surrounding first and last characters are dropped from
									// the function-name token.
									functionName = functionName.substring(1, functionName.length() - 1);
									
									// Only the part after the last dash is kept, and only when a
									// dash appears past position 0. For example, a—b—c becomes c
									// (last dash at index 3, substring from 4).
									if(functionName.indexOf('—')>0){
										functionName = functionName.substring(functionName.lastIndexOf('—') + 1);
									}
									
									// This is an effectively final copy, needed because the lambda
									// below captures it for the error message.
									final String sAsmName = functionName;
									
									FilterExpression filter = new FilterExpression(FileDefinition.decode(""), FileDefinition.decode(""), functionName);
									
									ObjectManager objectManager = getObjectManager();
									
									// Looks up the template in the current manager first, then in
									// the parent context manager. If there is no parent, or the
									// parent's lookup is also empty, the map yields null, the
									// Optional becomes empty and orElseThrow raises
									// IllegalStateException.
									AssemblyTemplateRuleSet assemblyTemplateRuleSet = 
											(AssemblyTemplateRuleSet) objectManager.queryAndLoadAny(
																AssemblyTemplateRuleSet.class, 
																Query.Mode.PERSISTENT, 
																filter
																).orElseGet(() -> Optional.ofNullable(objectManager.getParentContextObjectManager())
																				.map(c -> (AssemblyTemplateRuleSet) c
																							.queryAndLoadAny(
																											AssemblyTemplateRuleSet.class, 
																											Query.Mode.PERSISTENT, 
																											filter
																											)
																							.orElse(null)
																						)
																				.orElseThrow(() -> new IllegalStateException(FileDefinition.decode("") + sAsmName)));
									
									stochasticalParam.setReferredTemplate(assemblyTemplateRuleSet);
								}
							}

							// A subassembly is added even when no template was resolved, for
							// example when child 1 is not of type 5.
							subassembly.add(stochasticalParam);
						}

						break;
					case "Parts":

						List<? extends ParametricFunctionWrapper> partsActions = rWrapper.getActionsWrapper();

						List<ParametricFunctionWrapper> expressionActions = new ArrayList<ParametricFunctionWrapper>();						
						List<ParametricFunctionWrapper> additionalActions = new ArrayList<ParametricFunctionWrapper>();
						

						for (ParametricFunctionWrapper pWrapper : partsActions) {
							
							// Lower-casing first makes the match case-insensitive, so actions
							// mentioning apply in any case become part definitions. All other
							// actions are attribute assignments for those parts.
							if (pWrapper.getExpression().toLowerCase().contains("apply"))
								expressionActions.add(pWrapper);
							else
								additionalActions.add(pWrapper);
						}			
						
						for (ParametricFunctionWrapper partWrapper : expressionActions) {
							
							Object param = null;

							// The common name must split into at least two pieces: piece 0 is the
							// part kind and piece 1 is the attribute prefix. A name with no
							// separator makes names[1] throw ArrayIndexOutOfBoundsException.
							String[] names = partWrapper.getCommonName().split(FileDefinition.decode(""));							
							String partName = names[0];
							
							ParametricFunctionWrapper apply = partWrapper;
							// Only the exact text Plate creates a plate parameter; every other
							// kind creates a profile parameter.
							if(partName.equals("Plate")){								
								param = new StochasticalPlateParameter(partName);								
							}
							else{								
								param = new StochasticalProfileParameter(partName);								
							}
							
							Tree expressionTree = ExprWalkerUtil.getTreeFromExpression(apply.getExpression());

							if (expressionTree.getChildCount() > 0) {
								if(expressionTree.getType() == 4){
									
									((StochasticalPartsParameter)param).setValue(ExprWalkerUtil.getStringFromTree(expressionTree.getChild(0)));
								}
							}

							// Additional actions whose lower-cased common name starts with this
							// prefix are treated as attributes of the current part. Every part
							// scans the whole additional list.
							String prefixPlates = names[1] + FileDefinition.decode("");
						
							log.debug(FileDefinition.decode("") + prefixPlates);
							
							for (ParametricFunctionWrapper additionalWrapper : additionalActions) {
								
								String name = additionalWrapper.getCommonName().toLowerCase();
								
								if(name.startsWith(prefixPlates)){
									
									String[] commonNameParts = additionalWrapper.getExpression().split(FileDefinition.decode(""));
									// The value is the last piece of the expression after the
									// split.
									String additionalValue = commonNameParts[commonNameParts.length -1];	
									String expressionText = extractExpressionText(additionalValue);
									
									// extractExpressionText returns null for text that does not
									// parse, so the equality fails and the value is kept whole.
									// Surrounding characters are stripped only when the text
									// parses back to itself.
									if(additionalValue.startsWith(FileDefinition.decode("")) && additionalValue.equals(expressionText)){
										
										additionalValue = additionalValue.substring(1, additionalValue.length() -1 );
									}
									
									log.debug(name + FileDefinition.decode("") + additionalValue + FileDefinition.decode("") + expressionText);
									
									// Exact name matches decide which attribute receives the
									// value. A name that matches the prefix but none of the
									// suffixes is silently ignored.
									if(name.equals(prefixPlates + FileDefinition.decode(""))){
										
										((StochasticalPartsParameter)param).setLength(additionalValue);
									}
									else if (name.equals(prefixPlates + FileDefinition.decode(""))){
										
										((StochasticalPartsParameter)param).setMaterialType(additionalValue);
									}
									else if (name.equals(prefixPlates + FileDefinition.decode(""))){
										
										// The value is read as POID text. It is resolved in the
										// current manager, then in the parent context manager; if
										// neither has it, an IllegalStateException carrying the
										// POID is thrown.
										POID poid = new POID(additionalValue);
										
										PartTypeDefinition ptd = (PartTypeDefinition) getObjectManager().getObjectById(poid);
										
										if(ptd==null){
											final  POID poid1 = poid;
											ptd = Optional.ofNullable(getObjectManager().getParentContextObjectManager())
															   .map(c -> (PartTypeDefinition) c.getObjectById(poid1))
															   .orElseThrow(() -> new IllegalStateException(FileDefinition.decode("") + poid1));
										}
										
										((StochasticalPartsParameter)param).setPartTypeDefinition(ptd);										
									}									
									
									if(partName.equalsIgnoreCase("Plate")){
										
										if(name.equals(prefixPlates + FileDefinition.decode(""))){
											
											((StochasticalPlateParameter)param).setWidth(additionalValue);
										}
										else if(name.equals(prefixPlates + FileDefinition.decode(""))){
											
											((StochasticalPlateParameter)param).setMaterialThickness(additionalValue);
										}
										else if (name.equals(prefixPlates + FileDefinition.decode(""))){ 
											
											((StochasticalPlateParameter)param).setPerimeterLength(additionalValue);
										}
										else if (name.equals(prefixPlates + FileDefinition.decode(""))){ 
											
											// Enum valueOf throws IllegalArgumentException unless
											// the text exactly matches a PlateType constant name.
											// The same holds for ProfileType below.
											PlateType type = PlateType.valueOf(additionalValue);
											((StochasticalPlateParameter)param).setPlateType(type);
										}										
									}
									else{
																			
										if(name.equals(prefixPlates + FileDefinition.decode(""))){
											
											((StochasticalProfileParameter)param).setDesignation(additionalValue);
										}
										else if (name.equals(prefixPlates + FileDefinition.decode(""))){
											
											ProfileType type = ProfileType.valueOf(additionalValue);
											
											((StochasticalProfileParameter)param).setProfileType(type);
										}										
									}									
								}
							}
							
							// The set is chosen by the same exact Plate test used at creation, so
							// the cast always matches the class that was constructed.
							if(partName.equals("Plate")){
								
								plates.add((StochasticalPlateParameter) param);
							}
							else{
								
								profiles.add((StochasticalProfileParameter) param);
							}
						}

						break;
					default:

						break;
					}
				}
			}
		}

		// Each list is stored with propagation off. The setAttributeValue override wraps it again
		// in a new TreeSet.
		setAttributeValue(STOCHASTICAL_SUBASSEMBLIES, subassembly, false);
		setAttributeValue(STOCHASTICAL_PARAMETERS, parameters, false);
		setAttributeValue(STOCHASTICAL_PARTS_PLATES, plates, false);
		setAttributeValue(STOCHASTICAL_PARTS_PROFILES, profiles, false);		
	}


	@Override
	protected T prepareForSave(Set<String> shareableObjectNames, PersistentObjectWrapper.SaveContext saveCtx) throws IOException {
		
		// Declared outside the phase block so the read-only loops after the superclass save can
		// reach them. In any phase other than 2 they stay null, hence the Optional.ofNullable
		// guards.
		Set<StochasticalParameter> stochasticalParameters = null;
		Set<StochasticalParameter> stochasticalSubassemblies = null;
		Set<StochasticalPlateParameter> stochasticalPartsPlates = null;
		Set<StochasticalProfileParameter> stochasticalPartsProfiles = null;				

		if (saveCtx.getPhase() == 2) {
			
			// All existing rules and function wrappers are removed first, so the rebuilt rules
			// replace the persisted ones instead of adding to them.
			for (RuleWrapper actionRule : getRulesWrapper()) {
				
				removeAttributeWrapper(RULES_WRAPPER, actionRule);
			}
			
			for (ParametricFunctionWrapper parametricFunction : getFunctionWrappers()) {
				
				removeAttributeWrapper(FUNCTIONS_WRAPPER, parametricFunction);
			}			

			// setting parameters
			RuleWrapper parameterRule = super.newRuleWrapper("Parameters");

			stochasticalParameters = getStochasticalParameters();

			if (stochasticalParameters != null) {

				for (StochasticalParameter parameter : stochasticalParameters) {

					String pName = parameter.getName();
					// The value must be a String or the cast throws ClassCastException. A null
					// value becomes the text null through string concatenation.
					String pValue = (String) parameter.getValue();

					String expression = pName + FileDefinition.decode("") + pValue;

					addExpression(parameterRule, pName, expression);
				}
			}

			RuleWrapper subRule = super.newRuleWrapper("Subassemblies");

			stochasticalSubassemblies = getStochasticalSubassemblies();

			if (CollectionsHelper.isNotEmpty(stochasticalSubassemblies)) {

				// Subassembly numbers start at 1 and follow the iteration order of the HashSet
				// copy, not the comparator order.
				int subIndex = 1;

				for (StochasticalParameter parameter : stochasticalSubassemblies) {

					AssemblyTemplateRuleSet template = null;
					String templateName = null;

					if(parameter.getReferredTemplate() != null){
						
						ObjectManager objectManager = getObjectManager();
						
						// The template is found by its POID as the latest version, searching
						// locally then in the wider working set, with the parent context manager
						// as fallback. If it is still missing, an IllegalStateException carrying
						// the POID name is thrown.
						template = (AssemblyTemplateRuleSet) objectManager.getProjectWorkingSet().lookupLatest(parameter.getReferredTemplate().getPOID(),ObjectsWorkingSet.SearchMode.LOCAL_THEN_IS );
						
						if(template == null){
							
							ObjectManager parentObjectManager = objectManager.getParentContextObjectManager();
							
							if(parentObjectManager != null){
								
								template = (AssemblyTemplateRuleSet) parentObjectManager.getProjectWorkingSet().lookupLatest(parameter.getReferredTemplate().getPOID(), ObjectsWorkingSet.SearchMode.LOCAL_THEN_IS);
							}
						}
						
						if(template == null){
							
							throw new IllegalStateException(FileDefinition.decode("") + parameter.getReferredTemplate().getPOID().getName());
						}
						
						templateName = template.getPOID().getName();
					}
					else{
						
						// Without a resolved template, the stored name is used; it may be null.
						templateName = parameter.getReferredTemplateName();
					}
					
					String subAssemblyName = "" + subIndex;
					// The action name is the running number, a separator and the template name,
					// for example 1 followed by the separator and the template's POID name.
					ParametricFunctionWrapper pfWrapper = subRule.newActionWrapper(Expression.class, subAssemblyName + FileDefinition.decode("") + templateName);
					
					// A null or empty value makes formatInvokeExpression return null, so the
					// action's expression is set to null.
					String invokeExpression = formatInvokeExpression(parameter.getValue(), templateName, subAssemblyName);

					subIndex++;

					pfWrapper.setExpression(invokeExpression);
				}
			}

			RuleWrapper partsRule = super.newRuleWrapper("Parts");

			stochasticalPartsProfiles = getStochasticalPartsProfiles();
			stochasticalPartsPlates = getStochasticalPartsPlates();		

			// Numbering restarts at 1 for each part kind, so plates and profiles can both have a
			// part 1. The number prefixes both the action name and its attribute expressions.
			int index = 1;

			for (StochasticalPlateParameter parameter: stochasticalPartsPlates) {

				String pName = "Plate";
				String pValue = "" + index;
				String pAction = pName + FileDefinition.decode("") + pValue;

				ParametricFunctionWrapper pfWrapper = partsRule.newActionWrapper(Expression.class, pAction);

				String invokeExpression = formatInvokeExpression(parameter.getValue(), pName, pValue);

				// setPlateParam writes nothing for attributes whose value is null or blank.
				setPlateParam(ShipToolBox.PlateParams.length, pValue, parameter, partsRule);
				setPlateParam(ShipToolBox.PlateParams.width, pValue, parameter, partsRule);
				setPlateParam(ShipToolBox.PlateParams.materialThickness, pValue, parameter, partsRule);
				setPlateParam(ShipToolBox.PlateParams.perimeterLength, pValue, parameter, partsRule);
				setPlateParam(ShipToolBox.PlateParams.materialType, pValue, parameter, partsRule);

				if (parameter.getPlateType() != null) {

					// Plate type and part type definition are written only when set. The
					// definition is stored as the masked key of its POID, which the load path
					// later reads back as POID text.
					addExpression(partsRule, pValue + FileDefinition.decode("") + ShipToolBox.PlateParams.typeX.toString(), 
											 pValue + FileDefinition.decode("") + ShipToolBox.PlateParams.typeX.toString() + FileDefinition.decode("")
											+ parameter.getPlateType() + FileDefinition.decode(""));
				}

				if (parameter.getPartTypeDefinition() != null) {
					
					addExpression(partsRule, pValue + FileDefinition.decode("") + ShipToolBox.PlateParams.partTypeDefinition.toString(), 
											 pValue + FileDefinition.decode("") + ShipToolBox.PlateParams.partTypeDefinition.toString() + FileDefinition.decode("")
											+ parameter.getPartTypeDefinition().getPOID().maskVKey() + FileDefinition.decode(""));
				}

				index++;

				pfWrapper.setExpression(invokeExpression);
			}

			// Profile parts get the same layout as plates but with fewer reflected attributes;
			// designation, profile type and part type definition are written only when present.
			index = 1;

			for (StochasticalProfileParameter parameter: stochasticalPartsProfiles) {
				
				String pValue = "" + index;
				String pName = "Profile";
				String pAction = pName + FileDefinition.decode("") + pValue;
				
				ParametricFunctionWrapper pfWrapper = partsRule.newActionWrapper(Expression.class, pAction);
				
				String invokeExpression = formatInvokeExpression(parameter.getValue(), pName, pValue);
				
				setProfileParam(ShipToolBox.ProfileParams.length, pValue, parameter, partsRule);
				setProfileParam(ShipToolBox.ProfileParams.materialType, pValue, parameter, partsRule);
				
				if(StringHelper.isNotEmpty(parameter.getDesignation())){
				
					addExpression(partsRule, pValue + FileDefinition.decode("") + ShipToolBox.ProfileParams.designation.toString(), 
											 pValue + FileDefinition.decode("") + ShipToolBox.ProfileParams.designation.toString() + FileDefinition.decode("")
											+ parameter.getDesignation() + FileDefinition.decode(""));	
				}
				
				if(parameter.getProfileType() != null) {
				
					addExpression(partsRule, pValue + FileDefinition.decode("") + ShipToolBox.ProfileParams.typeX.toString(), 
											pValue + FileDefinition.decode("") + ShipToolBox.ProfileParams.typeX.toString() + FileDefinition.decode("")
											+ parameter.getProfileType() + FileDefinition.decode(""));
				}
				
				if(parameter.getPartTypeDefinition() != null){
					
					addExpression(partsRule, pValue + FileDefinition.decode("") + ShipToolBox.ProfileParams.partTypeDefinition.toString(), 
							 pValue + FileDefinition.decode("") + ShipToolBox.ProfileParams.partTypeDefinition.toString() + FileDefinition.decode("")
							+ parameter.getPartTypeDefinition().getPOID().maskVKey() + FileDefinition.decode(""));
				}
				
				index++;
				
				pfWrapper.setExpression(invokeExpression);				
			}

		}

		// The superclass save runs after the rebuild, so it persists the regenerated rules.
		T object = super.prepareForSave(shareableObjectNames, saveCtx);
		
		if (saveCtx.getPhase() == 2) {
			
			String templatePattern = (String) getAttributeValueRaw(FileDefinition.decode(""));
			
			// A null or empty name pattern is saved as the empty string.
			object.setNamePattern((StringHelper.isNullOrEmpty(templatePattern)) ? "" : templatePattern);
			
			// Because the getter copies are shallow, marking these elements read-only changes the
			// parameter objects held in the stored sets.
			for (StochasticalParameter parameter : Optional.ofNullable(stochasticalParameters).orElse(Collections.emptySet())) {
				
				parameter.setAccessType(Parameter.AccessMode.RO);
			}

			for (StochasticalParameter parameter : Optional.ofNullable(stochasticalSubassemblies).orElse(Collections.emptySet())) {
				
				parameter.setAccessType(Parameter.AccessMode.RO);
			}

			for (StochasticalPlateParameter parameter : Optional.ofNullable(stochasticalPartsPlates).orElse(Collections.emptySet())) {
				
				parameter.setAccessType(Parameter.AccessMode.RO);
			}

			for (StochasticalProfileParameter parameter : Optional.ofNullable(stochasticalPartsProfiles).orElse(Collections.emptySet())) {
				
				parameter.setAccessType(Parameter.AccessMode.RO);
			}
		}

		return object;
	}
	
	private String formatInvokeExpression(Object invokeParams, String actionName, String assignName){
		
		// Returns null for a null value or one whose text is null or empty.
		if(invokeParams == null)
			return null;
		
		String invokeExpression = invokeParams.toString();
		
		if(StringHelper.isNullOrEmpty(invokeExpression))
			return null;
		
		Tree tree = ExprWalkerUtil.getTreeFromExpression(invokeExpression);
		
		// A regex replacement is applied only when the parsed root has type 5. The text is then
		// wrapped together with invoke, the action name and the assign name.
		if(5 == tree.getType()){
			
			invokeExpression = invokeExpression.replaceAll(FileDefinition.decode(""), FileDefinition.decode(""));
		}
		
		invokeExpression = FileDefinition.decode("") + invokeExpression + FileDefinition.decode("") + "invoke" 
						 + FileDefinition.decode("") + actionName + FileDefinition.decode("") + assignName + FileDefinition.decode("");
		
		return invokeExpression;
	}
	
	private void setProfileParam(ShipToolBox.ProfileParams profileParam, String index, StochasticalProfileParameter parameter, RuleWrapper rWrapper){
		
		Method pMethod = null;
		Object pValue = null;
		
		try {
			// The getter name is a fixed prefix plus the enum name with its first letter
			// upper-cased; for example, length gives prefix plus Length. Any reflection failure
			// becomes an IllegalStateException naming the parameter.
			pMethod = parameter.getClass().getMethod(FileDefinition.decode("") + StringHelper.toFirstCharUpperCase(profileParam.name()));
			pValue = pMethod.invoke(parameter);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {

			throw new IllegalStateException(FileDefinition.decode("") + profileParam.name(), e);
		}
		
		if(pValue == null){
			
			log.debug(FileDefinition.decode("") + profileParam.toString());
			return;
		}			
		
		// The getter result must be a String or the cast throws ClassCastException. Blank text is
		// treated like null and nothing is written.
		String value = (String)pValue;
		
		if(StringHelper.isNullOrEmpty(value.trim())){
			
			log.debug(FileDefinition.decode(""));
			return;
		}
		
		// Switches to the companion enum constant whose name is the original name plus a suffix.
		// If that constant is absent, valueOf throws IllegalArgumentException.
		profileParam = ShipToolBox.ProfileParams.valueOf(profileParam.name() + FileDefinition.decode(""));

		String pName = profileParam.toString();

		ExprWalkerUtil.getTreeFromExpression(value);

		// The wrapping is added only when the value has the marker at neither end. A value with
		// the marker at just one end is left as it is.
		if (!value.startsWith(FileDefinition.decode("")) && !value.endsWith(FileDefinition.decode(""))) {

			value = FileDefinition.decode("") + value + FileDefinition.decode("");
		}

		String pValue1 = profileParam.toString() + FileDefinition.decode("") + value;

		// A non-empty index prefixes both the attribute name and its expression, for example 2 for
		// the second part.
		if(StringHelper.isNotEmpty(index)){
			
			pName = index + FileDefinition.decode("") + pName;
			pValue1 = index + FileDefinition.decode("") + pValue1;
		}			

		addExpression(rWrapper, pName, pValue1);
	}
	
	private void setPlateParam(ShipToolBox.PlateParams plateParam, String index, StochasticalPlateParameter parameter, RuleWrapper rWrapper){
		
		Method pMethod = null;
		Object pValue = null;
		
		try {
			pMethod = parameter.getClass().getMethod(FileDefinition.decode("") + StringHelper.toFirstCharUpperCase(plateParam.name()));
			pValue = pMethod.invoke(parameter);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {

			throw new IllegalStateException(FileDefinition.decode("") + plateParam.name(), e);
		}
		
		if(pValue == null){
			
			log.debug(FileDefinition.decode("") + plateParam.name() + FileDefinition.decode(""));
			return;
		}			
		
		String value = (String)pValue;
		
		if(StringHelper.isNullOrEmpty(value.trim())){
			
			log.debug(FileDefinition.decode("") + plateParam.name() + FileDefinition.decode(""));
			return;
		}
		
		// The plate version follows the same steps as setProfileParam, using the PlateParams
		// companion constant.
		plateParam = ShipToolBox.PlateParams.valueOf(plateParam.name() + FileDefinition.decode(""));

		String pName = plateParam.toString();

		ExprWalkerUtil.getTreeFromExpression(value);

		if (!value.startsWith(FileDefinition.decode("")) && !value.endsWith(FileDefinition.decode(""))) {

			value = FileDefinition.decode("") + value + FileDefinition.decode("");
		}

		String pValue1 = plateParam.toString() + FileDefinition.decode("") + value;

		if(StringHelper.isNotEmpty(index)){
			
			pName = index + FileDefinition.decode("") + pName;
			pValue1 = index + FileDefinition.decode("") + pValue1;
		}			

		addExpression(rWrapper, pName, pValue1);
	}
	
	@Override
	public ValidationReport validate() throws IllegalArgumentException {

		// Each syntax failure becomes an ERROR record in the superclass report, and checking
		// continues with the remaining entries instead of stopping.
		ValidationReport report = super.validate();

		for (StochasticalParameter param : getStochasticalParameters()) {

			try {

				checkSyntax(param.getName() + FileDefinition.decode("") + (String) param.getValue());
			}
			catch (IllegalStateException e) {

				report.add(new ValidationRecord(Level.ERROR, FileDefinition.decode("") + param.getName() + FileDefinition.decode("") + (String) param.getValue() + FileDefinition.decode("") + e.getMessage()));
			}
		}

		for (StochasticalParameter subassembly : getStochasticalSubassemblies()) {
			
			if (subassembly.getReferredTemplate() == null) {
				
				// A subassembly with neither a template nor a template name is reported without
				// any syntax check.
				if (subassembly.getReferredTemplateName() == null) {
					
					report.add(new ValidationRecord(Level.ERROR, FileDefinition.decode("") + (String) subassembly.getValue()));

					continue;
				}

				try {
					
					checkSyntax(FileDefinition.decode("") + subassembly.getReferredTemplateName() + FileDefinition.decode("") + (String) subassembly.getValue() + FileDefinition.decode(""));
				} catch (IllegalStateException e) {

					report.add(new ValidationRecord(Level.ERROR, FileDefinition.decode("") + subassembly.getReferredTemplateName() + FileDefinition.decode("") + (String) subassembly.getValue() + FileDefinition.decode("") + e.getMessage()));
				}
			}
			else {
				
				// With a resolved template, only the last segment of its split POID name is used
				// to build the checked text.
				String[] names = POID.splitName(subassembly.getReferredTemplate().getPOID().getName());
				try {
					
					checkSyntax(names[names.length-1] + FileDefinition.decode("") + (String) subassembly.getValue());
				} catch (IllegalStateException e) {

					report.add(new ValidationRecord(Level.ERROR, FileDefinition.decode("") + names[names.length-1] + FileDefinition.decode("") + (String) subassembly.getValue() + FileDefinition.decode("") + e.getMessage()));
				}
			}
		}

		// Plate and profile entries are checked only on their value wrapped in fixed text; the
		// other part attributes are not validated here.
		for (StochasticalPlateParameter paramPlate : getStochasticalPartsPlates()) {

			try {

				checkSyntax(FileDefinition.decode("") + (String) paramPlate.getValue() + FileDefinition.decode(""));
			}
			catch (IllegalStateException e) {

				report.add(new ValidationRecord(Level.ERROR, FileDefinition.decode("") + paramPlate.getName() + FileDefinition.decode("") + (String) paramPlate.getValue() + FileDefinition.decode("") + e.getMessage()));
			}
		}

		for (StochasticalProfileParameter paramProfile : getStochasticalPartsProfiles()) {

			try {

				checkSyntax(FileDefinition.decode("") + (String) paramProfile.getValue() + FileDefinition.decode(""));
			}
			catch (IllegalStateException e) {

				report.add(new ValidationRecord(Level.ERROR, FileDefinition.decode("") + paramProfile.getName() + FileDefinition.decode("") + (String) paramProfile.getValue() + FileDefinition.decode("") + e.getMessage()));
			}			
		}

		return report;
	}
	
	/**
	 * Returns the parser's text form of the expression, or null when parsing throws any exception;
	 * the Parts branch of the load path relies on that null.
	 */
	private String extractExpressionText(String expression){
		
		String text = null;
		
		try{
			Tree tree = ExprWalkerUtil.getTreeFromExpression(expression);
			
			text = ExprWalkerUtil.getStringFromTree(tree);
			
		}
		catch(Exception ex){
			// text that does not parse yields null
		}
		
		return text;
	}

	public StochasticalParameter newSubassembly(String name) {

		// The factories only construct objects. A caller must add them to a set and pass it to the
		// matching setter before they are stored.
		return new StochasticalParameter(name);
	}

	public StochasticalPlateParameter newPlate(String name) {

		return new StochasticalPlateParameter(name);
	}

	public StochasticalProfileParameter newProfile(String name) {

		return new StochasticalProfileParameter(name);
	}

	public StochasticalParameter newParameter(String name) {

		return new StochasticalParameter(name);
	}

	@Override
	public Class[] getParentTypes() {

		return new Class[] { Catalogue.class };
	}
	
	@Override
	public T getNewObject() {

		return super.getNewObject();
	}
	
	@Override
	public T getObject() {

		return super.getObject();
	}

	@Override
	public String getDisplayName() {
		
		String name = getPOID().getName();
				
		// The display name joins the localized simple class name with the POID name, or with a
		// fixed fallback when the name is null or empty.
		return i18n.getString(getObjectClass().getSimpleName()) + FileDefinition.decode("") + (StringHelper.isNullOrEmpty(name) ? FileDefinition.decode("") : name);
	}

}
