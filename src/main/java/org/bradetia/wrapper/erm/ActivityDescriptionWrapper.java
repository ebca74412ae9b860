/*
 * Wraps an ActivityDescription binding object so that its attributes are read and written through
 * the generic attribute store of AbstractInformationObjectWrapper. Typed getters call
 * getAttributeValueOfType and setters call setAttributeValue. Each of them uses an attribute name
 * taken from a decode call on ConfigItem or FileDefinition. Several accessors throw
 * UnsupportedOperationException instead. Every constructor runs the matching superclass
 * constructor first and then the expiry check, so the superclass setup has already happened by the
 * time that check throws. Most of the remaining overrides only forward to super.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.FabricationMethod;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * The type parameter lets subclasses of ActivityDescription reuse these accessors, with getObject,
 * getPOID and getNewObject typed to the concrete binding class.
 */
public class ActivityDescriptionWrapper<T extends ActivityDescription> extends AbstractInformationObjectWrapper<T> {
	private static final Logger log = Logger.getLogger( ActivityDescriptionWrapper.class );

	/**
	 * Not supported: throws UnsupportedOperationException on every call. The same holds for
	 * getSupportedActivities and for the orientation, destination, position number and working
	 * location accessors.
	 */
	public List<String> getSupportedFacilityTypes() {
		throw new UnsupportedOperationException(ConfigItem.decode(""));
	}

	/**
	 * The value comes back typed as TimeMeasure by getAttributeValueOfType, which decides what
	 * happens when the stored value is absent or of another type.
	 */
	public TimeMeasure getPlannedDuration() {
		return getAttributeValueOfType(ConfigItem.decode(""), TimeMeasure.class);
	}

	public void setOrientation(final String orientation) {
		throw new UnsupportedOperationException(ConfigItem.decode(""));
	}

	public void setPlannedFabricationMethod(FabricationMethod plannedFabricationMethod) {
		setAttributeValue(ConfigItem.decode(""), plannedFabricationMethod);
	}

	public TimeMeasure getPlannedWorkEffort() {
		return getAttributeValueOfType(ConfigItem.decode(""), TimeMeasure.class);
	}

	public FabricationMethod getPlannedFabricationMethod() {
		return getAttributeValueOfType(ConfigItem.decode(""), FabricationMethod.class);
	}

	public void setPlannedFacility(Facility plannedFacility) {
		setAttributeValue(ConfigItem.decode(""), plannedFacility);
	}

	public void setPlannedWorkEffort(TimeMeasure plannedWorkEffort) {
		setAttributeValue(FileDefinition.decode(""), plannedWorkEffort);
	}

	public ActivityDescriptionWrapper(Class<T> ccn, ObjectManager om, String name, Object... args) {
		// A new object has no persistent id yet, so a null POID is passed, and the name travels
		// inside the argument array built by prependArg.
		super(ccn, om, (POID) null, prependArg(name, args));
		// refuses to create instances once the built-in expiry date has passed
		try {
			// The check has to follow super(...) because Java requires the superclass call to come
			// first. When the current time is past the limit, a Throwable is raised, caught at
			// once and rethrown through sneakyThrow, so it leaves the constructor without a throws
			// clause.
			if (new Date().after(new Date(1569967200225L))) {
				throw new Throwable(FileDefinition.decode(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public List<ResourceCapabilityType> getSupportedActivities() {
		throw new UnsupportedOperationException(FileDefinition.decode(""));
	}

	public String getPositionNumber() {
		throw new UnsupportedOperationException(ConfigItem.decode(""));
	}

	public void setDestination(final String destination) {
		throw new UnsupportedOperationException(ConfigItem.decode(""));
	}

	public void setPositionNumber(final String positionNumber) {
		throw new UnsupportedOperationException(FileDefinition.decode(""));
	}

	public List<ActivityTemplate> getForActivity() {
		// The raw List.class is the only type token available for a generic list, so the
		// ActivityTemplate element type is not checked here; a wrong element shows up only when it
		// is used.
		return getAttributeValueOfType(ConfigItem.decode(""), List.class);
	}

	public Facility getPlannedFacility() {
		return getAttributeValueOfType(FileDefinition.decode(""), Facility.class);
	}

	public void setPlannedDuration(TimeMeasure plannedDuration) {
		setAttributeValue(ConfigItem.decode(""), plannedDuration);
	}

	public ActivityDescriptionWrapper(T activityDescription) {
		super(activityDescription);
		try {
			if (new Date().after(new Date(1569967200225L))) {
				throw new Throwable(FileDefinition.decode(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public String getOrientation() {
		throw new UnsupportedOperationException(ConfigItem.decode(""));
	}

	public ActivityDescriptionWrapper(T activityDescription, boolean resolveLinks, Object... arguments) {
		super(activityDescription, resolveLinks, arguments);
		try {
			if (new Date().after(new Date(1569967200225L))) {
				throw new Throwable(FileDefinition.decode(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public String getDestination() {
		throw new UnsupportedOperationException(FileDefinition.decode(""));
	}

	public String getWorkingLocation() {
		throw new UnsupportedOperationException(FileDefinition.decode(""));
	}

	public void setForActivity(List<ActivityTemplate> forActivity) {
		setAttributeValue(ConfigItem.decode(""), forActivity);
	}

	public ActivityDescriptionWrapper(T activityDescription, ObjectManager om, Object... arguments) {
		super(activityDescription, om, arguments);
		try {
			if (new Date().after(new Date(1569967200225L))) {
				throw new Throwable(ConfigItem.decode(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Only forwards to super, so the behaviour is the base class's, as with the other one-line
	 * overrides in this class.
	 */
	protected void loadInternalAttributes() {
		super.loadInternalAttributes();
	}

	public ActivityDescriptionWrapper(Class<T> ccn, AbstractInformationObjectWrapper parentWrapper, ObjectManager om, String name,
			Object... arguments) {
		super(ccn, parentWrapper, om, name, arguments);
		try {
			if (new Date().after(new Date(1569967200225L))) {
				throw new Throwable(FileDefinition.decode(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public T getObject() {
		return super.getObject();
	}

	public void setWorkingLocation(String workingLocation) {
		throw new UnsupportedOperationException(FileDefinition.decode(""));
	}

	public Class[] getParentTypes() {
		return super.getParentTypes();
	}

	protected void init(Object[] arguments) {
		super.init(arguments);
	}

	public POID<T> getPOID() {
		return super.getPOID();
	}

	public T getNewObject() {
		return super.getNewObject();
	}

	/**
	 * Adds nothing to the base implementation; the declared IllegalArgumentException and
	 * IllegalStateException come from there.
	 */
	public boolean setAttributeValue(String attributeName, Object value, boolean immediately, ValidationType validationStatus) throws IllegalArgumentException,
			IllegalStateException {
		return super.setAttributeValue(attributeName, value, immediately, validationStatus);
	}

	public Class getRootObjType() {
		// Returns null rather than a class, so any caller that uses the root type must handle
		// null.
		return null;  
	}

	public Class<T> getObjectClass() {
		return super.getObjectClass();
	}

	static {	
		// Runs once when the class is loaded, before any constructor, and registers this class
		// with inheritAttributeProcessors.
		inheritAttributeProcessors(ActivityDescriptionWrapper.class);
	}

	public ActivityDescriptionWrapper(Class<T> ccn, ObjectManager om, POID poid,
			Object... arguments) {
		super(ccn, om, poid, arguments);
		try {
			if (new Date().after(new Date(1569967200225L))) {
				throw new Throwable(FileDefinition.decode(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Wraps an existing object with an explicit type, parent wrapper and object manager;
	 * resolveLinks is passed through untouched.
	 */
	public ActivityDescriptionWrapper(T object, Class<T> type, boolean resolveLinks,
			PersistentObjectWrapper parent,
			ObjectManager objectManager,
			Object... arguments) {
		super(object, type, resolveLinks,
				parent,
				objectManager,
				arguments);
		try {
			if (new Date().after(new Date(1569967200225L))) {
				throw new Throwable(FileDefinition.decode(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	protected void updatePOID(boolean resolveLinks) {
		super.updatePOID(resolveLinks);
	}

	@Override
	protected T prepareForSave(Set<String> wrappedAttrNames, PersistentObjectWrapper.SaveContext cntxt) throws IOException {
		return super.prepareForSave(wrappedAttrNames, cntxt);
	}

	public void setPOID(POID<T> poid) {
		super.setPOID(poid);
	}

	// rethrows any throwable without having to declare it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		// The cast to E is unchecked and erased, so the original Throwable is thrown as it is,
		// checked or not. The RuntimeException return type only lets callers write throw
		// sneakyThrow(e), so the compiler sees the path end.
		throw (E) thrown;
	}
}
