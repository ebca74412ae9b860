/*
 * Wraps a VoyageEvent-typed object for the persistence layer and, when the class loads, marks
 * nested attributes to be flattened and stores the resulting flattened attribute names as public
 * constants. Each constructor first hands its arguments to the matching RecordedEventWrapper
 * constructor, then compares the current clock with a fixed instant and throws a bare Throwable
 * once that instant has passed. Saving goes through prepareForSave, which lets the superclass
 * build the event and, in phase 2 only, attaches the parent POIDs. init runs the superclass
 * initialisation before it sets up the parent attribute.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.VoyageEvent;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class VoyageEventWrapper <T extends VoyageEvent> extends RecordedEventWrapper<T> {
    
    /**
     * Each public String constant in this class is a blank final that only the static block
     * assigns, using flattenedAttrName. The compiler requires each one to be assigned exactly once
     * there, so adding a constant means adding its assignment to that block.
     */
    public static final String LOADINGCONDITION_FLOATINGPOSITION_ANGLEOFTRIM;
    
    public static final String SHIPMOVEMENT_SURGE_NEGATIVEAMPLITUDE;
    
    public static final String WEATHERCONDITION_PRESSURE;
    
    public static final String SEASTATE_SWELLHEIGHT;
    
    public static final String WATERCONDITION_SALINITY;
    
    public static final String LOADINGCONDITION_FLOATINGPOSITION_DRAUGHTATAMIDSHIPS;
    
    public static final String WEATHERCONDITION_WINDDIRECTION;
    
    public static final String WEATHERCONDITION_VISIBILITY;
    
    public static final String LOADINGCONDITION_DEADWEIGHT;
    
    public static final String WATERCONDITION_CONDUCTIVITY;
    
    public static final String WATERCONDITION_OXYGENCONTENT;
    
    public static final String SEASTATE_SWELLLENGTH;
    
    public static final String WATERCONDITION_PH;
    
    private static final Logger log = Logger.getLogger(VoyageEventWrapper.class);
    
    public static final String SHIPMOVEMENT_PITCH_AMPLITUDE;
    
    public static final String SEASTATE_WAVEDIRECTION;
    
    public static final String SHIPMOVEMENT_YAW_AMPLITUDE;
    
    public static final String SHIPMOVEMENT_SURGE_AMPLITUDE;
    
    public static final String WEATHERCONDITION_WINDSPEED;
    
    public static final String LOADINGCONDITION_FLOATINGPOSITION_MOULDEDFORMDISPLACEMENT;
    
    public static final String SHIPMOVEMENT_HEAVE_FREQUENCY;
    
    public static final String SHIPMOVEMENT_YAW_NEGATIVEAMPLITUDE;
    
    public static final String SHIPMOVEMENT_SWAY_NEGATIVEAMPLITUDE;
    
    public static final String SHIPMOVEMENT_ROLL_AMPLITUDE;
    
    public static final String SEASTATE_CURRENTSPEED;
    
    public static final String WEATHERCONDITION_AIRTEMPERATURE;
    
    public static final String SHIPMOVEMENT_SURGE_FREQUENCY;
    
    public static final String LOADINGCONDITION_FLOATINGPOSITION_LENGTHOFWATERLINE;
    
    public static final String WEATHERCONDITION_PRECIPITATIONVOLUME;
    
    public static final String SHIPMOVEMENT_HEAVE_NEGATIVEAMPLITUDE;
    
    public static final String SHIPMOVEMENT_SWAY_FREQUENCY;
    
    public static final String SHIPMOVEMENT_SWAY_AMPLITUDE;
    
    public static final String SEASTATE_CURRENTDIRECTION;
    
    public static final String WEATHERCONDITION_PRECIPITATIONTYPE;
    
    public static final String WATERCONDITION_PHASE;
    
    public static final String SHIPMOVEMENT_HEAVE_AMPLITUDE;
    
    public static final String SEASTATE_WAVEHEIGHT;
    
    public static final String SEASTATE_WAVELENGTH;
    
    public static final String SHIPMOVEMENT_ROLL_NEGATIVEAMPLITUDE;
    
    public static final String SHIPMOVEMENT_ROLL_FREQUENCY;
    
    public static final String WATERCONDITION_DENSITY;
    
    public static final String LOADINGCONDITION_FLOATINGPOSITION_BREADTHOFWATERLINE;
    
    public static final String WEATHERCONDITION_HUMIDITY;
    
    public static final String WEATHERCONDITION_GUSTWINDSPEED;
    
    public static final String SEASTATE_SWELLDIRECTION;
    
    public static final String LOADINGCONDITION_TYPEX;
    
    public static final String SHIPMOVEMENT_PITCH_NEGATIVEAMPLITUDE;
    
    public static final String LOADINGCONDITION_FLOATINGPOSITION_ANGLEOFHEEL;
    
    public static final String SHIPMOVEMENT_PITCH_FREQUENCY;
    
    public static final String SHIPMOVEMENT_YAW_FREQUENCY;
    
    public static final String WATERCONDITION_TEMPERATURE;
    
    /**
     * Filled once at the end of the static block and never replaced, since the reference is final.
     * Its contents can still change because a HashSet is mutable.
     */
    private static final Set<String> excludedAttributes;
        
    
    /**
     * Builds a wrapper for a new object of the given type under an explicit POID. The expiry check
     * runs only after the superclass constructor has returned, so that constructor's work is
     * already done when the check throws.
     */
    public VoyageEventWrapper(Class<T> type, ObjectManager objectManager, POID poid, String name, Object... parameterValues) {
        super(type, objectManager, poid, name, parameterValues);
        try {
            // Refuses to construct wrappers after the expiry date
            Date date = new Date(1569967200225L);
            // Date.after is strict, so a construction at exactly the stored millisecond still
            // succeeds. The check uses the system clock, so changing that clock changes the
            // outcome.
            if (new Date().after(date)) {
                // This Throwable is caught right away by the catch below and passed to
                // sneakyThrow. Callers therefore receive a plain java.lang.Throwable, which is
                // neither an Exception nor an Error, so a catch of Exception will not stop it.
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        } catch (Throwable throwable) {
            // sneakyThrow throws by itself and never returns. The throw keyword only shows the
            // compiler that this path ends, and the catch also forwards anything the decode call
            // throws.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The explicit (POID) null cast makes the call resolve to the superclass constructor that
     * takes a POID. Without it, null could bind to another overload, with the name slipping into
     * the varargs.
     */
    public VoyageEventWrapper(Class<T> type, ObjectManager objectManager, String name, Object... parameterValues) {
        super(type, objectManager, (POID) null, name, parameterValues);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(NormalData.decryptString(""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Only delegates to RecordedEventWrapper and adds no behaviour.
     */
    @Override
    public T getObject() {
        return super.getObject();
    }
    
    /**
     * Returns the attribute value read through the inherited getAttributeValueOfType, typed as
     * String.
     */
    public String getTimeStamp() {
        return getAttributeValueOfType("", String.class);
    }

    /**
     * super.init must run first so that inherited initialisation is complete before
     * initParentAttribute(false) sets up the parent attribute.
     */
    @Override
    protected void init(Object[] parameterValues) {
        super.init(parameterValues);
        initParentAttribute(false);
    }

    /**
     * Wraps an existing event object instead of creating one, and applies the same expiry check
     * after the superclass constructor runs.
     */
    public VoyageEventWrapper(T object, ObjectManager objectManager, Object... parameterValues) {
        super(object, objectManager, parameterValues);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(NormalData.decryptString(""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Passes the storeAllAttributes flag and the parent persistent wrapper through to the
     * superclass unchanged, then applies the expiry check.
     */
    public VoyageEventWrapper(T object, Class<T> objectType, boolean storeAllAttributes, PersistentObjectWrapper parent, ObjectManager objectManager, Object... parameterValues) {
        super(object, objectType, storeAllAttributes, parent, objectManager, parameterValues);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    
    /**
     * Creates a wrapper for a new object of the given type below an information-object parent
     * wrapper, with no POID, then applies the expiry check.
     */
    public VoyageEventWrapper(Class<T> type, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String name, Object... parameterValues) {
        super(type, parent, objectManager, name, parameterValues);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(NormalData.decryptString(""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Called with a SaveContext whose phase number selects the work. Every phase gets the
     * superclass result, and only phase 2 also attaches parents.
     */
    @Override
    protected T prepareForSave(Set<String> names, PersistentObjectWrapper.SaveContext context) throws IOException {
        VoyageEvent event = super.prepareForSave(names, context);
        // In any phase other than 2, for example phase 1, the event goes back exactly as the
        // superclass prepared it, with no parent POIDs set on it.
        if(context.getPhase() == 2) {
            // The parent POIDs from getParentPOIDs are written onto the event object itself, so
            // the saved record carries its parent links.
            event.setParents(getParentPOIDs());
        } 
        // The unchecked cast is sound because event is the object that super.prepareForSave
        // returned as type T, only held here under its VoyageEvent bound.
        return (T) event;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    static {
        // Inherited processors are registered first, so the class-specific FLATTEN settings below
        // are applied after them. The flattenedAttrName calls further down run only once both
        // steps are done.
        inheritAttributeProcessors(VoyageEventWrapper.class);

        // Five attribute names are set to FLATTEN, so their nested values are handled as flattened
        // attributes of this wrapper and not as separate objects. The constants below are built
        // from these flattened paths.
        setAttributeProcessor(VoyageEventWrapper.class, ObjectEvent.decodeString(""), AttributeProcessingType.FLATTEN);
        setAttributeProcessor(VoyageEventWrapper.class, NormalData.decryptString(""), AttributeProcessingType.FLATTEN);
        setAttributeProcessor(VoyageEventWrapper.class, ObjectEvent.decodeString(""), AttributeProcessingType.FLATTEN);
        setAttributeProcessor(VoyageEventWrapper.class, NormalData.decryptString(""), AttributeProcessingType.FLATTEN);
        setAttributeProcessor(VoyageEventWrapper.class, ObjectEvent.decodeString(""), AttributeProcessingType.FLATTEN);
        
        // Each constant combines the wrapper class with a path of name segments. The
        // loading-condition fields use either two segments or three, with the floating-position
        // fields taking three.
        LOADINGCONDITION_DEADWEIGHT = 
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        LOADINGCONDITION_TYPEX = 
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        LOADINGCONDITION_FLOATINGPOSITION_ANGLEOFHEEL = 
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""), NormalData.decryptString(""));
        LOADINGCONDITION_FLOATINGPOSITION_ANGLEOFTRIM = 
                flattenedAttrName(VoyageEventWrapper.class, ObjectEvent.decodeString(""), NormalData.decryptString(""), ObjectEvent.decodeString(""));
        LOADINGCONDITION_FLOATINGPOSITION_BREADTHOFWATERLINE =
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""), NormalData.decryptString(""));
        LOADINGCONDITION_FLOATINGPOSITION_DRAUGHTATAMIDSHIPS = 
                flattenedAttrName(VoyageEventWrapper.class, ObjectEvent.decodeString(""), NormalData.decryptString(""), ObjectEvent.decodeString(""));
        LOADINGCONDITION_FLOATINGPOSITION_LENGTHOFWATERLINE = 
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""), NormalData.decryptString(""));
        LOADINGCONDITION_FLOATINGPOSITION_MOULDEDFORMDISPLACEMENT = 
                flattenedAttrName(VoyageEventWrapper.class, ObjectEvent.decodeString(""), NormalData.decryptString(""), ObjectEvent.decodeString(""));
        // Sea-state, water-condition and weather-condition names all use two segments, one
        // attribute level below the flattened parent.
        SEASTATE_CURRENTDIRECTION = 
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        SEASTATE_CURRENTSPEED =
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        SEASTATE_SWELLDIRECTION =
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        SEASTATE_SWELLHEIGHT =
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        SEASTATE_SWELLLENGTH = 
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        SEASTATE_WAVEDIRECTION = 
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        SEASTATE_WAVEHEIGHT =
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        SEASTATE_WAVELENGTH =
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        // Each ship-movement name uses three segments, with frequency, amplitude and negative
        // amplitude following each motion group in turn. The assignments alternate between the two
        // decode helpers, but the order of the segments stays the same.
        SHIPMOVEMENT_HEAVE_FREQUENCY = flattenedAttrName(
                VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""), NormalData.decryptString(""));
        SHIPMOVEMENT_HEAVE_AMPLITUDE = flattenedAttrName(
                VoyageEventWrapper.class, ObjectEvent.decodeString(""), NormalData.decryptString(""), ObjectEvent.decodeString(""));
        SHIPMOVEMENT_HEAVE_NEGATIVEAMPLITUDE = flattenedAttrName(
                VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""), NormalData.decryptString(""));
        SHIPMOVEMENT_PITCH_FREQUENCY = flattenedAttrName(
                VoyageEventWrapper.class, ObjectEvent.decodeString(""), NormalData.decryptString(""), ObjectEvent.decodeString(""));
        SHIPMOVEMENT_PITCH_AMPLITUDE = flattenedAttrName(
                VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""), NormalData.decryptString(""));
        SHIPMOVEMENT_PITCH_NEGATIVEAMPLITUDE = flattenedAttrName(
                VoyageEventWrapper.class, ObjectEvent.decodeString(""), NormalData.decryptString(""), ObjectEvent.decodeString(""));
        SHIPMOVEMENT_ROLL_FREQUENCY = flattenedAttrName(
                VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""), NormalData.decryptString(""));
        SHIPMOVEMENT_ROLL_AMPLITUDE = flattenedAttrName(
                VoyageEventWrapper.class, ObjectEvent.decodeString(""), NormalData.decryptString(""), ObjectEvent.decodeString(""));
        SHIPMOVEMENT_ROLL_NEGATIVEAMPLITUDE = flattenedAttrName(
                VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""), NormalData.decryptString(""));
        SHIPMOVEMENT_SURGE_FREQUENCY = flattenedAttrName(
                VoyageEventWrapper.class, ObjectEvent.decodeString(""), NormalData.decryptString(""), ObjectEvent.decodeString(""));
        SHIPMOVEMENT_SURGE_AMPLITUDE = flattenedAttrName(
                VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""), NormalData.decryptString(""));
        SHIPMOVEMENT_SURGE_NEGATIVEAMPLITUDE = flattenedAttrName(
                VoyageEventWrapper.class, ObjectEvent.decodeString(""), NormalData.decryptString(""), ObjectEvent.decodeString(""));
        SHIPMOVEMENT_SWAY_FREQUENCY = flattenedAttrName(
                VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""), NormalData.decryptString(""));
        SHIPMOVEMENT_SWAY_AMPLITUDE = flattenedAttrName(
                VoyageEventWrapper.class, ObjectEvent.decodeString(""), NormalData.decryptString(""), ObjectEvent.decodeString(""));
        SHIPMOVEMENT_SWAY_NEGATIVEAMPLITUDE = flattenedAttrName(
                VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""), NormalData.decryptString(""));
        SHIPMOVEMENT_YAW_FREQUENCY = flattenedAttrName(
                VoyageEventWrapper.class, ObjectEvent.decodeString(""), NormalData.decryptString(""), ObjectEvent.decodeString(""));
        SHIPMOVEMENT_YAW_AMPLITUDE = flattenedAttrName(
                VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""), NormalData.decryptString(""));
        SHIPMOVEMENT_YAW_NEGATIVEAMPLITUDE = flattenedAttrName(
                VoyageEventWrapper.class, ObjectEvent.decodeString(""), NormalData.decryptString(""), ObjectEvent.decodeString(""));
        // The water-condition names follow the same two-segment pattern as the sea-state ones
        // above.
        WATERCONDITION_CONDUCTIVITY =
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        WATERCONDITION_DENSITY =
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        WATERCONDITION_OXYGENCONTENT =
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        WATERCONDITION_PH =
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        WATERCONDITION_PHASE =
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        WATERCONDITION_SALINITY =
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        WATERCONDITION_TEMPERATURE =
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        // The weather-condition names are the last flattened constants to be assigned, and the
        // static block ends by building the excluded set.
        WEATHERCONDITION_AIRTEMPERATURE =
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        WEATHERCONDITION_GUSTWINDSPEED =
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        WEATHERCONDITION_HUMIDITY = 
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        WEATHERCONDITION_PRECIPITATIONTYPE = 
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        WEATHERCONDITION_PRECIPITATIONVOLUME = 
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        WEATHERCONDITION_PRESSURE = 
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        WEATHERCONDITION_VISIBILITY = 
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        WEATHERCONDITION_WINDDIRECTION =
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));
        WEATHERCONDITION_WINDSPEED = 
                flattenedAttrName(VoyageEventWrapper.class, NormalData.decryptString(""), ObjectEvent.decodeString(""));

        // Built only after all the flattened names are assigned, and it holds exactly one entry
        // when class loading finishes.
        excludedAttributes = new HashSet<String>();

        ///CLOVER:OFF
        excludedAttributes.add("");
        ///CLOVER:ON
    }

}
