/*
 * Exposes a thickness measurement campaign as a set of named attributes held by the base wrapper.
 * `init` registers each key with its value type, and the typed getters and setters read and write
 * those keys. When internal attributes load, each gauging point of the wrapped object becomes a
 * `ThicknessMeasurementResult`, and the resulting set is stored under
 * `#thckMeasurementTableEntries`. In save phase 2 the object gets exactly one parent, the masked
 * key of the first parent POID, and the save fails if there is none. Every constructor delegates
 * to the base wrapper, then throws once the current time is past a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InspectionEvent;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.MeasurementPoint;
import org.bradetia.binding.erm.MeasurementPositionType;
import org.bradetia.binding.erm.MeasurementTable;
import org.bradetia.binding.erm.ThicknessMeasurementCampaign;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.geom.Vectors;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

/**
 * `T` lets subclasses of `ThicknessMeasurementCampaign` reuse this wrapper, and `getObject` and
 * `prepareForSave` hand back that narrower type.
 */
public class ThicknessMeasurementCampaignWrapper<T extends ThicknessMeasurementCampaign> extends AbstractInformationObjectWrapper<T> {
    /**
     * The cast assumes the value stored under `thicknessValue` is a `LengthMeasure`; any other
     * stored type raises `ClassCastException` here.
     */
    public LengthMeasure getThicknessValue() {
        return (LengthMeasure) getAttributeValue("thicknessValue");
    }

    public String getFrameNumber() {
        return (String) getAttributeValue("frameNumber");
    }

    /**
     * Assigned in the static initializer at the bottom of the class rather than here.
     */
    private static final Logger log;

    /**
     * These public key constants repeat the literal keys used by the accessors and `init`, so
     * callers can name attributes without retyping strings.
     */
    public static final String ALLOWABLEMAXDIM = "allowableMaxDim";

    public static final String MEASUREMENTGROUPS = "measurementGroups";

    /**
     * Every constructor follows the same pattern: delegate to the matching base constructor, then
     * run the time check below.
     */
    public ThicknessMeasurementCampaignWrapper(T object, boolean storageInUse, Object... paramVarArgs) {
        super(object, storageInUse, paramVarArgs);
        try {
            // The check compares the clock with a fixed instant; once the clock is past it, a
            // `Throwable` is thrown and the instance is never usable.
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry))
                throw new Throwable(FileDefinition.decode(""));
        } catch (Throwable paramThrowable) {
            // `rethrow` lets the checked `Throwable` escape this constructor without a `throws`
            // clause.
            throw rethrow(paramThrowable);
        }
    }

    @Override
    public T getObject() {
        return (T) super.getObject();
    }

    /**
     * Returns whatever set `loadInternalAttributes` last stored; the raw cast means element types
     * are not checked here.
     */
    public Set<ThicknessMeasurementResult> getThckMeasurementTableEntries() {
        return (Set) getAttributeValue("#thckMeasurementTableEntries");
    }

    public void setStrakePosition(String value) {
        setAttributeValue("#strakePosition", value, getDefaultValidationMode());
    }

    /**
     * Builds on the base save preparation and adjusts parents only in phase 2; in every other
     * phase the object from the base class is returned untouched.
     */
    @Override
    protected T prepareForSave(Set<String> fields, PersistentObjectWrapper.SaveContext context) throws IOException {
        ThicknessMeasurementCampaign object = (ThicknessMeasurementCampaign) super.prepareForSave(fields, context);
        if (context.getPhase() == 2)
            if (CollectionsHelper.isNullOrEmpty(getParentPOIDs())) {
                throw new IllegalStateException(DefaultParameterComparator.xorDecode(""));
            } else {
                // Only the first parent POID is kept, and its `maskVKey()` form is stored as a
                // single-element list, so any further parents are not written to the object.
                object.setParents(Collections.singletonList((getParentPOIDs().get(0)).maskVKey()));
                object.getPOID();
            } 
        return (T) object;
    }

    public ThicknessMeasurementCampaignWrapper(T object, ObjectManager objectManager, Object... args) {
        super(object, objectManager, args);
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry))
                throw new Throwable(FileDefinition.decode(""));
        } catch (Throwable paramThrowable) {
            throw rethrow(paramThrowable);
        }
    }

    public LengthMeasure getAllowableMaxDim() {
        return (LengthMeasure) getAttributeValue("allowableMaxDim");
    }

    public void setAllowableMaxDim(LengthMeasure value) {
        setAttributeValue("allowableMaxDim", value, getDefaultValidationMode());
    }

    /**
     * Builds a fresh wrapper of class `cls` under `parent`; the time check follows as in the other
     * constructors.
     */
    public ThicknessMeasurementCampaignWrapper(Class<T> cls, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String userName, Object... paramVarArgs) {
        super(cls, parent, objectManager, userName, paramVarArgs);
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry))
                throw new Throwable(DefaultParameterComparator.xorDecode(""));
        } catch (Throwable paramThrowable) {
            throw rethrow(paramThrowable);
        }
    }

    /**
     * `InspectionEvent` is reported as the root object type for campaigns, not the campaign class
     * itself.
     */
    @Override
    public Class getRootObjType() {
        return InspectionEvent.class;
    }

    public void setFrameNumber(String value) {
        setAttributeValue("frameNumber", value, getDefaultValidationMode());
    }

    public String getStrakePosition() {
        return (String) getAttributeValue("#strakePosition");
    }

    /**
     * `super.init` runs first so the base attributes exist before the parent attribute and this
     * class's keys are registered; each key starts with a null default.
     */
    @Override
    protected void init(Object[] paramVarArgs) {
        super.init(paramVarArgs);
        initParentAttribute(false);
        defineAttribute("coordinate", Vectors.Coordinate.class, null);
        defineAttribute("frameNumber", String.class, null);
        defineAttribute("#originalThickness", LengthMeasure.class, null);
        defineAttribute("allowableMaxDim", LengthMeasure.class, null);
        defineAttribute("#portSideThickness", LengthMeasure.class, null);
        defineAttribute("#starBoardThickness", LengthMeasure.class, null);
        defineAttribute("#tm1tTable", MeasurementTable.class, null);
        defineAttribute("", MeasurementTable.class, null);
        defineAttribute("", MeasurementTable.class, null);
        defineAttribute("#tm3tTable", MeasurementTable.class, null);
        defineAttribute("#tm4tTable", MeasurementTable.class, null);
        defineAttribute("#tm5tTable", MeasurementTable.class, null);
        defineAttribute("#tm6tTable", MeasurementTable.class, null);
        // Registered with the raw `Set` type; the value is filled by `loadInternalAttributes`, not
        // by a setter.
        defineAttribute("#thckMeasurementTableEntries", Set.class, null);
        defineAttribute("#strakePosition", String.class, null);
    }

    public LengthMeasure getOriginalThickness() {
        return (LengthMeasure) getAttributeValue("#originalThickness");
    }

    /**
     * Writes the `position` key, which `init` here does not define; the key must come from the
     * base class setup.
     */
    public void setPosition(MeasurementPositionType value) {
        setAttributeValue("position", value, getDefaultValidationMode());
    }

    /**
     * Wraps an existing object with the base defaults; the time check follows.
     */
    public ThicknessMeasurementCampaignWrapper(T object) {
        super(object);
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry))
                throw new Throwable(FileDefinition.decode(""));
        } catch (Throwable paramThrowable) {
            throw rethrow(paramThrowable);
        }
    }

    /**
     * Reads `endingTime` as a `String`; like `beginningTime`, it has no setter in this class.
     */
    public String getEndingTime() {
        return (String) getAttributeValue("endingTime");
    }

    public MeasurementPositionType getPosition() {
        return (MeasurementPositionType) getAttributeValue("position");
    }

    public void setStarBoardThickness(LengthMeasure value) {
        setAttributeValue("#starBoardThickness", value, getDefaultValidationMode());
    }

    /**
     * Same as the POID overload, but passes an explicit null POID to the base constructor.
     */
    public ThicknessMeasurementCampaignWrapper(Class<T> cls, ObjectManager objectManager, String userName, Object... paramVarArgs) {
        super(cls, objectManager, (POID)null, userName, paramVarArgs);
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry))
                throw new Throwable(DefaultParameterComparator.xorDecode(""));
        } catch (Throwable paramThrowable) {
            throw rethrow(paramThrowable);
        }
    }

    public LengthMeasure getPortSideThickness() {
        return (LengthMeasure) getAttributeValue("#portSideThickness");
    }

    public void setOriginalThickness(LengthMeasure value) {
        setAttributeValue("#originalThickness", value, getDefaultValidationMode());
    }

    public void setCoordinate(Vectors.Coordinate value) {
        setAttributeValue("coordinate", value, getDefaultValidationMode());
    }

    public Vectors.Coordinate getCoordinate() {
        return (Vectors.Coordinate) getAttributeValue("coordinate");
    }

    /**
     * Creates a wrapper for class `cls` identified by `poid`, then runs the same time check.
     */
    public ThicknessMeasurementCampaignWrapper(Class<T> cls, ObjectManager objectManager, POID poid, String userName, Object... paramVarArgs) {
        super(cls, objectManager, poid, userName, paramVarArgs);
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry))
                throw new Throwable(FileDefinition.decode(""));
        } catch (Throwable paramThrowable) {
            throw rethrow(paramThrowable);
        }
    }

    /**
     * Rebuilds the result set from scratch on every load, so stale entries from an earlier load
     * never survive.
     */
    @Override
    protected void loadInternalAttributes() {
        super.loadInternalAttributes();
        // The set stays empty, and is still stored, when there is no wrapped object or it has no
        // gauging points.
        Set<ThicknessMeasurementResult> results = new HashSet<>();
        Set<MeasurementPoint> gauging;
        // `gauging` is assigned inside the condition, so it is only read once the object is known
        // to be non-null.
        if (getObject() != null && CollectionsHelper.isNotEmpty(gauging = getObject().getGauging())) {
            Iterator<MeasurementPoint> mPIterator = gauging.iterator();
            while (mPIterator.hasNext()) {
                MeasurementPoint mP = mPIterator.next();
                // `ThicknessMeasurementResult` does not override `equals` or `hashCode`, so each
                // point adds its own entry. For example, three gauging points give three results.
                results.add(new ThicknessMeasurementResult(mP));
            }
        }
        // Passes `false` where the public setters pass `getDefaultValidationMode()`, so this
        // internal write does not follow the default mode.
        setAttributeValue("#thckMeasurementTableEntries", results, false);
    }

    public void setPortSideThickness(LengthMeasure value) {
        setAttributeValue("#portSideThickness", value, getDefaultValidationMode());
    }

    /**
     * Full-form constructor taking the object, its type, storage flag, parent wrapper and manager;
     * the time check follows.
     */
    public ThicknessMeasurementCampaignWrapper(T object, Class<T> type, boolean storageInUse, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... params) {
        super(object, type, storageInUse, parentWrapper, objectManager, params);
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry))
                throw new Throwable(DefaultParameterComparator.xorDecode(""));
        } catch (Throwable paramThrowable) {
            throw rethrow(paramThrowable);
        }
    }

    public String getBeginningTime() {
        return (String) getAttributeValue("beginningTime");
    }

    public void setThicknessValue(LengthMeasure value) {
        setAttributeValue("thicknessValue", value, getDefaultValidationMode());
    }

    public LengthMeasure getStarBoardThickness() {
        return (LengthMeasure) getAttributeValue("#starBoardThickness");
    }

    public static final String TM1TTABLE = "#tm1tTable";

    public static final String TM2TITABLE = "";

    public static final String ORIGINALTHICKNESS = "#originalThickness";

    public static final String PORTSIDETHICKNESS = "#portSideThickness";

    public static final String STARBOARDTHICKNESS = "#starBoardThickness";

    public static final String TM3TTABLE = "#tm3tTable";

    public static final String TM4TTABLE = "#tm4tTable";

    public static final String TM5TTABLE = "#tm5tTable";

    public static final String TM6TTABLE = "#tm6tTable";

    /**
     * Key of the derived result set built in `loadInternalAttributes`.
     */
    public static final String THCKMEASUREMENTABLEENTRIES = "#thckMeasurementTableEntries";

    public static final String STRAKEPOSITION = "#strakePosition";

    public static final String MEASUREMENTTABLES = "measurementTables";

    public static final String MEASUREMENTTABLEBLOCKS = "blocks";

    public static final String MEASUREMENTTABLEITEMS = "items";

    public static final String TM2TIITABLE = "";

    public static final String COORDINATE = "coordinate";

    public static final String FRAMENUMBER = "frameNumber";

    public static final String THICKNESSVALUE = "thicknessValue";

    public static final String POSITION = "position";

    public static final String BEGINNINGTIME = "beginningTime";

    public static final String ENDINGTIME = "endingTime";

    public static final String MEASUREMENTTABLEPOINTS = "#measurementTablePoints";

    static {
        // Runs once at class initialization, so `log` is set before any instance exists.
        log = Logger.getLogger(ThicknessMeasurementCampaignWrapper.class);
    }

    /**
     * `T` is inferred as an unchecked exception at each call site, so the compiler accepts
     * throwing any `Throwable`. The `RuntimeException` return type lets callers write `throw
     * rethrow(...)`, so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex2) throws T {
        throw (T)ex2;
    }
}
