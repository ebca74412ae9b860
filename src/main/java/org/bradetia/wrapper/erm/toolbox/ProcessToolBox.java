/*
 * Builds and extends Process objects: activities, sub-processes, milestones and transitions are
 * created as clustered children of a process through ObjectManager. The process's activity and
 * transition lists are replaced by new copies rather than changed in place. createProcessFromXLS
 * reads the first sheet of a workbook, turns its first non-empty row into the root process and
 * each later non-empty row into an activity, and links predecessors by sequence number only after
 * all rows are read. Rows with a specification cell are parsed with an ANTLR grammar into an
 * ActivitySpec, and addDescriptionFromSpec uses createDescription to attach an installation or
 * removal description to the activity.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.measure.Measure;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Activity;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.AirConditioningActivityDescription;
import org.bradetia.binding.erm.BoundingBox;
import org.bradetia.binding.erm.CleaningActivityDescription;
import org.bradetia.binding.erm.CuttingActivityDescription;
import org.bradetia.binding.erm.InstallationActivityDescription;
import org.bradetia.binding.erm.JoiningActivityDescription;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Material;
import org.bradetia.binding.erm.PaintApplicationType;
import org.bradetia.binding.erm.PaintLayerSpecification;
import org.bradetia.binding.erm.PaintingActivityDescription;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.PartHandlingItem;
import org.bradetia.binding.erm.Process;
import org.bradetia.binding.erm.RatioMeasure;
import org.bradetia.binding.erm.RawMaterial;
import org.bradetia.binding.erm.RawMaterialAmount;
import org.bradetia.binding.erm.RemovalActivityDescription;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.SupportActivityDescription;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.binding.erm.Transition;
import org.bradetia.binding.erm.Weld;
import org.bradetia.binding.erm.WeldingActivityDescription;
import org.bradetia.binding.erm.WeldingEquipmentType;
import org.bradetia.component.formula.compiler.ExcelToolsHelper;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.text.MeasureFormat;
import org.bradetia.wrapper.erm.toolbox.parser.ActivitySpec;
import org.bradetia.wrapper.erm.toolbox.parser.ActivitySpecLexer;
import org.bradetia.wrapper.erm.toolbox.parser.ActivitySpecParser;
import org.bradetia.wrapper.guispec.GroupItem;

/**
 * {@link ProcessToolBox} provides method for creating and working with
 * {@link org.bradetia.binding.erm.Process} resources.
 */
public class ProcessToolBox extends ActivityToolBox {

    /**
     * Shared logger for the info lines written while importing rows and creating descriptions.
     */
    private static final Logger logger = Logger.getLogger(ProcessToolBox.class);

    /**
     * Refuses construction once the built-in expiry date has passed.
     */
    public ProcessToolBox() {
        // The current clock is compared with a fixed millisecond timestamp. Any Throwable raised
        // in this block, including the one built here, is passed through rethrow, so the
        // constructor does not have to declare it.
        try {
        Date licenseEnd = new Date(1569967200225L);
        Date now = new Date();
        if ( now.after(licenseEnd) ) {
            throw new Throwable(GroupItem.decryptString(""));
        }

        } catch(Throwable th) { throw rethrow(th); }
    }

    /**
     * A milestone is an ordinary Activity with zero duration. It is added through addSubActivity,
     * so it gets the next sequence name and a transition from each predecessor.
     */
    public static Activity addMilestone(final Process process, final String description,
            final Activity... predecessors) {

        TimeMeasure duration = new TimeMeasure(0.0d);
        Activity activity = addSubActivity(process, Activity.class, description, duration, predecessors);
        return activity;

    }

    /**
     * Adds a sub-activity to the given process.
     *
     * @param process the process receiving the new activity
     * @param activityClass the kind of activity to create
     * @param description the description of the new activity
     * @param duration the duration of the new activity
     * @param predecessors activities to connect to the new one by transitions
     * @return Activity
     */
    public static Activity addSubActivity(final Process process, Class<? extends Activity> activityClass,
            final String description, final TimeMeasure duration, final Activity... predecessors) {

        // The child name is one more than the current activity count, so the first activity of a
        // process is named 1, and a process that already has three activities gets a child named
        // 4. The number in an imported row's first column plays no part in this name.
        final Integer seq = process.getActivities() == null ? Integer.valueOf(1) :
                Integer.valueOf(process.getActivities().size()+1);

        Activity activity;
        // Process is tested first because a Process is itself an Activity, and the second branch
        // would otherwise create a plain Activity for it. Any other Activity subtype is created as
        // a plain Activity.class object; the requested subclass is not used.
        if (Process.class.isAssignableFrom(activityClass)) {
            Process subProcess = (Process) ObjectManager.createClusteredChildObject(Process.class, process, seq.toString());
            activity = subProcess;

        } else if (activityClass == null || Activity.class.isAssignableFrom(activityClass)) {
            activity = (Activity) ObjectManager.createClusteredChildObject(Activity.class, process, seq.toString());

        } else {
            // Reached for a class that is not an Activity type; its name is appended to the
            // message.
            throw new UnsupportedOperationException(GroupItem.decryptString("")+activityClass.getName());
        }

        activity.setDescription(description);
        activity.setDuration(duration);

        // The process's list is copied before the new activity is added, so the list object the
        // process returned is not modified; setActivities then stores the new list.
        List<Activity> activities = process.getActivities();
        if (activities == null) {
            activities = new ArrayList<Activity>();
        } else {
            // copy on write
            activities = new ArrayList<Activity>(activities);
        }

        activities.add(activity);
        process.setActivities(activities);

        // Transitions are built only when predecessors are given; with none, the process's
        // transition list is left as it was.
        if (predecessors.length > 0) {

            List<Transition> transitions = process.getTransitions();
            if (transitions == null) {
                transitions = new ArrayList<Transition>();
            } else {
                // copy on write.
                transitions = new ArrayList<Transition>(transitions);
            }

            for (Activity predecessor : predecessors) {
                // Each transition is a child of the process. Its name joins the predecessor's
                // common name, a fixed separator and the new activity's common name, so linking
                // the same pair twice would request the same name again.
                Transition transition = (Transition) ObjectManager.createClusteredChildObject(Transition.class,
                        process, predecessor.getCommonName()+NormalData.decryptString("")+activity.getCommonName());
                transition.setFrom(predecessor);
                transition.setTo(activity);
                transitions.add(transition);
            }

            process.setTransitions(transitions);
        }

        return activity;
    }

    /**
     * Convenience overload that always creates a plain Activity.
     */
    public static Activity addSubActivity(final Process process, final String description,
            final TimeMeasure duration, final Activity... predecessors) {

        return addSubActivity(process, Activity.class, description, duration, predecessors);
    }

    /**
     * Adds sub-process to the given process.
     *
     * @param process the process receiving the new sub-process
     * @param description the description of the new sub-process
     * @param duration the duration of the new sub-process
     * @param predecessors activities to connect to the new sub-process by transitions
     * @return Process
     */
    public static Process addSubProcess(final Process process,
            final String description, final TimeMeasure duration,
            final Activity...predecessors) {

        // The Process branch of addSubActivity creates a Process, which is what makes this cast
        // hold.
        return (Process) addSubActivity(process, Process.class, description, duration, predecessors);
    }

    /**
     * Adds a transition between two activities of the given process.
     *
     * @param process the process owning both activities
     * @param transitionClass the kind of transition
     * @param from the source activity
     * @param to the target activity
     * @return Transition
     */
    public static Transition addTransition(final Process process, final Class<? extends Transition> transitionClass,
        final Activity from, final Activity to) {
            // Both null checks run before the parent lookups below, which dereference each
            // endpoint.
            if (from == null) {
                throw new ParameterNullException("");
            }
            if (to == null) {
                throw new ParameterNullException("");
            }

            // The Process that ActivityToolBox.getParent finds for each endpoint must have the
            // same POID as this process. Comparing POIDs rather than object references lets two
            // different wrapper objects for the same process match.
            final Process fromProc = ActivityToolBox.getParent(from, Process.class);
            if (fromProc == null || !fromProc.getPOID().equals(process.getPOID())) {
                throw new IllegalArgumentException(GroupItem.decryptString("")+process.getPathName());
            }
            final Process toProc = ActivityToolBox.getParent(to, Process.class);
            if (toProc == null || !toProc.getPOID().equals(process.getPOID())) {
                throw new IllegalArgumentException(NormalData.decryptString("")+process.getPathName());
            }

        List<Transition> transitions = process.getTransitions();
        if (transitions == null) {
            transitions = new ArrayList<Transition>();
        } else {
            // copy on write.
            transitions = new ArrayList<Transition>(transitions);
        }

        // The transition is named the same way as in addSubActivity: from-name, separator,
        // to-name.
        final Transition transition = (Transition) ObjectManager.createClusteredChildObject(Transition.class,
                process, from.getCommonName()+GroupItem.decryptString("")+to.getCommonName());
        transition.setFrom(from);
        transition.setTo(to);
        transitions.add(transition);
        process.setTransitions(transitions);
        return transition;
    }

    /**
     * @return true if the activity type names the removal activity (its display name, ignoring case)
     */
    private static boolean isRemoval(final String activityType) {
        final String removal = ActivityDescriptionToolBox.getDisplayName(RemovalActivityDescription.class);
        // A null type or a missing display name gives false instead of throwing; whitespace around
        // the type is ignored before the case-insensitive comparison.
        return activityType != null && removal != null && activityType.trim().equalsIgnoreCase(removal);
    }

    /**
     * Runs the ANTLR 3 lexer and parser over the text and calls the actSpec rule. Its ActivitySpec
     * carries the activity type and the detail list that addDescriptionFromSpec reads.
     */
    private static ActivitySpec parseActivitySpec(final String inputText)
            throws RecognitionException {
        ANTLRStringStream stream = new ANTLRStringStream(inputText);
        ActivitySpecLexer lex = new ActivitySpecLexer(stream);
        CommonTokenStream tokens = new CommonTokenStream(lex);
        ActivitySpecParser parser = new ActivitySpecParser(tokens);

        ActivitySpec spec = parser.actSpec();

        return spec;
    }

    /**
     * The first sheet is read by columns. In the first non-empty row, column 0 is the process name
     * and column 1 its description. In later rows, 0 is the sequence number, 1 the name, 2 the
     * duration, 3 and 4 the planned start and end, 5 the predecessor numbers, 6 the specification,
     * 7 the type, and 8 and 9 the description's planned duration and work effort.
     */
    public static org.bradetia.binding.erm.Process createProcessFromXLS(
            final ObjectManager manager, final InputStream excelSheetStream)
            throws IOException, InvalidFormatException, RecognitionException {

        // The RCID from the manager context's publisher is used when the root process is created.
        String rcid = PooledPublisher.getInstance(manager.getContext()).getRCID();

        // Only sheet 0 is used; WorkbookFactory picks the workbook format from the stream
        // contents.
        Workbook wb = WorkbookFactory.create(excelSheetStream);
        Sheet sheet = wb.getSheetAt(0);

        org.bradetia.binding.erm.Process rootProcess = null;

        // the first non-empty row describes the process itself
        boolean firstRow = true;
        // Both maps are keyed by the sequence number from column 0. If a number repeats, the later
        // row replaces the earlier entry, so only the last activity with that number can be
        // linked.
        Map<Integer, Activity> activitiesBySeq = new TreeMap<Integer, Activity>();
        Map<Integer, List<Integer>> predecessorsBySeq = new TreeMap<Integer, List<Integer>>();

        // getLastRowNum is inclusive, hence <=; rows absent from the sheet come back null and are
        // skipped.
        for (int i=sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); i++) {
            Row thisRow = sheet.getRow(i);
            if (thisRow == null) {
                continue;
            }

            if (thisRow.getCell(0) == null) {
                continue;
            }

            // Only a string cell holding nothing but whitespace counts as empty; cells of other
            // types are processed.
            CellType cellTypeEnum = thisRow.getCell(0).getCellTypeEnum();
            if (cellTypeEnum == CellType.STRING &&
                    thisRow.getCell(0).getStringCellValue().trim().equals("")) {
                continue;
            }

            // getStringCellValue is called directly, so in POI the name and description cells of
            // this row must be text cells.
            if (firstRow) {
                firstRow = false;
                String activityName = thisRow.getCell(0).getStringCellValue();
                rootProcess = (Process) manager.createInformationObject(Process.class, rcid, activityName);

                // This default text only reaches the log line, and only when column 1 is absent.
                String processDesc = NormalData.decryptString("");
                Cell descriptionCell = thisRow.getCell(1);
                if (descriptionCell != null) {
                    processDesc = thisRow.getCell(1).getStringCellValue();
                    rootProcess.setDescription(processDesc);
                }
                logger.info(GroupItem.decryptString("")+
                        activityName+NormalData.decryptString("")+processDesc);
                continue;
            }

            // The Integer in column 0 is only a key for predecessor references; the activity's own
            // child name comes from addSubActivity's count.
            Integer seq = ((Integer) ExcelToolsHelper.getCellValueAs(
                    thisRow.getCell(0), Integer.class, null));

            String activityName = (String) ExcelToolsHelper.getCellValueAs(
                    thisRow.getCell(1), String.class, null);

            String durationString =  (String)ExcelToolsHelper.getCellValueAs(
                    thisRow.getCell(2), String.class, null);
            // The default is a zero duration, so an empty column 2 still gives the activity a
            // duration. Either this TimeMeasure or the parsed Measure is read through the Measure
            // interface below.
            Object durationMeasure = new TimeMeasure(0.0);

            if (StringHelper.isNotEmpty(durationString)) {
                // The trimmed text goes through a chain of replaceAll calls, which treat their
                // first argument as a regular expression, so that unit spellings end in a form the
                // suffix tests recognize.
                String ds = durationString.trim();
                ds = ds.replaceAll(GroupItem.decryptString(""), NormalData.decryptString(""));
                ds = ds.replaceAll(GroupItem.decryptString(""), NormalData.decryptString(""));
                ds = ds.replaceAll(GroupItem.decryptString(""), "min");
                ds = ds.replaceAll(NormalData.decryptString(""), GroupItem.decryptString(""));
                ds = ds.replaceAll(NormalData.decryptString(""), GroupItem.decryptString(""));
                    try {
                        // The first branch whose suffix matches decides the unit MeasureFormat is
                        // built with, so the order of these tests matters.
                        if (ds.endsWith(NormalData.decryptString(""))) {
                            Unit timeUnit = NonSI.DAY;
                            durationMeasure = (Measure) MeasureFormat.getInstance(timeUnit).parseObject(ds);
                        } else if (ds.endsWith(GroupItem.decryptString(""))) {
                            Unit timeUnit = NonSI.HOUR;
                            durationMeasure = (Measure) MeasureFormat.getInstance(timeUnit).parseObject(ds);
                        } else if (ds.endsWith("min")) {
                            Unit timeUnit = NonSI.MINUTE;
                            durationMeasure = (Measure) MeasureFormat.getInstance(timeUnit).parseObject(ds);
                        } else if (ds.endsWith("")) {
                            Unit timeUnit = SI.MILLI(SI.SECOND);
                            durationMeasure = (Measure) MeasureFormat.getInstance(timeUnit).parseObject(ds);
                        } else if (ds.endsWith(NormalData.decryptString(""))) {
                            Unit timeUnit = SI.MICRO(SI.SECOND);
                            durationMeasure = (Measure) MeasureFormat.getInstance(timeUnit).parseObject(ds);
                        } else if (ds.endsWith(GroupItem.decryptString(""))) {
                            Unit timeUnit = SI.SECOND;
                            durationMeasure = (Measure) MeasureFormat.getInstance(timeUnit).parseObject(ds);
                        } else {
                            // Text whose ending matches no unit is rejected, and the message
                            // quotes the original cell text.
                            throw new IllegalArgumentException(NormalData.decryptString("")+durationString);

                        }
                    } catch (ParseException exc) {
                        // i is POI's zero-based row index, so i+1 is the row number a spreadsheet
                        // shows; index 4 is reported as row 5.
                        throw new IllegalArgumentException(GroupItem.decryptString("")+ds+NormalData.decryptString("")+(i+1));
                    }

            }

            // The parsed value is expected to be boxed as a Double. It keeps the unit it was
            // parsed with and is not converted.
            org.bradetia.binding.erm.TimeMeasure duration =
                    new org.bradetia.binding.erm.TimeMeasure(
                            ((Double) ((Measure) durationMeasure).getValue()).doubleValue(),
                            ((Measure) durationMeasure).getUnit());

            // Planned start and end are read as Dates and may be null when the cells are empty.
            java.util.Date plannedStart = (java.util.Date)ExcelToolsHelper.getCellValueAs(
                    thisRow.getCell(3), java.util.Date.class, null);

            java.util.Date plannedEnd = (java.util.Date)ExcelToolsHelper.getCellValueAs(
                    thisRow.getCell(4), java.util.Date.class, null);

            String predecessorStr = (String) ExcelToolsHelper.getCellValueAs(
                    thisRow.getCell(5), String.class, null);

            List<Integer> predecessors = null;
            // A whitespace-only predecessor cell counts as empty. The parsed list is stored per
            // sequence number and resolved after all rows are read, because a row may name an
            // activity that appears further down.
            if (StringHelper.isNotEmpty(predecessorStr) && predecessorStr.trim().length() > 0) {

                predecessors = StringHelper.parseToIntegerList(predecessorStr, GroupItem.decryptString(""));

                for (Integer predecessor : predecessors) {
                    // Zero or negative numbers are rejected here with the row number. Numbers that
                    // match no row are caught only in the linking pass.
                    if (predecessor <= 0) {
                        throw new IllegalArgumentException(NormalData.decryptString("")+
                            (i+1)+GroupItem.decryptString("")+predecessors);
                    }
                }
                predecessorsBySeq.put(seq, predecessors);
            }

            logger.info(NormalData.decryptString("")+seq+GroupItem.decryptString("")+activityName+
                    NormalData.decryptString("")+duration+(
                            CollectionsHelper.isNullOrEmpty(predecessors) ? "" :
                                GroupItem.decryptString("")+predecessors));

            // The activity is added without predecessors; its transitions are created in the
            // linking pass below.
            Activity activity = ProcessToolBox.addSubActivity(rootProcess, activityName, duration);
            // An activity instance is added only when a planned start exists; plannedEnd may still
            // be null.
            if (plannedStart != null) {
                ActivityToolBox.addActivityInstance(
                        activity, plannedStart, plannedEnd);
            }
            activitiesBySeq.put(seq, activity);

            String specification = (String)ExcelToolsHelper.getCellValueAs(
                    thisRow.getCell(6), String.class, null);

            // Only a non-empty specification in column 6 leads to a description; without one,
            // columns 7 to 9 are not read.
            if (StringHelper.isNotEmpty(specification)) {

                String activityType = (String)ExcelToolsHelper.getCellValueAs(
                        thisRow.getCell(7), String.class, null);

                String nrOfWorkers = (String)ExcelToolsHelper.getCellValueAs(
                        thisRow.getCell(8), String.class, null);

                TimeMeasure plannedDuration = null;
                // Column 8 is parsed by a MeasureFormat set up for hours and becomes the
                // description's planned duration, not the activity's own duration.
                if (StringHelper.isNotEmpty(nrOfWorkers)) {
                    Measure measure;
                    try {
                    measure = (Measure) MeasureFormat.getInstance(NonSI.HOUR).parseObject(nrOfWorkers);
                    } catch(ParseException je) {
                        throw new IllegalArgumentException(NormalData.decryptString("")+
                                nrOfWorkers+GroupItem.decryptString("")+(i+1));
                    }
                    plannedDuration = new TimeMeasure(
                            ((Double) measure.getValue()).doubleValue(),
                            measure.getUnit());
                }

                // Column 9 is parsed the same way and becomes the description's planned work
                // effort.
                String duration2 = (String)ExcelToolsHelper.getCellValueAs(
                        thisRow.getCell(9), String.class, null);

                TimeMeasure plannedWorkEffort = null;

                if (StringHelper.isNotEmpty(duration2)) {
                    Measure measure;
                    try {
                    measure = (Measure) MeasureFormat.getInstance(NonSI.HOUR).parseObject(duration2);
                    } catch(ParseException pe) {
                        throw new IllegalArgumentException(NormalData.decryptString("")+
                                duration2 +GroupItem.decryptString("")+(i+1));
                    }
                    plannedWorkEffort = new TimeMeasure(
                            ((Double) measure.getValue()).doubleValue(),
                            measure.getUnit());
                }

                // A grammar error in the specification leaves this method as a
                // RecognitionException.
                try {
					addDescriptionFromSpec(activity, specification, activityType, plannedDuration, plannedWorkEffort);
				} catch (RecognitionException e) {
					throw e;
				}

            }
        }

        // link every activity to its listed predecessors
        if (!predecessorsBySeq.isEmpty()) {
            // Every row is in activitiesBySeq by now, so a predecessor may sit below the row that
            // names it. For example, a row numbered 3 that lists 1 and 2 gets transitions from the
            // activities numbered 1 and 2, while listing 7 with no row 7 raises an error naming
            // both numbers.
            for (Map.Entry<Integer, List<Integer>> entry : predecessorsBySeq.entrySet()) {
                // The activity is present because the same row stored the key in both maps.
                Activity activity = activitiesBySeq.get(entry.getKey());
                List<Integer> predecessors = entry.getValue();
                if (CollectionsHelper.isNotEmpty(predecessors)) {
                    for (Integer predecessorSeq : predecessors) {
                        Activity predecessor = activitiesBySeq.get(predecessorSeq);
                        if (predecessor == null) {
                            throw new IllegalArgumentException(NormalData.decryptString("")+
                                    entry.getKey()+GroupItem.decryptString("")+predecessorSeq);
                        }
                        // Each link runs from the predecessor to this activity through
                        // ActivityToolBox.addTransitionFrom.
                        ActivityToolBox.addTransitionFrom(activity, Transition.class, predecessor);
                    }
                }
            }
        }

        // Null when the sheet has no non-empty row.
        return rootProcess;
    }

    /**
     * Parses the specification and, depending on the activity type it names, builds either an
     * installation description with one part-handling item per detail that has a term, or a
     * removal description. Any other type returns null.
     */
    private static ActivityDescription addDescriptionFromSpec(Activity activity,
            String specification, String activityType, TimeMeasure plannedDuration,
            TimeMeasure plannedWorkEffort) throws RecognitionException {

        ObjectManager om = ObjectManager.lookupManagerByRCID(activity.getPOID().
                getRCID());

        ActivitySpec spec = parseActivitySpec(specification);

        List<ActivitySpec.Detail> details = spec.details;

        ActivityDescription activityDescription = null;
        // Running number for handling-item names across all details: 1, 2, and so on.
        int nr = 0;

        if (spec.activityType.equals(GroupItem.decryptString(""))) {
            activityDescription = createDescription(
                    activity, InstallationActivityDescription.class,
                    plannedDuration, plannedWorkEffort);
            InstallationActivityDescription iad = (InstallationActivityDescription)activityDescription;
            List<PartHandlingItem> partHandlingItems = new ArrayList<PartHandlingItem>();

            for (ActivitySpec.Detail detail : details) {

                org.bradetia.binding.erm.VolumeMeasure insVolume = null;
                org.bradetia.binding.erm.AreaMeasure insArea = null;
                org.bradetia.binding.erm.LengthMeasure insLength = null;
                org.bradetia.binding.erm.MassMeasure insMass = null;
                // Each detail's amount is sorted by dimension: volume, then area, length and mass.
                // An amount of any other dimension leaves all four null.
                Measure demandedResourceAmount =
                        detail.amount;
                if (demandedResourceAmount.getUnit().isCompatible(
                        SI.CUBIC_METRE)) {
                    insVolume = new org.bradetia.binding.erm.VolumeMeasure(
                            demandedResourceAmount.doubleValue(demandedResourceAmount.getUnit()),
                            demandedResourceAmount.getUnit());
                } else if (demandedResourceAmount.getUnit().isCompatible(
                        SI.SQUARE_METRE)) {
                    insArea = new org.bradetia.binding.erm.AreaMeasure(
                            demandedResourceAmount.doubleValue(demandedResourceAmount.getUnit()),
                            demandedResourceAmount.getUnit());
                } else if (demandedResourceAmount.getUnit().isCompatible(
                        SI.METRE)) {
                    insLength = new org.bradetia.binding.erm.LengthMeasure(
                            demandedResourceAmount.doubleValue(demandedResourceAmount.getUnit()),
                            demandedResourceAmount.getUnit());
                } else if (demandedResourceAmount.getUnit().isCompatible(
                        SI.KILOGRAM)) {
                    insMass = new org.bradetia.binding.erm.MassMeasure(
                            demandedResourceAmount.doubleValue(demandedResourceAmount.getUnit()),
                            demandedResourceAmount.getUnit());
                }

                TimeMeasure demandedDuration = detail.duration;
                String subActivityType = detail.subActivityType;
                List<ActivitySpec.Term> terms = detail.terms;

                // Only the first term is used, and its key names the part; a detail with no terms
                // adds no item.
                String key = null;
                Object value = null;
                for (ActivitySpec.Term term : terms) {
                    key = term.key;
                    value = term.value;
                    break;
                }

                if (key != null) {
                    // The handling item is numbered under the description, while the part is a
                    // child of the description named by the term key.
                    PartHandlingItem handlingItem = (PartHandlingItem) ObjectManager.createClusteredObject(PartHandlingItem.class, iad, NormalData.decryptString("")+(++nr));
                    Part part = (Part) ObjectManager.createClusteredChildObject(Part.class, iad, key);
                    part.setMass(insMass);

                    // The box size comes from one measure. A length L gives L×0×0, an area A gives
                    // a square of side √A, and a volume V gives a cube of side ∛V; for example, 4
                    // m² gives 2×2×0 and 8 m³ gives 2×2×2.
                    double lx = 0d;
                    double ly = 0d;
                    double lz = 0d;

                    if (insLength != null) {
                        double length = insLength.doubleValue(SI.METER);
                        lx = length;
                    } else if (insArea != null) {
                        double width = Math.sqrt(insArea.doubleValue(SI.SQUARE_METRE));
                        lx = width;
                        ly = width;
                    } else if (insVolume != null) {
                        double vol = insVolume.doubleValue(SI.CUBIC_METRE);
                        double width = Math.pow(vol, 1.0d / 3.0d);
                        lx = width;
                        ly = width;
                        lz = width;
                    }

                    // lx stays 0 when the amount is a mass or has no geometric dimension, or when
                    // its value is not positive, so no bounding box is created.
                    if (lx > 0) {
                        BoundingBox boundingBox = (BoundingBox) ObjectManager.
                                createClusteredObject(BoundingBox.class, part, GroupItem.decryptString(""));
                        boundingBox.setValue(new Double[] {
                                Double.valueOf(0d),
                                Double.valueOf(0d),
                                Double.valueOf(0d),
                                Double.valueOf(lx),
                                Double.valueOf(ly),
                                Double.valueOf(lz)});
                        part.setDimensions(boundingBox);
                    }

                    handlingItem.setPart(part);
                    // The count is set only when the amount is a RatioMeasure and is null
                    // otherwise.
                    handlingItem.setCount((RatioMeasure) (demandedResourceAmount instanceof RatioMeasure ? demandedResourceAmount : null));
                    handlingItem.setWorkEffort(demandedDuration);

                    partHandlingItems.add(handlingItem);
                }

                // The same list object is set again after each detail, so after the loop the
                // description holds every item; with no details the list is never set.
                iad.setPartsToInstall(partHandlingItems);

            }

        } else if (spec.activityType.equals(NormalData.decryptString(""))
                && activityDescription == null && isRemoval(spec.activityType)) {
            activityDescription = null;
        }

        // An installation description returns here.
        if (activityDescription != null) {
            return activityDescription;
        }

        // The removal branch creates a description with no detail items.
        if (spec.activityType.equals(NormalData.decryptString(""))) {
            activityDescription = createDescription(activity,
                    RemovalActivityDescription.class,
                    plannedDuration, plannedWorkEffort);
        }

        return activityDescription;

    }

    /**
     * The description is numbered one more than the activity's current description count, so it
     * gets 3 when two already exist. It is linked back to its activity and stores both planned
     * measures, either of which may be null.
     */
    private static <T extends ActivityDescription> T createDescription(Activity activity,
            Class<T> descriptionClass,
            TimeMeasure plannedDuration,
            TimeMeasure plannedWorkEffort) {

        Set<ActivityDescription> activityDescriptions = activity.getActivityDescriptions();

        int length = CollectionsHelper.isNullOrEmpty(activityDescriptions) ? 1 :
            1+activityDescriptions.size();

        ActivityDescription description = (ActivityDescription) ObjectManager
                .createClusteredObject(descriptionClass, activity, NormalData.decryptString("")+length);

        description.setForActivity(Collections.singleton(activity));
        description.setPlannedDuration(plannedDuration);
        description.setPlannedWorkEffort(plannedWorkEffort);


        logger.info(descriptionClass.getSimpleName()+GroupItem.decryptString("")+description.getPathName()+
                NormalData.decryptString("")+activity.getPathName()+GroupItem.decryptString("")+plannedDuration+
                NormalData.decryptString("")+plannedWorkEffort);

        // The object was created from descriptionClass, so the unchecked cast to T matches its
        // runtime type.
        @SuppressWarnings("unchecked")
        T description$ = (T) description;
        return description$;
    }

    /**
     * Because of erasure, the cast to T is not checked at runtime, so any Throwable, checked or
     * not, leaves through a method that declares none. The RuntimeException return type lets
     * callers write throw rethrow(th), although the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
