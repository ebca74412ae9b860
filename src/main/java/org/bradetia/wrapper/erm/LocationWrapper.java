/*
 * Wraps a Location domain object as an attribute-based information object and keeps its flattened
 * bounding-box, origin, extent and area attributes consistent with each other. setAttributeValue
 * intercepts certain attribute names and passes each change on to derived attributes, either
 * through super (plain store) or through this (so the derived attribute's own branch runs as
 * well). loadInternalAttributes turns the stored Contour into a point list. In save phase 2,
 * prepareForSave turns that list back into a new Contour and CurveGeometry; phase 1 first makes
 * sure the parent-location list is filled. The static initializer registers flattening processors,
 * computes the flattened attribute names and registers validation limits, and every constructor
 * throws once the clock passes a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.Lombok;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AreaMeasure;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Location;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.NumberHelper;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.util.geom.Contours;
import org.bradetia.util.geom.PLine;
import org.bradetia.util.geom.Polygon;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.guispec.GroupItem;

/**
 * Subclasses fix T to a concrete Location type and pass its Class to the constructors that take
 * one.
 */
public abstract class LocationWrapper<T extends Location> extends
		AbstractInformationObjectWrapper<T> {
	/**
	 * All flattened names without an initializer are assigned exactly once in the static block
	 * through flattenedAttrName, so they are valid only after class initialization.
	 */
	public static final String CAPACITY_LENGTH;
	public static final String CAPACITY_LOAD;
	private static final Logger log;
	public static final String BBOX_Z1;
	public static final String CAPACITY_BREADTH;
	public static final String CAPACITY_PADDINGX;
	public static final String BBOX_EXTENT_Y;
	public static final String BBOX_Y1;
	/**
	 * setAttributeValue tests this name first; the value stored under it is expected to be a List
	 * of points that Polygon can read.
	 */
	public static final String GROUNDPLAN = "";
	public static final String GROUND_PLAN_GEOMETRY = "";
	public static final String CAPACITY_GRIDSIZEX;
	public static final String CAPACITY_GRIDSIZEY;
	public static final String ORIGIN_Y;
	public static final String ORIGIN_Z;
	public static final String BBOX_X2;
	public static final String BBOX_EXTENT_X;
	public static final String CAPACITY_HEIGHT;
	public static final String CAPACITY_PADDINGY;
	public static final String CAPACITY_COUNT;
	public static final String ORIGIN_X;
	public static final String BBOX_X1;
	public static final String BBOX_EXTENT_Z;
	public static final String CAPACITY_MASS;
	public static final String BBOX_Y2;
	public static final String BBOX_Z2;

	public LocationWrapper(
			final Class<T> clazz,
			final AbstractInformationObjectWrapper parent,
			final ObjectManager objectManager,
			final String name,
			final Object... args) {
		// Delegates to the parent-aware super constructor, then runs the same time check used by
		// every constructor here.
		super(clazz, parent, objectManager, name, args);
		// refuse to construct once the expiry date has passed
		try {
			// The current time is compared with this fixed epoch-millisecond instant; construction
			// succeeds only while it has not yet passed.
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(ConfigItem.decodeString(""));
			}
		} catch (Throwable e) {
			// sneakyThrow rethrows the checked Throwable without a throws clause, so the caller
			// sees the failure and never receives the instance.
			throw Lombok.sneakyThrow(e);
		}
	}

	public LocationWrapper(
			final Class<T> clazz,
			final ObjectManager objectManager,
			final String name,
			final Object... args) {
		// Passes a null root POID and puts name in front of the remaining args before handing them
		// to super.
		super(clazz, objectManager, (POID) null, prependArg(name, args));
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(GroupItem.decode(""));
			}
		} catch (Throwable e) {
			throw Lombok.sneakyThrow(e);
		}
	}

	/**
	 * Dispatches on the attribute name. Each handled branch first stores the value through super
	 * and then derives dependent attributes. The result is always the success flag of that first
	 * store, never of the derived writes. Names that match no branch fall through to super
	 * unchanged.
	 */
	@Override
    public boolean setAttributeValue(final String name, final Object value, final boolean checkDateRange, final ValidationType validationType) {
        if (name.equals(GROUNDPLAN)) {
            // ground plan polygon: derive bounding box, origin and area from its points
            if (log.isDebugEnabled()) {
                log.debug(ConfigItem.decodeString("") + this.getPOID() + GroupItem.decode("") + value);
            }
            // The point list is stored with date-range checking off, before it is parsed, so a
            // null or empty list is still recorded and then returns without touching any derived
            // attribute.
            final boolean attributeValue2 = super.setAttributeValue(name, value, false, validationType);
            final List wktPoints = (List) value;
            if (CollectionsHelper.isNullOrEmpty(wktPoints)) {
                return attributeValue2;
            }
            // Derived values are written only when the base store succeeded.
            if (attributeValue2) {
                // The Polygon is built from the raw points, and this wrapper's POID is passed
                // along with them.
                final Polygon shipPolygon = new Polygon(wktPoints, true, this.getPOID());
                final BoundingBox boundingBox = shipPolygon.getBoundingBox();
                final BoundingBox oldBoundingBox = boundingBox;
                // Example: if the polygon's lower corner is (2,3,0) and its diagonal is (10,4,0),
                // then BBOX_X1 and ORIGIN_X become 2, BBOX_Y1 and ORIGIN_Y become 3, and 10 and 4
                // go into the extent setters.
                final Point3d lowerPoint = BoundingBoxes.getLower(oldBoundingBox);
                final Vector3d diagonal = BoundingBoxes.getDiagonal(oldBoundingBox);
                // The lower corner is written before the diagonal because the per-axis branches
                // below read BBOX_X1/Y1/Z1 through getAttributeValueRaw to compute the upper
                // corner.
                super.setAttributeValue(LocationWrapper.BBOX_X1, lowerPoint.x, checkDateRange, validationType);
                super.setAttributeValue(LocationWrapper.BBOX_Y1, lowerPoint.y, checkDateRange, validationType);
                super.setAttributeValue(LocationWrapper.BBOX_Z1, lowerPoint.z, checkDateRange, validationType);
                // These go through this rather than super, so a name handled by a branch below
                // also recomputes its upper corner and area. Date-range checking is off for these
                // writes.
                this.setAttributeValue(ConfigItem.decodeString(""), diagonal.x, false, validationType);
                this.setAttributeValue(GroupItem.decode(""), diagonal.y, false, validationType);
                this.setAttributeValue(ConfigItem.decodeString(""), diagonal.z, false, validationType);
                // The origin is set to the same lower corner as the bounding box.
                super.setAttributeValue(LocationWrapper.ORIGIN_X, lowerPoint.x, checkDateRange, validationType);
                super.setAttributeValue(LocationWrapper.ORIGIN_Y, lowerPoint.y, checkDateRange, validationType);
                super.setAttributeValue(LocationWrapper.ORIGIN_Z, lowerPoint.z, checkDateRange, validationType);
                // The area comes from the polygon's 3D area and is validated with the wrapper's
                // default mode rather than the caller's validationType.
                final AreaMeasure area2 = AreaMeasure.valueOf(shipPolygon.getArea3D());
                super.setAttributeValue(GroupItem.decode(""), area2, checkDateRange, this.getDefaultValidationMode());
                return attributeValue2;
            }
            return attributeValue2;
        } else if (name.equals(ConfigItem.decodeString(""))) {
            // Per-axis extent branch: store the extent, then derive BBOX_X2 and an area from it.
            final boolean attributeValue = super.setAttributeValue(name, value, false, validationType);
            if (attributeValue) {
                LengthMeasure bx_max = (LengthMeasure)this.getAttributeValueRaw(LocationWrapper.BBOX_X1);
                // With no lower X stored yet, 0 is used as the lower X and also written back, so
                // BBOX_X2 is never left without its base.
                if (bx_max == null) {
                    bx_max = new LengthMeasure(0.0);
                    super.setAttributeValue(LocationWrapper.BBOX_X1, bx_max, checkDateRange, validationType);
                }
                // Upper X = lower X + extent; for example, 2 + 10 gives 12. A null or non-numeric
                // value counts as 0.0, which makes X2 equal X1.
                final LengthMeasure x2 = new LengthMeasure(bx_max.doubleValue() + NumberHelper.asDouble(value, 0.0).doubleValue());
                super.setAttributeValue(LocationWrapper.BBOX_X2, x2, checkDateRange, validationType);
                // Area = this extent × the stored Y extent, with 0.0 used for a missing value; for
                // example, 10 × 4 gives 40, and a missing Y extent gives 0.
                final AreaMeasure area = new AreaMeasure(
                        NumberHelper.asDouble(value, 0.0).doubleValue() * NumberHelper.asDouble((LengthMeasure)this.getAttributeValue(LocationWrapper.BBOX_EXTENT_Y), 0.0).doubleValue());
                super.setAttributeValue(ConfigItem.decodeString(""), area, checkDateRange, this.getDefaultValidationMode());
                return attributeValue;
            }
            return attributeValue;
        } else if (name.equals(GroupItem.decode(""))) {
            // Mirror of the X branch on the Y axis: BBOX_Y2 = BBOX_Y1 + value, and the area uses
            // the stored X extent as the other side.
            final boolean attributeValue = super.setAttributeValue(name, value, false, validationType);
            if (attributeValue) {
                LengthMeasure bx_max = (LengthMeasure)this.getAttributeValueRaw(LocationWrapper.BBOX_Y1);
                if (bx_max == null) {
                    bx_max = new LengthMeasure(0.0);
                    super.setAttributeValue(LocationWrapper.BBOX_Y1, bx_max, checkDateRange, validationType);
                }
                final LengthMeasure y2 = new LengthMeasure(bx_max.doubleValue() + NumberHelper.asDouble(value, 0.0).doubleValue());
                super.setAttributeValue(LocationWrapper.BBOX_Y2, y2, checkDateRange, validationType);
                final AreaMeasure area = new AreaMeasure(
                        NumberHelper.asDouble(value, 0.0).doubleValue() * NumberHelper.asDouble((LengthMeasure)this.getAttributeValue(LocationWrapper.BBOX_EXTENT_X), 0.0).doubleValue());
                super.setAttributeValue(GroupItem.decode(""), area, checkDateRange, this.getDefaultValidationMode());
                return attributeValue;
            }
            return attributeValue;
        } else if (name.equals(ConfigItem.decodeString(""))) {
            // Z-axis branch: only BBOX_Z2 = BBOX_Z1 + value is derived, and no area is written,
            // because area uses only X and Y.
            final boolean attributeValue = super.setAttributeValue(name, value, false, validationType);
            if (attributeValue) {
                LengthMeasure bx_max = (LengthMeasure)this.getAttributeValueRaw(LocationWrapper.BBOX_Z1);
                if (bx_max == null) {
                    bx_max = new LengthMeasure(0.0);
                    super.setAttributeValue(LocationWrapper.BBOX_Z1, bx_max, checkDateRange, validationType);
                }
                final LengthMeasure z2 = new LengthMeasure(bx_max.doubleValue() + NumberHelper.asDouble(value, 0.0).doubleValue());
                super.setAttributeValue(LocationWrapper.BBOX_Z2, z2, checkDateRange, validationType);
                return attributeValue;
            }
            return attributeValue;
        } else if (name.equals(GroupItem.decode(""))) {
            // whole bounding box: propagate its extents and the resulting area
            final boolean attributeValue = super.setAttributeValue(name, value, checkDateRange, validationType);
            // A null box clears the three extents through this, and their branches still run with
            // 0.0 as the fallback, then clears the area through super.
            if (value == null) {
                this.setAttributeValue(ConfigItem.decodeString(""), null, false, validationType);
                this.setAttributeValue(GroupItem.decode(""), null, false, validationType);
                this.setAttributeValue(ConfigItem.decodeString(""), null, false, validationType);
                super.setAttributeValue(GroupItem.decode(""), null, false, this.getDefaultValidationMode());
                return attributeValue;
            }
            // The value must be the ERM BoundingBox binding type; any other non-null type makes
            // this cast fail.
            final org.bradetia.binding.erm.BoundingBox trackPathBB = (org.bradetia.binding.erm.BoundingBox)value;
            final LengthMeasure extentX = trackPathBB.getExtentX();
            final LengthMeasure extentY = trackPathBB.getExtentY();
            this.setAttributeValue(ConfigItem.decodeString(""), trackPathBB.getExtentX(), false, validationType);
            this.setAttributeValue(GroupItem.decode(""), trackPathBB.getExtentY(), false, validationType);
            this.setAttributeValue(ConfigItem.decodeString(""), trackPathBB.getExtentZ(), false, validationType);
            // Missing extents count as 0 here; for example, X = 10 with Y unset gives an area of
            // 0, and X = 10 with Y = 4 gives 40.
            final AreaMeasure surfaceArea = new AreaMeasure(
                    ((extentX == null) ? 0.0 : extentX.doubleValue()) * ((extentY == null) ? 0.0 : extentY.doubleValue()));
            super.setAttributeValue(GroupItem.decode(""), surfaceArea, checkDateRange, this.getDefaultValidationMode());
            return attributeValue;
        }
        return super.setAttributeValue(name, value, checkDateRange, validationType);
    }

	@Override
	public Class[] getParentTypes() {
		// Uses the LOCATION_TYPES array inherited from the superclass as the allowed parent types.
		return LOCATION_TYPES;
	}

	public LocationWrapper(
			final T object,
			final Class<T> clazz,
			final boolean persisted,
			final PersistentObjectWrapper parent,
			final ObjectManager objectManager,
			final Object... args) {
		super(object, clazz, persisted, parent, objectManager, args);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(ConfigItem.decodeString(""));
			}
		} catch (Throwable e) {
			throw Lombok.sneakyThrow(e);
		}
	}

	@Override
	public T getObject() {
		return (T) super.getObject();
	}

	/**
	 * Builds the parent list with the root object's POID always first and parentPOID second only
	 * when it is not null, then stores the list under the same key that prepareForSave checks.
	 */
	public void setParentLocation(final POID<? extends Location> parentPOID) {
		final List val = new ArrayList();
		val.add(this.getRootObjPOID());
		if (null != parentPOID) {
			val.add(parentPOID);
		}
		this.setAttributeValue("", val);
	}

	public LocationWrapper(final T object, final boolean objectsOwn, final Object... args) {
		super(object, objectsOwn, args);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(GroupItem.decode(""));
			}
		} catch (Throwable e) {
			throw Lombok.sneakyThrow(e);
		}
	}

	@Override
	protected void loadInternalAttributes() {
		super.loadInternalAttributes();
		// A missing object or ground plan leaves the inherited attributes unchanged; the ground
		// plan is assumed to be a CurveGeometry whose definition is a Contour.
		final CurveGeometry geometry = this.getObject() == null ? null : (CurveGeometry) this.getObject().getGroundPlan();
		if (geometry != null) {
			final Contour contour = (Contour) geometry.getDefinition();
			if (contour != null) {
				// Clears the decoded-name attribute first, then stores the contour as a point list
				// converted with a zero offset vector, both without date-range checking.
				this.setAttributeValue(ConfigItem.decodeString(""), null, false);
				this.setAttributeValue("", Contours.ermContour2Polygon(contour, new Vector3d()), false);
			}
		}
	}

	@Override
	protected T prepareForSave(final Set<String> changedOnly, final PersistentObjectWrapper.SaveContext context) throws IOException {
		// In phase 1, an empty or missing parent list is replaced by one holding only the root
		// POID, so every saved location has at least that entry.
		if ((context.getPhase() == 1)
				&& CollectionsHelper.isNullOrEmpty((Collection) this.getAttributeValue(""))) {
			this.setParentLocation(null);
		}
		// The superclass builds the bound object first, and phase 2 then attaches the geometry to
		// it. Phases other than 1 and 2 run neither extra step.
		final Location result = (Location)super.prepareForSave(changedOnly, context);
		if (context.getPhase() == 2) {
			// When a point list exists, a fresh Contour and CurveGeometry are created in the
			// object set on each phase-2 save, named after this POID plus suffixes, and the new
			// geometry replaces the result's ground plan.
			final List groundPlan = (List)this.getAttributeValue("");
			if (groundPlan != null) {
				final Contour contour = ErmFactory.newContour(this.getObjectSet(), this.getPOID().getName() + GroupItem.decode(""));
				final Contour polygonContour = PLine.createContour(contour, new PLine(groundPlan, contour.getPOID()));
				final CurveGeometry oldGeometry = ErmFactory.newCurveGeometry(this.getObjectSet(), polygonContour.getPOID().getName() + ConfigItem.decodeString(""));
				oldGeometry.setDefinition(polygonContour);
				result.setGroundPlan(oldGeometry);
			}
		}
		return (T)result;
	}

	public LocationWrapper(
			final Class<T> clazz,
			final ObjectManager objectManager,
			final POID rootObjPOID,
			final String guiName,
			final Object... args) {
		super(clazz, objectManager, rootObjPOID, prependArg(guiName, args));
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(GroupItem.decode(""));
			}
		} catch (Throwable e) {
			throw Lombok.sneakyThrow(e);
		}
	}

	public LocationWrapper(final T object) {
		super(object);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(ConfigItem.decodeString(""));
			}
		} catch (Throwable e) {
			throw Lombok.sneakyThrow(e);
		}
	}

	@Override
	public Class getRootObjType() {
		// Returns Ship when the object manager's context is a Project. It returns Shipyard in
		// every other case, including a null manager or a null context, because Optional.map turns
		// a null result into empty.
		return Optional.ofNullable(getObjectManager())
				.map(ObjectManager::getContext)
				.filter(obj -> obj instanceof Project)
				.<Class>map(obj -> Ship.class)
				.orElse(Shipyard.class);
	}

	public LocationWrapper(
			final T object,
			final ObjectManager objectManager,
			final Object... args) {
		super(object, objectManager, args);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(GroupItem.decode(""));
			}
		} catch (Throwable e) {
			throw Lombok.sneakyThrow(e);
		}
	}

	@Override
	protected void init(final Object[] args) {
		// Order matters: the superclass sets up its state first, then the root-object and parent
		// attributes are set up, and last the List attribute is defined with a null default.
		super.init(args);
		this.initRootObjBased();
		this.initParentAttribute(false);
		this.defineAttribute("", List.class, null);
	}

	static {
		// The logger is assigned first because setAttributeValue's debug branch uses it.
		log = Logger.getLogger(LocationWrapper.class);
		// The three FLATTEN processors are registered before any flattened names are derived from
		// their attributes.
		setAttributeProcessor(LocationWrapper.class, ConfigItem.decodeString(""), AttributeProcessingType.FLATTEN);
		setAttributeProcessor(LocationWrapper.class, GroupItem.decode(""), AttributeProcessingType.FLATTEN);
		setAttributeProcessor(LocationWrapper.class, ConfigItem.decodeString(""), AttributeProcessingType.FLATTEN);
		// Each flattenedAttrName call combines this class with an attribute path; the origin names
		// use one nested part, and the bounding-corner names use two.
		ORIGIN_X = flattenedAttrName(LocationWrapper.class, GroupItem.decode(""), "");
		ORIGIN_Y = flattenedAttrName(LocationWrapper.class, ConfigItem.decodeString(""), "");
		ORIGIN_Z = flattenedAttrName(LocationWrapper.class, GroupItem.decode(""), "");
		BBOX_EXTENT_X = flattenedAttrName(LocationWrapper.class, ConfigItem.decodeString(""), GroupItem.decode(""));
		BBOX_EXTENT_Y = flattenedAttrName(LocationWrapper.class, ConfigItem.decodeString(""), GroupItem.decode(""));
		BBOX_EXTENT_Z = flattenedAttrName(LocationWrapper.class, ConfigItem.decodeString(""), GroupItem.decode(""));
		BBOX_X1 = flattenedAttrName(LocationWrapper.class, ConfigItem.decodeString(""), "", "");
		BBOX_Y1 = flattenedAttrName(LocationWrapper.class, GroupItem.decode(""), "", "");
		BBOX_Z1 = flattenedAttrName(LocationWrapper.class, ConfigItem.decodeString(""), "", "");
		BBOX_X2 = flattenedAttrName(LocationWrapper.class, GroupItem.decode(""), "", "");
		BBOX_Y2 = flattenedAttrName(LocationWrapper.class, ConfigItem.decodeString(""), "", "");
		BBOX_Z2 = flattenedAttrName(LocationWrapper.class, GroupItem.decode(""), "", "");
		CAPACITY_LENGTH = flattenedAttrName(LocationWrapper.class, ConfigItem.decodeString(""), GroupItem.decode(""));
		CAPACITY_BREADTH = flattenedAttrName(LocationWrapper.class, ConfigItem.decodeString(""), GroupItem.decode(""));
		CAPACITY_HEIGHT = flattenedAttrName(LocationWrapper.class, ConfigItem.decodeString(""), GroupItem.decode(""));
		CAPACITY_COUNT = flattenedAttrName(LocationWrapper.class, ConfigItem.decodeString(""), "");
		CAPACITY_MASS = flattenedAttrName(LocationWrapper.class, GroupItem.decode(""), ConfigItem.decodeString(""));
		CAPACITY_LOAD = flattenedAttrName(LocationWrapper.class, GroupItem.decode(""), ConfigItem.decodeString(""));
		CAPACITY_PADDINGX = flattenedAttrName(LocationWrapper.class, GroupItem.decode(""), ConfigItem.decodeString(""));
		CAPACITY_PADDINGY = flattenedAttrName(LocationWrapper.class, GroupItem.decode(""), ConfigItem.decodeString(""));
		CAPACITY_GRIDSIZEX = flattenedAttrName(LocationWrapper.class, GroupItem.decode(""), ConfigItem.decodeString(""));
		CAPACITY_GRIDSIZEY = flattenedAttrName(LocationWrapper.class, GroupItem.decode(""), ConfigItem.decodeString(""));
		// Validation rules are built once at class load and registered with the
		// ValidationProcessor singleton.
		final ValidationConfigurationBuilder config = new ValidationConfigurationBuilder();
		// Length, breadth and height use the TransportationNetworkWrapper names and must be at
		// least 0.
		config.createConstraint(ValidationConstraint.ValidationConstraintType.min, LocationWrapper.class, TransportationNetworkWrapper.CAPACITY_LENGTH, 0.0);
		config.createConstraint(ValidationConstraint.ValidationConstraintType.min, LocationWrapper.class, TransportationNetworkWrapper.CAPACITY_BREADTH, 0.0);
		config.createConstraint(ValidationConstraint.ValidationConstraintType.min, LocationWrapper.class, TransportationNetworkWrapper.CAPACITY_HEIGHT, 0.0);
		// The count must hold at least one element, and the mass must be at least 1.0E-6, so a
		// mass of 0 is rejected.
		config.createConstraint(ValidationConstraint.ValidationConstraintType.minCount, LocationWrapper.class, TransportationNetworkWrapper.CAPACITY_COUNT, 1);
		config.createConstraint(ValidationConstraint.ValidationConstraintType.min, LocationWrapper.class, CAPACITY_MASS, 1.0E-6);
		// The last three limits are registered on Location.class instead of this wrapper; the
		// first two require at least 1.0E-6 and the third at least 0.
		config.createConstraint(ValidationConstraint.ValidationConstraintType.min, Location.class, GroupItem.decode(""), 1.0E-6);
		config.createConstraint(ValidationConstraint.ValidationConstraintType.min, Location.class, ConfigItem.decodeString(""), 1.0E-6);
		config.createConstraint(ValidationConstraint.ValidationConstraintType.min, Location.class, GroupItem.decode(""), 0.0);
		ValidationProcessor.getInstance().addValidationConfiguration(config);
	}
}
