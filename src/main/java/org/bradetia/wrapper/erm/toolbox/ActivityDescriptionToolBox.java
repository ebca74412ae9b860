/*
 * Holds fixed lookup tables that link ERM activity description classes to the facility classes
 * able to perform them, to the resource capability types they cover, and to display names, and
 * answers queries against those tables. All tables are static and are filled once in the class
 * initializer. The capability-to-activity index is derived there from the activity-to-capability
 * table, so it stays consistent only if new entries go into the latter. Instance methods work on
 * single activity descriptions: a work plan table built through a ToolBox.CalcTx, duration and
 * effort totals summed from an activity's table, processing times from a calculator chosen per
 * activity and facility, and a compatibility report against a facility.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiFunction;

import javax.measure.quantity.Length;
import javax.measure.unit.SI;

import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.AirConditioningActivityDescription;
import org.bradetia.binding.erm.AirConditioningEquipment;
import org.bradetia.binding.erm.AssemblyDescription;
import org.bradetia.binding.erm.BeadingMachine;
import org.bradetia.binding.erm.Burner;
import org.bradetia.binding.erm.CalculatedProperties;
import org.bradetia.binding.erm.CleaningActivityDescription;
import org.bradetia.binding.erm.CleaningEquipment;
import org.bradetia.binding.erm.Conveyor;
import org.bradetia.binding.erm.Crane;
import org.bradetia.binding.erm.Cutter;
import org.bradetia.binding.erm.CuttingActivityDescription;
import org.bradetia.binding.erm.CuttingRobot;
import org.bradetia.binding.erm.Drill;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.FrameBendingMachine;
import org.bradetia.binding.erm.Grinder;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.InstallationActivityDescription;
import org.bradetia.binding.erm.JoiningActivityDescription;
import org.bradetia.binding.erm.PaintingActivityDescription;
import org.bradetia.binding.erm.PaintingEquipment;
import org.bradetia.binding.erm.PaintingRobot;
import org.bradetia.binding.erm.PanelLine;
import org.bradetia.binding.erm.PartCuttingActivityDescription;
import org.bradetia.binding.erm.PipeBendingMachine;
import org.bradetia.binding.erm.PlateCuttingDescription;
import org.bradetia.binding.erm.Press;
import org.bradetia.binding.erm.ProductionEquipment;
import org.bradetia.binding.erm.ProfileCuttingDescription;
import org.bradetia.binding.erm.ProfileCuttingLine;
import org.bradetia.binding.erm.Pump;
import org.bradetia.binding.erm.RemovalActivityDescription;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.Roller;
import org.bradetia.binding.erm.Saw;
import org.bradetia.binding.erm.ShapeActivityDescription;
import org.bradetia.binding.erm.SpeedMeasure;
import org.bradetia.binding.erm.StraighteningEquipment;
import org.bradetia.binding.erm.SupportActivityDescription;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.binding.erm.TransportationActivityDescription;
import org.bradetia.binding.erm.Transporter;
import org.bradetia.binding.erm.WeldingActivityDescription;
import org.bradetia.binding.erm.WeldingEquipment;
import org.bradetia.binding.erm.WeldingRobot;
import org.bradetia.binding.erm.WorkPlanItem;
import org.bradetia.binding.erm.Workplace;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.Assertions;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.NumberHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.validation.ValidationReport;
import org.jscience.physics.amount.Amount;

/**
 * Lookups use the object's getAPIClass() as a map key, so a class gets an answer only if it is
 * listed itself; no entry is inherited from a supertype.
 */
public class ActivityDescriptionToolBox extends ErmObjectToolBox {

    private static final Logger log = Logger.getLogger(ActivityDescriptionToolBox.class);
    /**
     * Activity description class to the facility classes that can perform it, read only by
     * getSupportingFacilityTypes; each value set is ordered by simple class name.
     */
    private static final Map<Class, Set<Class<? extends Facility>>> activityDescriptionToListOfFacility;
    /**
     * Activity description class to the capability types it covers. It is the source for
     * resourceCapabilityToListOfActDesc, and its set sizes decide which class
     * getActivityDescriptionClassFor picks.
     */
    private static final Map<Class<? extends ActivityDescription>, Set<ResourceCapabilityType>> activityDescToListOfResourceCapabilities;
    /**
     * Reverse index from capability type to every activity description class whose set lists it;
     * filled only by the loop at the end of the capability section below.
     */
    private static final Map<ResourceCapabilityType, Set<Class<? extends ActivityDescription>>> resourceCapabilityToListOfActDesc;
    /**
     * Facility class to the activity description classes it can carry out. It is filled by hand,
     * separately from activityDescriptionToListOfFacility, so the two are not inverses: PanelLine
     * is listed for five activity classes there but maps only to welding here.
     */
    private static final Map<Class<? extends Facility>, Set<Class<? extends ActivityDescription>>> facilityToActivityDescription;
    /**
     * Display name to class, for turning a chosen name back into a type.
     */
    private static final Map<String, Class<? extends ActivityDescription>> displayNameToClass;
    /**
     * Class to display name. It is kept by hand beside displayNameToClass: "Joining" appears only
     * in displayNameToClass, so getClassForDisplayName resolves it while
     * getDisplayName(JoiningActivityDescription.class) gives null.
     */
    private static final Map<Class<? extends ActivityDescription>, String> classToDisplayName;

    static {
        activityDescriptionToListOfFacility = new HashMap<>();

        // Each facility set is built with a comparator on Class.getSimpleName, so its iteration
        // order is alphabetical by simple name.
        activityDescriptionToListOfFacility.put(AirConditioningActivityDescription.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    AirConditioningEquipment.class
                }));
        activityDescriptionToListOfFacility.put(AssemblyDescription.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    PanelLine.class, Workplace.class
                }));
        activityDescriptionToListOfFacility.put(CleaningActivityDescription.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    CleaningEquipment.class, Workplace.class
                }));
        activityDescriptionToListOfFacility.put(CuttingActivityDescription.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    Grinder.class, Saw.class, Drill.class, CuttingRobot.class, Cutter.class
                }));
        activityDescriptionToListOfFacility.put(PartCuttingActivityDescription.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    Burner.class, CuttingRobot.class, PanelLine.class, ProfileCuttingLine.class, Cutter.class, Grinder.class, Saw.class
                }));
        activityDescriptionToListOfFacility.put(PlateCuttingDescription.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    Burner.class, CuttingRobot.class, PanelLine.class, Cutter.class, Grinder.class, Saw.class
                }));
        activityDescriptionToListOfFacility.put(ProfileCuttingDescription.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    CuttingRobot.class, PanelLine.class, Cutter.class, Grinder.class, Saw.class
                }));

        activityDescriptionToListOfFacility.put(PaintingActivityDescription.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    PaintingEquipment.class, PaintingRobot.class
                }));
        activityDescriptionToListOfFacility.put(ShapeActivityDescription.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    BeadingMachine.class, Press.class, FrameBendingMachine.class, PipeBendingMachine.class, Roller.class, StraighteningEquipment.class
                }));

        activityDescriptionToListOfFacility.put(TransportationActivityDescription.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    Crane.class, Transporter.class, Conveyor.class, Pump.class
                }));
        activityDescriptionToListOfFacility.put(WeldingActivityDescription.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    WeldingEquipment.class, WeldingRobot.class, PanelLine.class
                }));
        activityDescriptionToListOfFacility.put(SupportActivityDescription.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    Workplace.class
                }));
        activityDescriptionToListOfFacility.put(InstallationActivityDescription.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    Workplace.class
                }));
        activityDescriptionToListOfFacility.put(RemovalActivityDescription.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    Workplace.class
                }));

        // Keys are ordered and compared by simple name, so two classes sharing a simple name would
        // count as one key and the later put would replace the earlier.
        activityDescToListOfResourceCapabilities = new TreeMap<>(Comparator.comparing(Class::getSimpleName));
        // Uses the enum's natural (declaration) order for keys.
        resourceCapabilityToListOfActDesc = new TreeMap<>();

        // The size of each set matters beyond membership: getActivityDescriptionClassFor prefers
        // the class with the fewest capabilities, so adding or removing a capability here can
        // change which class is chosen for a capability shared between classes.
        activityDescToListOfResourceCapabilities.put(AirConditioningActivityDescription.class, CollectionsHelper.newSortedSet(
                ResourceCapabilityType.DRY,
                ResourceCapabilityType.COOL,
                ResourceCapabilityType.HEAT,
                ResourceCapabilityType.FILTER,
                ResourceCapabilityType.DEHUMIDIFY,
                ResourceCapabilityType.HUMIDIFY,
                ResourceCapabilityType.VENTILATE
        ));
        activityDescToListOfResourceCapabilities.put(AssemblyDescription.class, CollectionsHelper.newSortedSet(
                ResourceCapabilityType.LAY_DOWN,
                ResourceCapabilityType.LAYOUT,
                ResourceCapabilityType.MOUNT,
                ResourceCapabilityType.ASSEMBLE,
                ResourceCapabilityType.FIT,
                ResourceCapabilityType.INSTALL,
                ResourceCapabilityType.TAG,
                ResourceCapabilityType.LEVEL,
                ResourceCapabilityType.ADJUST
        ));
        activityDescToListOfResourceCapabilities.put(CleaningActivityDescription.class, CollectionsHelper.newSortedSet(
                ResourceCapabilityType.CLEAN,
                ResourceCapabilityType.VACUUM,
                ResourceCapabilityType.DISPOSE,
                ResourceCapabilityType.SCRAP,
                ResourceCapabilityType.REMOVE,
                ResourceCapabilityType.BLAST,
                ResourceCapabilityType.WASH,
                ResourceCapabilityType.SWEEP,
                ResourceCapabilityType.MOP,
                ResourceCapabilityType.POLISH,
                ResourceCapabilityType.PUMP
        ));
        activityDescToListOfResourceCapabilities.put(CuttingActivityDescription.class, CollectionsHelper.newSortedSet(
                ResourceCapabilityType.MOVE,
                ResourceCapabilityType.CUT,
                ResourceCapabilityType.GRIND,
                ResourceCapabilityType.GROOVE,
                ResourceCapabilityType.SAW,
                ResourceCapabilityType.DRILL
        ));

        activityDescToListOfResourceCapabilities.put(PartCuttingActivityDescription.class, CollectionsHelper.newSortedSet(
                ResourceCapabilityType.MOVE,
                ResourceCapabilityType.MARK,
                ResourceCapabilityType.BURN,
                ResourceCapabilityType.LEVEL,
                ResourceCapabilityType.BLAST,
                ResourceCapabilityType.GRIND,
                ResourceCapabilityType.GROOVE
        ));
        activityDescToListOfResourceCapabilities.put(PaintingActivityDescription.class, CollectionsHelper.newSortedSet(
                ResourceCapabilityType.PAINT,
                ResourceCapabilityType.ROLL_PAINT,
                ResourceCapabilityType.SPRAY_PAINT,
                ResourceCapabilityType.DIP,
                ResourceCapabilityType.PRINT
        ));
        activityDescToListOfResourceCapabilities.put(ShapeActivityDescription.class, CollectionsHelper.newSortedSet(
                ResourceCapabilityType.BEND,
                ResourceCapabilityType.ROLL,
                ResourceCapabilityType.CRIMP,
                ResourceCapabilityType.FOLD,
                ResourceCapabilityType.FORGE,
                ResourceCapabilityType.STAIGHTEN,
                ResourceCapabilityType.LEVEL
        ));
        activityDescToListOfResourceCapabilities.put(SupportActivityDescription.class, CollectionsHelper.newSortedSet(
                ResourceCapabilityType.DESIGN,
                ResourceCapabilityType.EXECUTE,
                ResourceCapabilityType.MANAGE,
                ResourceCapabilityType.SPECIFY,
                ResourceCapabilityType.FILL,
                ResourceCapabilityType.FLOOD,
                ResourceCapabilityType.PUMP,
                ResourceCapabilityType.MOUNT,
                ResourceCapabilityType.INSTALL,
                ResourceCapabilityType.SETUP,
                ResourceCapabilityType.REMOVE,
                ResourceCapabilityType.DISPOSE,
                ResourceCapabilityType.DOCK,
                ResourceCapabilityType.UNDOCK,
                ResourceCapabilityType.LOAD,
                ResourceCapabilityType.UNLOAD
        ));

        activityDescToListOfResourceCapabilities.put(TransportationActivityDescription.class, CollectionsHelper.newSortedSet(
                ResourceCapabilityType.DRIVE,
                ResourceCapabilityType.LIFT,
                ResourceCapabilityType.PUMP,
                ResourceCapabilityType.MOVE
        ));
        activityDescToListOfResourceCapabilities.put(WeldingActivityDescription.class, CollectionsHelper.newSortedSet(
                ResourceCapabilityType.WELD,
                ResourceCapabilityType.TAG
        ));

        activityDescToListOfResourceCapabilities.put(InstallationActivityDescription.class, CollectionsHelper.newSortedSet(
                ResourceCapabilityType.INSTALL,
                ResourceCapabilityType.MOUNT,
                ResourceCapabilityType.TEST
        ));

        activityDescToListOfResourceCapabilities.put(RemovalActivityDescription.class, CollectionsHelper.newSortedSet(
                ResourceCapabilityType.REMOVE,
                ResourceCapabilityType.SCRAP
        ));

        // Inverts the table above, so it must run after every put. For example, TAG is listed by
        // AssemblyDescription and WeldingActivityDescription, so TAG maps to a set holding both.
        // Each inner set is ordered by simple name, which fixes the order later used for
        // tie-breaking.
        for (Map.Entry<Class<? extends ActivityDescription>, Set<ResourceCapabilityType>> entry : activityDescToListOfResourceCapabilities.entrySet()) {
            for (ResourceCapabilityType capability : entry.getValue()) {
                resourceCapabilityToListOfActDesc.computeIfAbsent(capability, $ -> new TreeSet<>(Comparator.comparing(Class::getSimpleName))).add(entry.getKey());
            }
        }

        // Logs the inverted index at debug level so the derived capability mapping can be checked
        // at startup.
        log.debug(CollectionsHelper.formatAsColumns(resourceCapabilityToListOfActDesc));

        // Every activity class used as a value here must also be a key of
        // activityDescToListOfResourceCapabilities. getSupportedCapabilitiesForFacilityClass adds
        // those sets without a null check, so a missing key would throw NullPointerException
        // there.
        facilityToActivityDescription = new HashMap<>();

        facilityToActivityDescription.put(AirConditioningEquipment.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    AirConditioningActivityDescription.class
                }));
        facilityToActivityDescription.put(BeadingMachine.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    ShapeActivityDescription.class
                }));
        facilityToActivityDescription.put(CleaningEquipment.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    CleaningActivityDescription.class
                }));
        facilityToActivityDescription.put(Burner.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    PartCuttingActivityDescription.class
                }));
        facilityToActivityDescription.put(CuttingRobot.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    CuttingActivityDescription.class, PartCuttingActivityDescription.class
                }));
        facilityToActivityDescription.put(Grinder.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    CuttingActivityDescription.class, PartCuttingActivityDescription.class
                }));
        facilityToActivityDescription.put(Saw.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    CuttingActivityDescription.class, PartCuttingActivityDescription.class
                }));
        facilityToActivityDescription.put(Cutter.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    CuttingActivityDescription.class, PartCuttingActivityDescription.class
                }));
        facilityToActivityDescription.put(Drill.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    CuttingActivityDescription.class
                }));
        facilityToActivityDescription.put(FrameBendingMachine.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    ShapeActivityDescription.class
                }));
        facilityToActivityDescription.put(ProfileCuttingLine.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    PartCuttingActivityDescription.class
                }));
        facilityToActivityDescription.put(PanelLine.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    WeldingActivityDescription.class
                }));
        facilityToActivityDescription.put(PaintingEquipment.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    PaintingActivityDescription.class
                }));
        facilityToActivityDescription.put(PaintingRobot.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    PaintingActivityDescription.class
                }));
        facilityToActivityDescription.put(Press.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    ShapeActivityDescription.class
                }));
        facilityToActivityDescription.put(PipeBendingMachine.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    ShapeActivityDescription.class
                }));
        facilityToActivityDescription.put(Roller.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    ShapeActivityDescription.class
                }));
        facilityToActivityDescription.put(StraighteningEquipment.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    ShapeActivityDescription.class
                }));
        facilityToActivityDescription.put(WeldingEquipment.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    CuttingActivityDescription.class, WeldingActivityDescription.class
                }));
        facilityToActivityDescription.put(WeldingRobot.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    WeldingActivityDescription.class
                }));
        facilityToActivityDescription.put(Workplace.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    AssemblyDescription.class, CleaningActivityDescription.class, SupportActivityDescription.class, InstallationActivityDescription.class, RemovalActivityDescription.class
                }));
        facilityToActivityDescription.put(Crane.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    TransportationActivityDescription.class
                }));
        facilityToActivityDescription.put(Transporter.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    TransportationActivityDescription.class
                }));
        facilityToActivityDescription.put(Conveyor.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    TransportationActivityDescription.class
                }));
        facilityToActivityDescription.put(Pump.class, CollectionsHelper.newSortedSet(Comparator.comparing(Class::getSimpleName), new Class[]{
                    TransportationActivityDescription.class
                }));

        // A TreeMap keeps the names alphabetical. Lookups compare strings exactly, so "cutting"
        // does not find "Cutting".
        displayNameToClass = new TreeMap<>();
        displayNameToClass.put("Air Conditioning", AirConditioningActivityDescription.class);
        displayNameToClass.put("Assembly", AssemblyDescription.class);
        displayNameToClass.put("Cleaning", CleaningActivityDescription.class);
        displayNameToClass.put("Cutting", CuttingActivityDescription.class);

        displayNameToClass.put("Installation", InstallationActivityDescription.class);
        displayNameToClass.put("Removal", RemovalActivityDescription.class);
        displayNameToClass.put("Joining", JoiningActivityDescription.class);
        displayNameToClass.put("Painting", PaintingActivityDescription.class);
        displayNameToClass.put("Plate Cutting", PlateCuttingDescription.class);
        displayNameToClass.put("Profile Cutting", ProfileCuttingDescription.class);

        displayNameToClass.put("Shaping", ShapeActivityDescription.class);
        displayNameToClass.put("Support", SupportActivityDescription.class);
        displayNameToClass.put("Transport", TransportationActivityDescription.class);
        displayNameToClass.put("Welding", WeldingActivityDescription.class);

        classToDisplayName = new HashMap<>();
        classToDisplayName.put(AirConditioningActivityDescription.class, "Air Conditioning");
        classToDisplayName.put(AssemblyDescription.class, "Assembly");
        classToDisplayName.put(CleaningActivityDescription.class, "Cleaning");
        classToDisplayName.put(CuttingActivityDescription.class, "Cutting");

        classToDisplayName.put(InstallationActivityDescription.class, "Installation");
        classToDisplayName.put(RemovalActivityDescription.class, "Removal");
        classToDisplayName.put(PaintingActivityDescription.class, "Painting");
        classToDisplayName.put(PlateCuttingDescription.class, "Plate Cutting");
        classToDisplayName.put(ProfileCuttingDescription.class, "Profile Cutting");

        classToDisplayName.put(ShapeActivityDescription.class, "Shaping");
        classToDisplayName.put(SupportActivityDescription.class, "Support");
        classToDisplayName.put(TransportationActivityDescription.class, "Transport");
        classToDisplayName.put(WeldingActivityDescription.class, "Welding");
    }

    //<editor-fold defaultstate="collapsed" desc="Calculation Methods">
    public static class ActivityDescriptionCalcConfig extends CalculationMethodsConfig<CalculatedActivityDescriptionPropertyKeys> {

        /**
         * Registers the three calculated property keys for ActivityDescription objects. For each
         * key the scanner passed in returns an empty set of information objects for any instance
         * and timestamp.
         */
        public ActivityDescriptionCalcConfig() {
            super(CalculatedActivityDescriptionPropertyKeys.class);
            BiFunction<? extends ObjectInstance, TimeStamp, Set<? extends InformationObject>> updateScanner = (assembly, ts) -> Collections.emptySet();
            add(CalculatedActivityDescriptionPropertyKeys.workPlanItemTable, ActivityDescription.class, updateScanner);
            add(CalculatedActivityDescriptionPropertyKeys.workDuration, ActivityDescription.class, updateScanner);
            add(CalculatedActivityDescriptionPropertyKeys.workEffort, ActivityDescription.class, updateScanner);
        }
    }
    /**
     * Keys under which calculated values are registered. Only workPlanItemTable is used by a
     * CalcTx in this class.
     */
    public static enum CalculatedActivityDescriptionPropertyKeys {
        workPlanItemTable, workEffort, workDuration
    }

    /**
     * A single config, created at class initialization and shared by every CalcTx that
     * getWorkPlanTable builds.
     */
    private static final ActivityDescriptionCalcConfig activityDescCalcConfig = new ActivityDescriptionCalcConfig();
    //</editor-fold>

    public static String format(ActivityDescription activityDescription) {
        // Dispatches on the runtime class. The toolbox found for that class may be a subclass with
        // its own format, so the text can differ from the instance format below.
        ToolBox toolBox = ToolBox.getInstanceFor(activityDescription.getClass());
        return toolBox.format(activityDescription);
    }

    public static void getActivityDescriptionClassFor() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String format(Object object) {
        // Checked before the cast, so any non-ActivityDescription argument fails in the assertion.
        Assertions.isTrue("ActivityDescription", object instanceof ActivityDescription);
        ActivityDescription ad = (ActivityDescription) object;
        // Produces text such as "WeldingActivityDescription <path name>: required capabilities:
        // [...]". The capabilities come from the object's own getter, not from this toolbox's
        // getRequiredCapabilityTypes.
        return ((ad.getAPIClass()).getSimpleName()
                + " " + ad.getPathName()
                + ": required capabilities: " + ad.getRequiredCapabilityTypes());
    }

    public static Set<String> getDisplayNames() {
        // Returns a fresh sorted copy, so callers may change it without touching the static table.
        return new TreeSet<>(displayNameToClass.keySet());
    }

    public static Set<Class<? extends ActivityDescription>> getActivityDescriptionClasses() {
        // Copies only the keys of classToDisplayName, so JoiningActivityDescription, present only
        // in displayNameToClass, is not returned. The copy is a HashSet, so its order is
        // unspecified.
        return new HashSet<>(classToDisplayName.keySet());
    }

    public static String getDisplayName(Class<? extends ActivityDescription> type) {
        // Returns null for any class without an entry, including JoiningActivityDescription.
        return classToDisplayName.get(type);
    }

    public static Class<? extends ActivityDescription> getClassForDisplayName(String displayName) {
        // Exact-match lookup that returns null for unknown names.
        return displayNameToClass.get(displayName);
    }

    /**
     * Turns the result of getSupportingFacilityTypes into simple class names; the context is not
     * used. It returns null both for an unlisted class and for an empty set, never an empty set.
     * The names go into a HashSet, so the alphabetical order of the table is lost.
     */
    public Set<String> getSupportingFacilityTypeNames(ActivityDescription activityDescription, ParameterContext context) {
        Set<Class<? extends Facility>> supportedFacilityTypesAsClasses = getSupportingFacilityTypes(activityDescription);
        if (CollectionsHelper.isNullOrEmpty(supportedFacilityTypesAsClasses)) {
            return null;
        } else {
            Set<String> supportedFacilityTypeStrings = new HashSet<>();
            for (Class clazz : supportedFacilityTypesAsClasses) {
                supportedFacilityTypeStrings.add(clazz.getSimpleName());
            }
            return supportedFacilityTypeStrings;
        }
    }

    public static Set<Class<? extends Facility>> getSupportingFacilityTypes(ActivityDescription activityDescription) {
        // Exact-key lookup on getAPIClass(). PlateCuttingDescription, for example, has an entry,
        // while JoiningActivityDescription has none and gets null.
        if (activityDescriptionToListOfFacility.containsKey(activityDescription.getAPIClass())) {
            Set<Class<? extends Facility>> fTypeClasses = new HashSet<>();
            // Copying into a new HashSet keeps callers from altering the static table through the
            // returned set.
            fTypeClasses.addAll(activityDescriptionToListOfFacility.get(activityDescription.getAPIClass()));
            return fTypeClasses;
        } else {
            return null;
        }
    }

    /**
     * Instance form that ignores the context and delegates to the static lookup.
     */
    public Set<ResourceCapabilityType> getSupportedCapabilities(ActivityDescription activityDescription, ParameterContext context) {
        return getSupportedCapabilities(activityDescription);
    }

    public static Set<ResourceCapabilityType> getSupportedCapabilities(ActivityDescription activityDescription) {
        // EnumSet.copyOf returns an independent mutable copy. Classes without an entry, such as
        // PlateCuttingDescription or ProfileCuttingDescription, get null.
        if (activityDescToListOfResourceCapabilities.containsKey(activityDescription.getAPIClass())) {
            return EnumSet.copyOf(activityDescToListOfResourceCapabilities.get(activityDescription.getAPIClass()));
        } else {
            return null;
        }
    }

    public Set<ResourceCapabilityType> getSupportedCapabilitiesForFacilityClass(Class<? extends Facility> facilityClass, ParameterContext context) {
        // Unions the capability sets of all activity classes the facility maps to. CuttingRobot
        // maps to cutting {MOVE, CUT, GRIND, GROOVE, SAW, DRILL} and part cutting {MOVE, MARK,
        // BURN, LEVEL, BLAST, GRIND, GROOVE}, giving 10 distinct types, because MOVE, GRIND and
        // GROOVE overlap. A facility class not listed as a key gets null.
        Set<Class<? extends ActivityDescription>> activityDescriptionClasses = facilityToActivityDescription.get(facilityClass);
        if (activityDescriptionClasses == null) {
            return null;
        } else {
            Set<ResourceCapabilityType> rcTypes = EnumSet.noneOf(ResourceCapabilityType.class);
            for (Class<? extends ActivityDescription> activityDescriptionClass : activityDescriptionClasses) {
                // No null check here; this relies on every activity class in
                // facilityToActivityDescription having a capability entry.
                Set<ResourceCapabilityType> supportedRcTypes = activityDescToListOfResourceCapabilities.get(activityDescriptionClass);
                rcTypes.addAll(supportedRcTypes);
            }
            return rcTypes;
        }
    }

    /**
     * The base version returns an immutable empty set and ignores both arguments.
     * checkCompatibilityWith calls retainAll on whatever this returns, so an override returning a
     * non-empty immutable set would throw UnsupportedOperationException there. Overrides should
     * return a set the caller may modify.
     */
    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(ActivityDescription activityDescription, ParameterContext context) {
        return Collections.emptySet();
    }

    public List<WorkPlanItem> getWorkPlanTable(ActivityDescription activityDesc, ParameterContext context) {
        // The CalcTx is tied to the shared config, the workPlanItemTable key and a lambda that
        // calls calculateWorkPlanTable with this activity and context. The CalculatedProperties
        // argument it receives is not used by that calculation.
        ToolBox.CalcTx<List<WorkPlanItem>, CalculatedProperties> cTx
                = ToolBox.CalcTx.newCalcTx(activityDescCalcConfig, activityDesc, CalculatedActivityDescriptionPropertyKeys.workPlanItemTable, cp -> calculateWorkPlanTable(cp, activityDesc, context));
        cTx.execute();
        // A failed calculation is rethrown as IllegalStateException carrying the recorded error. A
        // successful result may still be null when the activity has neither a planned duration nor
        // a planned effort.
        if (cTx.hasFailed()) {
            throw new IllegalStateException(cTx.getError());
        }
        return cTx.getResult();
    }

    /**
     * Returns null when both planned values are null; otherwise it returns a list with exactly one
     * item. For a planned duration of 3 and no planned effort, that item has duration 3 and a null
     * work effort.
     */
    private List<WorkPlanItem> calculateWorkPlanTable(CalculatedProperties cp, ActivityDescription activityDesc, ParameterContext context) {
        List<WorkPlanItem> workPlan = null;
        // Only activityDesc is null-checked, because the context is not read here and is only
        // passed through.
        if (Objects.requireNonNull(activityDesc, "ActivityDescription must not be null").getPlannedDuration() != null
                || activityDesc.getPlannedWorkEffort() != null) {
            workPlan = new ArrayList<>();
            // The item is created through ObjectManager.createTempInstance with the activity
            // description and the name "workPlanItem", not as a regular object.
            WorkPlanItem workPlanItem = (WorkPlanItem) ObjectManager.createTempInstance(WorkPlanItem.class, activityDesc, "workPlanItem");
            workPlanItem.setDuration(activityDesc.getPlannedDuration());
            workPlanItem.setWorkEffort(activityDesc.getPlannedWorkEffort());
            workPlan.add(workPlanItem);
        }
        return workPlan;
    }

    /**
     * Sums the raw doubleValue of each item's duration from the activity's own work plan table,
     * counting a null duration as 0. Durations 2.5, null and 1.5 give a TimeMeasure of 4.0. An
     * all-null table sums to 0 and, like a null or empty table, yields null, so callers cannot
     * tell a zero total from a missing one.
     */
    public TimeMeasure getWorkDuration(ActivityDescription actDesc, ParameterContext context) {
        List<WorkPlanItem> workPlanTable = actDesc.getWorkPlanTable();
        if (CollectionsHelper.isNotEmpty(workPlanTable)) {
            return workPlanTable.stream()
                    .map((WorkPlanItem wpi) -> Optional.ofNullable(wpi.getDuration()).map(TimeMeasure::doubleValue).orElse(0.0))
                    .reduce(Double::sum)
                    .map(TimeMeasure::new)
                    .map(t -> NumberHelper.isZero(t.doubleValue()) ? null : t)
                    .orElse(null);
        } else {
            return null;
        }
    }

    /**
     * Same summing rule as getWorkDuration, applied to work effort. Efforts 1.0 and 2.0 give 3.0,
     * while a total that NumberHelper.isZero accepts as zero gives null.
     */
    public TimeMeasure getWorkEffort(ActivityDescription actDesc, ParameterContext context) {
        List<WorkPlanItem> workPlanTable = actDesc.getWorkPlanTable();
        if (CollectionsHelper.isNotEmpty(workPlanTable)) {
            return workPlanTable.stream()
                    .map((WorkPlanItem wpi) -> Optional.ofNullable(wpi.getWorkEffort()).map(TimeMeasure::doubleValue).orElse(0.0))
                    .reduce(Double::sum)
                    .map(TimeMeasure::new)
                    .map(t -> NumberHelper.isZero(t.doubleValue()) ? null : t)
                    .orElse(null);
        } else {
            return null;
        }
    }

    /**
     * Base for calculators that return one processing time per capability type for a given
     * activity and facility pair. Which calculator is used is decided by
     * getProcessingTimesCalculator.
     */
    protected static abstract class ProcessingTimesCalculator<A extends ActivityDescription, F extends Facility> {

        abstract Map<ResourceCapabilityType, TimeMeasure> calculateTimes(A activityDescription, F facility, ParameterContext context);

        /**
         * Divides the length by the speed's amount and converts the quotient to seconds. For
         * example, 12 m at 0.5 m/s gives 24 s. The result is always expressed in seconds, whatever
         * units the inputs use.
         */
        protected TimeMeasure calculateTime(Amount<Length> length, SpeedMeasure speedMeasure) {
            Amount time = length.divide(speedMeasure.amount());
            return new TimeMeasure(time.doubleValue(SI.SECOND), SI.SECOND);
        }
    }

    /**
     * The calculator used whenever getProcessingTimesCalculator is not overridden.
     */
    static class DefaultProcessingTimesCalculator extends ProcessingTimesCalculator<ActivityDescription, Facility> {

        @Override
        Map<ResourceCapabilityType, TimeMeasure> calculateTimes(ActivityDescription activityDescription, Facility facility, ParameterContext context) {
            // A facility that is not ProductionEquipment gets an empty, mutable EnumMap. For
            // production equipment it throws UnsupportedOperationException naming the activity,
            // its class and the facility class, so a subclass must supply its own calculator for
            // every activity and equipment pair it supports.
            if (!(facility instanceof ProductionEquipment)) {
                Map<ResourceCapabilityType, TimeMeasure> procTimeMap = new EnumMap<>(ResourceCapabilityType.class);
                return procTimeMap;
            } else {
                throw new UnsupportedOperationException(activityDescription.getPOID().getName()
                        + ": " + activityDescription.getAPIClass().getSimpleName()
                        + " cannot use a " + facility.getAPIClass().getSimpleName());
            }
        }
    }

    /**
     * Final, so subclasses change processing time behaviour only by choosing the calculator. The
     * raw calculator type leaves the generic argument types unchecked at this call.
     */
    public final Map<ResourceCapabilityType, TimeMeasure> getProcessingTimes(ActivityDescription activityDescription, Facility facility, ParameterContext context) {
        ProcessingTimesCalculator processingTimesCalculator = getProcessingTimesCalculator(activityDescription, facility);
        return processingTimesCalculator.calculateTimes(activityDescription, facility, context);
    }

    /**
     * Creates a new default calculator on each call and ignores both arguments. Subclasses
     * override this to pick a calculator by activity and facility.
     */
    protected ProcessingTimesCalculator getProcessingTimesCalculator(ActivityDescription activityDescription, Facility facility) {
        return new DefaultProcessingTimesCalculator();
    }

    /**
     * Picks the activity class for a capability. It throws IllegalArgumentException when no class
     * lists the capability; WELD is listed only by welding, so it gives
     * WeldingActivityDescription.
     */
    public static Class<ActivityDescription> getActivityDescriptionClassFor(ResourceCapabilityType resourceCapabilityType) {
        Set<Class<? extends ActivityDescription>> adClasses = resourceCapabilityToListOfActDesc.get(resourceCapabilityType);
        if (CollectionsHelper.isNullOrEmpty(adClasses)) {
            throw new IllegalArgumentException("no ActivityDescription type available for ResourceCapabilityType " + resourceCapabilityType);
        }
        // choose the activity description type that has the smallest set of supported capabilities
        Optional<Class<? extends ActivityDescription>> selectedADType = adClasses.stream()
                .reduce((adt1, adt2) -> activityDescToListOfResourceCapabilities.get(adt1).size()
                < activityDescToListOfResourceCapabilities.get(adt2).size() ? adt1 : adt2);
        Objects.requireNonNull(selectedADType, "should not happen: no ActivityDescription found in non-empty set of ActivityDescriptions");
        // The set is known to be non-empty, so the reduce always yields a value. The cast from the
        // wildcard class to Class<ActivityDescription> is unchecked.
        return (Class<ActivityDescription>) selectedADType.get();
    }

    public static POID<ActivityDescription> createActivityDescriptionReferenceFor(ResourceCapabilityType resourceCapabilityType) {
        // The class component comes from getActivityDescriptionClassFor, so its
        // IllegalArgumentException propagates for a capability no class lists. The descriptive
        // component reads, for example, "for capability WELD".
        return new POID<>("", getActivityDescriptionClassFor(resourceCapabilityType), "for capability " + resourceCapabilityType, "");
    }

    /**
     * Records an error when the activity's required capabilities and the facility's supported ones
     * share no type. Required {WELD, TAG} against supported {WELD} passes. With this class's own
     * getRequiredCapabilityTypes the required set is empty, so the error is recorded. The context
     * passed is null.
     */
    public ValidationReport checkCompatibilityWith(ActivityDescription actDesc, Facility facility) {
        ValidationReport report = new ValidationReport();

        Set<ResourceCapabilityType> requiredCapabilityTypes = this.getRequiredCapabilityTypes(actDesc, null);
        Set<ResourceCapabilityType> supportedCapabilityTypes = facility.getSupportedCapabilityTypes();
        // retainAll changes the required set in place, turning it into the intersection that the
        // emptiness check below tests.
        requiredCapabilityTypes.retainAll(supportedCapabilityTypes);
        if (requiredCapabilityTypes.isEmpty()) {
            report.addError("facility " + facility.getPathName()
                    + " does not support any of the required capabilities of activity description " + actDesc.getPathName());
        }
        return report;
    }

}
