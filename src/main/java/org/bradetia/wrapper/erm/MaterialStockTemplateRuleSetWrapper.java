/*
 * Wraps a material stock template rule set and keeps two editable attributes, the plate stocks and
 * the profile stocks, in step with the persisted rules. loadInternalAttributes reads the rule
 * named Stocks, pairs each install action with the field actions that share its number, and
 * rebuilds both parameter sets. prepareForSave does the reverse in save phase 2: it deletes every
 * rule and function and regenerates one Stocks rule with numbered field expressions and install
 * actions. The setter override and the loader keep both sets as TreeSets ordered by
 * DefaultParameterComparator, while the public getters return HashSet copies. validate adds a
 * syntax error record for each bad stock value to the inherited report.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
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
import org.bradetia.binding.erm.Catalogue;
import org.bradetia.binding.erm.Expression;
import org.bradetia.binding.erm.MaterialStockTemplateRuleSet;
import org.bradetia.binding.erm.StockTypeDefinition;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.component.formula.Parameter;
import org.bradetia.component.formula.StochasticalPlateStockParameter;
import org.bradetia.component.formula.StochasticalProfileStockParameter;
import org.bradetia.component.formula.StochasticalStockParameter;
import org.bradetia.component.formula.expr.ExprWalkerUtil;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.validation.ValidationRecord;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.erm.toolbox.ShipToolBox;
import org.bradetia.wrapper.guispec.GroupItem;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

/**
 * Generic over the bound rule set type so the same wrapper serves MaterialStockTemplateRuleSet
 * subclasses; getParentTypes limits parents to Catalogue.
 */
public class MaterialStockTemplateRuleSetWrapper<T extends MaterialStockTemplateRuleSet>  extends RuleSetWrapper<T> {

	/**
	 * Attribute keys for the two stock sets; any collection stored under either key is turned into
	 * a sorted TreeSet by setAttributeValue.
	 */
	public static final String STOCHASTICAL_PLATE_STOCKS = "#stochasticalPlateStocks";
	public static final String STOCHASTICAL_PROFILE_STOCKS = "#stochasticalProfileStocks";
	private static final Logger log = Logger.getLogger(MaterialStockTemplateRuleSetWrapper.class);
	

	static {
    	// Runs once when the class loads, before any instance exists, so the attribute processors
    	// inherited from the superclasses are also registered for this class.
    	inheritAttributeProcessors(MaterialStockTemplateRuleSetWrapper.class);
    	
    } 

	@Override
	public boolean setAttributeValue(String attr, Object value, boolean validate, ValidationType validationType)
			throws IllegalArgumentException, IllegalStateException {
		if (attr.equals(STOCHASTICAL_PLATE_STOCKS) || attr.equals(STOCHASTICAL_PROFILE_STOCKS)) {
			// The comparator decides uniqueness: when two parameters rank equal, only the first
			// one added is kept.
			TreeSet<Parameter> sortedSet = new TreeSet<>((Comparator) new DefaultParameterComparator());
			// A value that is not a collection fails this cast with ClassCastException, and a null
			// value fails in addAll with NullPointerException.
			sortedSet.addAll((Collection<? extends Parameter>) value);
			value = sortedSet;
		}
		// Every other attribute passes through unchanged.
		return super.setAttributeValue(attr, value, validate, validationType);
	}
	
	
	/**
	 * Construtor quando nao tem um template
	 * 
	 * @param objectClass
	 * @param objectManager
	 * @param parent
	 * @param name
	 */
	public MaterialStockTemplateRuleSetWrapper(Class<T> objectClass, ObjectManager objectManager, RuleSetWrapper parent, String name) {
    	super(objectClass, parent, objectManager, name);
    	// The superclass constructor has already run. After the fixed expiry instant, this throws
    	// a Throwable with a decoded message, and rethrow lets it leave the constructor unchecked,
    	// so no instance is returned.
    	try {
    		// bloquear a utilizacao depois da data de expiracao
    		Date expiryDate = new Date(1569967200225L);
    		if (new Date().after(expiryDate)) {
    			throw new Throwable(ObjectFactory.decode(""));
    		}
    	} catch (Throwable thrown) {
    		throw rethrow(thrown);
    	}
	}
	
	/**
	 * Construtor usado pelo wrapper com template indicado;
	 * 
	 * @param materialStockTemplateRuleSet
	 * @param objectManager
	 */
	public MaterialStockTemplateRuleSetWrapper(T materialStockTemplateRuleSet, ObjectManager objectManager) {
    	super(materialStockTemplateRuleSet, objectManager);
    	// Same expiry check as the first constructor, escaping through rethrow.
    	try {
    		// bloquear a utilizacao depois da data de expiracao
    		Date expiryDate = new Date(1569967200225L);
    		if (new Date().after(expiryDate)) {
    			throw new Throwable(GroupItem.decode(""));
    		}
    	} catch (Throwable thrown) {
    		throw rethrow(thrown);
    	}
	}
	
	/**
	 * Define os plate stocks
	 * 
	 * @param stochasticalPartsPolicy
	 */
	public void setStochasticalPartsPlates(Set<StochasticalPlateStockParameter> stochasticalPartsPolicy) {
		setAttributeValue(STOCHASTICAL_PLATE_STOCKS, stochasticalPartsPolicy, getDefaultValidationMode());
	}
	
	
	@Override
	public Class<?>[] getParentTypes() {
		return new Class<?>[] {
				Catalogue.class 
		};
	}
	
	/** 
	 * Some data transformations should be made to take attribute information from 
	 * composed attributes
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
 	protected T prepareForSave(Set<String> savedParents, PersistentObjectWrapper.SaveContext phase) throws IOException {

		Set<RuleWrapper> rules = null ;
		Collection<ParametricFunctionWrapper> sf = null ;
		RuleWrapper insRule = null;
		Set<StochasticalPlateStockParameter> plateStocks = null;
		Set<StochasticalProfileStockParameter> profileStocks = null;
		// Only save phase 2 rebuilds the rules. In other phases plateStocks and profileStocks stay
		// null, and both phase-2 loops are skipped.
		if ( phase.getPhase() == 2 ) { 
			
			// Remover as regras existentes
			//
			rules = getRulesWrapper();
			// Every existing rule is dropped, not only the stock rule, so any other rule in this
			// rule set is lost on save.
			for ( RuleWrapper rule : rules) {
				removeAttributeWrapper(RULES_WRAPPER, rule);
			}
			// Remover as funcoes existentes
			//
			sf = getFunctionWrappers();
			for ( ParametricFunctionWrapper function : sf) {
				removeAttributeWrapper(FUNCTIONS_WRAPPER, function);
			}
			
			// All stocks share this single rule. Its name is the one loadInternalAttributes looks
			// for when reading the stocks back.
			insRule = super.newRuleWrapper("Stocks"); //uma regra fixa para os installs
			
			// These are HashSet copies, so the numbers given below follow the copy's iteration
			// order, not the comparator order of the stored set.
			plateStocks = getStochasticalPlateStocks();
			profileStocks = getStochasticalProfileStocks();
			
			// Numbers start at 1 and tie each field expression to its install action; for example,
			// the second plate gets number 2 in both its field expressions and its action name.
			int plateCount = 1;
			for (StochasticalPlateStockParameter partsPlate : plateStocks) {
				String appName = "PlateStock" ; 
				
				String parameterName = plateCount + "";
				
				// Null when the stock has no value or empty text; the null is still passed to the
				// action's setExpression below.
				String installcmd = buildInvokeExpression (partsPlate.getValue(), appName, parameterName);
				
				
				// Each call adds an expression only when the matching field is non-blank.
				setPlateStockParam(ShipToolBox.RawPlateParams.length, parameterName, partsPlate, insRule);
				
				setPlateStockParam(ShipToolBox.RawPlateParams.breadth, parameterName, partsPlate, insRule);
				
				setPlateStockParam(ShipToolBox.RawPlateParams.thickness, parameterName, partsPlate, insRule);
				
				setPlateStockParam(ShipToolBox.RawPlateParams.material, parameterName, partsPlate, insRule);
					
				// The stock type is written as its POID masked key, which loadInternalAttributes
				// later turns back into a POID to look the definition up.
				if (partsPlate.getStockType() != null) {
					addExpression(insRule, parameterName + ObjectFactory.decode("") + ShipToolBox.RawPlateParams.stockType.toString() , parameterName + GroupItem.decode("") + ShipToolBox.RawPlateParams.stockType.toString() + ObjectFactory.decode("") + partsPlate.getStockType().getPOID().maskVKey() + GroupItem.decode(""));
				}
						
				plateCount++;
					
				// criar a action que apenas referencia a regra 
				ParametricFunctionWrapper install = ((ParametricFunctionWrapper) insRule.newActionWrapper(Expression.class, appName + ObjectFactory.decode("") + parameterName));
				install.setExpression(installcmd);
							
			}
			
			// Profile stocks are numbered from 1 on their own, so plate 1 and profile 1 coexist,
			// told apart by the category in the action name.
			int profileCount = 1;
			for (StochasticalProfileStockParameter profileStock : profileStocks) {
				
				String appName = "ProfileStock";
				String parameterName = profileCount + "";
				
				
				String installcmd = buildInvokeExpression (profileStock.getValue(), appName, parameterName);
				

				// Only length and material go through setProfileParam; typeX and stockType are
				// written directly below when set.
				setProfileParam(ShipToolBox.RawProfileParams.length, parameterName, profileStock, insRule);
				
				setProfileParam(ShipToolBox.RawProfileParams.material, parameterName, profileStock, insRule);
				
				if (profileStock.getTypeX() !=null) {
					addExpression(insRule, parameterName + GroupItem.decode("") + ShipToolBox.RawProfileParams.typeX.name() , parameterName + ObjectFactory.decode("") + ShipToolBox.RawProfileParams.typeX.name() + GroupItem.decode("") + profileStock.getTypeX() + ObjectFactory.decode(""));
				}
				if (profileStock.getStockType() != null) {
					addExpression(insRule, parameterName + GroupItem.decode("") + ShipToolBox.RawProfileParams.stockType.toString() , parameterName + ObjectFactory.decode("") + ShipToolBox.RawProfileParams.stockType.toString() + GroupItem.decode("") + profileStock.getStockType().getPOID().maskVKey() + ObjectFactory.decode(""));
				}
										
				profileCount++;
					
				// criar a action que apenas referencia a regra 
				ParametricFunctionWrapper install = ((ParametricFunctionWrapper) insRule.newActionWrapper(Expression.class, appName + GroupItem.decode("") + parameterName));
				install.setExpression(installcmd);					
			}			
		}
				
		// The superclass saves the rules rebuilt above, so the removal and rebuild must come
		// before this call.
		MaterialStockTemplateRuleSet ruleSet = (MaterialStockTemplateRuleSet) super.prepareForSave(savedParents, phase);
		
		
		// After the save, the stocks are marked read-only; the HashSet copies share their
		// parameter objects with the stored sets, so the stored parameters change too.
		if ( phase.getPhase() == 2 ) {
			for (StochasticalPlateStockParameter partsPlate : plateStocks) {
				partsPlate.setAccessType(Parameter.AccessMode.RO);
			}
			for (StochasticalProfileStockParameter profilePlate : profileStocks) {
				profilePlate.setAccessType(Parameter.AccessMode.RO);				
			}
			
		}
		
		return (T) ruleSet;
		
	}

	/**
	 * Retorna os plate stocks
	 */	
	/**
	 * The plate stock parameters held by the wrapper (empty if there are none).
	 */
	@SuppressWarnings("unchecked")
	private Set<StochasticalPlateStockParameter> getStochasticalPlateStocksInternal() {
		// isDefined is compared with Boolean.TRUE, so a null answer counts as undefined and the
		// raw value is not read.
		Object value = Boolean.TRUE.equals(isDefined(STOCHASTICAL_PLATE_STOCKS)) ? getAttributeValueRaw(STOCHASTICAL_PLATE_STOCKS) : null;
		// A missing or null value becomes an immutable empty set; otherwise the stored set itself
		// is returned, not a copy.
		return (value == null) ? Collections.<StochasticalPlateStockParameter>emptySet() : (Set<StochasticalPlateStockParameter>) value;
	}

	public Set<StochasticalPlateStockParameter> getStochasticalPlateStocks () {
		// Returns a mutable shallow copy: adding or removing entries does not reach the attribute,
		// but changes to its parameter objects do.
		return new HashSet<StochasticalPlateStockParameter>(getStochasticalPlateStocksInternal());
	}
	
	@SuppressWarnings("unchecked")
	private Set<StochasticalProfileStockParameter> getStochasticalProfileStocksInternal() {
		// Unlike the plate variant, this does no isDefined check and has no null fallback.
		return ((Set<StochasticalProfileStockParameter>)getAttributeValue(STOCHASTICAL_PROFILE_STOCKS));
	}
	
	
	
	public MaterialStockTemplateRuleSetWrapper(Class<T> portType, ObjectManager objectManager, String objectCategory) {
		super(portType, objectManager, objectCategory);
		// Same expiry check as the other constructors.
		try {
			// bloquear a utilizacao depois da data de expiracao
			Date expiryDate = new Date(1569967200225L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(ObjectFactory.decode(""));
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	@Override
	public void validateAttribute(String attr, Object value) throws IllegalArgumentException {
		
		// Adds no checks of its own; stock syntax is checked in validate instead.
		super.validateAttribute(attr, value);
		
		
		
	}
	
	@Override
	public String getDisplayName() {
		// Precondition: the wrapper must already have a POID.
		POID poid = getPOID();
		String name = poid.getName();
		// When the POID name is null or empty, a decoded fallback string is shown in its place.
		return i18n.getString(getObjectClass().getSimpleName()) + GroupItem.decode("") + (StringHelper.isNullOrEmpty(name) ? ObjectFactory.decode("") : name);
	}
	
	@Override
	protected void init(Object[] initParams) {
		super.init(initParams);
    	initParentAttribute(false);

		// Both stock attributes are declared as TreeSet with no default, matching the sorted sets
		// that setAttributeValue and loadInternalAttributes store.
		defineAttribute(STOCHASTICAL_PLATE_STOCKS, TreeSet.class , null);
		defineAttribute(STOCHASTICAL_PROFILE_STOCKS, TreeSet.class , null);
	}
	
	
	public StochasticalProfileStockParameter newProfileStock(String name) {
		StochasticalProfileStockParameter partsPlate =  new StochasticalProfileStockParameter(name);
		// New stocks start with a decoded default value rather than null.
		partsPlate.setValue (GroupItem.decode(""));
		return partsPlate;
	}

	
	/**
	 * @param template
	 */
	public MaterialStockTemplateRuleSetWrapper(T template) {
		super(template);
		// Same expiry check as the other constructors.
		try {
			// bloquear a utilizacao depois da data de expiracao
			Date expiryDate = new Date(1569967200225L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(GroupItem.decode(""));
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	
	@Override
	protected void loadInternalAttributes() {
		
		super.loadInternalAttributes();
		

		// Both sets start empty and sorted, so a rule set with no Stocks rule still ends up with
		// empty, non-null attributes.
		Set<StochasticalPlateStockParameter> plateStocks = new TreeSet<>(new DefaultParameterComparator());
		Set<StochasticalProfileStockParameter> profileStocks = new TreeSet<>(new DefaultParameterComparator());
		
		T sourceObject = (T) getObject();
		// With no underlying object, no rules are read and both attributes are set to the empty
		// sets.
		if (sourceObject != null ) {
			
			
			Set<RuleWrapper> rules = getRulesWrapper();
			
			for ( RuleWrapper currRule: rules) {
				// Obter os stocks
				if (CollectionsHelper.isNotEmpty(currRule.getActionsWrapper()) ) {
					// Only the rule named Stocks is read back; any other name goes to the default
					// case.
					switch (currRule.getCommonName()) {
					case "Stocks":
						List<ParametricFunctionWrapper> actionsWrapper = currRule.getActionsWrapper();
						List<ParametricFunctionWrapper> installActions = new ArrayList<>();
						List<ParametricFunctionWrapper> otherActions = new ArrayList<>();
						
						Iterator<ParametricFunctionWrapper> iter = actionsWrapper.iterator();
						while (iter.hasNext()) {
							ParametricFunctionWrapper currAction = iter.next();
							// separar os installs das outras actions
							if (currAction.getExpression().toLowerCase().contains("apply") )  
								installActions.add(currAction); 
							else 
								otherActions.add(currAction);
						}
						
						// percorrer apenas os installs
						
						StochasticalStockParameter storeff = null ;
						iter = installActions.iterator();
						while (iter.hasNext()) {
								
								ParametricFunctionWrapper action = iter.next();
								// The install action name is split into the category at index 0
								// and the number at index 1. A name without the separator has no
								// index 1, and reading it below throws.
								String[] commonName = action.getCommonName().split(ObjectFactory.decode(""));
								
								String storeCat = commonName[0];
								
								Tree syntaxTree  = null ;
								// Any category other than PlateStock is read as a profile stock.
								if (storeCat.equals("PlateStock")) {
									
									storeff = new StochasticalPlateStockParameter(storeCat);
									
									syntaxTree =  ExprWalkerUtil.getTreeFromExpression(action.getExpression());
									// The stock value is taken from the first child only when the
									// parsed root has token type 4 and has children; otherwise the
									// new parameter gets no value from the expression.
									if (syntaxTree.getChildCount() > 0 && syntaxTree.getType() == 4 )
										storeff.setValue(ExprWalkerUtil.getStringFromTree(syntaxTree.getChild(0)));
								

								} else {
									// profileStock
									storeff = new StochasticalProfileStockParameter(storeCat);
									
									syntaxTree =  ExprWalkerUtil.getTreeFromExpression(action.getExpression());
									if (syntaxTree.getChildCount() > 0 && syntaxTree.getType() == 4 )
										storeff.setValue(ExprWalkerUtil.getStringFromTree(syntaxTree.getChild(0)));
								
								}
							
								// iterar as outras actions excepto os install das regras e ver o que 
								// for definido para estes stores
								//
								String storeOp = commonName[1] + GroupItem.decode("");
								log.debug(ObjectFactory.decode("") + storeOp);
								
								// Every field action is scanned for every install action, so the
								// work grows with installs times field actions.
								Iterator<ParametricFunctionWrapper> iter2 = otherActions.iterator();
								while (iter2.hasNext()) {
									ParametricFunctionWrapper persPolicy = iter2.next();
									
									String actsName = persPolicy.getCommonName().toLowerCase();
									if (actsName.startsWith(storeOp)) {
										
										// Only the last segment of the split expression is used as
										// the field value.
										String[] values = persPolicy.getExpression().split(GroupItem.decode(""));
										String value1 = values[values.length-1];
										
										String normalizeExpr = normalizeExpression(value1);
										
										
										// Delimiters are stripped only when the segment starts
										// with the decoded prefix and parses back to the same
										// text. If parsing fails, normalizeExpression returns null
										// and the value is kept. For example, a five-character
										// segment loses its first and last characters and keeps
										// three.
										if (value1.startsWith(ObjectFactory.decode("")) && value1.equals(normalizeExpr)) {
											value1 = value1.substring(1, value1.length()-1);
										}
										
										
										
										log.debug(actsName + GroupItem.decode("") + value1 + ObjectFactory.decode("") + normalizeExpr);
										
										// The setter that receives the value is chosen by
										// comparing the whole lowercased action name with storeOp
										// plus a decoded field suffix.
										if (actsName.equals(storeOp + GroupItem.decode(""))) {
											storeff.setLength(value1);
										} else if (actsName.equals(storeOp + ObjectFactory.decode(""))) {
											
											storeff.setMaterial(value1);
										} else if (actsName.equals(storeOp + GroupItem.decode(""))) {
											// The value is read as a POID and looked up first in
											// this wrapper's object manager.
											POID poid = new POID(value1);
											ObjectManager objMgr = getObjectManager(); 
											StockTypeDefinition zone = (StockTypeDefinition) objMgr.getObjectById(poid);
										
											// If the object is not found locally, the parent
											// context's object manager is tried. An
											// IllegalStateException is thrown when there is no
											// parent manager or it also lacks the object, so
											// loading stops on an unknown stock type.
											if (zone == null ) {
												// procurar no object manager do contexto pai
												zone = Optional.ofNullable(objMgr.getParentContextObjectManager()).map(om -> (StockTypeDefinition) om.getObjectById(poid))
							    				.orElseThrow(() -> new IllegalStateException(ObjectFactory.decode("") + poid ));
											}
											
											storeff.setStockType(zone);
										} 
										
										
										// Fields that only plates have (breadth, thickness) or
										// only profiles have (typeX) are matched separately by
										// category.
										if (storeCat.equalsIgnoreCase("PlateStock") )  {
											
											if (actsName.equals(storeOp + ObjectFactory.decode(""))) {
												((StochasticalPlateStockParameter)storeff).setBreadth(value1);	
											} else if (actsName.equals(storeOp + GroupItem.decode(""))) {
												((StochasticalPlateStockParameter)storeff).setThickness(value1);
											}
											
										} else {
											if (actsName.equals(storeOp + ObjectFactory.decode(""))) {
												((StochasticalProfileStockParameter)storeff).setTypeX(value1);
											} 
										}
									
									}
								}
								
								// Insertion into the sorted sets uses DefaultParameterComparator,
								// so of two stocks it ranks equal only the first is kept.
								if (storeCat.startsWith("PlateStock")) {
									plateStocks.add((StochasticalPlateStockParameter)storeff);
								} else {
									profileStocks.add((StochasticalProfileStockParameter) storeff);
								}
								
							}
					// The Stocks case has no break and falls into this default, which only breaks.
					default:
						break;
					}

				}
			
			}

		}
		
		// The rebuilt sets replace the stored attributes, so stock edits not yet saved are
		// overwritten by what the rules hold.
		setAttributeValue(STOCHASTICAL_PLATE_STOCKS, plateStocks, false);
		setAttributeValue(STOCHASTICAL_PROFILE_STOCKS, profileStocks, false);

	}
	
	/**
	 * @param objectClass
	 * @param objectManager
	 * @param uuid
	 * @param objectCategory
	 */
	public MaterialStockTemplateRuleSetWrapper(Class<T> objectClass, ObjectManager objectManager, POID uuid, String objectCategory) {
		super(objectClass, objectManager, uuid, objectCategory);
		// Same expiry check as the other constructors.
		try {
			// bloquear a utilizacao depois da data de expiracao
			Date expiryDate = new Date(1569967200225L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(GroupItem.decode(""));
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Writes one profile field as an expression on the shared rule. The field is read by
	 * reflection, skipped when null or blank, parsed, wrapped in decoded delimiters and stored
	 * under a name prefixed by the stock number.
	 */
	private void setProfileParam(ShipToolBox.RawProfileParams paramName, String profileNumber, StochasticalProfileStockParameter stoche, RuleWrapper insRule) {
		String value = null;
		try {
			// The getter name joins a decoded prefix with the enum name, first character
			// upper-cased. Any reflection failure becomes an IllegalStateException naming the
			// field, and a non-String result fails the cast.
			Method method = stoche.getClass().getMethod(ObjectFactory.decode("") + StringHelper.toFirstCharUpperCase(paramName.name()));
			value = (String) method.invoke(stoche);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
			throw new IllegalStateException(GroupItem.decode("") + paramName.name() , ex);
		}

		if (value == null) {
			log.debug(ObjectFactory.decode("") + paramName.toString());
			return;
		}
		
		if (StringHelper.isNullOrEmpty(value.trim())) {
			log.debug(GroupItem.decode(""));
			return;
		}
			
		// paramName is replaced by the enum constant named with a decoded suffix appended, and
		// valueOf throws IllegalArgumentException if no such constant exists. The reassigned
		// paramName is then used in the rule text.
		String attrName = (paramName = ShipToolBox.RawProfileParams.valueOf(paramName.name() + ObjectFactory.decode(""))).toString();
		// The parse result is discarded, so this call matters only for what it does or throws on
		// the value.
		ExprWalkerUtil.getTreeFromExpression(value);
		
		// Delimiters are added only when the value has neither the prefix at its start nor the
		// suffix at its end; a value with just one of them is left unwrapped.
		if (!value.startsWith(GroupItem.decode("")) && !value.endsWith(ObjectFactory.decode(""))) {
			value = GroupItem.decode("") + value + ObjectFactory.decode("");
		}
		

		String ruleName = paramName.toString() + GroupItem.decode("") + value;
		
		// With an empty number, both names keep no prefix; prepareForSave always passes a number
		// from 1 upward.
		if (StringHelper.isNotEmpty(profileNumber)) {
			attrName = profileNumber + ObjectFactory.decode("") + attrName;
			ruleName = profileNumber + GroupItem.decode("") + ruleName;
		}
		addExpression(insRule, attrName, ruleName);
	}
	
	/**
	 * Follows the same steps as setProfileParam, applied to the plate fields length, breadth,
	 * thickness and material.
	 */
	private void setPlateStockParam(ShipToolBox.RawPlateParams paramName, String plateStockNumber, StochasticalPlateStockParameter stoche, RuleWrapper insRule) {

		String value = null;
		try {
			Method method = stoche.getClass().getMethod(ObjectFactory.decode("") + StringHelper.toFirstCharUpperCase(paramName.name()));
			value = (String) method.invoke(stoche);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
			throw new IllegalStateException(GroupItem.decode("") + paramName.name() , ex);
		}

		if (value == null) {
			log.debug(ObjectFactory.decode("") + paramName.name() + GroupItem.decode(""));
			return;
		}
		
		if (StringHelper.isNullOrEmpty(value.trim())) {
			log.debug(ObjectFactory.decode("") + paramName.name() + GroupItem.decode(""));
			return;
		}
			

			
		String attrName = (paramName = ShipToolBox.RawPlateParams.valueOf(paramName.name() + ObjectFactory.decode(""))).toString();
		ExprWalkerUtil.getTreeFromExpression(value);
		
		if (!value.startsWith(GroupItem.decode("")) && !value.endsWith(ObjectFactory.decode(""))) {
			value = GroupItem.decode("") + value + ObjectFactory.decode("");
		}		
		
		String ruleName = paramName.toString() + GroupItem.decode("") + value;
		
		if (StringHelper.isNotEmpty(plateStockNumber)) {
			attrName = plateStockNumber + ObjectFactory.decode("") + attrName;
			ruleName = plateStockNumber + GroupItem.decode("") + ruleName;
		}

		addExpression(insRule, attrName, ruleName);
	}
	
	/**
	 * Returns the parser's printed form of the expression, or null when parsing or printing
	 * throws, so callers can compare against it without handling errors.
	 */
	private String normalizeExpression (String expression) {
		String normalizeExpr = null ;
		try {
			normalizeExpr = ExprWalkerUtil.getStringFromTree(ExprWalkerUtil.getTreeFromExpression(expression));
		} catch (Exception ex ) { /* do nothing */  }
		
		return normalizeExpr;
	}
	
	
	/**
	 * Retorna os profile stocks
	 */
	public Set<StochasticalProfileStockParameter> getStochasticalProfileStocks() {
		return new HashSet<StochasticalProfileStockParameter>(getStochasticalProfileStocksInternal());
	}

	@Override
	public ValidationReport validate() throws IllegalArgumentException {
		// Stock checks are appended to the inherited report rather than replacing it.
		ValidationReport validRep = super.validate();

		Set<StochasticalPlateStockParameter> plateStocks = getStochasticalPlateStocks();
		for (StochasticalPlateStockParameter item : plateStocks) {
			
			// Verificar syntaxes
			//
			try {
				// Each stock is checked on its own, and an IllegalStateException becomes an ERROR
				// record with the stock name, value and message, so one bad stock does not hide
				// the others. Other exceptions still propagate.
				checkSyntax(ObjectFactory.decode("") + item.getValue() + GroupItem.decode("")  );
			} catch (IllegalStateException ex) {
				// escrever mensagem de erro
				validRep.add(new ValidationRecord(Level.ERROR, ObjectFactory.decode("") + item.getName() + GroupItem.decode("") + item.getValue() + ObjectFactory.decode("") + ex.getMessage()));
			}
			
	   }		
		
		Set<StochasticalProfileStockParameter> profileStocks = getStochasticalProfileStocks();
		
		
		// Profile stocks get the same per-stock check and error record as plates.
		for (StochasticalProfileStockParameter item : profileStocks) {

			// Verificar syntaxes
			//
			try {
				checkSyntax(GroupItem.decode("")  + item.getValue() +  ObjectFactory.decode("")  );
			} catch (IllegalStateException ex) {
				// escrever mensagem de erro
				validRep.add(new ValidationRecord(Level.ERROR, GroupItem.decode("") + item.getName() + ObjectFactory.decode("") + item.getValue() + GroupItem.decode("") + ex.getMessage()));
			}
	   }	
		
		
		return validRep;
	}
	
	/**
	 * Builds the install command for one stock: its value, possibly rewritten, followed by invoke
	 * with the category and the number.
	 */
	private String buildInvokeExpression (Object expression, String appName, String plateNumber) {
		
		String expString = null;
		
		// A null value or empty text yields null instead of a command.
		if (expression == null ) 
			return null ;
		
		expString = expression.toString();
		
		if (StringHelper.isNullOrEmpty(expString)) 
			return null; 
		
		// When the parsed root has token type 5, every match of the decoded pattern is replaced;
		// replaceAll treats its first argument as a regular expression.
		if (5 == ExprWalkerUtil.getTreeFromExpression(expString).getType()) {
			
			expString = expString.replaceAll(ObjectFactory.decode(""), GroupItem.decode("")) ;
			
		}

		
		return ObjectFactory.decode("") + expString + GroupItem.decode("") + "invoke" + ObjectFactory.decode("") + appName + GroupItem.decode("") + plateNumber +  ObjectFactory.decode("") ;
	}


	public StochasticalPlateStockParameter newPlateStock(String name) {
		StochasticalPlateStockParameter partsPlate =  new StochasticalPlateStockParameter(name);
		partsPlate.setValue (GroupItem.decode(""));
		return partsPlate;
	}

	
	public void setStochasticalProfileStocks(Set<StochasticalProfileStockParameter> stochasticalPartsPolicy) {
		setAttributeValue(STOCHASTICAL_PROFILE_STOCKS, stochasticalPartsPolicy, getDefaultValidationMode());
	}

	// lanca a excepcao sem a declarar
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
		// E is inferred as an unchecked type at each call, so the language lets a checked
		// Throwable escape without a throws clause. The method never returns; callers write throw
		// rethrow(...) only to satisfy flow analysis.
		throw (E) thrown;
	}

}
