/*
 * Reads calculation spec workbooks (.xls/.xlsx) and turns their Input, Output and CrossTab sheets
 * into three kinds of artifacts: GUI specifications (ObjGUI), data rule set templates stored in
 * ObjectSets, and validation constraint builders. readConfigDef must run first. It fills the
 * per-workbook group lists and value descriptor maps, and it sets the static newest-file timestamp
 * from which every rule set template takes its version string. The generators then walk those
 * maps, either directly or after evaluateCrossTabResults has regrouped the descriptors under cross
 * table keys. main drives this from the command line and writes each artifact to an output
 * directory, along with a properties file that lists the written file names.
 */
package org.bradetia.component.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import javax.measure.Measure;
import javax.measure.quantity.Quantity;
import javax.measure.unit.Unit;
import javax.xml.bind.JAXBException;
import javax.xml.transform.dom.DOMResult;

import nu.xom.Document;
import nu.xom.Serializer;
import nu.xom.converters.DOMConverter;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.ParametricFunction;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.RuleSetType;
import org.bradetia.component.formula.compiler.ExcelToolsHelper;
import org.bradetia.directory.AccessPointBase;
import org.bradetia.jeb.JEBException;
import org.bradetia.jeb.NoSuchImplementationException;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSet.OpMode;
import org.bradetia.jeb.ObjectSet.VersioningModel;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.lang.SystemOfUnitsTable;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.NumberHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.util.system.CmdLine;
import org.bradetia.util.system.CmdLine.ArgType;
import org.bradetia.util.system.CmdLine.Opt;
import org.bradetia.util.system.CmdLine.OptType;
import org.bradetia.util.system.OperatingSystemDetails;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint.ValidationConstraintType;
import org.bradetia.wrapper.ObjGUIObjectWrapper;
import org.bradetia.wrapper.guispec.Attribute;
import org.bradetia.wrapper.guispec.Group;
import org.bradetia.wrapper.guispec.GroupItem;
import org.bradetia.wrapper.guispec.GroupItem.ColumnPos;
import org.bradetia.wrapper.guispec.ObjGUI;
import org.bradetia.wrapper.guispec.Option;
import org.bradetia.wrapper.guispec.Separator;
import org.jscience.economics.money.Currency;

/**
 * Parses input values specifications and generates GUI specs, data rule
 * template(s) and validation rules for the given input.
 *
 */
public class ConfigurationCompiler {

    private static final Logger log = Logger.getLogger(ConfigurationCompiler.class);

    /**
     * Constant names are matched literally against sheet names in readConfigDef, so a workbook
     * sheet must be called exactly Input, Output or CrossTab to be parsed.
     */
    public enum Sheets {

        Product,
        Input,
        Output,
        CrossTab

    }

    /**
     * Selects the side evaluateCrossTabResults works on. Input reads inputData and the input value
     * ids of each cross table entry; Output reads outputData and the output value ids. Each side's
     * result is cached separately.
     */
    public enum Data {

        Input,
        Output
    }

    // Property specification
    private static final String PROPERTY_ACRONYM = "file_";
    /**
     * Registry that creates the ObjectSets holding rule set templates; its name carries the
     * construction instant, so each compiler instance registers under its own name.
     */
    private final ObjectSetRegistry osr;
    // Input specification
    private File configDefDir;
    /**
     * The file or directory given to setConfigDefinition; readConfigDef reads only this file when
     * it is not a directory, otherwise every .xls/.xlsx file in configDefDir.
     */
    private File configDef;

    /**
     * Static, so it is shared by all instances: once any workbook with a CrossTab sheet has been
     * read, attributes built later by processAllValuesForGUI start with the measure composer GUI
     * type, in this or any other instance.
     */
    private static boolean generateMeasureComposerAttributes = false;

    /**
     * Values above 1 switch on automatic column arrangement and also choose the ColumnPos
     * combination; main leaves it at -1 unless the columns option is given.
     */
    private int maxColumnsInGUI;
    /**
     * Index of the column last handed out by pickNextColumn; -1 means none yet, so the next pick
     * is 0. processAllValuesForGUI resets it at the start of each group.
     */
    private int lastPickedColumn;

    // Contains the set of all workbook names in the configuration definition.
    private final Set<String> wbNames
            = new TreeSet<>();
    // Contains the list of group names of all the workbooks in the configuration definition.
    private final Map<String, List<String>> inputGroups = new LinkedHashMap<>();
    // maps the workbook names to the value descriptors of their sheet 'Input'.
    private final Map<String, Map<String, AbstractValueDescriptor>> inputData = new LinkedHashMap<>();

    // Contains the list of group names of all the workbooks in the configuration definition.
    private final Map<String, List<String>> outputGroups = new HashMap<>();
    // maps the workbook names to the value descriptors of their sheet 'Output'.
    private final Map<String, Map<String, AbstractValueDescriptor>> outputData = new HashMap<>();

    // Contains cross table data of all the workbooks in the configuration definition.
    private final Map<String, CrossTabValueDescriptor> crossTabResults = new LinkedHashMap<>();

    // maps the cross table keys to the value descriptors of the sheet 'Input'
    private Map<String, Map<String, AbstractValueDescriptor>> evaluatedCrossTableInputResults = new HashMap<>();
    // maps the cross table keys to the value descriptors of the sheet 'Output'
    private Map<String, Map<String, AbstractValueDescriptor>> evaluatedCrossTableOutputResults = new HashMap<>();

    /**
     * Replaced, not merged, by each workbook with an Input sheet, so after readConfigDef it holds
     * the required attribute sets of the last such workbook read; the same list feeds the
     * constraints of every key in generateValidationConstraints.
     */
    private List<RequiredAttributeSet> requiredAttributesList = new ArrayList<>();

    /**
     * Sub GUIs by group name, registered through getObjGUIFor when a collection attribute
     * references a group. The map lives as long as the instance, so names registered while
     * building one key's groups also shape later keys and later calls.
     */
    private final Map<String, ObjGUI> objGUIByGroupNameMap
            = new HashMap<>();

    /**
     * Newest last-modified time among all workbook files read, kept statically across instances;
     * createRuleSetTemplate takes its version string from it, so rule templates can only be
     * created after readConfigDef has read at least one file.
     */
    private static TimeStamp excelTimeStamp;

    /**
     * Starts column picking before the first column and creates a registry named by the current
     * instant.
     */
    public ConfigurationCompiler() {
        log.info("ConfigurationCompiler " + AccessPointBase.extractRevision("$Revision: 2493a46e10e0 $"));
        lastPickedColumn = -1;
        osr = ObjectSetRegistry.getInstance("ConfigurationCompiler " + Instant.now());
    }

    /**
     * Sets the configuration definition to be parsed. The given File can be a
     * directory or an input Excel file.
     *
     * @param configDef directory or Excel file
     */
    public void setConfigDefinition(File configDef) {
        // Setting the same definition again does nothing and keeps everything already read.
        if (configDef.equals(this.configDef)) {
            return;
        }

        // For a directory the files are listed from it; for a single file its parent directory is
        // kept, and getConfigName uses that directory as the configuration name.
        if (configDef.isDirectory()) {
            this.configDefDir = configDef;
        } else {
            this.configDefDir = configDef.getParentFile();
        }

        this.configDef = configDef;

        //reset any stale content
        wbNames.clear();
        // Only the workbook names and input-side maps are cleared here; output groups, output
        // data, cross table results and the cached cross table evaluations keep their entries.
        inputGroups.clear();
        inputData.clear();
    }

    public String getConfigName() {
        return configDefDir.getName();
    }

    public int getMaxColumnsInGUI() {
        return maxColumnsInGUI;
    }

    public void setMaxColumnsInGUI(int maxColumnsInGUI) {
        this.maxColumnsInGUI = maxColumnsInGUI;
    }

    /**
     * Auto arrangement applies only with more than one column; 1, 0 and the default -1 keep the
     * column numbers from the sheets.
     */
    private boolean isAutoArrangeColumns() {
        return getMaxColumnsInGUI() > 1;
    }

    /**
     * Cycles through 0 to max-1 in turn. With max 3 and a fresh group (lastPickedColumn -1),
     * successive calls return 0, 1, 2, 0, 1.
     */
    private int pickNextColumn() {
        if (lastPickedColumn < getMaxColumnsInGUI() - 1) {
            lastPickedColumn++;
        } else {
            lastPickedColumn = 0;
        }
        return lastPickedColumn;
    }

    /**
     * Read the input Excel file(s) and parse for the relevant data specification
     * content.
     *
     * @throws java.io.IOException
     * @throws java.io.FileNotFoundException
     * @throws org.apache.poi.openxml4j.exceptions.InvalidFormatException
     */
    public void readConfigDef() throws IOException, InvalidFormatException {
        File[] allXLSFiles;

        // A directory yields every .xls/.xlsx file in it, matched case-insensitively; a single
        // file must carry one of those extensions itself, or the call fails before anything is
        // read.
        if (configDef.isDirectory()) {
            allXLSFiles = configDefDir.listFiles(
                    (File dir, String fileName) -> {
                        return fileName.toLowerCase().endsWith(".xls")
                        || fileName.toLowerCase().endsWith(".xlsx");
                    });

        } else {
            String name = configDef.getName().toLowerCase();
            if (!name.endsWith(".xls") && !name.endsWith(".xlsx")) {
                throw new IllegalArgumentException("specified config input file "
                        + configDef.getPath() + " does not have the expected extension (.xls or xlsx)");
            }

            allXLSFiles = new File[] {configDef};
        }

        for (File xlsFile : allXLSFiles) {
            Workbook workbook;
            // The workbook is built fully from the stream, which the try block closes right after
            // creation.
            try (FileInputStream in = new FileInputStream(xlsFile)) {
                workbook = WorkbookFactory.create(in);
            }

            // Keeps the newest modification time across all files read so far; for example, files
            // stamped 10:00 and 11:30 leave 11:30 whatever the read order.
            if (excelTimeStamp == null) {
                excelTimeStamp = new TimeStamp(xlsFile.lastModified());
            } else {
                TimeStamp compareTS = new TimeStamp(xlsFile.lastModified());
                if (excelTimeStamp.before(compareTS)) {
                    excelTimeStamp = compareTS;
                }
            }

            // Workbook name derived from the file; it keys all per-workbook maps below and is
            // recorded in wbNames even when none of the three sheets exists.
            String wbName = ExcelToolsHelper.getWorkbookNameOf(xlsFile);

            Sheet inputSheet = workbook.getSheet(Sheets.Input.name());
            if (inputSheet != null) {
                log.info("processing sheet '"
                        + inputSheet.getSheetName()
                        + "' of workbook '"
                        + wbName
                        + "'");

                // Each sheet is optional; a processor is parsed before its groups and value map
                // are read, and the results replace any earlier entry under the same workbook
                // name.
                InputSheetProcessor isp = new InputSheetProcessor(inputSheet);
                isp.parse();
                //	retrieve data from given input sheet.
                List<String> inputGroupMap = isp.getGroups();
                inputGroups.put(wbName, inputGroupMap);
                Map<String, AbstractValueDescriptor> inputValueMap
                        = isp.getValueMap();
                inputData.put(wbName, inputValueMap);

                // Overwritten by each workbook with an Input sheet rather than accumulated.
                requiredAttributesList = isp.getRequiredAttributesSet();
            }

            Sheet outputSheet = workbook.getSheet(Sheets.Output.name());
            if (outputSheet != null) {
                log.info("processing sheet '"
                        + outputSheet.getSheetName()
                        + "' of workbook '"
                        + wbName
                        + "'");

                OutputSheetProcessor osp = new OutputSheetProcessor(outputSheet);
                osp.parse();
                //	retrieve data from given output sheet.
                List<String> outputGroupMap = osp.getGroups();
                outputGroups.put(wbName, outputGroupMap);
                Map<String, AbstractValueDescriptor> outputValueMap
                        = osp.getValueMap();
                outputData.put(wbName, outputValueMap);

            }

            Sheet crossTabSheet = workbook.getSheet(Sheets.CrossTab.name());
            if (crossTabSheet != null) {
                log.info("processing sheet '"
                        + crossTabSheet.getSheetName()
                        + "' of workbook '"
                        + wbName
                        + "'");

                // Any cross table sheet switches the static measure composer flag on for all later
                // GUI attributes.
                generateMeasureComposerAttributes = true;

                CrossTabSheetProcessor ctsp = new CrossTabSheetProcessor(crossTabSheet);
                // Cross table entries of all workbooks are merged into one map; a key appearing in
                // two workbooks keeps the later workbook's entry.
                ctsp.parse();
                //	retrieve data from given crosstab sheet.
                crossTabResults.putAll(ctsp.getCrossTabResults());
            }

            // Added last, so a workbook whose parsing throws is not listed.
            wbNames.add(wbName);
        }
    }

    /**
     * Get the list of Workbook names found in the configuration directory.
     *
     * @return not <code>null</code> set of Workbook names.
     */
    public Set<String> listWorkbookNames() {
        // Read-only view backed by the live set, sorted by name because it is a TreeSet; later
        // reads show through it.
        return Collections.unmodifiableSet(wbNames);
    }

    /**
     * Get the list of group names of the sheet 'Input' of the given
     * workbookname.
     * <p>
     * When called multiple times with the same given workbookname, always the
     * same list is returned.</p>
     *
     * @param workbook the name of the workbook as returned by
     * {@link #listWorkbookNames()}.
     * @return null if there is no group found for the given workbook name.
     */
    public List<String> getInputGroupsMap(String workbook) {
        return inputGroups.get(workbook);
    }

    public Map<String, AbstractValueDescriptor> getInputValueDescriptorMap(
            String workbook) {
        // Returns the live map, or null for an unknown workbook or one without an Input sheet.
        return inputData.get(workbook);
    }

    /**
     * Get list of group names of the 'Output' sheet for the given workbookName
     *
     * @param workbook
     * @return null if there is no group found for the given workbook name.
     */
    public List<String> getOutputGroupsMap(String workbook) {
        return outputGroups.get(workbook);
    }

    /**
     * Get the list of value specifiers of sheet 'Output' for the given
     * workbookname.
     *
     * @param workbook the name of the workbook as returned by
     * listWorkbookNames().
     * @return
     */
    public Map<String, AbstractValueDescriptor> getOutputValueDescriptorMap(
            String workbook) {
        return outputData.get(workbook);
    }

    /**
     * Generate a list of GUI specifications for the current configuration definition.
     *
     * Generates a GUI spec element for each pair of input and output data associated with the same name.
     *
     * @param inputData input values map to be processed.
     * @param outputData output values map to be processed.
     * @return not <code>null</code> set of GUI specifications.
     *
     */
    public Set<ObjGUI> generateGUISpec(Map<String, Map<String, AbstractValueDescriptor>> inputData, Map<String, Map<String, AbstractValueDescriptor>> outputData) {
        // A hash set, so the returned GUIs come back in no defined order.
        Set<ObjGUI> objGUIs = new HashSet<>();

        // Union of input and output keys, input keys first; a key present only in outputData still
        // gets a GUI.
        Set<String> keys = new LinkedHashSet<>();

        if (CollectionsHelper.isNotEmpty(inputData)) {
            keys.addAll(inputData.keySet());
        }
        if (CollectionsHelper.isNotEmpty(outputData)) {
            keys.addAll(outputData.keySet());
        }

        for (String key : keys) {
            // with cross table results each key gets its own GUI, otherwise the configuration name is used.
            String objGuiName = CollectionsHelper.isNotEmpty(crossTabResults) ? key : getConfigName();
            ObjGUI objGUI = new ObjGUI(objGuiName);
            objGUIs.add(objGUI);

            List<Group> outputGuiGroups = null;
            Map<String, Map<String, AbstractValueDescriptor>> formatedInputData = new LinkedHashMap<>();
            Map<String, Map<String, AbstractValueDescriptor>> formatedOutputData = new LinkedHashMap<>();

            /* Keys which are not workbook names (cross table keys) use the groups
            of the first workbook. */
            List<Group> inputGuiGroups;

            // A key unknown to this instance's inputData is a cross table key. Its descriptors are
            // stored under the first workbook name of inputData so that processAllValuesForGUI
            // finds that workbook's group list. For outputs, whichever key the output hash map
            // iterates first is used. Example: key K1 with inputData {W: ...} gives
            // formatedInputData {W: descriptors of K1}.
            if (!this.inputData.containsKey(key)) {
                formatedInputData.put(this.inputData.keySet().iterator().next(), inputData.get(key));
                inputGuiGroups = processAllValuesForGUI(formatedInputData, inputGroups);

                if (CollectionsHelper.isNotEmpty(outputData) && outputData.containsKey(key)) {
                    formatedOutputData.put(this.outputData.keySet().iterator().next(), outputData.get(key));
                    outputGuiGroups = processAllValuesForGUI(formatedOutputData, outputGroups);
                }

            } else {
                // For a real workbook key the whole maps are processed, so the groups of every
                // workbook are built into this one GUI.
                inputGuiGroups = processAllValuesForGUI(inputData, inputGroups);

                if (CollectionsHelper.isNotEmpty(outputData)) {
                    outputGuiGroups = processAllValuesForGUI(outputData, outputGroups);
                }
            }

            // Groups whose label was registered by a table attribute through getObjGUIFor are
            // taken out of the main GUI, and each becomes its own ObjGUI named after the group.
            for (String groupName : objGUIByGroupNameMap.keySet()) {
                // The registrations consulted here were made by the processAllValuesForGUI calls
                // above, so this extraction must follow them. A group whose label matches is
                // removed from the main list and becomes the only group of a new ObjGUI carrying
                // that name.
                Iterator<Group> gIter = inputGuiGroups.iterator();
                while (gIter.hasNext()) {
                    Group group = gIter.next();
                    if (group.getLabel().equals(groupName)) {
                        gIter.remove();
                        ObjGUI subGUI = new ObjGUI(groupName);
                        objGUIs.add(subGUI);
                        subGUI.addGroup(group);
                    }
                }

                if (outputGuiGroups != null) {
                    Iterator<Group> gIter1 = outputGuiGroups.iterator();
                    while (gIter1.hasNext()) {
                        Group group = gIter1.next();
                        // Every output group scanned is flagged as output, whether or not it is
                        // moved out.
                        group.setOutputGroup(true);
                        if (group.getLabel().equals(groupName)) {
                            gIter1.remove();
                            ObjGUI subGUI = new ObjGUI(groupName);
                            objGUIs.add(subGUI);
                            subGUI.addGroup(group);
                        }
                    }
                }
            }

            // The remaining groups go into the main GUI, inputs first, then outputs flagged as
            // output groups.
            for (Group inputGroup : inputGuiGroups) {
                objGUI.addGroup(inputGroup);
            }

            if (CollectionsHelper.isNotEmpty(outputGuiGroups)) {
                for (Group outputGroup : outputGuiGroups) {
                    outputGroup.setOutputGroup(true);
                    objGUI.addGroup(outputGroup);
                }
            }

            objGUIs.add(objGUI);
        }
        return objGUIs;
    }

    /**
     * Generate the GUI specifications for the current inputData and outputData values.
     *
     * @return not <code>null</code> set of GUI specifications.
     * @see #getInputValueDescriptorMap(java.lang.String)
     * @see #getOutputValueDescriptorMap(java.lang.String)
     */
    public Set<ObjGUI> generateGUISpec() {
        // Uses the maps read by readConfigDef, so each workbook key gets a GUI.
        return generateGUISpec(inputData, outputData);
    }

    /**
     * Column position combinations, collected below and indexed by the number of columns in use.
     */
    private static final ColumnPos[] maxOneColumnPos = new ColumnPos[] {
        ColumnPos.left
    };
    private static final ColumnPos[] maxTwoColumnPos = new ColumnPos[] {
        ColumnPos.left,
        ColumnPos.right
    };
    private static final ColumnPos[] maxThreeColumnPos = new ColumnPos[] {
        ColumnPos.left,
        ColumnPos.center,
        ColumnPos.right
    };
    private static final ColumnPos[] maxFourColumnPos = new ColumnPos[] {
        ColumnPos.left,
        ColumnPos.center_left,
        ColumnPos.center_right,
        ColumnPos.right
    };
    private static final ColumnPos[] maxFiveColumnPos = ColumnPos.values();

    private static final List<ColumnPos[]> availableColumnPosCombinations = new ArrayList<>();

    static {
        // The index equals the column count: 1 to 4 pick the matching arrays and 5 picks all
        // values. Index 0 also gets all values; it is used when no value names a column above 0.
        // Example: a group whose highest sheet column is 2 gets left and right.
        availableColumnPosCombinations.add(maxFiveColumnPos);
        availableColumnPosCombinations.add(maxOneColumnPos);
        availableColumnPosCombinations.add(maxTwoColumnPos);
        availableColumnPosCombinations.add(maxThreeColumnPos);
        availableColumnPosCombinations.add(maxFourColumnPos);
        availableColumnPosCombinations.add(maxFiveColumnPos);
    }

    /**
     * Groups interrupted by a nested table group wait here so that a following plain group can
     * continue in them; a tab group empties the stack. Being a field, it carries over between
     * calls.
     */
    private final Stack<Group> groupNestingStack = new Stack<>();

    /**
     * Build the GUI groups and attributes for the given value specifications.
     *
     * @param valueSpecMaps value descriptors by workbook name
     * @param groups group names by workbook name
     * @return the list of created top level groups
     */
    private List<Group> processAllValuesForGUI(Map<String, Map<String, AbstractValueDescriptor>> valueSpecMaps, Map<String, List<String>> groups) {
        List<Group> guiGroupsResult = new ArrayList<>();

        // Chosen positions stay in force until the next tab group recomputes them, so the plain
        // groups after a tab group share its column layout.
        ColumnPos[] columnPosAvailable = null;

        for (String wbName : valueSpecMaps.keySet()) {
            // Group names are looked up under the same workbook name the descriptors are stored
            // under.
            List<String> wbGroups = groups.get(wbName);
            // The current group starts empty for each workbook.
            Group group = null;

            Map<String, AbstractValueDescriptor> wbValueSpecs = valueSpecMaps.get(wbName);

            for (int iWbGroup = 0; iWbGroup < wbGroups.size(); iWbGroup++) {
                // Column picking restarts at the first column for every group.
                lastPickedColumn = -1;
                String rawGroupName = wbGroups.get(iWbGroup);

                List<AbstractValueDescriptor> aVDsInThisGroup = getAVDsInGroup(rawGroupName, wbValueSpecs.values());
                int totalValueSpecsCount = aVDsInThisGroup.size();

                // Only names starting with tab: are tab groups; the prefix is cut off for display,
                // so tab:Geometry shows as Geometry.
                Group.GuiType groupGUIType = getGroupGUIType(rawGroupName);
                String displayedGroupName = groupGUIType == Group.GuiType.tab ? rawGroupName.substring("tab:".length()) : rawGroupName;

                // groups with subgroups (tabbed groups) will use a fixed column assignment.
                if (groupGUIType != null || columnPosAvailable == null) {
                    // Scans forward to the next tab: group to find the block of plain groups
                    // belonging to this one. Example: groups tab:A, B, C, tab:D stop the scan at
                    // index 3 when starting from index 0, so B and C count towards A's values and
                    // column width.
                    int iNextGroup = iWbGroup + 1;
                    for (; iNextGroup < wbGroups.size(); iNextGroup++) {
                        String followingGroupName = wbGroups.get(iNextGroup);
                        if (followingGroupName == null) {
                            throw new IllegalStateException("null group name found");
                        }

                        if (followingGroupName.startsWith("tab:")) // exclude following tab group from current grouping
                        {
                            break;
                        }
                    }

                    int maxColumnsInGroup = getMaxColumnsOfAVDs(aVDsInThisGroup);
                    for (String includedGroupName : wbGroups.subList(iWbGroup + 1, iNextGroup)) {
                        List<AbstractValueDescriptor> aVDsInGroup = getAVDsInGroup(includedGroupName, wbValueSpecs.values());
                        totalValueSpecsCount += aVDsInGroup.size();
                        maxColumnsInGroup = Math.max(maxColumnsInGroup, getMaxColumnsOfAVDs(aVDsInGroup));
                    }

                    // With auto arrangement the configured column count picks the combination;
                    // otherwise the highest sheet column in the block does. An index past the end
                    // of the list throws.
                    columnPosAvailable = availableColumnPosCombinations.get(isAutoArrangeColumns() ? getMaxColumnsInGUI() : maxColumnsInGroup);
                }

                // The count covers this group plus, when a block was measured above, the groups of
                // that block; a tab group with no values of its own but filled subgroups is still
                // created.
                if (totalValueSpecsCount == 0) {
                    // this group does not contain any attribute specs -> skip
                    continue;
                }

                if (groupGUIType == null) {
                    // continue in an enclosing group left on the nesting stack
                    if (group == null && !groupNestingStack.empty()) {
                        group = groupNestingStack.pop();
                    }

                    // Without any open group it becomes a new top-level titled group.
                    if (group == null) {
                        // Add it as new group..
                        group = new Group(displayedGroupName, Group.GuiType.titled);
                        guiGroupsResult.add(group);
                    } else {
                        // A plain group whose name is already registered as a table's item group
                        // gets a new untitled group, added to the result so that generateGUISpec
                        // can move it into its own GUI. The current group is pushed to be resumed
                        // later. Any other plain group is only marked by a separator inside the
                        // current group.
                        if (objGUIByGroupNameMap.containsKey(displayedGroupName)) {
                            // Creates a nested group.
                            groupNestingStack.push(group);
                            group = new Group(displayedGroupName, Group.GuiType.none);
                            guiGroupsResult.add(group);
                        } else {
                            // continue the current group,
                            // add a Separator with the group name to the specifications..
                            group.addItem(new Separator(displayedGroupName));
                        }
                    }
                } else {
                    // group with tab type -> start a new main group
                    groupNestingStack.clear();
                    // A tab group always starts a new top-level group and discards any nesting.
                    group = new Group(displayedGroupName, groupGUIType);
                    guiGroupsResult.add(group);
                }

                for (AbstractValueDescriptor valueDesc : aVDsInThisGroup) {

                    Class type = valueDesc.getType();
                    String valueDescrNameTmp = valueDesc.getName();
                    // The label drops a leading group name and comma. Example: group Geometry and
                    // value geometry, length first give Geometry, length and then length.
                    String label = StringHelper.toFirstCharUpperCase(valueDesc.getName());
                    if (label.trim().startsWith(displayedGroupName.trim() + ",")) {
                        label = label.substring(displayedGroupName.length() + 1).trim();
                    }

                    Attribute attr = null;

                    // Enum values are shown as strings chosen from options below. Quantities get
                    // the Java type registered for their unit, falling back to the generic
                    // quantity type when SystemOfUnitsTable knows no type for the unit.
                    if (Enum.class == type) {
                        attr = new Attribute(valueDesc.getName(), label, String.class);
                    } else if (Quantity.class == type) {
                        AbstractValueDescriptor abstractValueDescriptor = valueSpecMaps.get(wbName).get(valueDescrNameTmp);
                        Class lookUpType = SystemOfUnitsTable.lookUpType(abstractValueDescriptor.getUnit());
                        if (lookUpType != null) {
                            attr = new Attribute(valueDesc.getName(), label, lookUpType);
                        } else {
                            attr = new Attribute(valueDesc.getName(), label, type);
                        }
                    } else {
                        attr = new Attribute(valueDesc.getName(), label, type);
                    }

                    // Later settings such as table or choice replace this GUI type.
                    if (generateMeasureComposerAttributes) {
                        attr.setGuitype(Attribute.GuiType.measurecomposer);
                    }

                    // Make values editable depending on the descriptor type.
                    if (valueDesc instanceof InputValueDescriptor) {
                        // input data must be provided by the user, output is calculated
                        attr.setAccess(Attribute.Access.RW);
                    }
                    // The tooltip comes from the descriptor description; defaults are stored as
                    // strings.
                    attr.setTooltip(valueDesc.getDescription());

                    if (valueDesc.getDefault_value() != null) {
                        attr.setDefaultValue(valueDesc.getDefault_value().toString());
                    }

                    // Collection-valued descriptors become tables when they name a group. The item
                    // GUI is the ObjGUI registered under that group name, created here if new;
                    // this registration later turns a group of that name into a nested group and a
                    // GUI of its own. The attribute goes into a nested untitled group named after
                    // the reference and skips options and column placement.
                    if (Collection.class.isAssignableFrom(type)) {
                        String subGroupName = valueDesc.getGroupRef();

                        if (StringHelper.isNotEmpty(subGroupName)) {
                            attr.setGuitype(Attribute.GuiType.table);
                            attr.setItemGuiSpec(getObjGUIFor(subGroupName, true));
                            attr.setFormat("guispec");
                            attr.setItemClass(ObjGUIObjectWrapper.class.getName());
                        }

                        Group nestedGroup = group.addGroup(new Group(subGroupName, Group.GuiType.none));
                        nestedGroup.addAttribute(attr);
                        continue;
                    }

                    // Value sets apply only to input descriptors; output descriptors never get
                    // choices.
                    Collection value_set = valueDesc instanceof InputValueDescriptor ? valueDesc.getValue_set() : null;

                    if (Measure.class.isAssignableFrom(type) || Quantity.class.isAssignableFrom(type)) {
                        Unit unit = valueDesc.getUnit();
                        // Measures and quantities need a unit here; the attribute converts through
                        // the unit's string form and uses a fixed numeric display format.
                        String unitStr = unit.toString();

                        attr.setFormat("#########0.0### \u00b0");
                        attr.setConv(unitStr);
                        if (CollectionsHelper.isNotEmpty(value_set)) {
                            attr.setGuitype(Attribute.GuiType.choice);
                            for (Object item : value_set) {
                                attr.addOption(new Option(item.toString()));
                            }
                        }

                    } else if (Enum.class.isAssignableFrom(type)) {
                        // Sets all values determined by Enum mapping to Option for this Attribute.
                        attr.setGuitype(Attribute.GuiType.choice);
                        // An enum without values stops the whole run with an error naming the
                        // attribute.
                        if (CollectionsHelper.isNullOrEmpty(value_set)) {
                            throw new IllegalStateException("unexpected inconsistency for attribute " + attr.getName()
                                    + ": no values defined for enum type");
                        }

                        for (Object item : value_set) {
                            attr.addOption(new Option(item.toString()));
                        }

                    } else if (CollectionsHelper.isNotEmpty(value_set)) {
                        // Any other type with a value_set
                        attr.setGuitype(Attribute.GuiType.choice);
                        for (Object item : value_set) {
                            attr.addOption(new Option(item.toString()));
                        }
                    }

                    int column;
                    // Auto arrangement spreads attributes round robin over the columns, regardless
                    // of their sheet column.
                    if (isAutoArrangeColumns()) {
                        column = pickNextColumn();
                    } else {
                        // Sheet columns are 1-based and map to 0-based positions. For example,
                        // column 3 gives index 2, and 0 or negative gives 0. A sheet column above
                        // the number of ColumnPos values has no combination of positions and
                        // throws where the group's positions are chosen.
                        column = valueDesc.getColumn() < 1 ? 0 : valueDesc.getColumn() - 1;
                    }

                    // Within a block, the combination was sized by the block's highest sheet
                    // column; for example, block maximum 3 gives left, center and right, and sheet
                    // column 3 maps to right.
                    attr.setColumn(columnPosAvailable[column]);
                    log.info("place attribute " + attr.getName() + " in column " + attr.getColumn());

                    group.addAttribute(attr);
                } // step to next value specification
            } // step to next group
        } // step to next workbook
        return guiGroupsResult;
    }

    /**
     * Looks up the sub GUI for a group name, creating and registering an empty one when create is
     * true; with create false, an unknown name gives null.
     */
    private ObjGUI getObjGUIFor(String groupName, boolean create) {
        ObjGUI objGUI = objGUIByGroupNameMap.get(groupName);
        if (objGUI == null && create) {
            objGUI = new ObjGUI(groupName);
            objGUIByGroupNameMap.put(groupName, objGUI);
        }

        return objGUI;
    }

    /**
     * Returns tab for names with the tab: prefix, and null, meaning a plain group, for all others.
     */
    private static Group.GuiType getGroupGUIType(String groupName) {
        Group.GuiType groupGUIType = null;
        if (groupName.startsWith("tab:")) {
            groupGUIType = Group.GuiType.tab;
        }
        return groupGUIType;
    }

    /**
     * Highest sheet column among the descriptors; 0 for an empty list or when no column is above
     * 0, which selects the all-positions combination.
     */
    private static int getMaxColumnsOfAVDs(List<AbstractValueDescriptor> aVDs) {
        int maxColumn = 0;
        for (AbstractValueDescriptor avd : aVDs) {
            maxColumn = Math.max(maxColumn, avd.getColumn());
        }
        return maxColumn;
    }

    /**
     * Exact, case-sensitive match on the group name, keeping the iteration order of the given
     * descriptors.
     */
    private static List<AbstractValueDescriptor> getAVDsInGroup(String groupName, Collection<AbstractValueDescriptor> avds) {
        List<AbstractValueDescriptor> avdsInGroup = new ArrayList<>();
        for (AbstractValueDescriptor avd : avds) {
            if (avd.getGroup().equals(groupName)) {
                avdsInGroup.add(avd);
            }
        }
        return avdsInGroup;
    }

    /**
     * Builds one rule set template per key of either map, each in its own ObjectSet named
     * ruleset-<key>_, so keys do not share storage. Input descriptors become parameters and output
     * descriptors become result functions of the root rule set, as traced below. The returned hash
     * set has no defined order.
     */
    public Set<RuleSet> generateDataRuleTemplate(Map<String, Map<String, AbstractValueDescriptor>> inputData, Map<String, Map<String, AbstractValueDescriptor>> outputData) {
        Set<String> keys = new HashSet<>();

        if (CollectionsHelper.isNotEmpty(inputData)) {
            keys.addAll(inputData.keySet());
        }
        if (CollectionsHelper.isNotEmpty(outputData)) {
            keys.addAll(outputData.keySet());
        }

        Set<RuleSet> ruleSets = new HashSet<>();

        for (String key : keys) {
            ObjectSet os;
            try {
                // The ObjectSet is created in replica mode with default versioning; any creation
                // failure aborts with an unchecked exception naming the key.
                os = osr.getInstance("TGEB",
                        "ruleset-" + key + "_",
                        OpMode.REPLICA,
                        VersioningModel.DEFAULT,
                        null);
            } catch (NoSuchImplementationException | IOException | JEBException ex) {
                throw new IllegalStateException("cannot create ObjectSet to hold rule template " + key, ex);
            }

            RuleSet ruleSetTemplate = createRuleSetTemplate(os, key, null);
            // The root template is the ObjectSet's single key object; sub rule sets and parameters
            // are linked to it through their parents.
            os.setKeySet(Collections.singleton(ruleSetTemplate));

            Map<String, AbstractValueDescriptor> wbInputValueSpecs = inputData.get(key);

            /* 1. Grouping mechanism : the root RuleSet is named after the config key, sub rule sets are named
             * after the values referencing a group.
             */
            String currentGroupRef = null;
            RuleSet currentTemplate = ruleSetTemplate;

            // A descriptor with a group reference opens a sub rule set under the root, named after
            // the descriptor. The following descriptors without a reference go into that sub rule
            // set while their group equals the reference, and back into the root once it differs.
            // Example: Layers (reference L), thickness (group L), length (group Main) put
            // thickness into the Layers rule set and length into the root.
            for (AbstractValueDescriptor valueDesc : wbInputValueSpecs.values()) {
                if (valueDesc.getGroupRef() == null) {
                    if (!valueDesc.getGroup().equals(currentGroupRef)) {
                        currentTemplate = ruleSetTemplate;
                        currentGroupRef = null;
                    }
                    createParameter(currentTemplate, valueDesc.getName(), valueDesc.getType(), valueDesc.getDefault_value(), valueDesc.getSymbol());

                } else {
                    currentGroupRef = valueDesc.getGroupRef();
                    RuleSet subCaseTemplate = createRuleSetTemplate(os, valueDesc.getName(), ruleSetTemplate);
                    currentTemplate = subCaseTemplate;
                }
            }

            if (CollectionsHelper.isNotEmpty(outputData)) {
                Map<String, AbstractValueDescriptor> wbOutputValueSpecs = outputData.get(key);

                //	2. If no output data exists then Dont create functions for the created RuleSet.
                if (CollectionsHelper.isNotEmpty(wbOutputValueSpecs)) {
                    //	functions always belong to the root RuleSet.
                    for (AbstractValueDescriptor valueDesc : wbOutputValueSpecs.values()) {
                        // Each result function and its result parameter are named from the root's
                        // POID name plus the value name.
                        createResultParameter(ruleSetTemplate, valueDesc.getName(), valueDesc.getType(), valueDesc.getDefault_value(), valueDesc.getSymbol());
                    }
                }
            }

            ruleSets.add(ruleSetTemplate);
        }
        return ruleSets;
    }

    /**
     * Generate a data rule set template for the current configuration
     * definition.
     * <p>
     * Generates a full data rule set template covering all workbooks.
     *
     * @return not <code>null</code> rule set template.
     *
     */
    public RuleSet generateDataRuleTemplate() {
        // The root is named after all workbook names joined by dashes in sorted order; for
        // example, workbooks beta and alpha give alpha-beta.
        StringBuilder templateNameBuilder = new StringBuilder();
        for (String wbName : listWorkbookNames()) {
            if (templateNameBuilder.length() > 0) {
                templateNameBuilder.append("-");
            }

            templateNameBuilder.append(wbName);
        }

        String templateName = templateNameBuilder.toString();

        ObjectSet os;
        try {
            os = osr.getInstance("TGEB",
                    "ruleset-" + templateName + "_", // make ObjectSet unique
                    OpMode.REPLICA,
                    VersioningModel.DEFAULT,
                    null);
        } catch (NoSuchImplementationException | IOException | JEBException ex) {
            throw new IllegalStateException("cannot create ObjectSet to hold rule template " + templateName, ex);
        }

        RuleSet ruleSetTemplate = createRuleSetTemplate(os, templateName, null);
        os.setKeySet(Collections.singleton(ruleSetTemplate));

        // All workbooks feed the same root, so parameters from several workbooks end up side by
        // side in one template; group tracking restarts for each workbook.
        for (String wbName : listWorkbookNames()) {
            Map<String, AbstractValueDescriptor> wbInputValueSpecs = inputData.get(wbName);

            /* 1. Grouping mechanism : the root RuleSet is named after the workbook names, sub rule sets are named
             * after the values referencing a group.
             */
            String currentGroupRef = null;
            RuleSet currentTemplate = ruleSetTemplate;

            // A workbook without an Input sheet contributes no parameters but can still contribute
            // result functions.
            if (CollectionsHelper.isNotEmpty(wbInputValueSpecs)) {
                for (AbstractValueDescriptor valueDesc : wbInputValueSpecs.values()) {
                    if (valueDesc.getGroupRef() == null) {
                        if (!valueDesc.getGroup().equals(currentGroupRef)) {
                            currentTemplate = ruleSetTemplate;
                            currentGroupRef = null;
                        }
                        createParameter(currentTemplate, valueDesc.getName(), valueDesc.getType(), valueDesc.getDefault_value(), valueDesc.getSymbol());

                    } else {
                        currentGroupRef = valueDesc.getGroupRef();
                        RuleSet subCaseTemplate = createRuleSetTemplate(os, valueDesc.getName(), ruleSetTemplate);
                        currentTemplate = subCaseTemplate;
                    }
                }
            }

            //	2. Create a result function for each value specified in the output sheet.
            Map<String, AbstractValueDescriptor> wbOutputValueSpecs = outputData.get(wbName);

            //	Create functions for the created RuleSet. Always map impl. to parent root RuleSet.
            if (CollectionsHelper.isNotEmpty(wbOutputValueSpecs)) {
                for (AbstractValueDescriptor valueDesc : wbOutputValueSpecs.values()) {
                    createResultParameter(ruleSetTemplate, valueDesc.getName(), valueDesc.getType(), valueDesc.getDefault_value(), valueDesc.getSymbol());
                }
            }
        }

        return ruleSetTemplate;
    }

    /**
     * Creates a template rule set in the given ObjectSet, versioned by the newest workbook time,
     * and links it to the parent when one is given; excelTimeStamp must already be set by
     * readConfigDef.
     */
    private static RuleSet createRuleSetTemplate(ObjectSet os, String name, RuleSet parentRuleSet) {
        RuleSet ruleSetTemplate = (RuleSet) ErmFactory.create(RuleSet.class, os, os.getRCID(), name, excelTimeStamp.getVersionString());
        ruleSetTemplate.setCommonName(name);
        ruleSetTemplate.setTypeX(RuleSetType.RULE_SET_TEMPLATE);

        if (parentRuleSet != null) {
            ruleSetTemplate.setParents(Collections.singletonList(parentRuleSet));
        }

        return ruleSetTemplate;
    }

    private static Parameter createParameter(RuleSet parentRuleSet, String name, Class<?> type, Object defaultValue, String symbol) {
        // The parameter is created in the parent's ObjectSet and named by the parent's POID name,
        // a dot and the value name; for example, parent Pump and value speed give Pump.speed.
        Parameter parameter = (Parameter) ErmFactory.create(Parameter.class, parentRuleSet.getObjectSet(), parentRuleSet.getPOID().getName() + "." + name);
        parameter.setCommonName(name);
        if (defaultValue != null) {
            parameter.setDefaultValue(defaultValue.toString());
        }

        // Enums are stored as string-valued parameters, matching the string attributes of the GUI.
        parameter.setTypeX(KeyValueHelper.getValueTypeOfClass(Enum.class == type ? String.class : type));
        parameter.setParents(Collections.singletonList(parentRuleSet));

        if (StringHelper.isNotEmpty(symbol)) {
            KeyValue symbolName = (KeyValue) ErmFactory.create(KeyValue.class, parameter.getObjectSet(), parameter.getPOID().getName() + ".symbol");
            symbolName.setKey("symbol"); //$NON-NLS-n$
            symbolName.setValue(symbol); //$NON-NLS-n$
            parameter.setAliases(Collections.singleton(symbolName));
        }
        return parameter;
    }

    /**
     * Pairs a parametric function with a result parameter; both are built from the same parent
     * name and value name, and both list the rule set as parent.
     */
    private static ParametricFunction createResultParameter(RuleSet parentRuleSet, String name, Class<?> type, Object defaultValue, String symbol) {
        ParametricFunction parametricFunction = (ParametricFunction) ErmFactory.create(ParametricFunction.class, parentRuleSet.getObjectSet(), parentRuleSet.getPOID().getName() + "." + name);
        parametricFunction.setCommonName(name);
        parametricFunction.setParents(Collections.singletonList(parentRuleSet));

        Parameter parameter = createParameter(parentRuleSet, name, type, defaultValue, symbol);

        parametricFunction.setResult(parameter);
        return parametricFunction;
    }

    /**
     * Generate the validation constraints specification for the given
     * input data.
     *
     * @param inputData input values map to be processed.
     * @param useOnlyAnalysisCaseValidation switch to only generate the
     * validation constraints to the source class "AnalysisCase" instead of the
     * WB name
     * @return not <code>null</code> set of validation constraints specifications,
     * one for each key of the input data.
     * @see #getInputValueDescriptorMap(java.lang.String)
     *
     */
    public Set<ValidationConfigurationBuilder> generateValidationConstraints(
            Map<String, Map<String, AbstractValueDescriptor>> inputData,
            boolean useOnlyAnalysisCaseValidation) {
        // A hash set, so builders come back in no defined order.
        Set<ValidationConfigurationBuilder> configBuilders = new HashSet<>();
        Set<String> keys = inputData.keySet();

        for (String key : keys) {
            ValidationConfigurationBuilder configBuilder
                    = new ValidationConfigurationBuilder(null, key);
            // The target class defaults to the key and becomes AnalysisCase only once a descriptor
            // has been processed, so with an empty descriptor map the required-attribute
            // constraints still target the key.
            String targetClassName = key;

            Map<String, AbstractValueDescriptor> wbInputValueSpecs = inputData.get(key);

            for (AbstractValueDescriptor valueDesc : wbInputValueSpecs.values()) {
                if (useOnlyAnalysisCaseValidation) {
                    targetClassName = "AnalysisCase";
                }

                generateConstraintsForValueDesc(configBuilder, targetClassName,
                        valueDesc);
            }

            // add the validation constraints for the required attribute sets.
            if (CollectionsHelper.isNotEmpty(requiredAttributesList)) {
                // The same required attribute sets, read from the last Input sheet, are added for
                // every key.
                generateAttributesRequiredValidationConstraint(
                        configBuilder, targetClassName);
            }
            configBuilders.add(configBuilder);
        }

        return configBuilders;
    }

    /**
     * Generate the validation constraints specification for the current
     * configuration definition.
     *
     * @return not <code>null</code> validation constraints specification.
     * @see #getInputValueDescriptorMap(java.lang.String)
     *
     */
    public ValidationConfigurationBuilder generateValidationConstraints() {
        // Uses the maps read from the workbooks with AnalysisCase as target and returns whichever
        // builder the hash set yields first; with one workbook that is its builder, and with none
        // the iterator throws.
        return generateValidationConstraints(inputData, true).iterator().next();
    }

    private void generateConstraintsForValueDesc(
            ValidationConfigurationBuilder configBuilder, String targetClassName,
            AbstractValueDescriptor valueDesc) {
        // Only descriptors without a group reference are validated; table-valued descriptors get
        // no constraints.
        if (valueDesc.getGroupRef() == null) {

            String attrName = valueDesc.getName();
            valueDesc.getType();
            boolean requiredAttr = valueDesc.isRequired();

            // Required values get a not-null constraint on the target class, with the attribute
            // name as the only argument.
            if (requiredAttr) {
                configBuilder.createConstraint(
                        ValidationConstraintType.notNull, targetClassName,
                        new Object[] {
                            attrName
                        });
            }

            Object min = valueDesc.getMin();
            Object max = valueDesc.getMax();

            try {

                //FIXME the possible types of min and max must be determined in advance,
                //      to avoid parse exceptions of incompatible values, because the data
                //      type of min and max can be different from the data type of the value itself.
                if (min != null || max != null) {
                    // Which bounds exist selects the constraint: only max gives max, only min
                    // gives min, both give range. Bounds that are not already numbers are parsed
                    // from their string form; for example, min "0" and max 100 give a range with
                    // arguments name, 0, 100.
                    if (min == null) {
                        if (!(max instanceof Number)) {
                            max = NumberHelper.valueOf(max.toString());
                        }

                        configBuilder.createConstraint(
                                ValidationConstraintType.max,
                                targetClassName,
                                new Object[] {
                                    attrName, max
                                });

                    } else if (max == null) {
                        if (!(min instanceof Number)) {
                            min = NumberHelper.valueOf(min.toString());
                        }
                        configBuilder.createConstraint(
                                ValidationConstraintType.min,
                                targetClassName,
                                new Object[] {
                                    attrName, min
                                });
                    } else {
                        if (!(min instanceof Number)) {
                            min = NumberHelper.valueOf(min.toString());
                        }
                        if (!(max instanceof Number)) {
                            max = NumberHelper.valueOf(max.toString());
                        }
                        configBuilder.createConstraint(
                                ValidationConstraintType.range,
                                targetClassName,
                                new Object[] {
                                    attrName, min, max
                                });
                    }
                }

            } catch (ParseException ex) {
                // A bound that cannot be parsed as a number stops generation, reporting both raw
                // bounds.
                throw new IllegalStateException("could not parse values of min/max: min=" + min + ", max=" + max, ex);
            }
        }
    }

    /**
     * Add a required attributes constraint for each required attribute set.
     *
     * @param configBuilder
     * @param targetClassName
     */
    private void generateAttributesRequiredValidationConstraint(
            ValidationConfigurationBuilder configBuilder, String targetClassName) {
        if (CollectionsHelper.isNullOrEmpty(requiredAttributesList)) {
            return;
        }

        for (RequiredAttributeSet requiredAttributeSet : requiredAttributesList) {
            Set<ValueDescriptor> member
                    = requiredAttributeSet.getMember();
            // Member names are collected in the member set's iteration order; the constraint
            // receives the names array followed by the set's min and max.
            String[] requiredAttributes = new String[member.size()];
            int count = 0;
            for (ValueDescriptor avd : member) {
                requiredAttributes[count] = avd.getName();
                count++;
            }

            configBuilder.createConstraint(
                    ValidationConstraintType.requiredAttributes,
                    targetClassName,
                    new Object[] {
                        requiredAttributes,
                        requiredAttributeSet.getMin(),
                        requiredAttributeSet.getMax()
                    });
        }
    }

    /**
     * Character used only as the short-name key of the columns option in the switch of main,
     * distinct from the o key.
     */
    private static final char MAX_COLUMN_OPT = 0x1e09; // Unicode min. Latin Extended Additional

    /**
     * Character used only as the short-name key of the suffix option in the switch of main.
     */
    private static final char FILENAME_SUFFIX_OPT = 0x1e1f; // Unicode min. Latin Extended Additional

    /**
     * @param args the inputDir
     * @throws java.io.IOException on any IO assessment error
     * @throws javax.xml.bind.JAXBException
     * @throws org.apache.poi.openxml4j.exceptions.InvalidFormatException
     */
    public static void main(String[] args) throws IOException, JAXBException, InvalidFormatException {
        // Logging is configured before anything logs, and the euro is set as the reference
        // currency for money amounts.
        LoggingSystem.setUp(); // setup logging as soon as possible

        Currency.setReferenceCurrency(Currency.EUR);
        // The value -1 keeps auto arrangement off unless the columns option is given.
        int maxColumnsInGUI = -1;

        File configDefIn = null; // directory or xls/xlsx file
        File configDefOutDir = null;

        String fileNameSuffix = "";

        Opt[] options = new Opt[] {
            new Opt("columns", MAX_COLUMN_OPT, OptType.OPT_OPT, ArgType.REQ_ARG,
                    "maximum number of columns",
                    "maximum number of GUI display columns (overrides column specs in input)"),
            new Opt("output", 'o', OptType.OPT_OPT, ArgType.REQ_ARG,
                    "output directory",
                    "directory for generated config files"),
            new Opt("suffix", FILENAME_SUFFIX_OPT, OptType.OPT_OPT, ArgType.REQ_ARG,
                    "file name suffix",
                    "suffix to be appended to generated file names")
        };

        CmdLine cmdline = new CmdLine(
                "Configuration Compiler",
                args,
                options,
                "specification-input-dir", // name for non-option arguments
                "process a calculation spec and generate data rule set(s), GUI specs and validation rules", // purpose of the application
                "" // addendum
        );

        // Only options actually given are applied, routed by their short names.
        for (Opt option : cmdline.getMatchingOptGroup().getOptsAsArray()) {
            if (option.isGiven()) {
                switch (option.getShortName()) {
                    case 'o':
                        configDefOutDir = new File(option.getValue().trim());
                        break;

                    case MAX_COLUMN_OPT:
                        // A non-numeric value throws NumberFormatException; values above the
                        // number of column positions are refused because no position combination
                        // exists for them.
                        maxColumnsInGUI = Integer.valueOf(option.getValue().trim());
                        if (maxColumnsInGUI > GroupItem.ColumnPos.values().length) {
                            throw new IllegalArgumentException(option.getLongName() + " must have a value <= " + GroupItem.ColumnPos.values().length);
                        }
                        break;

                    case FILENAME_SUFFIX_OPT:
                        fileNameSuffix = option.getValue();
                        break;

                    default:
                        log.error("unknown option " + option + "\n" + cmdline.getMatchingOptGroup().toString());
                        break;
                }
            }
        }

        String[] nonOpArgv = cmdline.getNonOptArgv();
        // If several non-option arguments are given, the last one wins.
        for (String arg : nonOpArgv) {
            configDefIn = new File(arg);
        }

        // Without an input, the usage text is logged and main returns without writing anything.
        if (configDefIn == null) {
            log.error("no input file or directory specified");
            log.info(StringHelper.LINEFEED + cmdline.toString());
            return;
        }

        // derive the input directory
        File configDefInDir;
        if (configDefIn.isDirectory()) {
            configDefInDir = configDefIn;
        } else {
            configDefInDir = configDefIn.getParentFile();
        }

        // The output directory defaults to out inside the input directory (input specs/pump.xlsx
        // writes to specs/out) and is created with its parents if missing.
        if (configDefOutDir == null) {
            configDefOutDir = new File(configDefInDir, "out");
        }

        if (!configDefOutDir.exists()) {
            configDefOutDir.mkdirs();
        }

        // The special suffix auto expands to a dash, the user name, the current time version
        // string and, if the build.number system property is set, a dash and the build number.
        if (fileNameSuffix.equals("auto")) {
            String buildNumber = System.getProperty("build.number");

            fileNameSuffix = "-"
                    + System.getProperty("user.name") + "-"
                    + TimeStamp.currentTimeVersionString()
                    + (StringHelper.isNotEmpty(buildNumber) ? "-" + buildNumber : "");
        }

        log.info("using " + (StringHelper.isNotEmpty(fileNameSuffix) ? "" : "no ") + "file suffix " + fileNameSuffix);

        ConfigurationCompiler cc = new ConfigurationCompiler();
        cc.setConfigDefinition(configDefIn);
        cc.setMaxColumnsInGUI(maxColumnsInGUI);
        // Reading must come before any generation, since the generators depend on the maps and
        // timestamp filled here.
        cc.readConfigDef();

        Set<String> workbookNames = cc.listWorkbookNames();
        // An empty name set means nothing usable was read; the log states whether a directory or a
        // single file was given, and the run aborts.
        if (workbookNames.isEmpty()) {
            if (configDefIn.isDirectory()) {
                log.error("configuration input directory " + configDefIn.getPath() + " does not contain any workbook");
            } else {
                log.error("configuration input file  " + configDefIn.getPath() + " does not exist, cannot be read or is invalid");
            }
            throw new IllegalArgumentException();
        }

        // only the first workbook is checked here
        String workbookName = workbookNames.iterator().next();

        log.info("processing workbook " + workbookName);

        // Checks if there is input value specs.
        Map<String, AbstractValueDescriptor> inputValueDescriptorMap = cc.getInputValueDescriptorMap(workbookName);
        // Input specifications are mandatory and their absence aborts the run; missing outputs
        // only cause a warning.
        if (inputValueDescriptorMap == null || inputValueDescriptorMap.isEmpty()) {
            log.error("no input value specifications found in workbook sheet(s).");
            throw new IllegalArgumentException();
        }

        if (log.isDebugEnabled()) {
            log.debug("input values:" + CollectionsHelper.formatAsColumns(inputValueDescriptorMap));
        }

        // Checks if there is output value specs.
        Map<String, AbstractValueDescriptor> outputValueDescriptorMap = cc.getOutputValueDescriptorMap(workbookName);
        if (outputValueDescriptorMap == null || outputValueDescriptorMap.isEmpty()) {
            log.warn("no output value specifications found in workbook sheet(s).");
        }

        if (log.isDebugEnabled()) {
            log.debug("output values:" + CollectionsHelper.formatAsColumns(outputValueDescriptorMap));
        }

        File guiSpecFile, ruleSetFile, validationConfigFile;
        Properties properties = new Properties();
        Set<ObjGUI> guiSpecs = null;

        // With cross table data every artifact is generated per cross table key from the regrouped
        // maps; otherwise it comes from the workbook maps directly.
        if (CollectionsHelper.isNotEmpty(cc.crossTabResults)) {
            guiSpecs = cc.generateGUISpec(cc.evaluateCrossTabResults(Data.Input), cc.evaluateCrossTabResults(Data.Output));
        } else {
            guiSpecs = cc.generateGUISpec();
        }

        // An empty GUI set aborts the run before any file is written.
        if (CollectionsHelper.isNullOrEmpty(guiSpecs)) {
            log.error("no GUI specs could be generated");
            throw new IllegalArgumentException();
        }

        for (ObjGUI guiSpec : guiSpecs) {
            String fileNamePart = guiSpec.getName();
            // Each GUI becomes GuiSpec-<name><suffix>.xml in the output directory.
            guiSpecFile = new File(configDefOutDir, "GuiSpec-" + fileNamePart + fileNameSuffix + ".xml");

            // The property key is the file name without suffix and extension. For example,
            // GuiSpec-pump-x.xml with suffix -x gives key GuiSpec-pump and property
            // file_GuiSpec-pump; with an empty suffix the cut is at .xml.
            String key = guiSpecFile.getName().substring(0, guiSpecFile.getName().lastIndexOf(fileNameSuffix + ".xml"));

            properties.put(PROPERTY_ACRONYM + key, guiSpecFile.getName());

            try (FileOutputStream guiSpecOut = new FileOutputStream(guiSpecFile)) {
                log.info("writing rule set to " + guiSpecFile);

                // The DOM produced by the GUI spec is converted to a XOM document and written with
                // an indent of 4 spaces.
                DOMResult toXML = guiSpec.toXML();
                Document xomDoc = DOMConverter.convert((org.w3c.dom.Document) toXML.getNode());
                Serializer serializer = new Serializer(guiSpecOut);

                serializer.setIndent(4);
                serializer.write(xomDoc);
            }
        }

        //FIXME handle this more suitable
        String configName = null;
        Set<RuleSet> ruleSets = new HashSet<>();
        // The plain path names its single template file after the configuration; the cross table
        // path uses the common name of each rule set.
        if (CollectionsHelper.isNotEmpty(cc.crossTabResults)) {
            ruleSets.addAll(cc.generateDataRuleTemplate(cc.evaluateCrossTabResults(Data.Input), cc.evaluateCrossTabResults(Data.Output)));
        } else {
            ruleSets.add(cc.generateDataRuleTemplate());
            configName = cc.getConfigName();
        }

        for (RuleSet drt : ruleSets) {
            if (drt == null) {
                log.error("no data rule template could be generated");
                throw new IllegalArgumentException();
            }

            // configName is cleared after each file, so from the second rule set on its own common
            // name is used.
            configName = StringHelper.isNotEmpty(configName) ? configName : drt.getCommonName();
            ruleSetFile = new File(configDefOutDir, "RuleTemplate-" + configName + fileNameSuffix + ".xml");

            try (FileOutputStream ruleSetOut = new FileOutputStream(ruleSetFile)) {
                log.info("writing rule set to " + ruleSetFile);
                // The whole ObjectSet is saved: the template and everything created in it.
                drt.getObjectSet().save(ruleSetOut);
            }

            String key = ruleSetFile.getName().substring(0, ruleSetFile.getName().lastIndexOf(fileNameSuffix + ".xml"));
            properties.put(PROPERTY_ACRONYM + key, ruleSetFile.getName());
            configName = null;
        }

        //FIXME in case only validations for config are anticipated this must be handled here
        configName = null;
        Set<ValidationConfigurationBuilder> validationConfigs = new HashSet<>();
        if (CollectionsHelper.isNotEmpty(cc.crossTabResults)) {
            validationConfigs.addAll(cc.generateValidationConstraints(cc.evaluateCrossTabResults(Data.Input), false));
        } else {
            validationConfigs.add(cc.generateValidationConstraints());
            configName = cc.getConfigName();
        }

        for (ValidationConfigurationBuilder validationConfig : validationConfigs) {
            configName = StringHelper.isNotEmpty(configName) ? configName : validationConfig.getName();
            // Validation configs are written as Excel files; an existing file is deleted first so
            // that the builder writes to a fresh path.
            validationConfigFile = new File(configDefOutDir, "ValidationConfig-" + configName + fileNameSuffix + ".xls");

            if (validationConfigFile.exists()) {
                validationConfigFile.delete();
            }

            log.info("writing validation rules to " + validationConfigFile);

            validationConfig.toXLS(validationConfigFile);

            String key = validationConfigFile.getName().substring(0, validationConfigFile.getName().lastIndexOf(fileNameSuffix + ".xls"));
            properties.put(PROPERTY_ACRONYM + key, validationConfigFile.getName());
            configName = null;
        }

        // The properties file is named after the configuration directory and maps each file_ key
        // to the name of the file written for it.
        File stampFile = new File(configDefOutDir, cc.getConfigName() + fileNameSuffix + ".properties");
        try (FileOutputStream stampOut = new FileOutputStream(stampFile)) {
            properties.store(stampOut, null);
        }

        // On Linux the file's modification time is refreshed after writing.
        if (OperatingSystemDetails.isLinux()) {
            FileUtils.touch(stampFile);
        }
    }

    /**
     * Map each cross table key to the input or output value descriptors it
     * references. The result is cached per data kind.
     *
     * @param data input or output
     * @return map of value descriptors by cross table key
     */
    public Map<String, Map<String, AbstractValueDescriptor>> evaluateCrossTabResults(Data data) {
        // A non-empty cached result is returned as is, while an empty result is recomputed on each
        // call; the cache does not notice later changes to the read maps.
        if (data.equals(Data.Input) && CollectionsHelper.isNotEmpty(evaluatedCrossTableInputResults)) {
            return evaluatedCrossTableInputResults;

        } else if (data.equals(Data.Output) && CollectionsHelper.isNotEmpty(evaluatedCrossTableOutputResults)) {
            return evaluatedCrossTableOutputResults;
        }

        Map<String, Map<String, AbstractValueDescriptor>> evaluatedMap = new LinkedHashMap<>();

        Set<String> keys = crossTabResults.keySet();

        for (String key : keys) { // First Level

            CrossTabValueDescriptor value = crossTabResults.get(key);

            // Descriptors are searched in every workbook's map of the chosen side.
            Collection<Map<String, AbstractValueDescriptor>> dataValues = data.equals(Data.Input) ? inputData.values() : outputData.values();

            List<String> values = data.equals(Data.Output) ? value.getOutputValues() : value.getInputValues(); // value ids

            // For each value id listed in the cross table entry, each workbook holding that id
            // contributes its descriptor under the cross table key, and a later workbook
            // overwrites an earlier one for the same id. Example: key K1 lists a and b and
            // workbook W has only a, giving {K1: {a: W's a}}. A key that matches no id is left
            // out.
            for (String val : values) { // Second Level
                for (Map<String, AbstractValueDescriptor> outputDataValueMap : dataValues) {
                    Map<String, AbstractValueDescriptor> valueDataSheet;
                    if (outputDataValueMap
                            .containsKey(val)) {
                        valueDataSheet = evaluatedMap.get(key);
                        if (valueDataSheet == null) {
                            valueDataSheet = new LinkedHashMap<>();
                            evaluatedMap.put(key, valueDataSheet);
                        }
                        valueDataSheet.put(val, outputDataValueMap.get(val));
                    }
                }
            }
        }

        // The result becomes the cache for the chosen side only.
        if (data.equals(Data.Input)) {
            evaluatedCrossTableInputResults = evaluatedMap;
        } else {
            evaluatedCrossTableOutputResults = evaluatedMap;
        }

        return evaluatedMap;
    }
}
