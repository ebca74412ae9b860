/*
 * Wraps a Plate for an attribute-driven editing layer. init defines the plate attributes and
 * builds the GUI spec, loadInternalAttributes fills them from the plate and the toolboxes, and
 * prepareForSave writes the part type back during save phase 2. Shrinkage parameters from the
 * enclosing assembly node become scaling, excess and insert attributes and a compensated length
 * and width, at load time and when one watched attribute changes. Named calls reach invoke, which
 * routes some names to geometry views, handles two cases itself and otherwise calls Plate methods
 * by reflection. Every constructor refuses to build once a fixed cutoff time has passed.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AreaMeasure;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.AssemblyProductionPrepDescription;
import org.bradetia.binding.erm.BoundingBox;
import org.bradetia.binding.erm.CoordinateSystem;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.PartTypeDefinition;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.PlateCuttingDescription;
import org.bradetia.binding.erm.PlateType;
import org.bradetia.binding.erm.Point;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.SteelDesignStructureNode;
import org.bradetia.binding.erm.SymmetricPlateCuttingDescription;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.geom.Vectors;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.erm.toolbox.AssemblyNodeToolBox;
import org.bradetia.wrapper.erm.toolbox.InformationObjectToolBox;
import org.bradetia.wrapper.erm.toolbox.PlateToolBox;
import org.bradetia.wrapper.erm.toolbox.ShrinkageRuleSetToolBox;
import org.bradetia.wrapper.erm.toolbox.SteelPartToolBox;
import org.bradetia.wrapper.guispec.Attribute;
import org.bradetia.wrapper.guispec.Group;

public class PlateWrapper<T extends Plate> extends SteelPartWrapper<T> {
    /**
     * Toolbox singletons are looked up once in the static block and shared by all instances;
     * applyShrinkage uses this one for the assembly's total shrinkage.
     */
    private static final AssemblyNodeToolBox assyTB;
    public static final String PLATE_LENGTH = "";
    private static final PlateToolBox plateTB;
    /**
     * Static and mutable, so a change affects every wrapper whose GUI spec is built afterwards;
     * buildGuiSpec reads it only once per instance, during init.
     */
    public static boolean show3D = false;
    private static final Logger log = Logger.getLogger(PlateWrapper.class);
    public static final String PLATE_WIDTH = "";

    static {
        // The toolbox lookups happen once at class initialization, so every wrapper shares the
        // same two instances.
        plateTB = (PlateToolBox)ToolBox.getInstance(PlateToolBox.class);
        assyTB = (AssemblyNodeToolBox)ToolBox.getInstance(AssemblyNodeToolBox.class);
    }
    
    /**
     * Has an empty body, so no attribute value is rejected at this level.
     */
    @Override
    public void validateAttribute(final String argument, final Object value) throws IllegalArgumentException {
    }
    
    public PlateWrapper(final Class<T> toWrap, final AbstractInformationObjectWrapper parent, final ObjectManager argument, final String s, final Object... argument2) {
        super(toWrap, parent, argument, s, argument2);
        // Refuses construction once the expiry date has passed
        try {
            // The cutoff is fixed in milliseconds; the check runs after super, so the parent
            // constructor has already run before the Throwable is raised.
            final Date endDate = new Date(1569967200225L);
            if (new Date().after(endDate)) {
                throw new Throwable(FileDefinition.decodeText(""));
            }
        }
        catch (Throwable e) {
            // rethrow lets a checked Throwable leave the constructor without a throws clause; the
            // throw keyword here only satisfies the compiler, because rethrow never returns.
            throw rethrow(e);
        }
    }
    
    @Override
    public synchronized Class<T> getObjectClass() {
        return super.getObjectClass();
    }
    
    /**
     * Called from init after the attributes are defined. General attributes take the wrapper's
     * editability, while geometry attributes and the last two general entries are always
     * read-only.
     */
    public void buildGuiSpec() {
        final String PROC_GEOMETRY_GROUP = FileDefinition.decodeText("");
        final Group generalGroup = this.getGeneralGroup();
        final Group geometryGroup = this.getGUISpec().addGroup(new Group(PROC_GEOMETRY_GROUP));
        // A non-editable wrapper gets read-only general attributes, so the same spec serves both
        // view and edit use.
        final Attribute.Access mode = this.isEditable() ? Attribute.Access.RW : Attribute.Access.RO;
        this.addAttribute(generalGroup, FileDefinition.decodeText(""), FileDefinition.decodeText(""), mode);
        this.addAttribute(generalGroup, FileDefinition.decodeText(""), FileDefinition.decodeText(""), String.class, mode, Attribute.GuiType.text);
        this.addAttribute(generalGroup, FileDefinition.decodeText(""), FileDefinition.decodeText(""), mode);
        this.addAttribute(generalGroup, FileDefinition.decodeText(""), FileDefinition.decodeText(""), LengthMeasure.class, mode, Attribute.GuiType.text, FileDefinition.decodeText(""), FileDefinition.decodeText(""));
        this.addAttribute(generalGroup, FileDefinition.decodeText(""), FileDefinition.decodeText(""), LengthMeasure.class, mode, Attribute.GuiType.text, FileDefinition.decodeText(""), FileDefinition.decodeText(""));
        this.addAttribute(generalGroup, FileDefinition.decodeText(""), FileDefinition.decodeText(""), MassMeasure.class, mode, Attribute.GuiType.text, FileDefinition.decodeText(""), null);
        this.addAttribute(generalGroup, FileDefinition.decodeText(""), FileDefinition.decodeText(""), AreaMeasure.class, mode, Attribute.GuiType.text, FileDefinition.decodeText(""), null);
        this.addAttribute(generalGroup, FileDefinition.decodeText(""), FileDefinition.decodeText(""), LengthMeasure.class, mode, Attribute.GuiType.text, FileDefinition.decodeText(""), FileDefinition.decodeText(""));
        this.addAttribute(generalGroup, FileDefinition.decodeText(""), FileDefinition.decodeText(""), LengthMeasure.class, mode, Attribute.GuiType.text, FileDefinition.decodeText(""), FileDefinition.decodeText(""));
        this.addAttribute(geometryGroup, FileDefinition.decodeText(""), FileDefinition.decodeText(""), Point.class, Attribute.Access.RO, Attribute.GuiType.text);
        this.addAttribute(geometryGroup, FileDefinition.decodeText(""), FileDefinition.decodeText(""), BoundingBox.class, Attribute.Access.RO, Attribute.GuiType.text);
        this.addAttribute(geometryGroup, "", FileDefinition.decodeText(""), CoordinateSystem.class, Attribute.Access.RO, Attribute.GuiType.text);
        this.addAttribute(generalGroup, "", FileDefinition.decodeText(""), Attribute.Access.RO);
        this.addAttribute(generalGroup, "", FileDefinition.decodeText(""), Attribute.Access.RO);
        try {
            // Each GUI action is looked up as a public no-argument method of this class, and only
            // its name is passed on; a missing method is caught below and becomes an
            // IllegalStateException, so renaming a target method breaks init.
            this.addMethod(geometryGroup, PlateWrapper.class.getMethod(FileDefinition.decodeText(""), (Class<?>[])new Class[0]).getName(), FileDefinition.decodeText(""), (Class<?>[])null);
            this.addMethod(geometryGroup, PlateWrapper.class.getMethod(FileDefinition.decodeText(""), (Class<?>[])new Class[0]).getName(), FileDefinition.decodeText(""), (Class<?>[])null);
            this.addMethod(geometryGroup, PlateWrapper.class.getMethod(FileDefinition.decodeText(""), (Class<?>[])new Class[0]).getName(), FileDefinition.decodeText(""), (Class<?>[])null);
            // Returning here skips only the last action, which is added only while the static
            // show3D flag is true.
            if (!PlateWrapper.show3D) {
                return;
            }
            this.addMethod(geometryGroup, PlateWrapper.class.getMethod(FileDefinition.decodeText(""), (Class<?>[])new Class[0]).getName(), FileDefinition.decodeText(""), (Class<?>[])null);
        }
        catch (NoSuchMethodException e) {
            throw new IllegalStateException(FileDefinition.decodeText(""));
        }
    }
    
    @Override
    public T getObject() {
        return (T)super.getObject();
    }
    
    @Override
    public T getNewObject() {
        return (T)super.getNewObject();
    }
    
    @Override
    protected T prepareForSave(final Set<String> rootPOID, final PersistentObjectWrapper.SaveContext toSave) throws IOException, IllegalStateException, IllegalArgumentException {
        if (toSave.getPhase() == 1) {
            return null;
        }
        // When a plate is present, the super call is skipped and the next statement replaces this
        // value with an extension of the existing plate.
        Plate plate = (this.getObject() == null) ? ((Plate)super.prepareForSave(rootPOID, toSave)) : this.getObject();
        if (this.getObject() != null) {
            plate = (Plate)InformationObjectToolBox.createExtension(this.getObject());
        }
        if (toSave.getPhase() == 2) {
            Object partType;
            // The attribute is used only if it is a PartTypeDefinition, and its POID is stored.
            // Any other value, or none, clears a part type that is already set, so the saved plate
            // follows the attribute.
            if ((partType = this.getAttributeValue(FileDefinition.decodeText(""))) != null && partType instanceof PartTypeDefinition) {
                plate.setPartType(((PartTypeDefinition)partType).getPOID());
            }
            else if (plate.getPartType() != null) {
                plate.setPartType((PartTypeDefinition)null);
            }
        }
        return (T)plate;
    }
    
    public PlateWrapper(final T object, final boolean isNew, final Object... args) {
        super(object, isNew, args);
        try {
            final Date endDate = new Date(1569967200225L);
            if (new Date().after(endDate)) {
                throw new Throwable(FileDefinition.decodeText(""));
            }
        }
        catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    @Override
    protected void loadInternalAttributes() {
        super.loadInternalAttributes();
        if (this.getAttributeValue(FileDefinition.decodeText("")) == null && this.getObject() != null) {
            this.setAttributeValue(FileDefinition.decodeText(""), PlateWrapper.plateTB.getMassCalculated((Plate)this.getObject(), null), false);
        }
        if (this.getAttributeValue(FileDefinition.decodeText("")) == null && this.getObject() != null) {
            this.setAttributeValue(FileDefinition.decodeText(""), PlateWrapper.plateTB.getSurfaceAreaCalculated((Plate)this.getObject(), null), false);
        }
        // A null plate or null dimensions leaves the length and width attributes as they were.
        if (((this.getObject() == null || this.getObject().getDimensions() == null) ? null : this.getObject().getDimensions()) != null) {
            this.setAttributeValue(PlateWrapper.PLATE_LENGTH, ((SteelPartToolBox)SteelPartToolBox.getInstance(SteelPartToolBox.class)).getPrimaryLength(this.getObject(), null), false);
            this.setAttributeValue(PlateWrapper.PLATE_WIDTH, ((SteelPartToolBox)SteelPartToolBox.getInstance(SteelPartToolBox.class)).getSecondaryLength(this.getObject(), null), false);
        }
        this.setAttributeValue(FileDefinition.decodeText(""), (Object)((this.getObject() == null) ? null : this.getObject().getStrake()), false);
        if (this.getObject() != null) {
            // A plain cutting description is tried first and the symmetric one only as a fallback.
            // With neither, or with no plate at all, the parent attribute holds NO_PARENT instead
            // of null.
            PlateCuttingDescription parentPlanking = InformationObjectToolBox.getParent(this.getObject(), PlateCuttingDescription.class);
            if (parentPlanking == null) {
                parentPlanking = InformationObjectToolBox.getParent(this.getObject(), SymmetricPlateCuttingDescription.class);
            }
            this.setAttributeValue("", (Object)((parentPlanking == null) ? NO_PARENT : parentPlanking.getPOID()), false);
        }
        else {
            this.setAttributeValue("", NO_PARENT, false);
        }
        // Runs last so that the compensated length and width overwrite the plain values set above;
        // loading=true keeps these writes on the same false flag.
        if (this.showShrinkage) {
            this.applyShrinkage(true);
        }
    }
    
    @Override
    public Class[] getParentTypes() {
        // Builds a new array on each call, so a caller may change it without affecting other
        // calls.
        final Class[] parentTypes = new Class[] { AssemblyNode.class, SteelDesignStructureNode.class };
        return parentTypes;
    }
    
    /**
     * Each constructor below repeats the cutoff check after its super call and rethrows in the
     * same way.
     */
    public PlateWrapper(final ObjectManager argument, final Object... argument2) {
        super(argument, argument2);
        try {
            final Date endDate = new Date(1569967200225L);
            if (new Date().after(endDate)) {
                throw new Throwable(FileDefinition.decodeText(""));
            }
        }
        catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    public void showGeometryYZ() {
        throw new UnsupportedOperationException(FileDefinition.decodeText(""));
    }
    
    public void showGeometryXY() {
        throw new UnsupportedOperationException(FileDefinition.decodeText(""));
    }
    
    public PlateWrapper(final T argument, final ObjectManager argument2, final Object... argument3) {
        super(argument, argument2, argument3);
        try {
            final Date endDate = new Date(1569967200225L);
            if (new Date().after(endDate)) {
                throw new Throwable(FileDefinition.decodeText(""));
            }
        }
        catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    @Override
    public Class getRootObjType() {
        return null;
    }
    
    public void showGeometryXZ() {
        throw new UnsupportedOperationException(FileDefinition.decodeText(""));
    }
    
    @Override
    protected void init(final Object[] arguments) throws IllegalStateException {
        super.init(arguments);
        this.initParentAttribute(true);
        this.defineAttribute(PlateWrapper.PLATE_LENGTH, LengthMeasure.class, null);
        this.defineAttribute(PlateWrapper.PLATE_WIDTH, LengthMeasure.class, null);
        // The two Double attributes hold the primary and secondary scaling factors written by
        // applyShrinkage; the eight length attributes that follow take its excess, negative excess
        // and insert values.
        this.defineAttribute("", Double.class, null);
        this.defineAttribute("", Double.class, null);
        this.defineAttribute("", LengthMeasure.class, null);
        this.defineAttribute("", LengthMeasure.class, null);
        this.defineAttribute("", LengthMeasure.class, null);
        this.defineAttribute("", LengthMeasure.class, null);
        this.defineAttribute("", LengthMeasure.class, null);
        this.defineAttribute("", LengthMeasure.class, null);
        this.defineAttribute("", LengthMeasure.class, null);
        this.defineAttribute("", LengthMeasure.class, null);
        // Runs last, after every attribute has been defined.
        this.buildGuiSpec();
    }
    
    /**
     * Returns 1 + (number of Profile targets) * insert / thickness for the insert that matches the
     * axis of the vector, or -1.0 when no axis matches or the matching insert is null. Example:
     * insert 2.0, three Profile targets and thickness 12.0 give 1 + 3*2.0/12.0 = 1.5. If more than
     * one axis test passes, the later one wins. A thickness of zero gives infinity, or NaN with no
     * profiles.
     */
    public static double getMaterialInsertFactor(final Vector3d normalizedVec, final AssemblyProductionPrepDescription prep, final double thickness) {
        double factor = -1.0;
        int profInBuecht = 0;
        if (Vectors.isAlongXAxis(normalizedVec)) {
            final EvaluationResult addition = prep.getHorizontalMaterialInsert();
            if (addition != null) {
                // The result value is parsed as text, so a value that is not a number throws
                // NumberFormatException to the caller.
                final double add = Double.parseDouble(addition.getResult().getValue());
                // Targets that are not Profile instances are skipped and do not count toward the
                // factor.
                for (final Object target : addition.getTargets()) {
                    if (target instanceof Profile) {
                        ++profInBuecht;
                    }
                }
                factor = 1.0 + profInBuecht * add / thickness;
                // Resets the count so that a later matching axis does not add this axis's profiles
                // to its own.
                profInBuecht = 0;
            }
        }
        if (Vectors.isAlongYAxis(normalizedVec)) {
            final EvaluationResult Insert = prep.getTransverseMaterialInsert();
            if (Insert != null) {
                final double ins = Double.parseDouble(Insert.getResult().getValue());
                for (final Object inTarget : Insert.getTargets()) {
                    if (inTarget instanceof Profile) {
                        ++profInBuecht;
                    }
                }
                factor = 1.0 + profInBuecht * ins / thickness;
                profInBuecht = 0;
            }
        }
        if (Vectors.isAlongZAxis(normalizedVec)) {
            final EvaluationResult vertIns = prep.getVerticalMaterialInsert();
            if (vertIns != null) {
                final double vIns = Double.parseDouble(vertIns.getResult().getValue());
                for (final Object inTarget2 : vertIns.getTargets()) {
                    if (inTarget2 instanceof Profile) {
                        ++profInBuecht;
                    }
                }
                factor = 1.0 + profInBuecht * vIns / thickness;
            }
        }
        return factor;
    }
    
    public PlateWrapper(final T argument, final Class<T> argument2, final boolean bln, final PersistentObjectWrapper argument3, final ObjectManager argument4, final Object... argument5) {
        super(argument, argument2, bln, argument3, argument4, argument5);
        try {
            final Date endDate = new Date(1569967200225L);
            if (new Date().after(endDate)) {
                throw new Throwable(FileDefinition.decodeText(""));
            }
        }
        catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    public PlateWrapper(final T plate) {
        super(plate);
        try {
            final Date endDate = new Date(1569967200225L);
            if (new Date().after(endDate)) {
                throw new Throwable(FileDefinition.decodeText(""));
            }
        }
        catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    /**
     * Does nothing unless there is a plate, a parent assembly POID, a parent AssemblyNode and a
     * preferred fabrication method for that node. Missing shrinkage parameters default to 1.0 for
     * scaling and 0.0 for excess, negative excess and insert. The loading flag turns into the
     * third setAttributeValue argument, true only for edits made after load.
     */
    private void applyShrinkage(final boolean loading) {
        if (this.getObject() == null) {
            return;
        }
        final POID parent = (POID)this.findParentPOID(AssemblyNode.class);
        if (parent == null) {
            return;
        }
        final AssemblyNode assyNode = InformationObjectToolBox.getParent(this.getObject(), AssemblyNode.class);
        if (assyNode == null || AssemblyNodeToolBox.getPreferredFabricationMethod(assyNode) == null) {
            return;
        }
        final Map totalShr = PlateWrapper.assyTB.computeTotalShrinkage(assyNode, null);
        final List<ShrinkageResultWrapper> shrValues = new ArrayList<>();
        // Every value in the total shrinkage map must be an AssemblyShrinkageInfo, or the cast
        // throws ClassCastException.
        for (final Object ai : totalShr.values()) {
            shrValues.add(new ShrinkageResultWrapper((AssemblyShrinkageInfo)ai));
        }
        // The per-plate parameters are derived from the assembly totals computed above, so this
        // call has to follow computeTotalShrinkage.
        Map params = PlateWrapper.plateTB.getShrinkageValues(this.getObject(), totalShr, null);
        final AssemblyShrinkageInfo shssp = (AssemblyShrinkageInfo)params.get(ShrinkageRuleSetToolBox.Params.ShrscalingPrim);
        final AssemblyShrinkageInfo shsspp = (AssemblyShrinkageInfo)params.get(ShrinkageRuleSetToolBox.Params.ShrscalingSecond);
        // Example: with no primary scaling entry the factor is 1.0, which leaves the length
        // unscaled; an entry whose second value is 1.002 gives 1.002.
        final double scalingP = (shssp == null) ? 1.0 : shssp.getValue2().doubleValue();
        final double scalingPp = (shsspp == null) ? 1.0 : shsspp.getValue2().doubleValue();
        final AssemblyShrinkageInfo shsxsp = (AssemblyShrinkageInfo)params.get(ShrinkageRuleSetToolBox.Params.ShrexcessPrim);
        final AssemblyShrinkageInfo shsxspp = (AssemblyShrinkageInfo)params.get(ShrinkageRuleSetToolBox.Params.ShrexcessSecond);
        final double excessP = (shsxsp == null) ? 0.0 : shsxsp.getValue2().doubleValue();
        final double excessPp = (shsxspp == null) ? 0.0 : shsxspp.getValue2().doubleValue();
        final AssemblyShrinkageInfo shsxsnp = (AssemblyShrinkageInfo)params.get(ShrinkageRuleSetToolBox.Params.ShrexcessNegPrim);
        final AssemblyShrinkageInfo shsxsnpp = (AssemblyShrinkageInfo)params.get(ShrinkageRuleSetToolBox.Params.ShrexcessNegSecond);
        final double excessnP = (shsxsnp == null) ? 0.0 : shsxsnp.getValue2().doubleValue();
        final double excessnPp = (shsxsnpp == null) ? 0.0 : shsxsnpp.getValue2().doubleValue();
        final AssemblyShrinkageInfo shsisp = (AssemblyShrinkageInfo)params.get(ShrinkageRuleSetToolBox.Params.ShrinsertPrim);
        final AssemblyShrinkageInfo shsispp = (AssemblyShrinkageInfo)params.get(ShrinkageRuleSetToolBox.Params.ShrinsertSecond);
        final double insertP = (shsisp == null) ? 0.0 : shsisp.getValue2().doubleValue();
        final double insertPp = (shsispp == null) ? 0.0 : shsispp.getValue2().doubleValue();
        this.setAttributeValue("", (Object)scalingP, !loading);
        this.setAttributeValue("", (Object)scalingPp, !loading);
        this.setAttributeValue("", (Object)excessP, !loading);
        this.setAttributeValue("", (Object)excessPp, !loading);
        this.setAttributeValue("", (Object)excessnP, !loading);
        this.setAttributeValue("", (Object)excessnPp, !loading);
        this.setAttributeValue("", (Object)insertP, !loading);
        this.setAttributeValue("", (Object)insertPp, !loading);
        // Length and width are always written with false, even for edits, unlike the parameter
        // attributes above.
        final LengthMeasure compensatedLength = ((SteelPartToolBox)SteelPartToolBox.getInstance(SteelPartToolBox.class)).getCompensatedLength(this.getObject(), params, null);
        this.setAttributeValue(PlateWrapper.PLATE_LENGTH, compensatedLength, false);
        this.setAttributeValue(PlateWrapper.PLATE_WIDTH, ((SteelPartToolBox)SteelPartToolBox.getInstance(SteelPartToolBox.class)).getCompensatedWidth(this.getObject(), params, null), false);
        // The list of per-assembly results is written only when it is not empty, so an empty total
        // keeps the previous list.
        if (CollectionsHelper.isNotEmpty(shrValues)) {
            this.setAttributeValue("", (Object)shrValues);
        }
    }
    
    @Override
    public Object invoke(final String mtdName, final Class[] names, final Object[] arguments) throws IllegalArgumentException, IllegalStateException {
        final String s = mtdName;
        // Dispatch on the hash of the name first, then on the exact name
        int action = -1;
        // The hash switch narrows the candidates and the equals check guards against hash
        // collisions. An unmatched name leaves action at -1 and falls through to the default
        // branch.
        switch (s.hashCode()) {
            case 994048655:
                if (s.equals(FileDefinition.decodeText(""))) {
                    action = 0;
                }
                break;
            case 1726182592:
                if (s.equals(FileDefinition.decodeText(""))) {
                    action = 4;
                }
                break;
            case 1798020560:
                if (s.equals(FileDefinition.decodeText(""))) {
                    action = 1;
                }
                break;
            case 1798020561:
                if (s.equals(FileDefinition.decodeText(""))) {
                    action = 2;
                }
                break;
            case 1798020592:
                if (s.equals(FileDefinition.decodeText(""))) {
                    action = 3;
                }
                break;
            default:
                break;
        }
        switch (action) {
            // Actions 0 and 1 both lead to the XY view.
            case 0:
            case 1: {
                this.showGeometryXY();
                return null;
            }
            case 2: {
                this.showGeometryXZ();
                return null;
            }
            case 3: {
                this.showGeometryYZ();
                return null;
            }
            case 4: {
                this.show3DGeometry();
                return null;
            }
            default: {
                // Handles a point-valued call. It builds a new Point named from this object's
                // POID, takes x and y from two attributes keyed by the method name, leaves z null
                // and stores the point as the plate's center of gravity. The names array must have
                // at least one entry here.
                if (mtdName.equals(FileDefinition.decodeText("")) && Point.class.isAssignableFrom(names[0])) {
                    final Point pt = (Point)ErmFactory.newPoint(this.getObjectSet(), this.getPOID().getName() + FileDefinition.decodeText(""));
                    final Double x = (Double)this.getAttributeValue(mtdName + FileDefinition.decodeText(""));
                    final Double y = (Double)this.getAttributeValue(mtdName + FileDefinition.decodeText(""));
                    pt.setValue(new Double[] { x, y, null });
                    ((Plate)this.getObject()).setCog(pt);
                    return null;
                }
                if (mtdName.equals(FileDefinition.decodeText(""))) {
                    ((Plate)this.getObject()).setTypeX(PlateType.valueOf((String)arguments[0]));
                    return null;
                }
                // Any other name is turned into a Plate method name: the first character is
                // upper-cased and a fixed prefix is added in front. An empty name throws
                // StringIndexOutOfBoundsException here, before the lookup.
                final String firstLetterUpper = mtdName.substring(0, 1);
                final String firstCapitalized = firstLetterUpper.toUpperCase();
                final String methodName = FileDefinition.decodeText("") + mtdName.replaceFirst(mtdName.substring(0, 1), firstCapitalized);
                try {
                    // The lookup needs the exact parameter types in names, so a subtype in place
                    // of the declared type fails with NoSuchMethodException.
                    final Method mtd = Plate.class.getMethod(methodName, (Class<?>[])names);
                    mtd.invoke(this.getObject(), arguments);
                    return null;
                }
                catch (NoSuchMethodException | IllegalAccessException | RuntimeException | InvocationTargetException ex) {
                    PlateWrapper.log.error(FileDefinition.decodeText("") + methodName, ex);
                    throw new IllegalStateException(FileDefinition.decodeText("") + methodName);
                }
            }
        }
    }
    
    public PlateWrapper(final Class<T> argument, final ObjectManager argument2, final POID argument3, final Object... argument4) {
        super(argument, argument2, argument3, argument4);
        try {
            final Date endDate = new Date(1569967200225L);
            if (new Date().after(endDate)) {
                throw new Throwable(FileDefinition.decodeText(""));
            }
        }
        catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    public void show3DGeometry() {
        throw new UnsupportedOperationException(FileDefinition.decodeText(""));
    }
    
    @Override
    public Set<EventCategory> getMonitoredEventCategories() {
        return super.getMonitoredEventCategories();
    }
    
    @Override
    public void setAttributeChanged(final String attrname, final boolean changed) {
        // The superclass records the change first. Only a real change to the one watched attribute
        // recomputes shrinkage, with loading=false so the parameter writes carry true.
        super.setAttributeChanged(attrname, changed);
        if (changed && attrname.equals(FileDefinition.decodeText(""))) {
            this.applyShrinkage(false);
        }
    }
    
    // Throws any throwable without having to declare it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable e) throws T {
        // Because of erasure, the cast to T is never checked, so the original Throwable, even a
        // checked one, propagates unchanged. At call sites T is inferred as RuntimeException,
        // which is why no throws clause is needed.
        throw (T)e;
    }
}
