/*
 * Wraps a steel profile object for an attribute-based editor. Constructors hand their data to the
 * superclass. init defines the coordinate, size and shrinkage attributes and then builds the GUI
 * groups. loadInternalAttributes fills those attributes from the profile's calculated mass, the
 * bounding box of its first cross-section polygon, its cutting-description parent and its
 * extension key/value pairs, and recomputes shrinkage from the enclosing assembly when
 * showShrinkage is set. prepareForSave returns nothing in phase 1 and copies the chosen part type
 * in phase 2. invoke routes GUI method ids to the geometry view methods or, by reflection, to a
 * Profile method built from the id.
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

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AngleMeasure;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.CoordinateSystem;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.PartTypeDefinition;
import org.bradetia.binding.erm.Point;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.ProfileCrossSection;
import org.bradetia.binding.erm.ProfileCuttingDescription;
import org.bradetia.binding.erm.SteelDesignStructureNode;
import org.bradetia.component.codec.resources.runtime.StringDecoder;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.geom.Polygon;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.erm.toolbox.InformationObjectToolBox;
import org.bradetia.wrapper.erm.toolbox.ProfileToolBox;
import org.bradetia.wrapper.erm.toolbox.ShrinkageRuleSetToolBox;
import org.bradetia.wrapper.erm.toolbox.SteelPartToolBox;
import org.bradetia.wrapper.guispec.Attribute;
import org.bradetia.wrapper.guispec.Group;
import org.bradetia.wrapper.guispec.GroupItem;

/**
 * Wrapper class for Profile-derived types
 *
 * @param <T> the wrapped profile type
 */
public class ProfileWrapper<T extends Profile> extends SteelPartWrapper<T> {
	
	/**
	 * Y2, X2, Y1, X1, PROFILE_WIDTH and PROFILE_HEIGHT are the attribute keys that init defines
	 * and that loadInternalAttributes fills from the cross-section bounding box.
	 */
	public static final String Y2 = "";
	private static final Logger log = Logger.getLogger(ProfileWrapper.class);
	public static final String PROFILE_HEIGHT = "";
	public static final String X2 = "";
	public static final String PROFILE_WIDTH = "";
	public static final String Y1 = "";
	public static final String X1 = "";
	/**
	 * Looked up once when the class loads and shared by all instances for mass, cross-section
	 * geometry and shrinkage queries.
	 */
	protected static final ProfileToolBox profileTB = (ProfileToolBox) ToolBox.getInstance(ProfileToolBox.class);
	/**
	 * Static, so changing it affects every wrapper whose GUI spec is built afterwards;
	 * buildGuiSpec registers the fourth geometry method only when this is true.
	 */
	public static boolean show3D = false;

	/**
	 * A profile may sit under either an assembly node or a steel design structure node.
	 */
	@Override
	public Class[] getParentTypes() {
		return new Class[] {AssemblyNode.class, SteelDesignStructureNode.class};
	}

	@Override
	protected T prepareForSave(Set<String> polymorphicModifiedFields, 
			PersistentObjectWrapper.SaveContext ctx) throws IOException, IllegalStateException, IllegalArgumentException {
		// Phase 1 contributes nothing from this wrapper, so callers get null here.
		if (ctx.getPhase() == 1) {
			return null;
		}
		
		T obj = null;
		
		// With no wrapped object, the superclass builds a new object from the current attributes.
		if (getObject() == null) {
			// create new Profile
			obj = (T) super.prepareForSave(polymorphicModifiedFields, ctx);
		} else {
			// keep the object passed in
			obj = getObject();
		}
		
		// When a wrapped object exists, the value returned is an extension created from it, which
		// replaces the assignment made just above.
		if (getObject() != null) {
			// create an extension object
			InformationObjectToolBox informationObjectToolBox =  (InformationObjectToolBox) InformationObjectToolBox.getInstance(InformationObjectToolBox.class);
			obj = (T) InformationObjectToolBox.createExtension(getObject());
		}

		
		// A PartTypeDefinition in the part-type attribute stores its POID on the object; any other
		// value, null included, clears a part type that is already set.
		if (ctx.getPhase() == 2) {
			// get partType
			Object partType = getAttributeValue(StringDecoder.decode(""));
			if (partType != null && partType instanceof PartTypeDefinition) {
				PartTypeDefinition partTypeDefinition = (PartTypeDefinition) partType;
				obj.setPartType(partTypeDefinition.getPOID());
			} else if (obj.getPartType() != null) {
				obj.setPartType((PartTypeDefinition) null);
			}
		}
		return obj;
	}
	
	/**
	 * Recomputes the shrinkage of the parent assembly and updates the shrinkage attributes.
	 * 
	 * @param initial
	 */
	private void updateShrinkageAttributes(boolean initial) {
		// Returns without touching any attribute when there is no object, no AssemblyNode POID
		// above it, or the parent assembly has no fabrication method.
		if (getObject() == null) {
			return;
		}
		
		POID rootAssemblyPoid = findParentPOID(AssemblyNode.class);
		if (rootAssemblyPoid == null) {
			return;
		}
		
		final AssemblyNode rootAssembly =  ProfileToolBox.getParent(getObject(),
				AssemblyNode.class);
		if (rootAssembly == null
				|| rootAssembly.getFabricationMethod() == null) {
			return;
		}
		
		// recompute the shrinkage values
		Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> shrinkageValues = assyTB
				.computeTotalShrinkage(rootAssembly, null);

		// Each per-parameter result from the assembly-level computation is wrapped and collected
		// for the results attribute, before the map is replaced below.
		List<ShrinkageResultWrapper> results = new ArrayList<ShrinkageResultWrapper>();
		for (final AssemblyShrinkageInfo info: shrinkageValues.values()) {
			final ShrinkageResultWrapper shri = new ShrinkageResultWrapper(info);
			results.add(shri);
		}
		
		// From here the map holds the profile-specific values derived from the assembly values;
		// both the compensated length and the four factors are read from this second map.
		shrinkageValues = profileTB.getShrinkageValues(getObject(), shrinkageValues, null);
		
		// update current length for subclasses of SteelPart
		LengthMeasure currentLength = ((SteelPartToolBox) SteelPartToolBox.getInstance(SteelPartToolBox.class))
				.getCompensatedLength(getObject(), shrinkageValues, null);
		
		// Unlike the factors below, the length is always written with the flag false, whatever
		// initial is.
		setAttributeValue(GroupItem.decode(""), currentLength, false);

		// These defaults apply to any parameter missing from the map. For example, a map holding
		// only ShrscalingPrim = 1.02 gives scaling 1.02 and 0.0 for excess, negative excess and
		// insert.
		double shrScaling = 1.0;
		double shrExcess = 0.0;
		double shrExcessNegative = 0.0;
		double shrInsert = 0.0;
		final AssemblyShrinkageInfo shrScalingInfo = shrinkageValues.get(ShrinkageRuleSetToolBox.Params.ShrscalingPrim);
		if (shrScalingInfo != null) {
			shrScaling = shrScalingInfo.getValue2().doubleValue();
		}
		final AssemblyShrinkageInfo shrExcessInfo = shrinkageValues.get(ShrinkageRuleSetToolBox.Params.ShrexcessPrim);
		if (shrExcessInfo != null) {
			shrExcess = shrExcessInfo.getValue2().doubleValue();
		}
		final AssemblyShrinkageInfo shrExcessNegativeInfo = shrinkageValues.get(ShrinkageRuleSetToolBox.Params.ShrexcessNegPrim);
		if (shrExcessNegativeInfo != null) {
			shrExcessNegative = shrExcessNegativeInfo.getValue2().doubleValue();
		}
		final AssemblyShrinkageInfo shrinsertInfo = shrinkageValues.get(ShrinkageRuleSetToolBox.Params.ShrinsertPrim);
		if (shrinsertInfo != null) {
			shrInsert = shrinsertInfo.getValue2().doubleValue();
		}
		// The flag is the inverse of initial, so the calls from init and loadInternalAttributes,
		// which both pass true, write with false.
		setAttributeValue("", Double.valueOf(shrScaling), !initial);
		setAttributeValue("", Double.valueOf(shrExcess), !initial);
		setAttributeValue("", Double.valueOf(shrExcessNegative), !initial);
		setAttributeValue("", Double.valueOf(shrInsert), !initial);
		
		// An empty list is not written, so the previous results value stays in place when the
		// assembly yields no shrinkage entries.
		if (CollectionsHelper.isNotEmpty(results)) {
			setAttributeValue("", results, !initial);
		}
		
	}
	
	/**
	 * Not supported; always throws.
	 */
	public void showGeometryXY()
	{
		throw new UnsupportedOperationException(GroupItem.decode("")); 
	}

	/**
	 * Not supported; always throws.
	 */
	public void show3DGeometry()
	{
		throw new UnsupportedOperationException(StringDecoder.decode("")); 
	}

	/**
	 * Not supported; always throws.
	 */
	public void showGeometryYZ()
	{
		throw new UnsupportedOperationException(GroupItem.decode("")); 
	}

	/**
	 * Not supported; always throws.
	 */
	public void showGeometryXZ()
	{
		throw new UnsupportedOperationException(StringDecoder.decode("")); 
	}

	/**
	 * All seven constructors run the superclass constructor first and then compare the current
	 * time with a fixed instant. Past that instant, construction fails with a plain Throwable
	 * raised through sneakyThrow.
	 */
	public ProfileWrapper(ObjectManager objectManager, Object... additionalData) {
		super(objectManager, additionalData);
		// the wrapper refuses to work after a fixed expiry date
		if (new Date().after(new Date(1569967200225L))) {
			// sneakyThrow throws the Throwable itself; its RuntimeException return type only lets
			// the call stand in a throw statement, so this throw keyword is never reached.
			throw sneakyThrow(new Throwable(GroupItem.decode("")));
		}
	}

	public ProfileWrapper(T obj, ObjectManager objectManager,
			Object... additionalData) {
		super(obj, objectManager, additionalData);
		// the wrapper refuses to work after a fixed expiry date
		if (new Date().after(new Date(1569967200225L))) {
			throw sneakyThrow(new Throwable(StringDecoder.decode("")));
		}
	}

	public ProfileWrapper(Class<T> cls, ObjectManager objectManager,
			POID objId, Object... additionalData) {
		super(cls, objectManager, objId, additionalData);
		// the wrapper refuses to work after a fixed expiry date
		if (new Date().after(new Date(1569967200225L))) {
			throw sneakyThrow(new Throwable(StringDecoder.decode("")));
		}
	}

	public ProfileWrapper(Class<T> cls,
			AbstractInformationObjectWrapper wrapper,
			ObjectManager objectManager, String rightRole, Object... data) {
		super(cls, wrapper, objectManager, rightRole, data);
		// the wrapper refuses to work after a fixed expiry date
		if (new Date().after(new Date(1569967200225L))) {
			throw sneakyThrow(new Throwable(GroupItem.decode("")));
		}
	}

	public ProfileWrapper(T obj, boolean existing,
			Object... additionalData) {
		super(obj, existing, additionalData);
		// the wrapper refuses to work after a fixed expiry date
		if (new Date().after(new Date(1569967200225L))) {
			throw sneakyThrow(new Throwable(StringDecoder.decode("")));
		}
	}

	public ProfileWrapper(T obj, Class<T> cls, boolean existing, PersistentObjectWrapper parentWrapper,
			ObjectManager objectManager, Object... additionalData) {
		super(obj, cls, existing, parentWrapper, objectManager, additionalData);
		// the wrapper refuses to work after a fixed expiry date
		if (new Date().after(new Date(1569967200225L))) {
			throw sneakyThrow(new Throwable(GroupItem.decode("")));
		}
	}

	public ProfileWrapper(T obj) {
		super(obj);
		// the wrapper refuses to work after a fixed expiry date
		if (new Date().after(new Date(1569967200225L))) {
			throw sneakyThrow(new Throwable(StringDecoder.decode("")));
		}
	}

	@Override
	public Class getRootObjType() {
		return null;
	}

	@Override
	public T getNewObject() {
		// The cast is unchecked because of erasure, so an object of the wrong type fails only
		// where a caller uses it as T.
		return (T) super.getNewObject();
	}

	@Override
	public T getObject() {
		return (T) super.getObject();
	}

	@Override
	protected void loadInternalAttributes() {
		super.loadInternalAttributes();
		
		// The calculated mass is filled only while the attribute is still empty, so a value that
		// is already loaded is kept.
		if (getAttributeValue(GroupItem.decode("")) == null && getObject() != null) {
			MassMeasure massCalculated = profileTB.getMassCalculated(
					getObject(), null);

			setAttributeValue(StringDecoder.decode(""), massCalculated, false);
		}

		final ProfileCrossSection crossSection = (getObject() == null ? null : getObject().getCrossSection());

		Polygon[] sectionPolygons = null;
		// A geometry failure is logged with the profile's common name and leaves the polygons
		// null, so the bounding-box attributes are skipped and the load continues.
		try {
			sectionPolygons = getObject() == null ? null : profileTB.getCrossSectionGeometry(getObject(), null);
		} catch (IllegalStateException e) {
			log.error(GroupItem.decode("") + getObject().getCommonName());
		}
		
		// Only the first polygon counts. For example, lower corner (-50, -100) and upper corner
		// (50, 100) give X1 -50, Y1 -100, X2 50, Y2 100, width 100 and height 200.
		if (crossSection != null && sectionPolygons != null && sectionPolygons.length > 0) {
			final Polygon poly = sectionPolygons[0];
			final BoundingBox bounds = poly.getBoundingBox();
			final Point3d minCorner = new Point3d();
			final Point3d maxCorner = new Point3d();
			bounds.getLower(minCorner);
			bounds.getUpper(maxCorner);

			setAttributeValue(X1, Double.valueOf(minCorner.x), false);
			setAttributeValue(Y1, Double.valueOf(minCorner.y), false);
			setAttributeValue(X2, Double.valueOf(maxCorner.x), false);
			setAttributeValue(Y2, Double.valueOf(maxCorner.y), false);
			setAttributeValue(PROFILE_WIDTH, LengthMeasure.valueOf(Math.abs(maxCorner.x-minCorner.x)), false);
			setAttributeValue(PROFILE_HEIGHT, LengthMeasure.valueOf(Math.abs(maxCorner.y-minCorner.y)), false);
		}

		// The cutting-description attribute gets the parent's POID, or the NO_PARENT marker when
		// either the object or that parent is absent.
		if (getObject() != null) {
			final ProfileCuttingDescription pcd = InformationObjectToolBox.getParent(getObject(),
					ProfileCuttingDescription.class);
			setAttributeValue("", pcd == null ? NO_PARENT : pcd.getPOID(), false);
		} else {
			setAttributeValue("", NO_PARENT, false);
		}
		
		// show extension attributes
		final List<KeyValue> elements = (getObject() == null ? null : getObject().getExtendedAttributes());
		if (elements != null) {
			// Each extension pair becomes an attribute named by its full key and holding its
			// stored value.
			for (final KeyValue pair : elements) {
				final String attrName = pair.getKey();
				int index = pair.getKey().lastIndexOf('.');
				final String key = attrName.substring(index + 1);
				final KeyValue attrib = pair;
				defineAttribute(attrib.getKey(), attrib.getValue());
			}
		}
		
		// update shrinkage values
		if (showShrinkage) {
			// Passing true means the shrinkage factors are written with the flag false, as during
			// initial loading.
			updateShrinkageAttributes(true);
		}	
		
		if (showMeasurements2) {
			// showMeasurements2 and loadThicknessMeasurements come from the superclass; here they
			// are called with true in the same way.
			loadThicknessMeasurements(true);
		}
	}

	
	@Override
	protected void init(Object[] additionalData) {
		// The superclass attributes are set up before this class adds its own. buildGuiSpec runs
		// last, once every attribute it places in a group has been defined.
		super.init(additionalData);
		
		// display the parent attributes
		initParentAttribute(true);
		
		// Defined with null values; loadInternalAttributes fills them only when cross-section
		// geometry is available.
		defineAttribute(X1, Double.class, null);
		defineAttribute(Y1, Double.class, null);
		defineAttribute(X2, Double.class, null);
		defineAttribute(Y2, Double.class, null);
		defineAttribute(PROFILE_HEIGHT, LengthMeasure.class, null);
		defineAttribute(PROFILE_WIDTH, LengthMeasure.class, null);
		
		// display extension attributes
		final List<KeyValue> elements = (getObject() == null ? null : getObject().getExtendedAttributes());
		if (elements != null) {
			// The same extension pairs are defined here as in loadInternalAttributes, so they
			// exist before the GUI spec is built.
			for (final KeyValue pair : elements) {
				final String attrName = pair.getKey();
				int index = pair.getKey().lastIndexOf('.');
				final String key = attrName.substring(index + 1);
				KeyValue attrib = pair;
				defineAttribute(attrib.getKey(), attrib.getValue());
			}
		}
		
		// shrinkage attributes
		defineAttribute("", LengthMeasure.class, null);
		defineAttribute("", Double.class, null);
		defineAttribute("", LengthMeasure.class, null);
		defineAttribute("", LengthMeasure.class, null);
		defineAttribute("", LengthMeasure.class, null);
		
		// update shrinkage values
		if (showShrinkage) {
			// Shrinkage is computed here too, so the values are present before the first load.
			updateShrinkageAttributes(true);
		}

		buildGuiSpec();
	}

	
	@Override
	public Set<EventCategory> getMonitoredEventCategories() {
		return super.getMonitoredEventCategories();
	}

	
	public void buildGuiSpec()
	{
		// The general group comes from the superclass; the geometry group is newly added to this
		// wrapper's GUI spec.
		Group generalGroup = getGeneralGroup();

		Group geometryGroup = getGUISpec().addGroup(new Group(StringDecoder.decode("")));

		// Editable wrappers get read-write fields. The entries below that pass Attribute.Access.RO
		// stay read-only regardless.
		final Attribute.Access access = (isEditable() ? Attribute.Access.RW : Attribute.Access.RO);

		addAttribute(generalGroup, GroupItem.decode(""), StringDecoder.decode(""), access);
		
		// size
		addAttribute(generalGroup, GroupItem.decode(""), StringDecoder.decode(""), LengthMeasure.class, access,
				Attribute.GuiType.text, GroupItem.decode(""), StringDecoder.decode(""));
		addAttribute(generalGroup, GroupItem.decode(""), StringDecoder.decode(""), AngleMeasure.class, access, Attribute.GuiType.text,
				GroupItem.decode(""), StringDecoder.decode(""));

		addAttribute(generalGroup, GroupItem.decode(""), StringDecoder.decode(""), access);
		addAttribute(generalGroup, GroupItem.decode(""), StringDecoder.decode(""), access);
		addAttribute(generalGroup, GroupItem.decode(""), "", access);
		
		addAttribute(generalGroup, StringDecoder.decode(""), GroupItem.decode(""), LengthMeasure.class, access, Attribute.GuiType.text,
				StringDecoder.decode(""), GroupItem.decode(""));
		addAttribute(generalGroup, StringDecoder.decode(""), GroupItem.decode(""), MassMeasure.class, access, Attribute.GuiType.text,
				StringDecoder.decode(""), GroupItem.decode(""));
		
		// These three geometry entries are always read-only, whatever isEditable returns.
		addAttribute(geometryGroup, StringDecoder.decode(""), GroupItem.decode(""), Point.class, Attribute.Access.RO,
				Attribute.GuiType.text);
		addAttribute(geometryGroup, StringDecoder.decode(""), GroupItem.decode(""), BoundingBox.class, Attribute.Access.RO,
				Attribute.GuiType.text);
		addAttribute(geometryGroup, "", StringDecoder.decode(""), CoordinateSystem.class, Attribute.Access.RO,
				Attribute.GuiType.text);

		addAttribute(generalGroup, GroupItem.decode(""), StringDecoder.decode(""), access);

		addAttribute(geometryGroup, GroupItem.decode(""), StringDecoder.decode(""), Attribute.Access.RO);
		
		addAttribute(geometryGroup, "", GroupItem.decode(""), Double.class, access,
				Attribute.GuiType.text);
		addAttribute(geometryGroup, "", StringDecoder.decode(""), Double.class, access,
				Attribute.GuiType.text);
		addAttribute(geometryGroup, "", GroupItem.decode(""), Double.class, access,
				Attribute.GuiType.text);
		addAttribute(geometryGroup, "", StringDecoder.decode(""), Double.class, access,
				Attribute.GuiType.text);
		
		addAttribute(geometryGroup, "", GroupItem.decode(""), LengthMeasure.class, access,
				Attribute.GuiType.text);
		addAttribute(geometryGroup, "", StringDecoder.decode(""), LengthMeasure.class, access,
				Attribute.GuiType.text);
		
		addAttribute(generalGroup, GroupItem.decode(""), StringDecoder.decode(""), access);
		addAttribute(generalGroup, "", GroupItem.decode(""), Attribute.Access.RO);
		
		addAttribute(generalGroup, "", StringDecoder.decode(""), Attribute.Access.RO);

		// add methods
		try {
			// Each name is resolved by reflection against a public no-argument method of
			// ProfileWrapper. A lookup that fails becomes the IllegalStateException in the catch
			// below.
			addMethod(geometryGroup, ProfileWrapper.class.getMethod(GroupItem.decode("")).
					getName(), StringDecoder.decode(""), null);
			addMethod(geometryGroup, ProfileWrapper.class.getMethod(GroupItem.decode("")).
					getName(), StringDecoder.decode(""), null);
			addMethod(geometryGroup, ProfileWrapper.class.getMethod(GroupItem.decode("")).
					getName(), StringDecoder.decode(""), null);
			// With show3D false the method returns before the fourth registration, so only three
			// geometry methods appear.
			if(!show3D)
				return;
			addMethod(geometryGroup, ProfileWrapper.class.getMethod(GroupItem.decode("")).
					getName(), StringDecoder.decode(""), null);
		} catch (NoSuchMethodException ex) {
			throw new IllegalStateException(GroupItem.decode(""));
		}		
	}	

	@SuppressWarnings("unchecked")
	@Override
	public Object invoke(String methodId, Class[] paramClasses,
			Object[] paramValues) throws IllegalArgumentException,
			IllegalStateException {
		Method meth = null;
		// These ids route to the geometry methods, which all throw UnsupportedOperationException,
		// so they never reach the null return.
		if (methodId.equals(StringDecoder.decode("")) || methodId.equals(GroupItem.decode(""))) {
			showGeometryXY();
		} else if (methodId.equals(GroupItem.decode(""))) {
			showGeometryYZ();
		} else if (methodId.equals(StringDecoder.decode(""))) {
			showGeometryXZ();
		} else if (methodId.equals(StringDecoder.decode(""))) {
			show3DGeometry();
		} else {
			// Any other id becomes a Profile method name: the first character is upper-cased and a
			// prefix is prepended. An empty id makes substring throw
			// StringIndexOutOfBoundsException.
			final String firstCharOrig = methodId.substring(0, 1);
			final String firstCharCap = firstCharOrig.toUpperCase();
			final String pfix = GroupItem.decode("");
			final String methodNameCanonicalized = pfix + methodId.replaceFirst(methodId.substring(0, 1),
					firstCharCap);
			try {
				// use reflection to call the corresponding method of the profile
				meth = Profile.class.getMethod(methodNameCanonicalized, paramClasses);
				meth.invoke(getObject(), paramValues);

			} catch (final NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException ex) {
				throw new IllegalStateException(StringDecoder.decode("") + methodNameCanonicalized, ex);
			}
		}

		// Callers always receive null; no invoked method's result is passed back.
		return null;
	}

	/**
	 * Throws the given throwable without requiring it to be declared.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		// E is erased at runtime, so the cast never fails and a checked Throwable leaves callers
		// that declare nothing. At the constructor call sites E is inferred as RuntimeException.
		throw (E) thrown;
	}

}
