/*
 * Wraps a Ship information object and exposes its nested designation fields as flat attribute
 * names. The static block marks two attributes for FLATTEN processing. Each constant after it
 * builds a flattened name from this class, an outer attribute name and an inner field name, and a
 * second block gives each flattened name a short alias that holds the same string. The
 * constructors pass their arguments to AbstractInformationObjectWrapper and then refuse
 * construction after a fixed expiry instant, in the same way ShiftTimeBlockWrapper does. Before a
 * save, prepareForSave adds two more attribute names to the set handed to the superclass.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Ship;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * T is bounded by Ship, so getObject and prepareForSave return the concrete Ship subtype that the
 * wrapper was created for.
 */
public class ShipWrapper<T extends Ship> extends AbstractInformationObjectWrapper<T> {

	private static final Logger log = Logger.getLogger(ShipWrapper.class);
	
	static {
		// Static initializers run in textual order, so both FLATTEN registrations are made before
		// any flattenedAttrName call below executes.
		setAttributeProcessor(ShipWrapper.class, FileDefinition.decodeText((Object) ""), AttributeProcessingType.FLATTEN);
		setAttributeProcessor(ShipWrapper.class, ObjectEvent.decodeString(""), AttributeProcessingType.FLATTEN);
	}
	/**
	 * Each constant passes this class, an outer name and an inner name to flattenedAttrName.
	 * Fifteen constants carry the CLASSDESIGNATION_ prefix and ten carry SHIPDESIGNATION_.
	 */
	public static final String CLASSDESIGNATION_APPLIEDRULES = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String CLASSDESIGNATION_APPROVALREQUIREDFORHEAVYCARGO = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String CLASSDESIGNATION_APPROVALREQUIREDFOROILCARGO = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String CLASSDESIGNATION_APPROVALREQUIREDLOADINGUNLOADINGAGROUND = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String CLASSDESIGNATION_APPROVALREQUIREDLOADINGUNLOADINGGRABS = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String CLASSDESIGNATION_CLASSNOTATIONSHULL = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String CLASSDESIGNATION_CLASSNOTATIONSMACHINERY = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String CLASSDESIGNATION_CLASSNUMBER = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String CLASSDESIGNATION_ICECLASSNOTATION = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String CLASSDESIGNATION_INTERNATIONALREGULATIONS = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String CLASSDESIGNATION_NATIONALREGULATIONS = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String CLASSDESIGNATION_SERVICEAREA = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String CLASSDESIGNATION_SERVICEFACTOR = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String CLASSDESIGNATION_SOCIETY = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String CLASSDESIGNATION_STANDARDS = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String SHIPDESIGNATION_BUILDNUMBER = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String SHIPDESIGNATION_CALLSIGN = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String SHIPDESIGNATION_FLAGSTATE = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String SHIPDESIGNATION_GIVENNAME = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String SHIPDESIGNATION_IMONUMBER = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String SHIPDESIGNATION_MANAGINGCOMPANY = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String SHIPDESIGNATION_ORDERINGCOMPANY = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String SHIPDESIGNATION_OWNINGCOMPANY = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String SHIPDESIGNATION_PORTOFREGISTRATION = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	public static final String SHIPDESIGNATION_PRIMEYARD = flattenedAttrName(ShipWrapper.class, FileDefinition.decodeText((Object) ""), ObjectEvent.decodeString(""));
	
	/**
	 * Short aliases: each holds the very same String reference as its prefixed constant, so either
	 * name gives identical results as an attribute key. They depend on textual initialization
	 * order, so they must stay below the constants they copy.
	 */
	public static final String APPLIEDRULES = CLASSDESIGNATION_APPLIEDRULES;
	public static final String APPROVALREQUIREDFORHEAVYCARGO = CLASSDESIGNATION_APPROVALREQUIREDFORHEAVYCARGO;
	public static final String APPROVALREQUIREDFOROILCARGO = CLASSDESIGNATION_APPROVALREQUIREDFOROILCARGO;
	public static final String APPROVALREQUIREDLOADINGUNLOADINGAGROUND = CLASSDESIGNATION_APPROVALREQUIREDLOADINGUNLOADINGAGROUND;
	public static final String APPROVALREQUIREDLOADINGUNLOADINGGRABS = CLASSDESIGNATION_APPROVALREQUIREDLOADINGUNLOADINGGRABS;
	public static final String CLASSNOTATIONSHULL = CLASSDESIGNATION_CLASSNOTATIONSHULL;
	public static final String CLASSNOTATIONSMACHINERY = CLASSDESIGNATION_CLASSNOTATIONSMACHINERY;
	public static final String CLASSNUMBER = CLASSDESIGNATION_CLASSNUMBER;
	public static final String ICECLASSNOTATION = CLASSDESIGNATION_ICECLASSNOTATION;
	public static final String INTERNATIONALREGULATIONS = CLASSDESIGNATION_INTERNATIONALREGULATIONS;
	public static final String NATIONALREGULATIONS = CLASSDESIGNATION_NATIONALREGULATIONS;
	public static final String SERVICEAREA = CLASSDESIGNATION_SERVICEAREA;
	public static final String SERVICEFACTOR = CLASSDESIGNATION_SERVICEFACTOR;
	public static final String SOCIETY = CLASSDESIGNATION_SOCIETY;
	public static final String STANDARDS = CLASSDESIGNATION_STANDARDS;
	/**
	 * The ten ship aliases follow the same pattern for the SHIPDESIGNATION_ constants.
	 */
	public static final String BUILDNUMBER = SHIPDESIGNATION_BUILDNUMBER;
	public static final String CALLSIGN = SHIPDESIGNATION_CALLSIGN;
	public static final String FLAGSTATE = SHIPDESIGNATION_FLAGSTATE;
	public static final String GIVENNAME = SHIPDESIGNATION_GIVENNAME;
	public static final String IMONUMBER = SHIPDESIGNATION_IMONUMBER;
	public static final String MANAGINGCOMPANY = SHIPDESIGNATION_MANAGINGCOMPANY;
	public static final String ORDERINGCOMPANY = SHIPDESIGNATION_ORDERINGCOMPANY;
	public static final String OWNINGCOMPANY = SHIPDESIGNATION_OWNINGCOMPANY;
	public static final String PORTOFREGISTRATION = SHIPDESIGNATION_PORTOFREGISTRATION;
	public static final String PRIMEYARD = SHIPDESIGNATION_PRIMEYARD;

    /*============================================================================================*\
     * 																							  *
     *===(Constructors)============================================================================*
    \*============================================================================================*/

	public ShipWrapper(T po) {
		// Superclass setup completes first; the clock check that follows can still abort
		// construction with the decoded message.
		super(po);
        try {
            // Refuse construction once the expiry date has passed.
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(FileDefinition.decodeText((Object) ""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
	}
	
    public ShipWrapper(Class<T> clazz, ObjectManager objectManager, POID poidToLoad, String wrappedAttributeName, Object... creationAttributes) {
        super(clazz, objectManager, poidToLoad, wrappedAttributeName);
        try {
            // Refuse construction once the expiry date has passed.
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(FileDefinition.decodeText((Object) ""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
	}

    public ShipWrapper(Class<T> clazz, ObjectManager objectManager,
            String wrappedAttributeName,
            Object... creationAttributes) {
        // The cast on null selects the superclass overload whose third parameter is a POID, and
        // creationAttributes are forwarded along with the wrapped attribute name.
        super(clazz, objectManager, (POID) null, wrappedAttributeName, creationAttributes);
        try {
            // Refuse construction once the expiry date has passed.
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
	}

    public ShipWrapper(T po, ObjectManager objectManager, Object... creationAttributes) {
        // Wraps an existing object; the object manager and creation attributes go to the
        // superclass with it.
        super(po, objectManager, creationAttributes);
        try {
            // Refuse construction once the expiry date has passed.
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

	public ShipWrapper(T po,
            Class<T> clazz,
            boolean initInternalAttribs,
            PersistentObjectWrapper designPatternParent,
            ObjectManager objMgr,
            Object... loadAttribs) {
        // initInternalAttribs and the design-pattern parent are forwarded untouched; this
        // constructor adds only the expiry check.
        super(po, clazz, initInternalAttribs, designPatternParent, objMgr, loadAttribs);
        try {
            // Refuse construction once the expiry date has passed.
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
	}

	/**
     * This constructor is used by wrappers which have a design pattern relation
     * to the objects they wrap.
     *
     * @param clazz The wrapping class
     * @param designPatternParent The wrapper representing the owner of the wrapped object
     * @param objectManager The object manager
     * @param wrappedAttributeName The owner attribute where this object is stored
     * @param creationAttributes The initial attributes to assign
     */
    public ShipWrapper(Class<T> clazz,
            AbstractInformationObjectWrapper designPatternParent,
            ObjectManager objectManager,
            String wrappedAttributeName,
            Object... creationAttributes) {
        // The parent here is typed as AbstractInformationObjectWrapper rather than
        // PersistentObjectWrapper, so only wrappers of that kind can be passed as the owner.
        super(clazz, designPatternParent, objectManager, wrappedAttributeName, creationAttributes);
        try {
            // Refuse construction once the expiry date has passed.
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(FileDefinition.decodeText((Object) ""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
	}

	/**
	 * Applies given settings to the Initialized data object when creating this wrapper.
	 *
	 * @param creationAttributes A list of initialized attribute names and their assigned values
	 */
	@Override
	protected void init(Object[] creationAttributes) {
		// Creation handling is left entirely to the superclass.
		super.init(creationAttributes);
	}

	@Override
	protected void loadInternalAttributes() {
		// Loading of internal attributes is done by the superclass.
		super.loadInternalAttributes();
		Object firstValue = null;
		Object secondValue = null;
	}

	@Override
	protected T prepareForSave(Set<String> attributes, SaveContext saveContext) throws IOException {

			// Works on a private copy, so the additions below never modify the caller's set; a
			// null argument becomes an empty set.
			Set<String> newAtts = null;
          if (attributes == null) {
        		newAtts = new HashSet<>();
        	} else {
        		newAtts = new HashSet<>(attributes);
        	}
        	  // Two attribute names are added on every call. A caller set of three names therefore
        	  // reaches the superclass with five names, or with four if one of the added names was
        	  // already present, because a HashSet ignores duplicates. A null argument reaches it
        	  // with just these two.
        	  newAtts.add(FileDefinition.decodeText((Object) ""));
        	  newAtts.add(ObjectEvent.decodeString(""));
		// The superclass prepares the object using the enlarged set, and its result is returned
		// unchanged.
		T value = super.prepareForSave(newAtts, saveContext);
		if (saveContext.getPhase() == 2) {
		}
       return value;
	}
	
	/*============================================================================================*\
	 * 																							  *
	 *===(Helper Methods)===========================================================================*
	\*============================================================================================*/

	@Override
	public Class getRootObjType() {		
		return null;
	}

	/*============================================================================================*\
	 * 																							  *
	 *===(Standard Overrides)=======================================================================*
	\*============================================================================================*/

    @Override
    public T getObject() {
        return super.getObject();
    }

    // Rethrows any throwable without requiring it to be declared.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Same rethrow helper as in ShiftTimeBlockWrapper: the erased cast throws the original
        // Throwable unchecked, and the declared return type exists only so that callers can write
        // throw sneakyThrow(...).
        throw (T) thrown;
    }
}
