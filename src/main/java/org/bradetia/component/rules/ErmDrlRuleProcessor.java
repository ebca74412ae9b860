/*
 * Turns a RuleSet into a Drools knowledge base. For each parameter table it writes, compiles with
 * javac and loads a row class into org.bradetia.proxy, then emits DRL text (package, imports,
 * function imports, globals and one rule per selected Rule) and passes it to
 * RuleProcessor.buildKnowledgeBase. The generated classes are loaded through the nested
 * ProxyClassLoader, which is kept in a static field and installed as the thread's context class
 * loader. insertParameterTableRowProxies later fills instances of these classes from table rows
 * and inserts them as facts, and execute restores the parent loader and clears the field. The
 * static helpers error, warn, info, getParam and stringToInt are imported into the DRL as
 * functions, so rule text calls them directly; error also records its target in static collections
 * shared by every instance.
 */
package org.bradetia.component.rules;

import com.sun.tools.javac.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.lang.model.SourceVersion;

import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Expression;
import org.bradetia.binding.erm.ExpressionType;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.NestedKeyValue;
import org.bradetia.binding.erm.ParameterTable;
import org.bradetia.binding.erm.ParametricFunction;
import org.bradetia.binding.erm.Rule;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.component.toolbox.ToolBoxHandler;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.util.IndentingStringBuilder;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.io.TgFile;
import org.bradetia.wrapper.erm.toolbox.BoundaryToolBox;
import org.bradetia.wrapper.erm.toolbox.ErmObjectToolBox;
import org.bradetia.wrapper.erm.toolbox.FeatureToolBox;
import org.bradetia.wrapper.erm.toolbox.HullDesignStructureNodeToolBox;
import org.bradetia.wrapper.erm.toolbox.InformationObjectToolBox;
import org.bradetia.wrapper.erm.toolbox.ParameterTableToolBox;
import org.bradetia.wrapper.erm.toolbox.PartToolBox;
import org.bradetia.wrapper.erm.toolbox.PlateToolBox;
import org.bradetia.wrapper.erm.toolbox.ProductStructureNodeToolBox;
import org.bradetia.wrapper.erm.toolbox.ProfileToolBox;
import org.bradetia.wrapper.erm.toolbox.RuleSetToolBox;
import org.bradetia.wrapper.erm.toolbox.RuleToolBox;
import org.bradetia.wrapper.erm.toolbox.SteelPartToolBox;
import org.kie.api.KieBase;

/**
 * This class builds a rule base from a RuleSet by generating DRL from its rules. Furthermore, it makes the toolboxes
 * known and provides helper functions which can be used within the rules content.
 */
public class ErmDrlRuleProcessor extends RuleProcessor
{

    /**
     * Shared by all instances; getLogger returns it, and it reports the build steps, including the
     * generated DRL when debug or trace is on.
     */
    private static final Logger log = Logger.getLogger(ErmDrlRuleProcessor.class);
    /**
     * When true, constructRule passes every emitted formula through parseObjToDAO; being static,
     * it affects every processor built after it is set.
     */
    private static boolean convertToDAO = false;
    /**
     * Name of the map global declared in constructDrl; getParam looks the map up under this name.
     */
    public static final String GBL_PARAMETERS = "parameters";
    /**
     * Shared by all instances: created on the first column of the first compiled table, and set
     * back to null by execute, so a later build creates a fresh loader.
     */
    private static ProxyClassLoader pcl = null;
    /**
     * Must be set through setRuleSetLogger before any rule calls error, warn or info, because
     * those log through it directly.
     */
    private static Logger ruleSetLogger;

    public ErmDrlRuleProcessor(RuleSet ruleSet) throws IOException, Exception
    {
        // A null selection means every rule of the set is turned into DRL.
        super(buildKnowledgeBase(ruleSet, null));
    }

    public ErmDrlRuleProcessor(RuleSet ruleSet, Set<POID<Rule>> selectedRules) throws IOException, Exception
    {
        // Rules are matched against this set by their POID after maskVKey, so the set should hold
        // masked POIDs.
        super(buildKnowledgeBase(ruleSet, selectedRules));
    }

    /**
     * The order is fixed: the row classes are compiled and loaded before the DRL is built and
     * handed to the rule compiler. The DRL imports org.bradetia.proxy.*, and those classes come
     * only from the compile step. A null ruleSet fails here, before anything is written to disk.
     */
    private static KieBase buildKnowledgeBase(RuleSet ruleSet, Set<POID<Rule>> selectedRules) throws IOException, Exception
    {
        if (ruleSet == null)
        {
            throw new ParameterNullException("ruleSet");
        }

        log.info("loading rule base from RuleSet " + ruleSet.getPOID().getName());
        final IndentingStringBuilder s = new IndentingStringBuilder();
        // The first DRL line is a comment naming the source set and the build time; constructDrl
        // appends the rest to the same builder.
        s.appendln("// drl generated from RuleSet " + ruleSet.getPOID() + " on " + new Date());
        compileParameterTableRowObjectClasses(ruleSet);
        String drl = constructDrl(s, ruleSet, selectedRules);
        if (log.isDebugEnabled())
        {
            // The DRL file is written only when debug logging is on and is named after the rule
            // set, for example RuleSet_Hull.drl for a set named Hull.
            final File drlFile = TgFile.getTemp("RuleSet_" + ruleSet.getPOID().getName() + ".drl", true);
            try (FileWriter drlOut = new FileWriter(drlFile))
            {
                drlOut.write(drl);
            }
            log.debug("wrote DRL to " + drlFile);
            log.trace("Generated rule set definition:\n" + drl);
        }
        // The text is compiled by the inherited builder, which is why the proxy classes must
        // already be loadable at this point.
        return RuleProcessor.buildKnowledgeBase(drl);
    }

    /**
     * Collects each POID passed to error, directly or through an ObjectInstance, in call order
     * with duplicates kept; nothing in this class clears it, and getTargets hands out this live
     * list.
     */
    private static List<POID<? extends InformationObject>> targets = new ArrayList<>();
    /**
     * Holds the last message per target: a second error on the same POID overwrites the message
     * here, while targets gets a second entry.
     */
    private static Map<POID<? extends InformationObject>, String> targetMap = new HashMap<>();

    public static Logger getRuleSetLogger()
    {
        return ruleSetLogger;
    }

    public static void setRuleSetLogger(Logger newruleSetLogger)
    {
        ruleSetLogger = newruleSetLogger;
    }

    public static List<POID<? extends InformationObject>> getTargets()
    {
        return targets;
    }

    public static Map<POID<? extends InformationObject>, String> getTargetMap()
    {
        return targetMap;
    }

    /**
     * Rules call this through the DRL function import; a target that is neither a POID nor an
     * ObjectInstance, including null, is only logged with the bare message.
     */
    @SuppressWarnings("unchecked")
    public static void error(String msg, Object target)
    {
        String targetName = null;
        if (target instanceof POID)
        {
            targets.add((POID) target);
            targetMap.put((POID) target, msg);
            // For a POID named "P12", error("Missing weld", poid) logs "Missing weld: P12".
            targetName = ((POID) target).getName();
        }
        else if (target instanceof ObjectInstance)
        {
            targets.add(((ObjectInstance) target).getPOID());
            targetMap.put(((ObjectInstance) target).getPOID(), msg);
            targetName = ((ObjectInstance) target).getPOID().getName();
        }
        getRuleSetLogger().error(msg + (targetName == null ? "" : ": " + targetName));
    }

    /**
     * Resolves the target name the same way as error but records nothing in targets or targetMap.
     */
    public static void warn(String msg, Object target)
    {
        String targetName = null;
        if (target instanceof POID)
        {
            targetName = ((POID) target).getName();
        }
        else if (target instanceof ObjectInstance)
        {
            targetName = ((ObjectInstance) target).getPOID().getName();
        }
        getRuleSetLogger().warn(msg + (targetName == null ? "" : ": " + targetName));
    }

    /**
     * Same name resolution as warn, logged at info level.
     */
    public static void info(String msg, Object target)
    {
        String targetName = null;
        if (target instanceof POID)
        {
            targetName = ((POID) target).getName();
        }
        else if (target instanceof ObjectInstance)
        {
            targetName = ((ObjectInstance) target).getPOID().getName();
        }
        getRuleSetLogger().info(msg + (targetName == null ? "" : ": " + targetName));
    }

    /**
     * Convert a String into an Integer
     * @throws IllegalStateException if given String is null or empty
     * @throws IllegalArgumentException if given String is not a valid String representation of a number, or if the
     *             number is too big (greater than Integer.MAX_VALUE)
     * @param string a valid String represent an Integer number (like, 5, 28)
     * @return the converted value as Integer
     */
    public static int stringToInt(String string)
    {
        if (StringHelper.isNullOrEmpty(string))
        {
            throw new IllegalStateException("supplied string which should be converted is empty");
        }
        // The pattern needs the whole string to be ASCII digits, so "-5", " 5" and "5.0" are
        // rejected while "007" gives 7; a digit string past Integer.MAX_VALUE passes the pattern,
        // and parseInt then throws NumberFormatException, which is an IllegalArgumentException.
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(string);
        if (!m.matches())
        {
            throw new IllegalArgumentException("Can't convert the given positionNumber into an Integer representation!");
        }
        else
        {
            return Integer.parseInt(string);
        }
    }

    public static String getParam(String key)
    {
        // The map is read from DrlRuleProcessor's globals under "parameters"; an unknown key
        // returns null, and a value that is not a String fails the cast with ClassCastException.
        Map ruleSetParameterMap = (Map) DrlRuleProcessor.getGlobal(GBL_PARAMETERS);
        if (ruleSetParameterMap == null)
        {
            log.debug("No existing parameter map!");
            throw new IllegalStateException("No existing parameter map!");
        }
        return (String) ruleSetParameterMap.get(key);
    }

    public static String constructDrl(IndentingStringBuilder s, RuleSet ruleSet, Set<POID<Rule>> selectedRules)
    {
        // The DRL package is the set name lower-cased, with spaces and the listed punctuation
        // turned into underscores; for example "Hull Rules-2.1" becomes "hull_rules_2_1".
        s.appendln("package " + ruleSet.getPOID().getName().toLowerCase().replace(" ", "_").replace('—', '_').replace('-', '_').replace('.', '_').replace(',', '_').replace('#', '_').replace('!', '_').replace('(', '_').replace(')', '_').replace('[', '_').replace(']', '_').replace('{', '_').replace('}', '_').replace('=', '_'));
        s.appendln("import org.bradetia.binding.erm.*;");
        s.appendln("import org.bradetia.component.toolbox.*;");
        s.appendln("import org.bradetia.wrapper.erm.*;");
        s.appendln("import org.bradetia.wrapper.erm.dao.*;");
        s.appendln("import org.bradetia.wrapper.erm.toolbox.*;");
        // This import resolves only because buildKnowledgeBase compiles the row classes into
        // org.bradetia.proxy before calling this method.
        s.appendln("import org.bradetia.proxy.*;");
        s.appendln();

        // These function imports let rule text call error, warn, info, getParam and stringToInt
        // without a class prefix.
        s.appendln("import function " + ErmDrlRuleProcessor.class.getName() + ".error");
        s.appendln("import function " + ErmDrlRuleProcessor.class.getName() + ".warn");
        s.appendln("import function " + ErmDrlRuleProcessor.class.getName() + ".info");
        s.appendln("import function " + ErmDrlRuleProcessor.class.getName() + ".getParam");
        s.appendln("import function " + ErmDrlRuleProcessor.class.getName() + ".stringToInt");

        // The caller has to set this global before getParam is used in a rule, or getParam throws
        // IllegalStateException.
        s.appendln("global java.util.Map parameters");

        // Pick up external toolboxes
        final String toolBoxesNames = System.getProperty("loadExternalToolBoxes", null);
        // For each class named in the comma-separated property, a global is declared named "t"
        // plus the simple name cut before "ToolBox"; for example com.x.BendingInformationToolBox
        // gives "global com.x.BendingInformationToolBox tBendingInformation".
        if (StringHelper.isNotEmpty(toolBoxesNames))
        {
            Class toolBoxClass;
            final String[] classNames = toolBoxesNames.split(",");
            for (String className : classNames)
            {
                try
                {
                    toolBoxClass = Class.forName(className);
                    ToolBox.getInstance(toolBoxClass);
                    String globalName = "t" + toolBoxClass.getSimpleName();
                    // The simple name must contain "ToolBox": otherwise indexOf returns -1 and
                    // substring throws StringIndexOutOfBoundsException.
                    globalName = globalName.substring(0, globalName.indexOf("ToolBox"));
                    s.appendln("global " + toolBoxClass.getName() + " " + globalName);
                }
                catch (ClassNotFoundException cnfe)
                {
                    // The first class that cannot be loaded aborts the whole DRL construction.
                    throw new IllegalArgumentException("ToolBox " + className + " could not be loaded.");
                }
            }
        }
        s.appendln();
        // append the rules
        final RuleSetToolBox ruleSetTB = ToolBox.getInstance(RuleSetToolBox.class);
        final Set<? extends Rule> rules = ruleSetTB.getRules(ruleSet, null);
        for (Rule rule : rules)
        {
            // Rules left out of a non-null selection produce no DRL at all.
            if (selectedRules != null && !selectedRules.contains(rule.getPOID().maskVKey()))
            {
                continue;
            }
            // constructRule appends to the shared builder; its return value is not needed here.
            constructRule(s, rule);
        }

        return s.toString();
    }

    private static String constructRule(IndentingStringBuilder s, Rule rule)
    {
        rule.getInputParameters();
        final Integer priority = rule.getPriority();
        s.appendln();
        s.appendln("// rule generated from " + rule.getPOID());
        s.append("rule ");
        // Only spaces and the em dash are replaced in the rule name, for example "Check Plate
        // Thickness" becomes "check_plate_thickness"; other punctuation is kept inside the quotes.
        s.appendln("\"" + rule.getPOID().getName().toLowerCase().replace(" ", "_").replace('—', '_') + "\"");

        // The rule body is indented one level and salience two levels; the closing unindent after
        // "end" restores the builder's level for the next rule.
        s.indent();
        // Without a priority no salience line is written, so the engine's default salience
        // applies.
        if (priority != null)
        {
            s.indent();
            s.appendln("salience " + priority);
            s.unindent();
        }

        s.appendln("when");

        s.indent();
        // Only Expression conditions of type FORMULA are written out, one per line as given; other
        // ParametricFunction kinds and other expression types add nothing.
        for (ParametricFunction condition : rule.getConditions())
        {
            if (condition instanceof Expression)
            {
                final Expression expr = (Expression) condition;
                // A condition without typeX aborts the build, whereas an action without typeX is
                // skipped silently because null never equals FORMULA.
                if (expr.getTypeX() == null)
                {
                    throw new IllegalStateException("Expression " + expr.getPOID() + " has no typeX set.");
                }
                if (ExpressionType.FORMULA == expr.getTypeX())
                {
                    s.appendln(isUseDAO() ? parseObjToDAO(expr.getExpression()) : expr.getExpression());
                }
            }
        }
        s.unindent();

        s.appendln("then");

        s.indent();
        for (ParametricFunction action : rule.getActions())
        {
            if (action instanceof Expression)
            {
                final Expression expr = (Expression) action;
                if (ExpressionType.FORMULA == expr.getTypeX())
                {
                    s.appendln(isUseDAO() ? parseObjToDAO(expr.getExpression()) : expr.getExpression());
                }
            }
        }
        s.unindent();
        s.appendln("end");

        s.unindent();
        s.appendln();

        // The result is the whole builder content up to this point, not just this rule.
        return s.toString();
    }

    public Logger getLogger()
    {
        return log;
    }

    public static boolean isUseDAO()
    {
        return convertToDAO;
    }

    public static void setUseDAO(boolean useDAO)
    {
        convertToDAO = useDAO;
    }

    private static String parseObjToDAO(String condition)
    {
        // Delimiters are returned as tokens, so concatenating the tokens rebuilds the input
        // exactly, with only whole-token matches changed.
        final String delim = " \n:^\u00c2\u00b0!\"\u00c2\u00a7$%&/()=?`{[]}\\*~+'#-><|"; // you can add specific delimiters here if you need specific tokens
        StringTokenizer st = new StringTokenizer(condition, delim, true);
        String temp = "";
        // For each key found in the text, tokens equal to the key get "DAO" appended; for example
        // with key "Plate", "Plate(thickness > 10)" becomes "PlateDAO(thickness > 10)", while
        // "PlateToolBox" stays as it is because it is a single different token.
        for (String key : RuleToolBox.OBJECT_TO_DAO.keySet())
        {
            // The contains check is made on the original condition, while the rewriting works on
            // the text produced for the earlier keys.
            if (condition.contains(key))
            {
                while (st.hasMoreTokens())
                {
                    final String token = st.nextToken();
                    if (token.equals(key))
                    {
                        temp = temp.concat(token + "DAO");
                    }
                    else
                    {
                        temp = temp.concat(token);
                    }
                }
                // The rewritten text is tokenized again so that the next key works on the result
                // of this one.
                st = new StringTokenizer(temp, delim, true);
                temp = "";
            }
        }
        // Drains whatever tokenizer is current: the original text if no key occurred, otherwise
        // the result of the last rewrite.
        while (st.hasMoreTokens())
        {
            temp = temp.concat(st.nextToken());
        }
        return temp;
    }

    /**
     * Use this method in order to register the standard toolboxes at <code>ToolBoxHandler</code>.
     */
    public static void loadStandardToolBoxes() throws IllegalArgumentException
    {
        // A fresh set of the ten standard toolbox classes is built and handed to ToolBoxHandler.
        Set<Class<? extends ToolBox>> toolBoxClasses = new HashSet<>();

        // register the standard toolbox classes
        toolBoxClasses.add(HullDesignStructureNodeToolBox.class);
        toolBoxClasses.add(ProductStructureNodeToolBox.class);
        toolBoxClasses.add(PlateToolBox.class);
        toolBoxClasses.add(ProfileToolBox.class);
        toolBoxClasses.add(SteelPartToolBox.class);
        toolBoxClasses.add(PartToolBox.class);
        toolBoxClasses.add(ErmObjectToolBox.class);
        toolBoxClasses.add(InformationObjectToolBox.class);
        toolBoxClasses.add(BoundaryToolBox.class);
        toolBoxClasses.add(FeatureToolBox.class);

        ToolBoxHandler.setToolBoxClasses(toolBoxClasses);
    }

    /**
     * Use this method in order to register standard and external toolboxes at <code>ToolBoxHandler</code>.
     * <p> External toolboxes are picked up from the system property <code>loadExternalToolBoxes</code>, e.g.
     * <code>-DloadExternalToolBoxes="ende.toolbox.BendingInformationToolBox"</code>, which holds a comma separated
     * list of classes which should be treated as toolboxes.</p>
     * @see ToolBox
     * @throws IllegalArgumentException if an <i>external</i> toolbox can not be found
     */
    public static void loadExternalToolBoxes() throws IllegalArgumentException
    {
        // The standard classes are registered first and then copied, so the external classes are
        // added on top of them.
        loadStandardToolBoxes();
        Set<Class<? extends ToolBox>> toolBoxClasses = new HashSet<>(ToolBoxHandler.getToolBoxClasses());;

        Class toolBoxClass;
        final String toolBoxesNames = System.getProperty("loadExternalToolBoxes", null);
        if (StringHelper.isNullOrEmpty(toolBoxesNames))
        {
            // Without the property only the standard toolboxes stay registered.
            return;
        }
        final String[] classNames = toolBoxesNames.split(",");
        for (String className : classNames)
        {
            try
            {
                toolBoxClass = Class.forName(className);
                toolBoxClasses.add(toolBoxClass);
            }
            catch (ClassNotFoundException cnfe)
            {
                // The first unknown class aborts the registration, and the handler keeps only the
                // standard set.
                throw new IllegalArgumentException("ToolBox " + className + " could not be loaded.");
            }
        }
        ToolBoxHandler.setToolBoxClasses(toolBoxClasses);
    }

    /**
     * Generates, compiles and loads one Java class per parameter table, with one public field and
     * one getter per column. For example, table "Frames" with a T_STRING_LIST column "Spacing"
     * gives org.bradetia.proxy.ParameterTableRowFrames with "public List<String> spacing;" and
     * "getSpacing()". Any other column type is mapped through
     * ParameterTableToolBox.valueType2Class.
     */
    private static void compileParameterTableRowObjectClasses(RuleSet ruleSet)
    {
        final RuleSetToolBox ruleSetTB = ToolBox.getInstance(RuleSetToolBox.class);
        final Set<ParameterTable> tables = ruleSetTB.getParameterTables(ruleSet, null);
        for (ParameterTable parameterTable : tables)
        {
            final List<KeyValue> columns = parameterTable.getParameters();
            File file = null;
            // The class name comes from the table's common name and must be a valid identifier;
            // for example "Frames" gives ParameterTableRowFrames, while "Frame Data" throws
            // IllegalStateException.
            String className = requireJavaIdentifier("ParameterTableRow" + parameterTable.getCommonName());
            try
            {
                // If the row class can already be loaded, this table is skipped and the next
                // table is looked at.
                final Class cls = Class.forName("org.bradetia.proxy." + className);
                if (cls != null)
                {
                    continue;
                }
            }
            catch (ClassNotFoundException ex)
            {
                // not compiled yet
            }

            try
            {
                // The source file goes to the user root and is removed only when the JVM exits.
                file = new File(TgFile.getUserRoot(), className + ".java");
                file.deleteOnExit();
            }
            catch (IOException ex)
            {
                throw new IllegalStateException(ex);
            }
            IndentingStringBuilder builder = new IndentingStringBuilder();
            builder.appendln("package org.bradetia.proxy;");
            builder.appendln("import java.util.List;");
            builder.appendln("import java.util.Date;");
            builder.appendln("public class " + className + " {");
            for (KeyValue column : columns)
            {
                // The loader is created and made the context loader on the first column seen, so
                // it exists before compilation and before the class is loaded through it.
                if (pcl == null)
                {
                    pcl = new ProxyClassLoader(Thread.currentThread().getContextClassLoader());
                    Thread.currentThread().setContextClassLoader(pcl);
                }
                String columnName = column.getKey();
                // Fields use the name with a lower-case first letter and getters an upper-case
                // one; for example column "Spacing" gives field spacing and getSpacing().
                requireJavaIdentifier(StringHelper.toFirstCharLowerCase(columnName));
                ValueType columnType = column.getTypeX();
                // The four list types become List of the boxed element type, which compiles
                // because java.util.List is imported.
                if (columnType == ValueType.T_STRING_LIST)
                {
                    builder.appendln("public List<String> " + StringHelper.toFirstCharLowerCase(columnName) + ";");
                    builder.appendln("public List<String> get" + StringHelper.toFirstCharUpperCase(columnName) + "(){");
                    builder.appendln("return " + StringHelper.toFirstCharLowerCase(columnName) + ";" + "}");
                }
                else if (columnType == ValueType.T_INTEGER_LIST)
                {
                    builder.appendln("public List<Integer> " + StringHelper.toFirstCharLowerCase(columnName) + ";");
                    builder.appendln("public List<Integer> get" + StringHelper.toFirstCharUpperCase(columnName) + "(){");
                    builder.appendln("return " + StringHelper.toFirstCharLowerCase(columnName) + ";" + "}");
                }
                else if (columnType == ValueType.T_DOUBLE_LIST)
                {
                    builder.appendln("public List<Double> " + StringHelper.toFirstCharLowerCase(columnName) + ";");
                    builder.appendln("public List<Double> get" + StringHelper.toFirstCharUpperCase(columnName) + "(){");
                    builder.appendln("return " + StringHelper.toFirstCharLowerCase(columnName) + ";" + "}");
                }
                else if (columnType == ValueType.T_BOOLEAN_LIST)
                {
                    builder.appendln("public List<Boolean> " + StringHelper.toFirstCharLowerCase(columnName) + ";");
                    builder.appendln("public List<Boolean> get" + StringHelper.toFirstCharUpperCase(columnName) + "(){");
                    builder.appendln("return " + StringHelper.toFirstCharLowerCase(columnName) + ";" + "}");
                }
                else
                {
                    // The generated source imports only List and Date, so a simple name from
                    // valueType2Class compiles only if it is in java.lang or is Date.
                    final Class columnClass = ParameterTableToolBox.valueType2Class(columnType);
                    builder.appendln("public " + columnClass.getSimpleName() + " " + StringHelper.toFirstCharLowerCase(columnName) + ";");
                    builder.appendln("public " + columnClass.getSimpleName() + " get" + StringHelper.toFirstCharUpperCase(columnName) + "(){");
                    builder.appendln("return " + StringHelper.toFirstCharLowerCase(columnName) + ";" + "}");
                }
            }
            builder.appendln("}");
            // The file is rewritten in full, replacing any earlier source for the same table.
            try (PrintWriter out = new PrintWriter(new FileOutputStream(file)))
            {
                out.print(builder.toString());
                out.flush();
            }
            catch (FileNotFoundException ex)
            {
                throw new IllegalStateException(ex);
            }
            String target = "";
            try
            {
                target = TgFile.getUserRoot().getAbsolutePath();
            }
            catch (IOException ex)
            {
                throw new IllegalStateException(ex);
            }
            // With "-d" set to the user root, javac writes the class under org/bradetia/proxy/
            // below that root. That is exactly the path ProxyClassLoader.findClass reads from.
            final String[] args =
            {
                "-d",
                target,
                file.getAbsolutePath()
            };
            // Main.compile runs javac in-process and returns its exit status, where 0 means the
            // class file was written.
            int status = Main.compile(args);
            switch (status)
            {
                case 0:
                    // The class file lands at target/org/bradetia/proxy/<className>.class and is
                    // removed when the JVM exits.
                    File classFile = new File(target, ("org.bradetia.proxy." + className).replace('.', File.separatorChar) + ".class");
                    classFile.deleteOnExit();
                    try
                    {
                        // Loading through pcl defines the class now, so later lookups through the
                        // same loader get this definition.
                        pcl.loadClass("org.bradetia.proxy." + className);
                        Thread.currentThread().setContextClassLoader(pcl);
                    }
                    catch (ClassNotFoundException cnfe)
                    {
                        throw new IllegalStateException(cnfe);
                    }
                    break;
                // Each non-zero javac status aborts the build with IllegalStateException, before
                // the DRL is built.
                case 1:
                    throw new IllegalStateException("Compile status: ERROR");
                case 2:
                    throw new IllegalStateException("Compile status: CMDERR");
                case 3:
                    throw new IllegalStateException("Compile status: SYSERR");
                case 4:
                    throw new IllegalStateException("Compile status: ABNORMAL");
                default:
                    throw new IllegalStateException("Compile status: Unknown exit status");
            }
        }
    }

    private static String requireJavaIdentifier(String name)
    {
        // For example "frames" passes, while "class" (a keyword), "2nd" and "row count" are
        // rejected.
        if (name == null || !SourceVersion.isIdentifier(name) || SourceVersion.isKeyword(name))
        {
            throw new IllegalStateException("Not a valid Java identifier: " + name);
        }
        return name;
    }

    public void insertParameterTableRowProxies(RuleSet ruleSet)
    {
        // Must run after a constructor has compiled the row classes and created pcl, and before
        // execute, which sets pcl to null.
        final RuleSetToolBox ruleSetTB = ToolBox.getInstance(RuleSetToolBox.class);
        final Set<ParameterTable> tables = ruleSetTB.getParameterTables(ruleSet, null);
        for (ParameterTable parameterTable : tables)
        {
            Class clss = null;
            try
            {
                // The name follows the same "ParameterTableRow" plus common name pattern used when
                // compiling, so each table finds its own class.
                clss = pcl.loadClass("org.bradetia.proxy.ParameterTableRow" + parameterTable.getCommonName());
            }
            catch (ClassNotFoundException ex)
            {
                throw new IllegalStateException(ex);
            }
            List<NestedKeyValue> rows = parameterTable.getRows();
            for (NestedKeyValue row : rows)
            {
                Object rowData = null;
                try
                {
                    // The generated class declares no constructor, so the implicit public
                    // no-argument one is used.
                    rowData = clss.newInstance();
                }
                catch (InstantiationException | IllegalAccessException ex)
                {
                    throw new IllegalStateException(ex);
                }
                final List<KeyValue> subParameters = row.getSubParams();
                for (KeyValue parameter : subParameters)
                {
                    String attributeName = parameter.getKey();
                    try
                    {
                        // Each sub-parameter key is mapped to a field by its lower-case-first
                        // name; a key with no matching column throws NoSuchFieldException, which
                        // is rethrown as IllegalStateException.
                        Field field = clss.getDeclaredField(StringHelper.toFirstCharLowerCase(attributeName));
                        // The typed value must fit the field's declared type, otherwise Field.set
                        // throws IllegalArgumentException, which is rethrown as
                        // IllegalStateException.
                        field.set(rowData, KeyValueHelper.getTypedValue(parameter));
                    }
                    catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException ex)
                    {
                        throw new IllegalStateException(ex);
                    }
                }
                // Each row becomes one fact in the session, with all its fields set.
                insert(rowData);
            }
        }
    }

    @Override
    public void execute()
    {
        // The proxy loader is installed as the context loader for the run, so code that consults
        // the thread's context loader sees the generated classes.
        if (pcl != null)
        {
            Thread.currentThread().setContextClassLoader(pcl);
        }
        try
        {
            super.execute();
        }
        finally
        {
            // The parent loader is restored even if execution throws; because pcl is static, this
            // clears it for every instance, not just this one.
            if (pcl != null)
            {
                Thread.currentThread().setContextClassLoader(pcl.getParent());
                pcl = null;
            }
        }
    }

    /**
     * Loads org.bradetia.proxy classes compiled at run time from the user root, and delegates
     * every other name to the parent. For example, "org.bradetia.proxy.ParameterTableRowFrames" is
     * read from <userRoot>/org/bradetia/proxy/ParameterTableRowFrames.class.
     */
    public static class ProxyClassLoader extends ClassLoader
    {

        public ProxyClassLoader(ClassLoader parent)
        {
            super(parent);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException
        {
            // Names outside the proxy package always go to the parent loader.
            if (!name.startsWith("org.bradetia.proxy."))
            {
                return getParent().loadClass(name);
            }
            // A class defined earlier is returned as is, since defining the same name twice in one
            // loader throws LinkageError.
            Class cls = findLoadedClass(name);
            if (cls != null)
            {
                return cls;
            }
            try
            {
                // The parent is asked first, so a proxy class it can see takes precedence over the
                // file below the user root.
                return getParent().loadClass(name);
            }
            catch (ClassNotFoundException ex)
            {
                // fall back to the compiled class file below the user root
            }
            try
            {
                File classFile = TgFile.getUserRoot();
                String[] folders = name.split("\\.");
                for (int i = 0; i < folders.length - 1; i++)
                {
                    classFile = new File(classFile, folders[i]);
                }
                classFile = new File(classFile, folders[folders.length - 1] + ".class");
                // Without a class file the parent is asked, and its ClassNotFoundException reaches
                // the caller.
                if (!classFile.exists())
                {
                    return getParent().loadClass(name);
                }

                byte[] bytes;
                try (FileInputStream fis = new FileInputStream(classFile))
                {
                    // The stream's available() count is used as the size of the whole file, which
                    // is then read in a single call.
                    bytes = new byte[fis.available()];
                    fis.read(bytes);
                }
                cls = defineClass(name, bytes, 0, bytes.length);
                if (cls == null)
                {
                    return null;
                }
                return cls;
            }
            catch (IOException | NoClassDefFoundError ex)
            {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public Class<?> loadClass(String name) throws ClassNotFoundException
        {
            // For proxy names this replaces ClassLoader's usual parent-first lookup; findClass
            // handles both the cache and the parent.
            if (!name.startsWith("org.bradetia.proxy."))
            {
                return getParent().loadClass(name);
            }
            final Class cls = findClass(name);
            if (cls != null)
            {
                return cls;
            }
            // Reached only when findClass returns null.
            return super.loadClass(name);
        }
    }
}
