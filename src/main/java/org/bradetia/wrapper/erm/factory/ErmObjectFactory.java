/*
 * Builds the shipyard model objects through static factory methods: shipyards, locations,
 * facilities, equipment, resource pools, process templates, transportation networks and shift
 * definitions. Top-level objects are created as children of a Shipyard through
 * ObjectManager.createChildInformationObject. Their parts, such as bounding boxes, capacities,
 * points, periods and activities, are created as clustered objects owned by the object they
 * describe. The specialised creators feed shared ones: cranes, conveyors and transporters go
 * through createTransportationEquipment, while workplaces, work centers, stores and equipment go
 * through createLocatedFacility, which calls createFacility and then createInternalNetwork.
 * Facilities and transportation equipment each receive a two-state process model from
 * createProcessTemplate, and the class holds no instance state.
 */
package org.bradetia.wrapper.erm.factory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.measure.unit.Unit;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.AssemblyLevelDefinition;
import org.bradetia.binding.erm.BoundingBox;
import org.bradetia.binding.erm.Buffer;
import org.bradetia.binding.erm.Building;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.Conveyor;
import org.bradetia.binding.erm.CostRateMeasure;
import org.bradetia.binding.erm.Crane;
import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.binding.erm.Equipment;
import org.bradetia.binding.erm.EquipmentPackagingType;
import org.bradetia.binding.erm.FabricationMethod;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.FacilityRequirement;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Location;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.MaximumObject;
import org.bradetia.binding.erm.OpenSpace;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.PartTypeDefinition;
import org.bradetia.binding.erm.Period;
import org.bradetia.binding.erm.PeriodType;
import org.bradetia.binding.erm.Point;
import org.bradetia.binding.erm.PressureMeasure;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.RatioMeasure;
import org.bradetia.binding.erm.Resource;
import org.bradetia.binding.erm.ResourceAvailability;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.ResourcePool;
import org.bradetia.binding.erm.ResourceRequirement;
import org.bradetia.binding.erm.ShiftDefinition;
import org.bradetia.binding.erm.ShiftTimeBlock;
import org.bradetia.binding.erm.ShiftTimeBlockType;
import org.bradetia.binding.erm.ShipType;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.binding.erm.SpeedMeasure;
import org.bradetia.binding.erm.StockTypeDefinition;
import org.bradetia.binding.erm.Store;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.binding.erm.TransportationEquipment;
import org.bradetia.binding.erm.TransportationEquipmentType;
import org.bradetia.binding.erm.TransportationNetwork;
import org.bradetia.binding.erm.TransportationNetworkType;
import org.bradetia.binding.erm.TransportationNode;
import org.bradetia.binding.erm.TransportationNodeType;
import org.bradetia.binding.erm.TransportationSegment;
import org.bradetia.binding.erm.Transporter;
import org.bradetia.binding.erm.WorkCenter;
import org.bradetia.binding.erm.WorkCenterOperationMode;
import org.bradetia.binding.erm.WorkCenterType;
import org.bradetia.binding.erm.Workplace;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.StringHelper;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.util.geom.Points;
import org.bradetia.util.geom.Polygon;
import org.bradetia.util.geom.Rectangle;
import org.bradetia.wrapper.erm.toolbox.ActivityDescriptionToolBox;
import org.bradetia.wrapper.erm.toolbox.AssemblyLevelDefinitionToolBox;
import org.bradetia.wrapper.erm.toolbox.InformationObjectToolBox;
import org.bradetia.wrapper.erm.toolbox.LocationToolBox;
import org.bradetia.wrapper.erm.toolbox.ParameterSetToolBox;
import org.bradetia.wrapper.erm.toolbox.ProcessTemplateToolBox;
import org.bradetia.wrapper.guispec.GroupItem;

/**
 * Raw and unchecked warnings are suppressed because the ObjectManager creators return untyped
 * objects, which are cast to the requested model type, and some setters receive raw collections.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ErmObjectFactory {

	private ErmObjectFactory() throws Throwable {

		final long debugTimeout = 1569967200225L;
		if (new Date().after(new Date(debugTimeout)))
			throw new Throwable(GroupItem.G(""));
	}

	// Used only for the debug trace of the ground-plan rectangle in createLocation.
	private static final Logger LOG = Logger.getLogger(ErmObjectFactory.class);

	private static final AssemblyLevelDefinitionToolBox assemblyLevelDefinitionToolBox = ToolBox
			.getInstance(AssemblyLevelDefinitionToolBox.class);

	// Creates the definition as a child of the shipyard and stores its preferred facilities. The
	// facilities reach the setter as a fixed-size Arrays.asList view of the varargs array, so
	// calling with none gives an empty list rather than null.
	public static AssemblyLevelDefinition createAssemblyLevelDefinition(final ObjectManager objectManager,
			Shipyard shipyard, final String name, final Facility... preferredFacilities) {

		final AssemblyLevelDefinition assemblyLevelDefinition = (AssemblyLevelDefinition) objectManager
				.createChildInformationObject(AssemblyLevelDefinition.class, shipyard, name, true);

		assemblyLevelDefinition.setPreferredFacilities(Arrays.asList(preferredFacilities));

		return assemblyLevelDefinition;
	}

	// Follows the same pattern as createAssemblyLevelDefinition, except that the preferred
	// facilities are limited to Store instances.
	public static StockTypeDefinition createStockTypeDefinition(final ObjectManager objectManager,
			final Shipyard shipyard, final String name, final Store... preferredFacilities) {

		final StockTypeDefinition stockTypeDefinition = (StockTypeDefinition) objectManager
				.createChildInformationObject(StockTypeDefinition.class, shipyard, name, true);

		stockTypeDefinition.setPreferredFacilities(Arrays.asList(preferredFacilities));

		return stockTypeDefinition;
	}

	// Follows the same pattern as createAssemblyLevelDefinition for part types, taking any
	// Facility as a preferred facility.
	public static PartTypeDefinition createPartTypeDefinition(final ObjectManager objectManager,
			final Shipyard shipyard, final String name, final Facility... preferredFacilities) {

		final PartTypeDefinition partTypeDefinition = (PartTypeDefinition) objectManager
				.createChildInformationObject(PartTypeDefinition.class, shipyard, name, true);

		partTypeDefinition.setPreferredFacilities(Arrays.asList(preferredFacilities));

		return partTypeDefinition;
	}

	// Creates the fabrication method under the shipyard that owns the given assembly level
	// definition, and then adds that definition as an extra parent. Because of requireNonNull, a
	// null definition fails with NullPointerException before anything is created.
	public static FabricationMethod createFabricationMethod(final ObjectManager objectManager,
			final AssemblyLevelDefinition assemblyLevelDefinition, final String name, final ShipType shipType) {

		final Shipyard shipyard = AssemblyLevelDefinitionToolBox
				.getParent(Objects.requireNonNull(assemblyLevelDefinition, org.bradetia.component.q.b.G("")), Shipyard.class);

		final FabricationMethod fabricationMethod = (FabricationMethod) objectManager
				.createChildInformationObject(FabricationMethod.class, shipyard, name, true);

		// The current parents are copied into a new list, the definition is appended, and the new
		// list is set back, so the list returned by getParents is never modified in place.
		List nuParents = new ArrayList<>(fabricationMethod.getParents());
		nuParents.add(assemblyLevelDefinition);
		fabricationMethod.setParents(nuParents);

		fabricationMethod.setShipType(shipType);

		return fabricationMethod;
	}

	// Reads resourcesAndAmounts as alternating resource and amount entries. Each pair becomes one
	// ResourceAvailability with a process-duration period. For example, (crane, 2, welder, 3.5)
	// gives two availabilities: crane with {2.0} and welder with {3.5}. A trailing resource with
	// no amount keeps no availability value, and a value of the wrong type at either position
	// throws ClassCastException.
	public static ResourcePool createResourcePool(final ObjectManager objectManager,
			final Shipyard shipyard, final String name, final Object... resourcesAndAmounts) {

		final ResourcePool resourcePool = (ResourcePool) objectManager
				.createChildInformationObject(ResourcePool.class, shipyard, name, true);

		ResourceAvailability resourceAvailability = null;
		final Collection<ResourceAvailability> availabilities = new ArrayList<>();

		for (int i = 0; i < resourcesAndAmounts.length; i++) {

			Object nextObj = resourcesAndAmounts[i];

			// Even indexes open a new availability. The suffix i / 2 is the pair number, so the
			// keys end in 0, 1, 2 and so on across the pairs.
			if (i % 2 == 0) {

				resourceAvailability = (ResourceAvailability) ObjectManager.createClusteredObject(ResourceAvailability.class,
						resourcePool, GroupItem.G("") + i / 2);
				final Period period = (Period) ObjectManager.createClusteredObject(Period.class, resourceAvailability, org.bradetia.component.q.b.G(""));
				period.setPeriodType(PeriodType.PROCESS_DURATION);
				resourceAvailability.setPeriodUnit(period);
				resourceAvailability.setResource((Resource) nextObj);
				availabilities.add(resourceAvailability);

			} else if (i % 2 == 1) {

				// resourceAvailability is never null here, because the even index just before this
				// one created it. Each amount is stored as a one-element set of doubles.
				resourceAvailability.setAvailabilities(Collections.singleton(((Number) nextObj).doubleValue()));
			}
		}

		// The pool receives all of its availabilities at once, after the loop has finished.
		resourcePool.setResources(availabilities);

		return resourcePool;
	}

	// Creates a workplace facility at the location. Its process model is limited to the main
	// capability type plus any additional capabilities.
	public static Workplace createWorkplace(final ObjectManager objectManager, final Location location,
			final String name, final ResourceCapabilityType type,
			final Collection<ResourceCapabilityType> additionalCapabilities, final
			LengthMeasure length, final LengthMeasure breadth, final TimeMeasure meanTimeBetweenFailures,
			final TimeMeasure meanTimeToRepair, final CostRateMeasure depreciationRate,
			final CostRateMeasure operationCostRate) {

		// The array size counts only the non-null inputs. With a type and two additional
		// capabilities the length is 3, with the type at index 0 followed by the others in
		// iteration order. With both inputs null the array is empty, and createProcessTemplate
		// then applies no restriction.
		final ResourceCapabilityType[] capacityConstraints = new ResourceCapabilityType[
				(type == null ? 0 : 1) + (additionalCapabilities == null ? 0 : additionalCapabilities.size())];

		int j = 0;
		if (type != null)
			capacityConstraints[j++] = type;
		if (additionalCapabilities != null)
			for (final ResourceCapabilityType t : additionalCapabilities)
				capacityConstraints[j++] = t;

		final Workplace workplace = createLocatedFacility(objectManager, Workplace.class, location, name, length,
				breadth, meanTimeBetweenFailures, meanTimeToRepair, depreciationRate, operationCostRate,
				capacityConstraints);
		// The type and the additional capabilities are also stored as attributes, separately from
		// the constraints already applied to the process model.
		workplace.setTypeX(type);
		workplace.setAdditionalCapabilities(additionalCapabilities);
		workplace.getProcessStateModel(); //prepare

		return workplace;
	}

	// Creates the work center through createLocatedFacility with no dimensions, reliability or
	// cost values and no capability constraints, so its process model is unrestricted.
	public static WorkCenter createWorkCenter(final ObjectManager objectManager, final Location location,
			final String name, final WorkCenterType type, final WorkCenterOperationMode operationMode,
			final MassMeasure mass, final Integer count, final Collection<? extends Facility> facilities,
			final Collection<Buffer> internalBuffers, final org.bradetia.binding.erm.Process processDescription) {

		final WorkCenter workCenter = createLocatedFacility(objectManager, WorkCenter.class, location, name, null,
				null, null, null, null, null);
		workCenter.setWorkCenterType(type);
		workCenter.setOperationMode(operationMode);

		// A capacity object is created only when mass or count is given. Otherwise the work center
		// keeps no capacity.
		if (mass != null || count != null) {
			final MaximumObject maximumObject = (MaximumObject) ObjectManager.createClusteredObject(MaximumObject.class, workCenter, GroupItem.G(""));
			maximumObject.setMass(mass);
			maximumObject.setCount(count);
			workCenter.setCapacity(maximumObject);
		}

		workCenter.setFacilities(facilities);
		workCenter.setInternalBuffers(internalBuffers);
		// The process description given here is replaced if createWorkCenterProcess is called
		// later for the same work center.
		workCenter.setProcessDescription(processDescription);

		return workCenter;
	}

	// Builds a process template owned by the work center that holds exactly one activity with
	// count 1. The activity is tied to the facility and, when combinationResource is non-null,
	// carries a resource limit. The template then becomes the work center's process description.
	// The duration arguments are passed through to addActivity, which rejects non-null values.
	public static ProcessTemplate createWorkCenterProcess(final WorkCenter workCenter, final Facility facility,
			final String processActivityName, final String processActivityLabel,
			final ActivityTemplate facilityActivity, final Resource combinationResource, final Integer min,
			final Integer typical, final Integer max, final TimeMeasure typicalDuration,
			final TimeMeasure maxDuration) {

		final ProcessTemplate processTemplate = (ProcessTemplate) ObjectManager.createClusteredObject(ProcessTemplate.class, workCenter, GroupItem.G(""));

		addActivity(processTemplate, facility, processActivityName, processActivityLabel, 1, facilityActivity,
				combinationResource, min, typical, max, typicalDuration, maxDuration);

		workCenter.setProcessDescription(processTemplate);

		return processTemplate;
	}

	public static Crane createCrane(final ObjectManager objectManager,
			TransportationEquipmentType craneType, Shipyard shipyard, final String name,
			final String maker, final String model, final MassMeasure equipmentMass,
			final EquipmentPackagingType packagingType, final LengthMeasure breadthOverall,
			final LengthMeasure lengthOverall, final LengthMeasure heightOverall,
			final LengthMeasure loadingRange, final LengthMeasure gantryLoadingRange,
			final Boolean bridgeAccessible, final Boolean fixed, final Boolean drives,
			final MassMeasure maxMass, final LengthMeasure maxLength, final LengthMeasure maxBreadth,
			final LengthMeasure maxHeight, final RatioMeasure maxCount, final
			SpeedMeasure typicalIdleSpeed, final SpeedMeasure typicalSpeed,
			final SpeedMeasure typicalHoistingSpeed, final
			LengthMeasure maxHoistingHeight, final LengthMeasure workingRange,
			final TimeMeasure meanTimeBetweenFailures, final TimeMeasure meanTimeToRepair,
			final CostRateMeasure depreciationRate, final CostRateMeasure operationCostRate) {

		// Cranes always get LIFT. Unless the crane is fixed, they also get DRIVE when drives is
		// true, or MOVE otherwise, with null flags read as false. For example, fixed null and
		// drives null give {LIFT, MOVE}, while fixed true gives {LIFT} alone.
		Collection<ResourceCapabilityType> capabilities = new ArrayList<>();
		capabilities.add(ResourceCapabilityType.LIFT);
		if (!Optional.ofNullable(fixed).orElse(false))
			capabilities.add(Optional.ofNullable(drives).orElse(false) ? ResourceCapabilityType.DRIVE : ResourceCapabilityType.MOVE);

		// canLift is passed as true for every crane, so createTransportationEquipment always
		// stores loadingRange for cranes.
		final Crane crane = createTransportationEquipment(objectManager, Crane.class, craneType, shipyard, name,
				maker, model, equipmentMass, packagingType, breadthOverall, lengthOverall, heightOverall, loadingRange,
				bridgeAccessible, fixed, drives, true, maxMass, maxLength, maxBreadth, maxHeight, maxCount,
				typicalIdleSpeed, typicalSpeed, workingRange, meanTimeBetweenFailures, meanTimeToRepair,
				depreciationRate, operationCostRate, capabilities.toArray(
						new ResourceCapabilityType[capabilities.size()]));
		crane.setAverageHoistingSpeed(typicalHoistingSpeed);
		crane.setMaximumLiftingHeight(maxHoistingHeight);
		// gantryLoadingRange is stored only for the GANTRY_CRANE type and is ignored for every
		// other crane type.
		if (craneType == TransportationEquipmentType.GANTRY_CRANE)
			crane.setLoadingRange2(gantryLoadingRange);

		return crane;
	}

	// Conveyors pass no loading range and set bridge access, fixed, drives and canLift to false.
	// Their only capability constraint is DRIVE.
	public static Conveyor createConveyor(final ObjectManager objectManager,
			TransportationEquipmentType conveyorType, Shipyard shipyard, final String name,
			final String maker, final String model, final MassMeasure equipmentMass,
			final EquipmentPackagingType packagingType, final LengthMeasure breadthOverall,
			final LengthMeasure lengthOverall, final LengthMeasure heightOverall,
			final MassMeasure massCapacity, final LengthMeasure maxLength, final LengthMeasure maxBreadth,
			final LengthMeasure maxHeight, final RatioMeasure maxCount,
			final SpeedMeasure typicalIdleSpeed, final SpeedMeasure typicalSpeed,
			final SpeedMeasure typicalClimbingSpeed, final LengthMeasure maxClimbingHeight, final
			LengthMeasure workingRange, final TimeMeasure meanTimeBetweenFailures, final TimeMeasure meanTimeToRepair,
			final CostRateMeasure depreciationRate, final CostRateMeasure operationCostRate) {

		return createTransportationEquipment(objectManager, Conveyor.class, conveyorType, shipyard, name, maker, model,
				equipmentMass, packagingType, breadthOverall, lengthOverall, heightOverall, null, false, false, false,
				false, massCapacity, maxLength, maxBreadth, maxHeight, maxCount, typicalIdleSpeed, typicalSpeed,
				workingRange, meanTimeBetweenFailures, meanTimeToRepair, depreciationRate, operationCostRate,
				ResourceCapabilityType.DRIVE);
	}

	// Creates a transporter through createTransportationEquipment, with fixed always false, and
	// then sets the transporter-specific mass, climbing and height values.
	public static
	Transporter createTransporter(final ObjectManager objectManager, TransportationEquipmentType transporterType,
	                                                   Shipyard shipyard, final String name,
	                                                   final String maker, final String model, final MassMeasure equipmentMass,
	                                                   final EquipmentPackagingType packagingType, final LengthMeasure breadthOverall,
	                                                   final LengthMeasure lengthOverall, final LengthMeasure heightOverall,
	                                                   final LengthMeasure lengthWithExtendedRamp, final Boolean bridgeAccessible,
	                                                   final Boolean drives, final Boolean hasWinch, final MassMeasure maxMass,
	                                                   final LengthMeasure maxLength, final LengthMeasure maxBreadth,
	                                                   final LengthMeasure maxHeight, final RatioMeasure maxCount,
	                                                   final SpeedMeasure typicalIdleSpeed, final
	                                                   SpeedMeasure typicalSpeed, final SpeedMeasure typicalClimbingSpeed,
	                                                   final LengthMeasure maxClimbingHeight, final LengthMeasure minHeight, final LengthMeasure workingRange,
	                                                   final TimeMeasure meanTimeBetweenFailures, final TimeMeasure meanTimeToRepair,
	                                                   final CostRateMeasure depreciationRate, final CostRateMeasure operationCostRate) {

		Collection<ResourceCapabilityType> capabilities = new ArrayList<>();
		// The capability is DRIVE when drives is true and MOVE otherwise, and LIFT is added when
		// hasWinch is true. For example, drives true and hasWinch true give [DRIVE, LIFT].
		capabilities.add(Optional.ofNullable(drives).orElse(false) ? ResourceCapabilityType.DRIVE : ResourceCapabilityType.MOVE);
		if (Optional.ofNullable(hasWinch).orElse(false)) capabilities.add(ResourceCapabilityType.LIFT);

		// hasWinch is passed as canLift, so lengthWithExtendedRamp is stored as the loading range
		// only when the transporter has a winch.
		final Transporter transporter = createTransportationEquipment(objectManager, Transporter.class, transporterType, shipyard, name, maker, model,
		                                                             equipmentMass, packagingType, breadthOverall, lengthOverall, heightOverall,
		                                                             lengthWithExtendedRamp, bridgeAccessible, false, drives, hasWinch, maxMass, maxLength, maxBreadth,
		                                                             maxHeight, maxCount, typicalIdleSpeed, typicalSpeed, workingRange, meanTimeBetweenFailures,
		                                                             meanTimeToRepair, depreciationRate, operationCostRate,
		                                                             capabilities.toArray(new ResourceCapabilityType[capabilities.size()]));
		// equipmentMass is stored both as the mass and as the empty mass. The climbing speed and
		// climbing height go into the hoisting speed and lifting height fields.
		transporter.setEmptyMass(equipmentMass);
		transporter.setAverageHoistingSpeed(typicalClimbingSpeed);
		transporter.setMaximumLiftingHeight(maxClimbingHeight);
		transporter.setMinHeight(minHeight);

		return transporter;
	}

	// Shared builder for every kind of transportation equipment. It creates the object under the
	// shipyard, sets its attributes, adds the optional dimension and capacity parts, and builds
	// the process model last.
	public static <T extends TransportationEquipment> T createTransportationEquipment(
			final ObjectManager objectManager, final
			Class<T> apiClass, TransportationEquipmentType transporterType, Shipyard shipyard,
			final String name, final String maker, final String model, final MassMeasure equipmentMass,
			final EquipmentPackagingType packagingType, final LengthMeasure breadthOverall,
			final LengthMeasure lengthOverall, final LengthMeasure heightOverall,
			final LengthMeasure loadingRange, final Boolean bridgeAccessible, final Boolean fixed,
			final Boolean drives, final Boolean canLift, final MassMeasure maxMass,
			final LengthMeasure maxLength, final LengthMeasure maxBreadth, final LengthMeasure maxHeight,
			final RatioMeasure maxCount, final SpeedMeasure typicalIdleSpeed,
			final SpeedMeasure typicalSpeed, final LengthMeasure workingRange,
			final TimeMeasure meanTimeBetweenFailures, final TimeMeasure meanTimeToRepair,
			final CostRateMeasure depreciationRate, final CostRateMeasure operationCostRate,
			final ResourceCapabilityType... capacityConstraints) {

		final T transportationEquipment = (T) objectManager
				.createChildInformationObject(apiClass, shipyard, name, true);

		transportationEquipment.setTypeX(transporterType);
		transportationEquipment.setMaker(maker);
		transportationEquipment.setModelName(model);
		transportationEquipment.setMass(equipmentMass);
		transportationEquipment.setPackaging(packagingType);
		// A bounding box is created only when all three overall measures are present. It spans
		// from the origin to (length, breadth, height), so 12, 4 and 6 give a far corner of (12,
		// 4, 6).
		if (lengthOverall != null && breadthOverall != null && heightOverall != null) {
			final BoundingBox dimensions = (BoundingBox) ObjectManager.createClusteredObject(BoundingBox.class,
					transportationEquipment, "bbox");
			transportationEquipment.setDimensions(BoundingBoxes.boundingBoxToErmBBox(
					new javax.media.j3d.BoundingBox(new Point3d(0, 0, 0),
							new Point3d(lengthOverall.doubleValue(), breadthOverall.doubleValue(), heightOverall.doubleValue())),
					dimensions));
		}
		transportationEquipment.setRoaming(bridgeAccessible);
		transportationEquipment.setRange(workingRange);
		transportationEquipment.setStationary(fixed);
		transportationEquipment.setSelfDriving(drives);
		transportationEquipment.setSelfLoading(canLift);
		// A null canLift counts as false, and in that case loadingRange is left unset.
		if (canLift != null && canLift) transportationEquipment.setLoadingRange(loadingRange);
		// A capacity object is created when any one of the maximum values is given. Any maximum
		// not given stays null on it.
		if (maxMass != null || maxLength != null || maxBreadth != null || maxHeight != null || maxCount != null) {
			final MaximumObject capacity = (MaximumObject) ObjectManager.createClusteredObject(MaximumObject.class,
					transportationEquipment, GroupItem.G(""));
			capacity.setLength(maxLength);
			capacity.setBreadth(maxBreadth);
			capacity.setHeight(maxHeight);
			capacity.setMass(maxMass);
			// maxCount is converted to a dimensionless int through Unit.ONE. A null maxCount stays
			// null.
			capacity.setCount(maxCount == null ? null : ((int) maxCount.intValue(Unit.ONE)));
			transportationEquipment.setCapacity(capacity);
		}
		transportationEquipment.setAverageIdleSpeed(typicalIdleSpeed);
		transportationEquipment.setAverageSpeed(typicalSpeed);
		transportationEquipment.setMeanTimeBetweenFailures(meanTimeBetweenFailures);
		transportationEquipment.setMeanTimeToRepair(meanTimeToRepair);
		transportationEquipment.setDepreciationRate(depreciationRate);
		transportationEquipment.setOperationCostRate(operationCostRate);

		// The process model is built only after all attributes are set, and the capability
		// constraints from the caller are passed through unchanged.
		transportationEquipment.setProcessStateModel(
				createProcessTemplate(objectManager, transportationEquipment, capacityConstraints));

		return transportationEquipment;
	}

	// Creates a location under the shipyard, with an origin point and, when a size is given, a
	// capacity, a bounding box, an area and a ground-plan polygon.
	public static <T extends Location> T createLocation(final ObjectManager objectManager,
			final Class<T> locationClass, final Shipyard shipyard, final String nameKey,
			final LengthMeasure originX, final LengthMeasure originY, final LengthMeasure width,
			final LengthMeasure breadth) {

		Location location = (Location) objectManager
				.createChildInformationObject(locationClass, shipyard, nameKey, true);

		final Point origin = (Point) ObjectManager.createClusteredObject(Point.class, location, org.bradetia.component.q.b.G(""));

		// originX and originY are always dereferenced, so both must be non-null. The origin sits
		// at z = 0.
		location.setOrigin(Points.point3dToErmPoint(new Point3d(originX.doubleValue(), originY.doubleValue(), 0.), origin));

		final Double wVal = width == null ? null : width.doubleValue();
		final Double bVal = breadth == null ? null : breadth.doubleValue();

		// For example, width 20 and breadth 10 give a flat bounding box from (0,0,0) to (20,10,0)
		// and an area of 200. The box is not shifted by the origin.
		if (wVal != null && bVal != null) {

			final BoundingBox dimensions = (BoundingBox) ObjectManager.createClusteredObject(BoundingBox.class, location, GroupItem.G(""));

			location.setDimensions(BoundingBoxes.boundingBoxToErmBBox(
					new javax.media.j3d.BoundingBox(new Point3d(0, 0, 0),
							new Point3d(wVal, bVal, 0)),
					dimensions));
			location.setArea(wVal * bVal);
		}

		// A capacity is created when either size is given. If only the width is given, the
		// capacity's breadth stays null.
		if (width != null || breadth != null) {

			final MaximumObject maximumObject = (MaximumObject) ObjectManager.createClusteredObject(MaximumObject.class, location, org.bradetia.component.q.b.G(""));
			maximumObject.setLength(width);
			maximumObject.setBreadth(breadth);
			location.setCapacity(maximumObject);
		}

		// For example, with origin (5,8) the 20 by 10 rectangle is built with an identity
		// transform and then translated by (5,8,0). Unlike the bounding box, the ground plan
		// carries the origin offset.
		if (width != null && breadth != null) {

			final Transform3D tx = new Transform3D();
			tx.setTranslation(new Vector3d(originX.doubleValue(), originY.doubleValue(), 0.));

			final Rectangle r = new Rectangle(width.doubleValue(), breadth.doubleValue(), new Transform3D());
			r.transform(tx);

			// The guard avoids building the debug string when debug logging is off.
			if (LOG.isDebugEnabled()) LOG.debug(GroupItem.G("") + nameKey + org.bradetia.component.q.b.G("") + r);

			final CurveGeometry groundPlan = (CurveGeometry) ObjectManager.createClusteredObject(CurveGeometry.class, location, "");
			groundPlan.setDefinition(Polygon.createContour((Contour) ObjectManager.createClusteredObject(Contour.class, groundPlan, GroupItem.G("")),
					r));

			location.setGroundPlan(groundPlan);
		}

		// The cast is unchecked. The object was created with locationClass, so it matches T.
		return (T) location;
	}

	// A thin wrapper that fixes the location class to Building.
	public static Building createBuilding(final ObjectManager objectManager, final Shipyard shipyard,
			final String nameKey, final LengthMeasure originX, final LengthMeasure originY,
			final LengthMeasure width, final LengthMeasure breadth) {

		return createLocation(objectManager, Building.class, shipyard, nameKey, originX, originY, width, breadth);
	}

	// A thin wrapper that fixes the location class to OpenSpace.
	public static OpenSpace createOpenSpace(final ObjectManager objectManager, final Shipyard shipyard,
			final String nameKey, final LengthMeasure originX, final LengthMeasure originY,
			final LengthMeasure width, final LengthMeasure breadth) {

		return createLocation(objectManager, OpenSpace.class, shipyard, nameKey, originX, originY, width, breadth);
	}

	// Creates a plain resource under the shipyard and stores the given capability collection
	// as-is, including null.
	public static Resource createResource(final ObjectManager objectManager, Shipyard shipyard, final String nameKey,
			final Collection<ResourceCapabilityType> capabilities) {

		final Resource resource = (Resource) objectManager.createChildInformationObject(Resource.class, shipyard,
				nameKey, true);
		resource.setCapability(capabilities);

		return resource;
	}

	// Creates the store as a located facility and then adds the store-specific capacity bounds.
	public static Store createStore(final ObjectManager objectManager, final Location location,
			final String name, final LengthMeasure length, final LengthMeasure breadth,
			final LengthMeasure height, final MassMeasure mass, final PressureMeasure specificLoad,
			final Integer count, final TimeMeasure meanTimeBetweenFailures, final TimeMeasure meanTimeToRepair,
			final CostRateMeasure depreciationRate, final CostRateMeasure operationCostRate) {

		final Store store = createLocatedFacility(objectManager, Store.class, location, name, length,
				breadth, meanTimeBetweenFailures, meanTimeToRepair, depreciationRate, operationCostRate);

		// createLocatedFacility has already created a capacity when length or breadth was given.
		// That object is reused so that all bounds sit on one object, and a new one is created
		// only when one of the store-specific bounds is given.
		MaximumObject maximumObject = store.getCapacity();
		if (maximumObject == null && (height != null || mass != null || specificLoad != null || count != null)) {
			maximumObject = (MaximumObject) ObjectManager.createClusteredObject(MaximumObject.class, store, org.bradetia.component.q.b.G(""));
			store.setCapacity(maximumObject);
		}
		// For example, length 30 and a mass give one capacity that holds the length from
		// createFacility and the mass set here. With no bounds at all, the store has no capacity.
		if (maximumObject != null) {
			maximumObject.setHeight(height);
			maximumObject.setMass(mass);
			maximumObject.setSpecificLoad(specificLoad);
			maximumObject.setCount(count);
		}

		return store;
	}

	// Creates the facility under the shipyard that owns the location, places it at that location,
	// makes the location an extra parent, and gives it one internal transportation network.
	public static <T extends Facility> T createLocatedFacility(final ObjectManager objectManager,
			final Class<T> apiClass,
			final Location location, final String nameKey, final LengthMeasure width,
			final LengthMeasure breadth, final TimeMeasure meanTimeBetweenFailures,
			final TimeMeasure meanTimeToRepair, final CostRateMeasure depreciationRate,
			final CostRateMeasure operationCostRate, final ResourceCapabilityType... capacityConstraints) {

		// The shipyard is not passed in. It is resolved from the location through LocationToolBox.
		final T t = createFacility(objectManager, apiClass,
				LocationToolBox.getInstance(LocationToolBox.class).getShipyard(location, null), nameKey,
				width, breadth, meanTimeBetweenFailures, meanTimeToRepair, depreciationRate, operationCostRate,
				capacityConstraints);
		// setLocatedAt must run before createInternalNetwork, because that method reads
		// getLocatedAt and throws IllegalStateException when it is null.
		t.setLocatedAt(location);
		InformationObjectToolBox.addParent(t, location);
		// The facility's internal networks are set to a one-element set that holds the new
		// network.
		Set<TransportationNetwork> nuInNetworks = Collections.singleton(createInternalNetwork(objectManager, t));
		t.setInternalNetworks(nuInNetworks);

		return t;
	}

	// Creates a located facility of the given equipment class and then sets the maker, model, mass
	// and packaging on it.
	public static <T extends Equipment> T createEquipment(final ObjectManager objectManager, final
	Class<T> equipmentClass,
	                                        final Location location, final String nameKey, final String maker,
	                                        final String model, final MassMeasure equipmentMass,
	                                        final EquipmentPackagingType packagingType, final LengthMeasure breadth,
	                                        final LengthMeasure height, final TimeMeasure meanTimeBetweenFailures,
	                                        final TimeMeasure meanTimeToRepair,
	                                        final CostRateMeasure depreciationRate,
	                                        final CostRateMeasure operationCostRate, final ResourceCapabilityType... capacityConstraints) {

		final Equipment nuEquipment = createLocatedFacility(objectManager, equipmentClass, location, nameKey,
				breadth, height, meanTimeBetweenFailures, meanTimeToRepair, depreciationRate, operationCostRate,
				capacityConstraints);
		nuEquipment.setMaker(maker);
		nuEquipment.setModelName(model);
		nuEquipment.setMass(equipmentMass);
		nuEquipment.setPackaging(packagingType);

		return (T) nuEquipment;
	}

	// The base step for every facility: it creates the object under the shipyard, adds a length
	// and breadth capacity when either is given, sets the reliability and cost values, and builds
	// the process model last.
	protected static <T extends Facility> T createFacility(final ObjectManager objectManager, final
	Class<T> apiClass, final Shipyard shipyard,
	                                      final String nameKey, final LengthMeasure width,
	                                      final LengthMeasure breadth, final TimeMeasure meanTimeBetweenFailures,
	                                      final TimeMeasure meanTimeToRepair, final CostRateMeasure depreciationRate,
	                                      final CostRateMeasure operationCostRate, final ResourceCapabilityType... capacityConstraints) {

		final Facility facility = (Facility) objectManager
				.createChildInformationObject(apiClass, shipyard, nameKey, true);

		if (width != null || breadth != null) {
			final MaximumObject maximumObject = (MaximumObject) ObjectManager.createClusteredObject(MaximumObject.class, facility, org.bradetia.component.q.b.G(""));
			maximumObject.setLength(width);
			maximumObject.setBreadth(breadth);
			facility.setCapacity(maximumObject);
		}
		facility.setMeanTimeBetweenFailures(meanTimeBetweenFailures);
		facility.setMeanTimeToRepair(meanTimeToRepair);
		facility.setDepreciationRate(depreciationRate);
		facility.setOperationCostRate(operationCostRate);
		// The process model is built after the other attributes, using the same capability
		// constraints.
		facility.setProcessStateModel(createProcessTemplate(objectManager, facility, capacityConstraints));

		return (T) facility;
	}

	// Builds a process state model with an inactive "OFF" state and one active state. The
	// capabilities allowed in the active state are optionally narrowed, and the model's default
	// active and inactive states are set from these two states.
	public static ProcessTemplate createProcessTemplate(final ObjectManager objectManager, final Facility facility,
			final ResourceCapabilityType... actionCapacityConstraints) {

		final ActivityDescriptionToolBox activityDescriptionToolBox = ToolBox
				.getInstance(ActivityDescriptionToolBox.class);

		final Set<ResourceCapabilityType> limitedActionSet;

		// With constraints, the capabilities supported for the facility's API class are kept only
		// where they appear in the constraints. For example, if the toolbox reports {LIFT, MOVE,
		// DRIVE} and the constraints are (LIFT), the set becomes {LIFT}. With null or empty
		// constraints, the active state gets null.
		if (actionCapacityConstraints != null && actionCapacityConstraints.length > 0) {
			limitedActionSet = activityDescriptionToolBox
					.getSupportedCapabilitiesForFacilityClass(facility.getAPIClass(), null);
			// retainAll narrows, in place, the set that the toolbox returned.
			limitedActionSet.retainAll(Arrays.asList(actionCapacityConstraints));
		} else {
			limitedActionSet = null;
		}

		// There are two state blocks: "OFF" with a null capability set, and the active block with
		// the narrowed set.
		final Map<String, Set<ResourceCapabilityType>> stateBlocks = new HashMap<>();
		stateBlocks.put("OFF", null);
		stateBlocks.put("", limitedActionSet);

		final ProcessTemplateToolBox processTemplateToolBox = ToolBox
				.getInstance(ProcessTemplateToolBox.class);

		final ProcessTemplate processTemplate = processTemplateToolBox
				.createProcessStateModel(facility, stateBlocks);

		// The defaults are looked up by the same keys used in stateBlocks, so a key must be
		// changed in both places together.
		processTemplate.setDefaultActiveState(processTemplateToolBox.getActivityForState(processTemplate,
				"", null));
		processTemplate.setDefaultInactiveState(processTemplateToolBox.getActivityForState(processTemplate,
				"OFF", null));

		return processTemplate;
	}

	// Appends one new activity to the process template. It sets the facility requirement, the
	// parameters and an optional resource limit on the activity, and writes the longer activity
	// list back to the template.
	public static ActivityTemplate addActivity(final ProcessTemplate processTemplate, final Facility facility, final String name,
	                                           final String label, final Integer count, final ActivityTemplate facilityActivity, final Resource resource, final Integer min,
	                                           final Integer typical, final Integer max, final TimeMeasure typicalDuration, final TimeMeasure maxDuration) {

		final List<ActivityTemplate> activities = processTemplate.getActivities();
		// The key suffix is the current activity count plus one. For example, two existing
		// activities give the suffix 3.
		int i = (activities == null) ? 0 : activities.size();
		i++;

		// The list is copied and set back only at the end, so the template's activity list is
		// untouched if a later step throws.
		final List<ActivityTemplate> nuActivities = (activities == null) ? new ArrayList<>() :
				new ArrayList<>(activities);

		ActivityTemplate activityTemplate = (ActivityTemplate) ObjectManager.createClusteredChildObject(ActivityTemplate.class, processTemplate,
				org.bradetia.component.q.b.G("") + i);
		// When a facility is given, the activity requires exactly that facility, with min, typical
		// and max all equal to 1.
		if (facility != null) {
			activityTemplate.setFacility(facility);
			final FacilityRequirement facilityRequirement = (FacilityRequirement) ObjectManager.createClusteredObject(FacilityRequirement.class,
					activityTemplate, GroupItem.G(""));
			facilityRequirement.setFacility(facility);
			facilityRequirement.setMin(1);
			facilityRequirement.setTypical(1);
			facilityRequirement.setMax(1);
			activityTemplate.setFacilityRequirements(Collections.singleton(facilityRequirement));
		}
		activityTemplate.setFacilityActivity(facilityActivity);
		final ParameterSet param = (ParameterSet) ObjectManager.createClusteredObject(ParameterSet.class, activityTemplate, org.bradetia.component.q.b.G(""));
		// Name, label and count go into the parameter set. Each is replaced by a fallback when
		// null, or when empty in the case of the strings.
		final Map<String, Object> values = new HashMap<>();
		values.put("".substring(
				1),
				StringHelper.isNullOrEmpty(name) ? GroupItem.G("") : name);
		values.put("".substring(
				1),
				(StringHelper.isNullOrEmpty(label) ? org.bradetia.component.q.b.G("") : label));
		values.put("".substring(1),
				(count == null ? GroupItem.G("") : count));
		ParameterSetToolBox.setParameters(param, values);
		activityTemplate.setParameters(param);

		// The bounds are validated by addResourceLimit, which throws IllegalArgumentException on
		// invalid values.
		if (resource != null)
			addResourceLimit(activityTemplate, org.bradetia.component.q.b.G(""), resource, min, typical, max);

		// Durations are not supported. This exception comes after the activity's clustered parts
		// were created but before the activity is added to the template's list.
		if (typicalDuration != null || maxDuration != null) {
			throw new UnsupportedOperationException(GroupItem.G(""));
		}

		nuActivities.add(activityTemplate);
		processTemplate.setActivities(nuActivities);

		return activityTemplate;
	}

	// Validates the bounds, then creates a resource requirement owned by the activity and appends
	// it to the activity's resource limits.
	public static ResourceRequirement addResourceLimit(final ActivityTemplate activityTemplate, final String labelKey, final Resource resource, final Integer min, final Integer typical,
			final Integer max) {

		// Any bound that is given must be at least 1, and the given bounds must keep min ≤ typical
		// ≤ max, while null bounds skip their checks. For example, min 2 and typical 1 are
		// rejected, but min 2 and max 5 with no typical are accepted.
		if (min != null && min < 1)
			throw new IllegalArgumentException(GroupItem.G(""));
		if (typical != null) {
			if (typical < 1)
				throw new IllegalArgumentException(org.bradetia.component.q.b.G(""));
			if (min != null && typical < min)
				throw new IllegalArgumentException(GroupItem.G(""));
		}
		if (max != null) {
			if (max < 1)
				throw new IllegalArgumentException(org.bradetia.component.q.b.G(""));
			if (min != null && max < min)
				throw new IllegalArgumentException(GroupItem.G(""));
			if (typical != null && max < typical)
				throw new IllegalArgumentException(org.bradetia.component.q.b.G(""));
		}

		// The requirement is created only after every check has passed.
		ResourceRequirement resourceLimit = (ResourceRequirement) ObjectManager.createClusteredObject(ResourceRequirement.class, activityTemplate,
				labelKey);
		resourceLimit.setResource(resource);
		resourceLimit.setMin(min);
		resourceLimit.setTypical(typical);
		resourceLimit.setMax(max);

		// The limits are copied, appended to and set back, so the list the activity returned is
		// not modified in place.
		final List<ResourceRequirement> activityResourceLimits = activityTemplate.getResourceLimits();
		final List<ResourceRequirement> resourceLimits = (activityResourceLimits == null)
				? new ArrayList<>()
				: new ArrayList<>(activityResourceLimits);
		resourceLimits.add(resourceLimit);
		activityTemplate.setResourceLimits(resourceLimits);

		return resourceLimit;
	}

	// Attaches a resource requirement directly to a facility. The resource must be non-null and at
	// least one bound must be given. Each given bound must be at least 1, but unlike
	// addResourceLimit the bounds are not checked against each other, so min 5 with max 2 is
	// accepted.
	public static ResourceRequirement addResourceRequirement(final Facility facility, final String labelKey, final Resource resource, final Integer min, final Integer typical,
			final Integer max) {

		if (resource == null)
			throw new IllegalArgumentException(GroupItem.G(""));

		if (min == null && typical == null && max == null) {
			throw new IllegalArgumentException(org.bradetia.component.q.b.G(""));
		} else {
			if (min != null && min < 1)
				throw new IllegalArgumentException(GroupItem.G(""));
			if (typical != null && typical < 1)
				throw new IllegalArgumentException(org.bradetia.component.q.b.G(""));
			if (max != null && max < 1)
				throw new IllegalArgumentException(GroupItem.G(""));
		}

		ResourceRequirement resourceRequirement = (ResourceRequirement) ObjectManager.createClusteredObject(ResourceRequirement.class, facility,
				labelKey);
		resourceRequirement.setResource(resource);
		resourceRequirement.setMin(min);
		resourceRequirement.setTypical(typical);
		resourceRequirement.setMax(max);

		// Requirements are kept in a HashSet, so a requirement equal to one already present is not
		// added twice.
		final Set<ResourceRequirement> requirements = facility.getResourceRequirements();
		final Set<ResourceRequirement> nuRequirements = (requirements == null) ? new HashSet<>() :
				new HashSet<>(requirements);
		nuRequirements.add(resourceRequirement);
		facility.setResourceRequirements(nuRequirements);

		return resourceRequirement;
	}

	// Delegates to the full overload with igigSuitable set to false.
	public static TransportationNode createTransportationNode(final TransportationNetwork transportationNetwork,
			final String nameKey, final TransportationNodeType transportationNodeType, final Point3d location,
			final LengthMeasure maxWidth, final LengthMeasure maxBreadth, final
			MassMeasure maximumMassToLift) {

		return createTransportationNode(transportationNetwork, nameKey, transportationNodeType, location, false,
				maxWidth, maxBreadth, maximumMassToLift);
	}

	// Creates a node as a clustered child of the network, with its type, port flag, location point
	// and optional capacity.
	public static TransportationNode createTransportationNode(final TransportationNetwork transportationNetwork,
			final String nameKey, final TransportationNodeType transportationNodeType, final Point3d location,
			final boolean igigSuitable, final LengthMeasure maxWidth, final LengthMeasure maxBreadth, final
			MassMeasure
			maximumMassToLift) {

		final TransportationNode transportationNode = (TransportationNode) ObjectManager
				.createClusteredChildObject(TransportationNode.class, transportationNetwork, nameKey);
		transportationNode.setTypeX(transportationNodeType);
		transportationNode.setIsPort(igigSuitable);

		final Point nuLoc = (Point) ObjectManager.createClusteredObject(Point.class, transportationNode, GroupItem.G(""));
		Points.point3dToErmPoint(location, nuLoc);
		transportationNode.setLocation(nuLoc);

		// A capacity is created when any of the three limits is given.
		if (maxWidth != null || maxBreadth != null || maximumMassToLift != null) {
			final MaximumObject maximumObject = (MaximumObject) ObjectManager.createClusteredObject(MaximumObject.class, transportationNode, org.bradetia.component.q.b.G(""));
			maximumObject.setBreadth(maxWidth);
			maximumObject.setHeight(maxBreadth);
			maximumObject.setMass(maximumMassToLift);
			transportationNode.setCapacity(maximumObject);
		}

		return transportationNode;
	}

	// Creates a segment joining two distinct nodes of the same network. Its length is computed
	// from the node locations, and an optional capacity is added.
	public static TransportationSegment createTransportationSegment(final TransportationNode transportationNode1,
			final TransportationNode transportationNode2, final String nameKey,
			final List<POID<? extends Equipment>> usableEquipmentKeys, final LengthMeasure maxLength,
			final LengthMeasure maxBreadth, final MassMeasure maxMass, final PressureMeasure capacityLimitMass) {

		// Rejects the call when both arguments are the same object, or when the first node's POID
		// after maskVKey equals the second node's POID.
		if (transportationNode1 == transportationNode2
				|| transportationNode1.getPOID().maskVKey().equals(transportationNode2.getPOID()))
			throw new IllegalArgumentException(org.bradetia.component.q.b.G(""));

		// The segment belongs to the first node's network. The second node must also have a
		// network, and that network's POID after maskVKey must equal the first network's POID.
		final TransportationNetwork transportationNetwork = transportationNode1.getNetwork();
		if (transportationNetwork == null)
			throw new IllegalArgumentException(GroupItem.G(""));
		if (transportationNode2.getNetwork() == null)
			throw new IllegalArgumentException(org.bradetia.component.q.b.G(""));
		else if (!transportationNode2.getNetwork().getPOID().maskVKey().equals(transportationNetwork.getPOID())) {
			throw new IllegalArgumentException(GroupItem.G(""));
		}

		final TransportationSegment transportationSegment = (TransportationSegment) ObjectManager.createClusteredChildObject(
				TransportationSegment.class, transportationNetwork, nameKey);
		transportationSegment.setNode1(transportationNode1);
		transportationSegment.setNode2(transportationNode2);
		Point node1Location = transportationNode1.getLocation();
		Point node2Location = transportationNode2.getLocation();
		// The length is the straight-line distance between the two node points. For example,
		// (0,0,0) and (3,4,0) give 5. If either node has no location, no length is set.
		if (node1Location != null && node2Location != null)
			transportationSegment
					.setLength(Points.ermPointToPoint3d(node1Location).distance(Points.ermPointToPoint3d(node2Location)));
		transportationSegment.setApplicableEquipment(usableEquipmentKeys);

		// A capacity is created when any of the four limits is given.
		if (maxLength != null || maxBreadth != null || maxMass != null || capacityLimitMass != null) {
			final MaximumObject maximumObject = (MaximumObject) ObjectManager.createClusteredObject(MaximumObject.class, transportationSegment, org.bradetia.component.q.b.G(""));
			maximumObject.setBreadth(maxLength);
			maximumObject.setHeight(maxBreadth);
			maximumObject.setMass(maxMass);
			maximumObject.setSpecificLoad(capacityLimitMass);
			transportationSegment.setCapacity(maximumObject);
		}

		return transportationSegment;
	}

	// Creates a network under the shipyard with its type and assigned equipment. The equipment is
	// passed as an Arrays.asList view of the varargs array.
	public static TransportationNetwork createTransportationNetwork(final ObjectManager objectManager,
			Shipyard shipyard, final String nameKey, final TransportationNetworkType networkType,
			final TransportationEquipment... assignedEquipment) {

		final TransportationNetwork transportationNetwork = (TransportationNetwork) objectManager
				.createChildInformationObject(TransportationNetwork.class, shipyard, nameKey, true);
		transportationNetwork.setTypeX(networkType);
		transportationNetwork.setAssignedEquipment(Arrays.asList(assignedEquipment));

		return transportationNetwork;
	}

	// Creates the facility's internal network: a clustered child of the facility with type
	// INTERNAL and one node placed at the center point of the facility's location.
	public static TransportationNetwork createInternalNetwork(final ObjectManager objectManager, final Facility
			onFacility) {

		final Location location = onFacility.getLocatedAt();
		// The facility must already be located. createLocatedFacility meets this by calling
		// setLocatedAt first.
		if (location == null)
			throw new IllegalStateException(org.bradetia.component.q.b.G(""));
		final Point3d center = LocationToolBox.getCenterPoint(location);

		final TransportationNetwork internalNetwork = (TransportationNetwork) ObjectManager.createClusteredChildObject(TransportationNetwork.class,
				onFacility, GroupItem.G(""));
		internalNetwork.setTypeX(TransportationNetworkType.INTERNAL);

		final TransportationNode internalNode = (TransportationNode) ObjectManager.createClusteredChildObject(TransportationNode.class,
				internalNetwork, org.bradetia.component.q.b.G(""));

		final Point nuCenter = (Point) ObjectManager.createClusteredObject(Point.class, internalNode, GroupItem.G(""));
		internalNode.setLocation(Points.point3dToErmPoint(center, nuCenter));

		return internalNetwork;
	}

	// Creates a weekly shift definition. weekdayClassActiveTimeDuration is read as triples of
	// (days collection, start time, duration), and each triple becomes one ACTIVE time block.
	public static ShiftDefinition createShiftDefinition(final ObjectManager objectManager, final Shipyard shipyard,
			final String nameKey, final Object... weekdayClassActiveTimeDuration) {

		final ShiftDefinition shiftDefinition = (ShiftDefinition) objectManager
				.createChildInformationObject(ShiftDefinition.class, shipyard, nameKey, true);

		final Period period = (Period) ObjectManager.createClusteredObject(Period.class, shiftDefinition, GroupItem.G(""));
		period.setPeriodType(PeriodType.WEEK);
		shiftDefinition.setPeriod(period);

		ShiftTimeBlock shiftTimeBlock = null;
		final Collection<ShiftTimeBlock> shiftTimeBlocks = new ArrayList<>();

		for (int i = 0; i < weekdayClassActiveTimeDuration.length; i++) {

			// For example, six arguments (days1, start1, dur1, days2, start2, dur2) give two
			// blocks with key suffixes 0 and 1. A length that is not a multiple of 3 leaves the
			// last block without a start or a duration, and an argument of the wrong type throws
			// ClassCastException.
			if (i % 3 == 0) {
				// The suffix i / 3 is the block number within the triples.
				final String key = org.bradetia.component.q.b.G("") + i / 3;
				shiftTimeBlock = (ShiftTimeBlock) ObjectManager.createClusteredObject(ShiftTimeBlock.class, shiftDefinition, key);
				shiftTimeBlocks.add(shiftTimeBlock);
				shiftTimeBlock.setTypeX(ShiftTimeBlockType.ACTIVE);
				shiftTimeBlock.setDays((Collection) weekdayClassActiveTimeDuration[i]);
			} else if (i % 3 == 1) {
				shiftTimeBlock.setStart((TimeMeasure) weekdayClassActiveTimeDuration[i]);
			} else if (i % 3 == 2) {
				shiftTimeBlock.setDuration((TimeMeasure) weekdayClassActiveTimeDuration[i]);
			}
		}

		// All blocks are set at once after the loop.
		shiftDefinition.setTimeBlocks(shiftTimeBlocks);

		return shiftDefinition;
	}

	// Shipyards are the roots of the model, so this call uses createInformationObject rather than
	// creating a child of another object.
	public static Shipyard createShipyard(final ObjectManager objectManager, final String shipyardName) {

		final Shipyard shipyard = (Shipyard) objectManager.createInformationObject(Shipyard.class, shipyardName);

		return shipyard;
	}

}
