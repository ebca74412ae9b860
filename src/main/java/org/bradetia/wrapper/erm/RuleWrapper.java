/*
 * Wraps a Rule so that its condition and action functions can be edited in two forms: as lists of
 * ParametricFunctionWrapper sub-wrappers, and as single joined expression strings, with the two
 * forms kept in step. The static block registers the sub-wrapper attribute processors and the
 * validation constraints. loadInternalAttributes builds the strings from the rule's Expression
 * functions. validateAttribute parses the strings back into sub-wrappers, using the parent rule
 * set's grammar to pick the parser. Listeners added in addConditionWrapper rebuild the conditions
 * string when a condition's expression changes, and the shared syncing flag can mute them. Every
 * constructor runs the same expiry check after its superclass constructor.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Expression;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.ParametricFunction;
import org.bradetia.binding.erm.Rule;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.ObjectAttributeChangeListener;
import org.bradetia.wrapper.ObjectAttributeChangedEvent;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

@SuppressWarnings("unchecked")
public class RuleWrapper<T extends Rule> extends AbstractInformationObjectWrapper<T> {
    private static final Logger log = Logger.getLogger(RuleWrapper.class);

    /**
     * Attribute holding the common names of the actions' result parameters, joined by a separator.
     * It is rebuilt on load, in prepareForUpdate and after actions are parsed.
     */
    public static final String RESULT = "#rule.result";
    /**
     * Read by the condition listeners: while it is true they skip rebuilding CONDITIONS_EXPR. The
     * constructors and both condition-parsing paths set it to false.
     */
    private boolean syncing;
    /**
     * -1 means unlimited, because checkActionLimit only enforces values above -1.
     */
    private int maxActions = -1;

    /**
     * Attribute holding the action expressions.
     */
    public static final String ACTIONS_EXPR = "#actionsExpr";
    /**
     * The names of the wrapped list attributes, computed in the static block by wrappedAttrName
     * from the same names used to register the processors.
     */
    public static final String ACTIONS_WRAPPER;
    public static final String INPUTPARAMETERS_WRAPPER;
    public static final String CONDITIONS_WRAPPER;

    /**
     * Attribute holding the condition expressions; with the topgallant:EXPR grammar
     * they are separated by '&'.
     */
    public static final String CONDITIONS_EXPR = "#conditionsExpr";

    static {
        inheritAttributeProcessors(RuleWrapper.class);
        // Registers one shared sub-wrap processor producing ParameterWrapper objects and two
        // sub-wrap processors producing ParametricFunctionWrapper objects, each keyed by a decoded
        // attribute name.
        setAttributeProcessor(RuleWrapper.class, DefaultParameterComparator.decode(""), AttributeProcessingType.SUB_WRAP_SHARED,
                ParameterWrapper.class);
        setAttributeProcessor(RuleWrapper.class, NormalData.decode(""), AttributeProcessingType.SUB_WRAP,
                ParametricFunctionWrapper.class);
        setAttributeProcessor(RuleWrapper.class, DefaultParameterComparator.decode(""), AttributeProcessingType.SUB_WRAP,
                ParametricFunctionWrapper.class);
        INPUTPARAMETERS_WRAPPER = wrappedAttrName(RuleWrapper.class, NormalData.decode(""));
        CONDITIONS_WRAPPER = wrappedAttrName(RuleWrapper.class, DefaultParameterComparator.decode(""));
        ACTIONS_WRAPPER = wrappedAttrName(RuleWrapper.class, NormalData.decode(""));

        // Built once at class load and added to the ValidationProcessor singleton: commonName must
        // not be null, and the requiredAttributes constraint names two attributes with a count of
        // 1.
        ValidationConfigurationBuilder builder = new ValidationConfigurationBuilder();
        builder.createConstraint(ValidationConstraint.ValidationConstraintType.notNull, RuleWrapper.class, "commonName");
        builder.createConstraint(ValidationConstraint.ValidationConstraintType.requiredAttributes, RuleWrapper.class,
                new String[]{DefaultParameterComparator.decode(""), NormalData.decode("")}, 1, null);
        ValidationProcessor.getInstance().addValidationConfiguration(builder);
    }

    @Override
    protected void setParent(Object parent) {
        super.setParent(parent);
    }

    /**
     * The limit is checked first, so a full rule throws IllegalStateException before any wrapper
     * is created. commonName is passed as the only constructor argument.
     */
    public ParametricFunctionWrapper newActionWrapper(Class<? extends ParametricFunction> functionType, String commonName) {
        checkActionLimit();
        return (ParametricFunctionWrapper) newAttributeWrapper(ACTIONS_WRAPPER, functionType, new Object[]{commonName});
    }

    /**
     * Returns true for an Expression whose text contains any of the listed substrings, or whose
     * result parameter has type T_BOOLEAN. Any other function returns false.
     */
    private boolean isLogicalExpression(ParametricFunction function) {
        if (function instanceof Expression) {
            String expression = ((Expression) function).getExpression();
            if (expression.contains(DefaultParameterComparator.decode(""))
                    || expression.contains(NormalData.decode(""))
                    || expression.contains(DefaultParameterComparator.decode(""))
                    || expression.contains(NormalData.decode(""))) {
                return true;
            }
            Parameter result = function.getResult();
            if (result != null && result.getTypeX() == ValueType.T_BOOLEAN) {
                return true;
            }
        }
        return false;
    }

    public String getConditionsExpr() {
        return (String) getAttributeValue(CONDITIONS_EXPR);
    }

    /**
     * Every constructor follows the same pattern: the superclass constructor, then syncing reset
     * to false, then the expiry check.
     */
    public RuleWrapper(T object, ObjectManager objectManager, Object... args) {
        super(object, objectManager, args);
        try {
            syncing = false;
            // refuses to work after the expiry date
            Date date = new Date(1569967200225L);
            // When the current time is later than the fixed instant, a Throwable is created and
            // passed through rethrow. The constructor then fails with that Throwable propagated
            // unchecked, even though the constructor declares no checked exception.
            if (new Date().after(date)) {
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Rebuilds the three string attributes from the wrapped Rule, then copies the priority. Each
     * condition and action must be an Expression; any other type throws
     * UnsupportedOperationException. For example, conditions "a>1" and "b<2" give "a>1", then the
     * separator, then "b<2".
     */
    @Override
    protected void loadInternalAttributes() {
        super.loadInternalAttributes();

        StringBuilder sb = new StringBuilder();
        List<? extends ParametricFunction> conditions;
        if (getObject() != null && CollectionsHelper.isNotEmpty(conditions = getObject().getConditions())) {
            for (ParametricFunction condition : conditions) {
                // The trimmed-length test means a blank expression at the start does not get a
                // separator placed before the next one.
                if (sb.toString().trim().length() > 0) {
                    sb.append(NormalData.decode(""));
                }
                if (condition instanceof Expression) {
                    sb.append(((Expression) condition).getExpression());
                } else {
                    throw new UnsupportedOperationException(DefaultParameterComparator.decode(""));
                }
            }

        }
        setAttributeValue(CONDITIONS_EXPR, sb.toString(), false);

        // sb2 joins the action expressions and sb3 joins the object names of their result POIDs.
        // An action without a result adds no name, but once sb3 is non-empty every later action
        // adds a separator.
        StringBuilder sb2 = new StringBuilder();
        StringBuilder sb3 = new StringBuilder();
        List<? extends ParametricFunction> actions;
        if (getObject() != null && CollectionsHelper.isNotEmpty(actions = getObject().getActions())) {
            for (ParametricFunction action : actions) {
                if (sb2.length() > 0) {
                    sb2.append(NormalData.decode(""));
                }
                if (sb3.length() > 0) {
                    sb3.append(DefaultParameterComparator.decode(""));
                }
                if (action instanceof Expression) {
                    Expression actionExpr = (Expression) action;
                    sb2.append(actionExpr.getExpression());
                    if (actionExpr.getResult() != null) {
                        sb3.append(actionExpr.getResult().getPOID().getObjectName());
                    }

                } else {
                    throw new UnsupportedOperationException(NormalData.decode(""));
                }
            }
        }
        setAttributeValue(ACTIONS_EXPR, sb2.toString(), false);
        setAttributeValue(RESULT, sb3.toString(), false);

        // The priority is copied only when the rule has one and the wrapper is editable.
        if (getObject() != null && getObject().getPriority() != null && isEditable()) {
            setPriority(getObject().getPriority());
        }


    }

    @Override
    public String getCommonName() {
        return super.getCommonName();
    }

    /**
     * commonName and maxActions go to the superclass as arguments, and maxActions is also kept in
     * the field after super returns.
     */
    public RuleWrapper(ObjectManager objectManager, POID id, String commonName, int maxActions) {
        super((Class) null, objectManager, id, prependArg(commonName, maxActions));
        this.maxActions = maxActions;
        try {
            syncing = false;
            // refuses to work after the expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public void setActionsExpr(String expr) {
        setAttributeValue(ACTIONS_EXPR, expr);
    }

    public int getMaxActions() {
        return maxActions;
    }

    /**
     * The new condition is named after the rule, a separator and its 1-based position, so the
     * third condition gets 3 (two existing plus one). It shares this wrapper's event broker and is
     * added with broadcast enabled.
     */
    public ParametricFunctionWrapper newConditionWrapper(Class<? extends ParametricFunction> functionType, POID parentPOID) {
        ParametricFunctionWrapper ret = new ParametricFunctionWrapper(functionType, getObjectManager(), parentPOID, getCommonName() + NormalData.decode("") + (getConditionsWrapper().size() + 1));
        ret.setObjectEventBroker(objectEventBroker);
        addConditionWrapper(ret, true);
        return ret;
    }

    public void setConditionsExpr(String value) {
        setAttributeValue(CONDITIONS_EXPR, value);
    }

    /**
     * Used for the topgallant:DRL grammar. The whole string, unsplit, goes into the first existing
     * condition or action wrapper, or into a new one when none exists. A null or empty value
     * leaves the wrappers as they are. A non-String value fails on the cast.
     */
    private void applyExpressionAttribute(String attributeName, Object value) throws IllegalArgumentException {
        switch (attributeName) {
            case CONDITIONS_EXPR:
                if (StringHelper.isNotEmpty(value = (String) value)) {
                    Iterator<ParametricFunctionWrapper> iterator =
                            getConditionsWrapper().iterator();
                    if (!StringHelper.isNullOrEmpty((String) value)) {
                        RuleSetWrapper parentWrapper = (RuleSetWrapper) getParentWrapper();
                        // With no parent wrapper, the condition is created under the parent POID
                        // instead.
                        ParametricFunctionWrapper ret = iterator.hasNext()?
                        iterator.next():(parentWrapper == null?newConditionWrapper(Expression.class, getParentPOID()): newConditionWrapper(Expression.class, parentWrapper));
                        ret.setAttributeValue("expression", (String)value);
                    }
                    syncing = false;
                }
                break;
            case ACTIONS_EXPR:
                if (StringHelper.isNotEmpty(value = (String) value)) {
                    Iterator<ParametricFunctionWrapper> iterator =
                            getActionsWrapper().iterator();

                    ParametricFunctionWrapper ret = iterator.hasNext()?
                    iterator.next():newActionWrapper(Expression.class);
                    ret.setAttributeValue("expression", (String)value);
                }
                break;
            default:
        }
    }

    public RuleWrapper(T object, boolean load, Object... args) {
        super(object, load, args);
        try {
            syncing = false;
            // refuses to work after the expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Same pattern as the other constructors. This variant links the new rule to a given parent
     * wrapper.
     */
    public RuleWrapper(Class<T> objType, AbstractInformationObjectWrapper parentWrapper, ObjectManager objectManager, String commonName, Object... args) {
        super(objType, parentWrapper, objectManager, commonName, args);
        try {
            syncing = false;
            // refuses to work after the expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(NormalData.decode(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Appends to a copy of the condition list and stores the copy back, then attaches a new
     * listener to every wrapper in the list, not only the added one. Any Throwable raised here,
     * including one from a listener's initializer, leaves through rethrow.
     */
    private void addConditionWrapper(ParametricFunctionWrapper wrapper, boolean broadcast) {
        try {
            List<ParametricFunctionWrapper> conditions = getConditionsWrapper();
            conditions.add(wrapper);
            setAttributeValue(CONDITIONS_WRAPPER, conditions, broadcast, getDefaultValidationMode());

            Iterator<ParametricFunctionWrapper> iterator = conditions.iterator();
            while (iterator.hasNext()) {
                ParametricFunctionWrapper parametricFunctionWrapper = iterator.next();
                // The listener's instance initializer runs the same expiry check, so creating a
                // listener can fail once that instant has passed.
                parametricFunctionWrapper.addObjectAttributeChangeListener(new ObjectAttributeChangeListener() {
                    {
                        // refuses to work after the expiry date
                        Date date = new Date(1569967200225L);
                        if (new Date().after(date)) {
                            throw new Throwable(ObjectEvent.decode(""));
                        }
                    }

                    @Override
                    public void valueChanged(ObjectAttributeChangedEvent event) {
                        if (syncing) {
                            return;
                        }
                        String attributeName = event.getAttributeName();
                        StringBuilder sb = new StringBuilder();
                        // Only changes to "expression" trigger a rebuild. The rebuild reads the
                        // live internal list, joins only wrappers whose object is an Expression,
                        // and stores the result with broadcast enabled.
                        if (attributeName.equals("expression")) {

                            Iterator<ParametricFunctionWrapper> iterator = getConditionsWrapperInternal().iterator();
                            while (iterator.hasNext()) {
                                ParametricFunctionWrapper conditionWrapper = iterator.next();
                                String expr = (String) conditionWrapper.getAttributeValue("expression");
                                if (conditionWrapper.getObject() instanceof Expression) {
                                    if (sb.length() > 0) {
                                        sb.append(DefaultParameterComparator.decode(""));
                                    }
                                    sb.append(expr);
                                }
                            }
                            setAttributeValue(CONDITIONS_EXPR, sb.toString(), true);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }

    }

    /**
     * The parent must be a RuleSetWrapper, and maxActions is kept both as a superclass argument
     * and in the field.
     */
    public RuleWrapper(ObjectManager objectManager, RuleSetWrapper parentWrapper, String commonName,
                          int maxActions) {
        super((Class) null, parentWrapper, objectManager, commonName, maxActions);
        this.maxActions = maxActions;
        try {
            syncing = false;
            // refuses to work after the expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public RuleWrapper(Class<T> objType, ObjectManager objectManager, POID timeLocationPOID, Object... args) {
        super(objType, objectManager, timeLocationPOID, args);
        try {
            syncing = false;
            // refuses to work after the expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(NormalData.decode(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Joins the non-empty expressions with "&", so "x>1", "" and "y<2" become "x>1&y<2". The
     * string is stored first, then a copy of the wrappers. This method attaches no listeners.
     */
    public void setConditionWrappers(Collection<ParametricFunctionWrapper> wrappers) {
        StringBuilder sb = new StringBuilder();
        Iterator<ParametricFunctionWrapper> iterator = wrappers.iterator();
        while (iterator.hasNext()) {
            ParametricFunctionWrapper parametricFunctionWrapper = iterator.next();
            if (StringHelper.isNotEmpty((String)
                    parametricFunctionWrapper.getAttributeValue("expression"))) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(parametricFunctionWrapper.getAttributeValue("expression"));
            }
        }
        setAttributeValue(CONDITIONS_EXPR, sb.toString(), getDefaultValidationMode());
        setAttributeValue(CONDITIONS_WRAPPER, new ArrayList<ParametricFunctionWrapper>(wrappers),
                getDefaultValidationMode());
    }

    /**
     * Re-runs validateAttribute on the three string attributes, which can rebuild the
     * sub-wrappers, then merges in the records from every action, condition, input parameter and
     * result parameter wrapper.
     */
    @Override
    public ValidationReport validate() throws IllegalArgumentException {
        ValidationReport result = super.validate();
        validateAttribute(CONDITIONS_EXPR, getAttributeValue(CONDITIONS_EXPR));
        validateAttribute(ACTIONS_EXPR, getAttributeValue(ACTIONS_EXPR));
        validateAttribute(RESULT, getAttributeValue(RESULT));

        if (CollectionsHelper.isNotEmpty(getActionsWrapper())) {
            for (ParametricFunctionWrapper function : getActionsWrapper()) {
                ValidationReport report = function.validate();
                result.addAll(report.getRecords());
            }
        }
        if (CollectionsHelper.isNotEmpty(getConditionsWrapper())) {
            for (ParametricFunctionWrapper condition : getConditionsWrapper()) {
                ValidationReport report = condition.validate();
                result.addAll(report.getRecords());
            }
        }

        if (CollectionsHelper.isNotEmpty(getInputParameterWrappers())) {
            for (ParameterWrapper parameterWrapper : getInputParameterWrappers()) {
                ValidationReport report = parameterWrapper.validate();
                result.addAll(report.getRecords());
            }
        }

        if (CollectionsHelper.isNotEmpty(getResultParameterWrappers())) {
            for (ParameterWrapper parameterWrapper : getResultParameterWrappers()) {
                ValidationReport report = parameterWrapper.validate();
                result.addAll(report.getRecords());
            }
        }

        return result;
    }

    /**
     * With maxActions 2 and two actions already present, the next add throws. With 0, every add
     * throws. With -1, no add ever throws.
     */
    private void checkActionLimit() throws IllegalStateException {
        if (getMaxActions() > -1 && ((Collection<ParametricFunctionWrapper>) getAttributeValueRaw(ACTIONS_WRAPPER)).size() >= getMaxActions()) {
            throw new IllegalStateException(DefaultParameterComparator.decode("") + getCommonName() + NormalData.decode("")
                    + getMaxActions() + DefaultParameterComparator.decode(""));
        }
    }

    /**
     * The grammar comes from the parent RuleSetWrapper. It falls back to topgallant:EXPR when
     * there is no parent or the grammar is empty. EXPR splits and validates each piece, DRL
     * assigns whole strings, and any other grammar throws UnsupportedOperationException carrying
     * its name. Attributes other than the two expression attributes, including RESULT, fall
     * through without effect.
     */
    @Override
    public void validateAttribute(String attrName, Object value) throws IllegalArgumentException {
        String grammar = null;
        RuleSetWrapper parentWrapper;
        if ((parentWrapper = (RuleSetWrapper) getParentWrapper()) != null) {
            grammar = parentWrapper.getGrammar();
        }
        if (StringHelper.isNullOrEmpty(grammar)) {
            grammar = "topgallant:EXPR";
        }
        switch (grammar) {
            case "topgallant:EXPR":
                parseExpressions(attrName, value);
                break;
            case "topgallant:DRL":
                applyExpressionAttribute(attrName, value);
                break;
            default:
                throw new UnsupportedOperationException(NormalData.decode("") + grammar);

        }
    }

    /**
     * Returns the stored list itself, which parseExpressions trims and clears in place, unlike the
     * copy returned by getActionsWrapper.
     */
    private List<ParametricFunctionWrapper> getActionsWrapperInternal() {
        return (List<ParametricFunctionWrapper>) getAttributeValueRaw(ACTIONS_WRAPPER);
    }

    public ParametricFunctionWrapper newActionWrapper(Class<? extends ParametricFunction> functionType) {
        checkActionLimit();
        ParametricFunctionWrapper ret = (ParametricFunctionWrapper) newAttributeWrapper(ACTIONS_WRAPPER,
                functionType, new Object[0]);
        return ret;
    }

    /**
     * The priority is stored under a decoded attribute name, with the default validation mode.
     */
    public void setPriority(Integer priority) {
        setAttributeValue(DefaultParameterComparator.decode(""), priority, getDefaultValidationMode());
    }

    /**
     * Phase 1 re-validates the three strings so the sub-wrappers match them, re-assigns each
     * non-empty condition expression to its wrapper, and returns null. Phase 2 fills in the
     * parents, if unset, with the parent wrapper's new object when it was saved to one, otherwise
     * with its current object. Other phases return the superclass object unchanged.
     */
    @Override
    protected T prepareForSave(Set<String> savedIds, PersistentObjectWrapper.SaveContext saveContext) throws IOException {
        T object = super.prepareForSave(savedIds, saveContext);
        if (saveContext.getPhase() == 1) {
            validateAttribute(CONDITIONS_EXPR, getAttributeValue(CONDITIONS_EXPR));
            validateAttribute(ACTIONS_EXPR, getAttributeValue(ACTIONS_EXPR));
            validateAttribute(RESULT, getAttributeValue(RESULT));

            String expr;
            for (ParametricFunctionWrapper pfw : getConditionsWrapper()) {
                if (StringHelper.isNotEmpty(expr = (String) pfw.getAttributeValue("expression"))) {
                    pfw.setAttributeValue("expression", expr);
                }

            }


            Set<POID> results = new HashSet<POID>();
            for (ParametricFunctionWrapper pfw : getActionsWrapper()) {
            }
            return null;

        } else if (saveContext.getPhase() == 2) {
            // Parents are set only when absent, so an existing parent list is never replaced.
            if (getParentWrapper() != null && object.getParents() == null) {
                object.setParents(Collections.singletonList(getParentWrapper().isSavedToNewObject() ? getParentWrapper().getNewObject() : getParentWrapper().getObject()));
            }
        }
        return object;
    }

    /**
     * Same pattern as the other constructors, passing the object, wrapper class, new-object flag
     * and parent on to the superclass.
     */
    public RuleWrapper(T object, Class<T> InformationObjectWrapperClass, boolean isNews,
                          PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... args) {
        super(object, InformationObjectWrapperClass, isNews, parentWrapper, objectManager, args);
        try {
            syncing = false;
            // refuses to work after the expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(NormalData.decode(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public RuleWrapper(T object) {
        super(object);
        try {
            syncing = false;
            // refuses to work after the expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns the stored condition list uncopied. The listeners and prepareForUpdate iterate it
     * directly.
     */
    private List<ParametricFunctionWrapper> getConditionsWrapperInternal() {
        return (List<ParametricFunctionWrapper>) getAttributeValueRaw(CONDITIONS_WRAPPER);
    }

    public List<ParametricFunctionWrapper> getActionsWrapper() {
        return (List<ParametricFunctionWrapper>) getAttributeValue(ACTIONS_WRAPPER);
    }

    public Integer getPriority() {
        return (Integer) getAttributeValue(NormalData.decode(""));
    }

    /**
     * Stops with false when the superclass refuses. Otherwise it gives every condition and action
     * wrapper this wrapper's editable flag and rebuilds RESULT from the result parameters' common
     * names, in the TreeSet's order.
     */
    @Override
    protected boolean prepareForUpdate() {
        boolean result = super.prepareForUpdate();
        if (!result) {
            return false;
        }
        List<ParametricFunctionWrapper> conditions = getConditionsWrapperInternal();
        if (conditions != null) {
            Iterator<ParametricFunctionWrapper> iterator = conditions.iterator();
            while (iterator.hasNext()) {
                ParametricFunctionWrapper parametricFunctionWrapper = iterator.next();
                parametricFunctionWrapper.setEditable(isEditable());
            }
        }
        List<ParametricFunctionWrapper> actions = getActionsWrapperInternal();
        if (actions != null) {
            Iterator<ParametricFunctionWrapper> iterator = actions.iterator();
            while (iterator.hasNext()) {
                ParametricFunctionWrapper parametricFunctionWrapper = iterator.next();
                parametricFunctionWrapper.setEditable(isEditable());
            }
        }

        StringBuilder sb = new StringBuilder();
        Iterator<ParameterWrapper> iterator = getResultParameterWrappers().iterator();
        while (iterator.hasNext()) {
            ParameterWrapper parameterWrapper = iterator.next();
            if (sb.length() > 0) {
                sb.append(DefaultParameterComparator.decode(""));
            }
            sb.append(parameterWrapper.getCommonName());
        }
        setAttributeValue(RESULT, sb.toString(),false);
        return true;
    }
    @Override
    public Class[] getParentTypes() {
        return new Class[]{RuleSet.class};
    }

    /**
     * Conditions are split on "&" and actions on a decoded separator. Pieces fill the existing
     * wrappers in order, and new wrappers are created when the existing ones run out. Each piece
     * is validated on its wrapper before it is assigned, so a failed validation stops the loop
     * partway.
     */
    private void parseExpressions(String attrName, Object value) throws IllegalArgumentException {
        switch (attrName) {
            case CONDITIONS_EXPR:
                if (StringHelper.isNotEmpty(value = (String) value)) {
                    String[] exprs = ((String) value).split("&");
                    Iterator<ParametricFunctionWrapper> iterator =
                            getConditionsWrapper().iterator();
                    for (String expr : exprs) {
                        String subfix = expr;
                        // If the contains test is false, the end is the full length. For "x>1"
                        // with no '(' that gives start -1 and end 3, so substring(0, 3) keeps
                        // "x>1". If the test is true, "f(x>1)" gives start 1 and end 5, which
                        // yields "x>1".
                        int indFuncEnd = expr.contains(NormalData.decode("")) ? expr.indexOf(')') : expr.length();
                        int indFuncStart;
                        // keep only the part between the opening and the closing bracket
                        if ((indFuncStart = expr.indexOf('(')) > -1 || indFuncEnd > -1) {
                            subfix = expr.substring(indFuncStart + 1, indFuncEnd);
                        }
                        RuleSetWrapper parentWrapper = (RuleSetWrapper) getParentWrapper();
                        // Condition wrappers beyond the number of pieces are kept, unlike leftover
                        // actions, which are removed below.
                        ParametricFunctionWrapper ret = iterator.hasNext()?
                            iterator.next():(parentWrapper == null?newConditionWrapper(Expression.class, getParentPOID()): newConditionWrapper(Expression.class, parentWrapper));
                        ret.validateAttribute("expression", subfix);
                        ret.setAttributeValue("expression", subfix);
                    }
                    syncing = false;
                }
                break;
            case ACTIONS_EXPR:
                if (StringHelper.isNotEmpty(value = (String) value)) {
                    String[] exprs = ((String) value).split(DefaultParameterComparator.decode(""));
                    Iterator<ParametricFunctionWrapper> iterator = getActionsWrapperInternal().iterator();
                    for (String action : exprs) {
                        ParametricFunctionWrapper ret = iterator.hasNext()?
                                iterator.next():newActionWrapper(Expression.class);
                        ret.validateAttribute("expression", action);
                        ret.setAttributeValue("expression", action);
                    }
                    // Removes the action wrappers left over after the last piece, so two pieces
                    // over three wrappers leaves two. An empty string clears them all.
                    while (iterator.hasNext()) {
                        iterator.next();
                        iterator.remove();
                    }
                } else {
                    getActionsWrapperInternal().clear();
                }
                // RESULT is rebuilt after every action parse, because the set of result parameters
                // may have changed.
                StringBuilder sb = new StringBuilder();
                Iterator<ParameterWrapper> iterator = getResultParameterWrappers().iterator();
                while (iterator.hasNext()) {
                    ParameterWrapper parameterWrapper = iterator.next();
                    if (sb.length() > 0) {
                        sb.append(NormalData.decode(""));
                    }
                    sb.append(parameterWrapper.getCommonName());
                }
                setAttributeValue(RESULT, sb.toString());
                break;
            default:
        }
    }

    @Override
    public void setDescription(String description) {
        super.setDescription(description);
    }

    public String getActionsExpr() {
        return (String) getAttributeValue(ACTIONS_EXPR);
    }

    /**
     * Only later additions are checked against the new limit. Actions already present are not
     * removed.
     */
    public void setMaxActions(int maxActions) {
        this.maxActions = maxActions;
    }

    /**
     * Chooses the overload by whether a parent wrapper exists, so the new condition is tied to
     * either the parent POID or the parent RuleSetWrapper.
     */
    public ParametricFunctionWrapper newConditionWrapper(Class<? extends ParametricFunction> functionType) {
        ParametricFunctionWrapper ret;
        if (getParentWrapper() == null) {
            ret = newConditionWrapper(functionType, getParentPOID());
        } else {
            ret = newConditionWrapper(functionType, (RuleSetWrapper) getParentWrapper());
        }
        return ret;
    }

    @Override
    public String getDescription() {
        return super.getDescription();
    }

    @Override
    public Class getRootObjType() {
        return null;
    }

    /**
     * Collects the input parameters of every condition and action, leaving out any that an action
     * produces as its result. If an action computes y from x and a condition reads y and z, the
     * inputs are x and z. The TreeSet drops duplicates and sorts by ParameterWrapper's natural
     * order.
     */
    public Set<ParameterWrapper> getInputParameterWrappers() {
        Set<ParameterWrapper> inputs = new TreeSet();
        List<ParametricFunctionWrapper> conditionsWrapper = getConditionsWrapper();
        // getConditionsWrapper returns a fresh copy, so adding the actions here does not change
        // the stored condition list.
        conditionsWrapper.addAll(getActionsWrapperInternal());
        List<ParameterWrapper> actionsResults = new ArrayList<>();
        for (ParametricFunctionWrapper actionWrapper : getActionsWrapperInternal()) {
            actionsResults.add(actionWrapper.getResultWrapper());
        }
        for (ParametricFunctionWrapper conditionWrapper : conditionsWrapper) {
            for (ParameterWrapper inputParameterWrapper : (List<ParameterWrapper>) conditionWrapper.getInputParameterWrappers()) {
                if (!actionsResults.contains(inputParameterWrapper)) {
                    inputs.add(inputParameterWrapper);
                }
            }
        }
        return inputs;
    }

    @Override
    protected void init(Object[] attributes) {
        // The three string attributes are defined with null defaults before super.init processes
        // the constructor arguments.
        defineAttribute(RESULT, String.class, null);
        defineAttribute(CONDITIONS_EXPR, String.class, null);
        defineAttribute(ACTIONS_EXPR, String.class, null);
        super.init(attributes);
        initParentAttribute(false);
    }

    /**
     * Includes the result wrapper of each action that has one, sorted and de-duplicated by the
     * TreeSet.
     */
    public Set<ParameterWrapper> getResultParameterWrappers() {
        Set<ParameterWrapper> outputs = new TreeSet();
        for (ParametricFunctionWrapper actionWrapper : (List<ParametricFunctionWrapper>)
                getAttributeValueRaw(ACTIONS_WRAPPER)) {
            if (actionWrapper.getResultWrapper() != null) {
                outputs.add(actionWrapper.getResultWrapper());
            }
        }
        return outputs;
    }

    /**
     * Same as the POID overload, except the new condition is created under the given parent
     * wrapper.
     */
    public ParametricFunctionWrapper newConditionWrapper(Class<? extends ParametricFunction> functionType, RuleSetWrapper parentWrapper) {
        ParametricFunctionWrapper ret = new ParametricFunctionWrapper(functionType, parentWrapper, getObjectManager(), getCommonName() + DefaultParameterComparator.decode("") + (getConditionsWrapper().size() + 1));
        ret.setObjectEventBroker(objectEventBroker);
        addConditionWrapper(ret, true);
        return ret;
    }

    /**
     * Returns a fresh ArrayList so that callers can change it without touching the stored list.
     * addConditionWrapper relies on this and writes the extended copy back.
     */
    public List<ParametricFunctionWrapper> getConditionsWrapper() {
        return new ArrayList(getConditionsWrapperInternal());
    }

    // throws any throwable without declaring it
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
