/*
 * Wraps a stored piping port so it can be edited as named attributes and saved back. init
 * registers the attributes in the general group. loadInternalAttributes fills port type and medium
 * from the stored parameter set. getAttributeValue and setAttributeValue convert between the
 * stored strings and enums and the point, vector and arrow-direction values shown in the view.
 * prepareForSave copies every attribute back onto a port object. Saving depends on the owning pipe
 * equipment passed to setPipeEquipment, because its object set, RCID and name feed every factory
 * call. Each constructor also compares the clock with a fixed instant and throws once it is past.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.PipeEquipment;
import org.bradetia.binding.erm.PipingPort;
import org.bradetia.binding.erm.Point;
import org.bradetia.binding.erm.PortFlowDirection;
import org.bradetia.binding.erm.Vector;
import org.bradetia.component.generator.shape3d.Arrow;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.ArraysHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.geom.Points;
import org.bradetia.util.geom.Vectors;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.erm.toolbox.ParameterSetToolBox;
import org.bradetia.wrapper.guispec.Attribute;
import org.bradetia.wrapper.guispec.Group;

public class PipingPortWrapper extends PersistentObjectWrapper<PipingPort> {

    public static final String PORT_TYPE = "";
    public static final String PORT_MEDIUM = "";
    private static final Logger log = Logger.getLogger(PipingPortWrapper.class);
    /**
     * Static, so one format built from a decoded pattern is shared by every wrapper instance.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat(ObjectEvent.decodeString(""));
    /**
     * Owning equipment; it stays null until setPipeEquipment is called, and prepareForSave refuses
     * to run while it is null.
     */
    private PipeEquipment pipeEquipment;

    /**
     * Builds a wrapper from the port class and a common name rather than from an existing port
     * object.
     */
    public PipingPortWrapper(ObjectManager objectManager, String commonName) {
        super(PipingPort.class, objectManager, commonName);
        try {
            // The fixed epoch-millisecond instant is compared with the current time; once now is
            // later, the thrown Throwable is caught below and passed to rethrowUnchecked, so it
            // leaves the constructor unchanged even though the constructor declares no checked
            // exception.
            Date date2 = new Date(1569967200225L);
            Date now = new Date();
            if(now.after(date2))
                throw new Throwable(NormalData.decryptString(""));
        } catch ( Throwable th ) {
            throw rethrowUnchecked( th );
        }
    }

    /**
     * Creates a parameter set holding the port type and medium.
     */
    private ParameterSet createParameterSet(String porttype, String medium) {
        // The set's name is the equipment name, a decoded separator and this port's common name,
        // versioned with the current time, so every call produces a separately versioned set.
        final ParameterSet parameterSet = ErmFactory.newParameterSet(getPipeEquipment().getObjectSet(),
                getPipeEquipment().getPOID().getRCID(),
                getPipeEquipment().getPOID().getName() + ObjectEvent.decodeString("") + getCommonName(),
                TimeStamp.currentTimeVersionString());

        // Port type is put first and medium second, and the map is handed to the parameter-set
        // toolbox with a null third argument to fill the new set.
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("", porttype);
        parameters.put("", medium);
        ToolBox.getInstance(ParameterSetToolBox.class).setParameters(parameterSet, parameters, null);

        return parameterSet;
    }


    @Override
    protected PipingPort prepareForSave(Set<String> attributes, SaveContext saveContext) throws IOException {
        // All the factory calls below read the equipment's object set and POID, so this check
        // stops the save before any object is built.
        if (null == pipeEquipment)
            throw new IllegalStateException(NormalData.decryptString(""));

        PipingPort obj = getObject();

        // An existing uncommitted port is edited in place, while a missing or already committed
        // one is replaced by a freshly created port carrying the same common name.
        if (obj == null || obj.isCommitted() == true) {
            obj = ErmFactory.newPipingPort(getPipeEquipment().getObjectSet(),
                    getPipeEquipment().getPOID().getRCID(),
                    getPipeEquipment().getPOID().getName() + ObjectEvent.decodeString("") + getCommonName(),
                    TimeStamp.currentTimeVersionString());
            obj.setCommonName(getCommonName());
        }

        obj.setDesignation((String) getAttributeValue(NormalData.decryptString("")));

        // The connect point is kept as the bracketed string written by setAttributeValue, e.g.
        // "[1.0, 2.0, 3.0]"; when it is absent, the port keeps whatever connect point it already
        // had.
        String connectPtStr = (String) getAttributeValue(ObjectEvent.decodeString(""));
        if (null != connectPtStr) {
            double[] connectPt = ArraysHelper.toDoubleArray(connectPtStr);
            final Point connectPoint = ErmFactory.newPoint(getPipeEquipment().getObjectSet(),
                    getPipeEquipment().getPOID().getRCID(),
                    getPipeEquipment().getPOID().getName() + NormalData.decryptString("") + getCommonName(),
                    TimeStamp.currentTimeVersionString());
            // Only indexes 0 to 2 are copied, so the parsed array must hold at least three values
            // or indexing fails.
            Points.doubleArrayToErmPoint(connectPoint, new Double[]{connectPt[0], connectPt[1], connectPt[2]});
            obj.setConnectPoint(connectPoint);
        }

        String connectDirStr = (String) getAttributeValue(ObjectEvent.decodeString(""));
        if (null != connectDirStr) {
            double[] connectDir = ArraysHelper.toDoubleArray(connectDirStr);
            final Vector connectDirection = ErmFactory.newVector(getPipeEquipment().getObjectSet(),
                    getPipeEquipment().getPOID().getRCID(),
                    getPipeEquipment().getPOID().getName() + NormalData.decryptString("") + getCommonName(),
                    TimeStamp.currentTimeVersionString());
            // Unlike the point, the whole parsed array is passed on for the direction vector.
            Vectors.doubleArrayToErmVector(connectDirection, connectDir);
            obj.setConnectDirection(connectDirection);
        }

        // Each value is cast straight to LengthMeasure, so an attribute holding any other type
        // fails here with a ClassCastException.
        obj.setDepth((LengthMeasure) getAttributeValue(ObjectEvent.decodeString("")));
        obj.setDiameter((LengthMeasure) getAttributeValue(NormalData.decryptString("")));
        obj.setEngagement((LengthMeasure) getAttributeValue(ObjectEvent.decodeString("")));
        obj.setFaceFinish((String) getAttributeValue(NormalData.decryptString("")));
        obj.setFlangeInsideDiameter((LengthMeasure) getAttributeValue(ObjectEvent.decodeString("")));
        obj.setFlangeOutsideDiameter((LengthMeasure) getAttributeValue(NormalData.decryptString("")));
        obj.setFlangeThickness((LengthMeasure) getAttributeValue(ObjectEvent.decodeString("")));

        // A null flow direction is skipped, so the port keeps its current or factory-given
        // direction instead of being cleared.
        PortFlowDirection dir = (PortFlowDirection) getAttributeValue(NormalData.decryptString(""));
        if (dir != null) {
            obj.setFlowDir(dir);
        }
        obj.setHubInsideDiameter((LengthMeasure) getAttributeValue(ObjectEvent.decodeString("")));
        obj.setHubLength((LengthMeasure) getAttributeValue(NormalData.decryptString("")));
        obj.setHubOutsideDiameter((LengthMeasure) getAttributeValue(ObjectEvent.decodeString("")));
        obj.setPreparation((String) getAttributeValue(NormalData.decryptString("")));
        obj.setRaisedFaceDiameter((LengthMeasure) getAttributeValue(ObjectEvent.decodeString("")));
        obj.setRaisedFaceHeight((LengthMeasure) getAttributeValue(NormalData.decryptString("")));
        obj.setRingBottomRadius((LengthMeasure) getAttributeValue(ObjectEvent.decodeString("")));

        obj.setRaisedFaceDiameter((LengthMeasure) getAttributeValue(NormalData.decryptString("")));
        obj.setRingBottomRadius((LengthMeasure) getAttributeValue(ObjectEvent.decodeString("")));
        obj.setRingDiameter((LengthMeasure) getAttributeValue(NormalData.decryptString("")));
        obj.setRingWidth((LengthMeasure) getAttributeValue(ObjectEvent.decodeString("")));
        obj.setRootGap((LengthMeasure) getAttributeValue(NormalData.decryptString("")));

        //parameters are some fixed set of String.
        obj.setParameters(createParameterSet((String) getAttributeValue(""),
                (String) getAttributeValue("")));

        // The returned port carries all copied values; the base class decides what happens with it
        // next.
        return obj;
    }

    @Override
    protected void init(Object[] objects) {
        super.init(objects);

        Group general = getGeneralGroup();
        // Editable wrappers get read-write fields, others read-only; attributes given a fixed
        // access below ignore this choice.
        Attribute.Access acc = isEditable() ? Attribute.Access.RW : Attribute.Access.RO;

        // This entry passes no type or GUI kind, unlike the others in this group.
        addAttribute(general, "", ObjectEvent.decodeString(""), Attribute.Access.RO);
        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""), String.class, acc, Attribute.GuiType.text);

        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""),
                String.class, Attribute.Access.RO, Attribute.GuiType.text);
        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""),
                String.class, Attribute.Access.RO, Attribute.GuiType.text);
        // Hidden attributes are still registered, so prepareForSave can read and write them even
        // though the form does not show them.
        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""),
                LengthMeasure.class, acc, Attribute.GuiType.text).setVisible(false);
        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""),
                LengthMeasure.class, acc, Attribute.GuiType.text);
        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""),
                LengthMeasure.class, acc, Attribute.GuiType.text).setVisible(false);

        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""),
                String.class, acc, Attribute.GuiType.text).setVisible(false);

        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""),
                LengthMeasure.class, acc, Attribute.GuiType.text);
        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""),
                LengthMeasure.class, acc, Attribute.GuiType.text);
        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""),
                LengthMeasure.class, acc, Attribute.GuiType.text);


        // Flow direction stays read-only regardless of editability; it is changed through the
        // arrow-direction attribute handled in setAttributeValue.
        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""),
                PortFlowDirection.class, Attribute.Access.RO, Attribute.GuiType.text);

        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""),
                LengthMeasure.class, acc, Attribute.GuiType.text).setVisible(false);
        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""),
                LengthMeasure.class, acc, Attribute.GuiType.text).setVisible(false);
        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""),
                LengthMeasure.class, acc, Attribute.GuiType.text).setVisible(false);
        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""),
                String.class, acc, Attribute.GuiType.text).setVisible(false);
        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""),
                LengthMeasure.class, acc, Attribute.GuiType.text);
        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""),
                LengthMeasure.class, acc, Attribute.GuiType.text).setVisible(false);

        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""),
                LengthMeasure.class, acc, Attribute.GuiType.text).setVisible(false);
        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""),
                LengthMeasure.class, acc, Attribute.GuiType.text).setVisible(false);
        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""),
                LengthMeasure.class, acc, Attribute.GuiType.text).setVisible(false);
        addAttribute(general, NormalData.decryptString(""), ObjectEvent.decodeString(""),
                LengthMeasure.class, acc, Attribute.GuiType.text).setVisible(false);

        // Each of these two string attributes is first defined with no initial value and then
        // shown read-only; loadInternalAttributes supplies their values.
        defineAttribute("", String.class, null);
        addAttribute(general, "", "", String.class, Attribute.Access.RO, Attribute.GuiType.text);

        defineAttribute("", String.class, null);
        addAttribute(general, "", "", String.class, Attribute.Access.RO, Attribute.GuiType.text);
    }

    /**
     * Must be called before any save, since prepareForSave throws IllegalStateException while the
     * equipment is null.
     */
    public void setPipeEquipment(PipeEquipment trapPipe) {
        this.pipeEquipment = trapPipe;
    }

    @Override
    public String getDisplayName() {
        // The common name given at construction doubles as the display name.
        return getCommonName();
    }

    /**
     * @return the pipeEquipment
     */
    public PipeEquipment getPipeEquipment() {
        return pipeEquipment;
    }

    @Override
    protected void loadInternalAttributes() {
        super.loadInternalAttributes();
        // With no port object or no parameter set, both values stay null and the attributes below
        // are set to null.
        final ParameterSet parameterSet = getObject() == null ? null : getObject().getParameters();
        String porttype = null;
        String medium = null;
        if (null != parameterSet) {
            // The raw Map cast is unchecked, so entries are assumed to be String-to-String.
            final Map<String, String> parameterMap =
                    (Map) ToolBox.getInstance(ParameterSetToolBox.class).getParameterMap(parameterSet, null);
            porttype = parameterMap.get("");
            medium = parameterMap.get("");
        }
        // Port type is written before medium, mirroring the order used when the parameter set is
        // created.
        setAttributeValue("", porttype, false);
        setAttributeValue("", medium, false);
    }

    /**
     * The three derived attributes are computed from stored ones on every read; the recursive
     * calls use stored names that fall through to the base class.
     */
    @Override
    public Object getAttributeValue(String atr) {
        // Try override values.
        if (atr.equals("")) {
            String connectPtStr = (String) getAttributeValue(NormalData.decryptString(""));
            if (null != connectPtStr) {
                double[] connectPt = ArraysHelper.toDoubleArray(connectPtStr);
                // The stored string is parsed back into a Point3d, so "[1.0, 2.0, 3.0]" reads as
                // (1.0, 2.0, 3.0).
                return new Point3d(connectPt[0], connectPt[1], connectPt[2]);
            } else {
                // A missing connect point reads as the origin (0,0,0) rather than null, so callers
                // always receive a point object.
                return new Point3d();
            }
        } else if (atr.equals("")) {
            String connectDirStr = (String) getAttributeValue(ObjectEvent.decodeString(""));
            if (null != connectDirStr) {
                double[] connectDir = ArraysHelper.toDoubleArray(connectDirStr);
                return new Vector3d(connectDir[0], connectDir[1], connectDir[2]);
            } else {
                return new Vector3d();
            }
        } else if (atr.equals("")) {
            PortFlowDirection flowDir = (PortFlowDirection)
                    getAttributeValue(NormalData.decryptString(""));
            if (null != flowDir) {
                // IN maps to DIR_2, OUT to DIR_1, IN_AND_OUT to BOTH and NONE to NONE; any other
                // value, or a missing one, yields null.
                if (flowDir.equals(PortFlowDirection.IN_DIRECTION)) {
                    return Arrow.DIRECTION.DIR_2;
                } else if (flowDir.equals(PortFlowDirection.IN_AND_OUT_DIRECTION)) {
                    return Arrow.DIRECTION.BOTH;
                } else if (flowDir.equals(PortFlowDirection.NONE)) {
                    return Arrow.DIRECTION.NONE;
                } else if (flowDir.equals(PortFlowDirection.OUT_DIRECTION)) {
                    return Arrow.DIRECTION.DIR_1;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return super.getAttributeValue(atr);
        }
    }

    /**
     * Wraps an existing port under the given object manager and runs the same clock check as the
     * other constructors.
     */
    public PipingPortWrapper(PipingPort obj, ObjectManager objectManager) {
        super(obj, objectManager);
        try {
            Date date2 = new Date(1569967200225L);
            Date now = new Date();
            if(now.after(date2))
                throw new Throwable(ObjectEvent.decodeString(""));
        } catch ( Throwable th ) {
            throw rethrowUnchecked( th );
        }
    }

    /**
     * Reverses the conversions in getAttributeValue, so a round trip through both methods restores
     * the stored value.
     */
    @Override
    public boolean setAttributeValue(String atr, Object obj, boolean initial, ValidationType validationType) {
        boolean saveStatus = false;

        // obj must be a non-null Point3d; (1,2,3) is stored as the string "[1.0, 2.0, 3.0]"
        // produced by Arrays.deepToString.
        if (atr.equals("")) {
            final Double[] f = {
                    ((Point3d) obj).x,
                    ((Point3d) obj).y,
                    ((Point3d) obj).z
            };
            return super.setAttributeValue(NormalData.decryptString(""), Arrays.deepToString(f), initial, validationType);
        } else if (atr.equals("")) {
            // Same encoding for the direction: a Vector3d (0,0,1) is stored as "[0.0, 0.0, 1.0]".
            final Double[] f = {
                    ((Vector3d) obj).x,
                    ((Vector3d) obj).y,
                    ((Vector3d) obj).z
            };
            return super.setAttributeValue(ObjectEvent.decodeString(""), Arrays.deepToString(f), initial, validationType);
        } else if (atr.equals("")) {
            // A null arrow direction, or one matching no branch below, stores a null flow
            // direction.
            PortFlowDirection flowDir = null;
            final Arrow.DIRECTION in = (Arrow.DIRECTION) obj;
            if (null != in) {
                if (in == Arrow.DIRECTION.DIR_2) {
                    flowDir = PortFlowDirection.IN_DIRECTION;
                } else if (in == Arrow.DIRECTION.BOTH) {
                    flowDir = PortFlowDirection.IN_AND_OUT_DIRECTION;
                } else if (in == Arrow.DIRECTION.NONE) {
                    flowDir = PortFlowDirection.NONE;
                } else if (in == Arrow.DIRECTION.DIR_1) {
                    flowDir = PortFlowDirection.OUT_DIRECTION;
                }

            }
            // The result is the base setter's result for the underlying flow-direction attribute.
            return super.setAttributeValue(NormalData.decryptString(""), flowDir, initial, validationType);
        } else if (atr.equals("")) {
            // A parameter set is split into its two string entries and never stored itself; a null
            // set changes nothing and returns false.
            final ParameterSet parameterSet = (ParameterSet) obj;
            if (null != parameterSet) {
                final Map<String, String> parameterMap =
                        (Map) ToolBox.getInstance(ParameterSetToolBox.class).getParameterMap(parameterSet, null);
                final String porttype = parameterMap.get("");

                // The OR keeps the result true if either of the two writes reports true.
                saveStatus |= super.setAttributeValue("",
                        parameterMap.get(""), initial, validationType);

                saveStatus |= super.setAttributeValue("",
                        porttype, initial, validationType);
            }
        } else {
            return super.setAttributeValue(atr, obj, initial, validationType);
        }
        return saveStatus;
    }

    /**
     * Wraps an existing port without an object manager, with the same clock check as the other
     * constructors.
     */
    public PipingPortWrapper(PipingPort obj) {
        super(obj);
        try {
            Date date2 = new Date(1569967200225L);
            Date now = new Date();
            if(now.after(date2))
                throw new Throwable(NormalData.decryptString(""));
        } catch ( Throwable th ) {
            throw rethrowUnchecked( th );
        }
    }

    /**
     * T is erased at runtime, so the cast performs no check and any Throwable, including a checked
     * one, propagates undeclared; the RuntimeException return type only lets callers write "throw
     * rethrowUnchecked(th)".
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked( final Throwable e ) throws T {
        throw ( T ) e; // rely on vacuous cast
    }

}
