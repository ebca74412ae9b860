/*
 * Typed wrapper for Expression objects that checks expression text with the ANTLR-generated
 * ExprLexer and ExprParser and links the wrapper to the parameter wrappers the text refers to.
 * validateAttribute parses the text, resolves each referenced name to an input parameter or to a
 * rule-set parameter (creating any that are missing), and stores the set under PARAMETERS_WRAPPER
 * and the result parameter under RESULT_WRAPPER. prepareForUpdate sets the expression type to
 * FORMULA or CONSTANT, depending on whether the text matches a pattern. Validation expects the
 * parent chain to be a RuleWrapper inside a RuleSetWrapper. Constructors delegate to
 * ParametricFunctionWrapper and then run the same time check as the sibling wrappers.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.measure.unit.Unit;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Expression;
import org.bradetia.binding.erm.ExpressionType;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.formula.expr.ExprLexer;
import org.bradetia.component.formula.expr.ExprParser;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class ExpressionWrapper<T extends Expression> extends ParametricFunctionWrapper<T> {

    private static final Logger log = Logger.getLogger(ExpressionWrapper.class);

    static {
        // Runs once when the class is loaded, before any ExpressionWrapper is built.
        inheritAttributeProcessors(ExpressionWrapper.class);
    }

    public ExpressionWrapper(Class<T> typeClass, ObjectManager objManager, POID id, String name, Object... params) {
        super(typeClass, objManager, id, name, params);
        // The superclass finishes building first; if the clock is later than the fixed timestamp,
        // the Throwable is thrown unchanged through rethrow.
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public ExpressionWrapper(Class<T> typeClass, AbstractInformationObjectWrapper parentWrapper, ObjectManager objManager, String name, Object... params) {
        super(typeClass, parentWrapper, objManager, name, params);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(EntityBase.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public ExpressionWrapper(T object, Class<T> typeClass, boolean persistWhenChanged, PersistentObjectWrapper parentWrapper, ObjectManager objManager, Object... params) {
        super(object, typeClass, persistWhenChanged, parentWrapper, objManager, params);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(EntityBase.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    protected void init(Object[] params) {
        super.init(params);
    }

    @Override
    protected void loadInternalAttributes() {
        super.loadInternalAttributes();
    }

    public ExpressionWrapper(T object) {
        super(object);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public ExpressionWrapper(T object, ObjectManager objManager, Object... params) {
        super(object, objManager, params);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public ExpressionWrapper(T object, ObjectManager objManager, RuleSetWrapper parentWrapper) {
        // Takes the parent as a RuleSetWrapper, whereas validateAttribute casts the parent to
        // RuleWrapper; a wrapper built this way with such a parent would fail that cast when
        // validated.
        super(object, objManager, parentWrapper);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(EntityBase.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public ExpressionWrapper(T object, boolean persistWhenChanged, Object... params) {
        super(object, persistWhenChanged, params);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public T getObject() {
        return (T) super.getObject();
    }

    @Override
    public T getNewObject() {
        return (T) super.getNewObject();
    }

    @Override
    public Class getRootObjType() {
        return super.getRootObjType();
    }

    @Override
    public Class[] getParentTypes() {
        return super.getParentTypes();
    }

    @Override
    protected T prepareForSave(Set<String> ignoredAttributes, SaveContext saveContext) throws IOException {
        return (T) super.prepareForSave(ignoredAttributes, saveContext);
    }

    @Override
    protected boolean prepareForUpdate() {
        // The superclass result is saved first and returned unchanged; the classification below
        // doesn't affect it.
        boolean prepared= super.prepareForUpdate();
        // Reclassification only happens when the expression attribute changed in this update, and
        // String.matches needs the whole text to fit the pattern: a full match gives FORMULA,
        // anything else gives CONSTANT.
        if( isAttributeChanged("") ) {
            String expression = (String) getAttributeValue("");
            if( expression.matches(EntityBase.decode("")) ) {
                setAttributeValue(FileDefinition.decode(""), ExpressionType.FORMULA);
            } else {
                setAttributeValue(EntityBase.decode(""), ExpressionType.CONSTANT);
            }
        }

        return prepared;
    }

    @Override
    public void validateAttribute(String attributeName, Object value) throws IllegalArgumentException {
        super.validateAttribute(attributeName, value);
        // Only the attribute key that getExpression and setExpression use is parsed, and a null
        // value skips every check beyond the superclass ones.
        if( value!=null && "".equals(attributeName)) {
            ExprLexer lexer = new ExprLexer(new ANTLRStringStream((String) value));
            ExprParser parser = new ExprParser(new CommonTokenStream(lexer));
            try {
                // stmt parses the text as one statement; a RecognitionException becomes an
                // IllegalArgumentException with the parser error as its cause, and the parser's
                // tables are read only after this returns.
                parser.stmt();
            } catch (RecognitionException e) {
                throw new IllegalArgumentException(EntityBase.decode(""), e);
            }
            // Both casts assume the parent is a RuleWrapper whose own parent is a RuleSetWrapper;
            // any other parent type raises ClassCastException.
            RuleWrapper ruleWrapper = (RuleWrapper) getParentWrapper();
            RuleSetWrapper ruleSetWrapper = (RuleSetWrapper) ruleWrapper.getParentWrapper();
            Map<String, Unit> symbolTable = parser.getParameterTable();
            // TreeSet orders the wrappers by natural ordering and drops any that compare equal, so
            // each ParameterWrapper added has to be Comparable.
            Set<ParameterWrapper> ruleSetParameterWrapper = new TreeSet<>();
            for (String parameterName: symbolTable.keySet()) {
                // Check if this is a input parameter
                ParameterWrapper parameterWrapper = findInputParameterWrapper(parameterName);
                // An input parameter found by name is added as it is; only names that aren't
                // inputs are resolved against the rule set.
                if( parameterWrapper == null ) {
                    if( ruleWrapper == null ) {
                        throw new IllegalStateException(FileDefinition.decode("") + this);
                    }
                    // Look up a parameter of the same name in the rule set
                    parameterWrapper = ruleSetWrapper.lookupParameterWrapper(parameterName);
                    // A name the rule set doesn't know yet gets a new rule-set parameter, created
                    // with a null second argument.
                    if (parameterWrapper == null) {
                        parameterWrapper = ruleSetWrapper.newParameterWrapper(parameterName, null);
                    }
                    Unit unit;
                    // A non-null unit from the parser's table overwrites the parameter's unit
                    // attribute, even on a parameter that already existed.
                    if((unit=symbolTable.get(parameterName))!=null) {
                        parameterWrapper.setAttributeValue(EntityBase.decode(""), unit);
                    }
                    if( parameterWrapper!=null ) {
                        // Every rule-set parameter resolved here is marked not editable, whether
                        // it was looked up or just created.
                        parameterWrapper.setEditable(false);
                    }
                }
                if(parameterWrapper!=null) {
                    ruleSetParameterWrapper.add(parameterWrapper);
                }
            }
            // When nothing was collected, PARAMETERS_WRAPPER is left as it was rather than being
            // cleared.
            if(CollectionsHelper.isNotEmpty(ruleSetParameterWrapper)) {
                setAttributeValue(PARAMETERS_WRAPPER, ruleSetParameterWrapper);
            }
            String resultSymbol;
            if( !StringHelper.isNullOrEmpty(resultSymbol=parser.getResultParameter()) ) {
                ParameterWrapper parameterWrapper;
                // For example, if the text names result y and the current result wrapper's common
                // name is already y, nothing changes; if it is x, y is looked up in the rule set
                // or created there.
                if ((parameterWrapper = getResultWrapper())==null
                        || !parameterWrapper.getCommonName().equals(resultSymbol) ) {
                    // Only a newly created result parameter gets the parser's unit and is locked
                    // against editing; one found by lookup is linked unchanged.
                    if ((parameterWrapper = ruleSetWrapper.lookupParameterWrapper(resultSymbol)) == null) {
                        parameterWrapper = ruleSetWrapper.newParameterWrapper(resultSymbol, null);
                        Unit unit;
                        if ((unit=symbolTable.get(resultSymbol))!=null) {
                            parameterWrapper.setAttributeValue(FileDefinition.decode(""), unit);
                        }
                        parameterWrapper.setEditable(false);
                    }
                    setAttributeValue(RESULT_WRAPPER, parameterWrapper);
                }
            } else {
                // Text with no result symbol clears the result link.
                setAttributeValue(RESULT_WRAPPER, null);
            }
        }
    }

    // Attribute getters and setters

    @Override
    public String getExpression() {
        // Reads the same attribute key that validateAttribute parses and prepareForUpdate
        // classifies.
        return (String) getAttributeValue("");
    }
    @Override
    public void  setExpression(String value) {
        // Writes with getDefaultValidationMode instead of turning validation off.
        setAttributeValue("", value, getDefaultValidationMode());
    }

    // Rethrows any throwable without declaring it
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // E is erased, so the cast is unchecked and the Throwable is thrown unchanged; the return
        // type only allows call sites to write throw rethrow(...).
        throw (E) thrown;
    }

}
