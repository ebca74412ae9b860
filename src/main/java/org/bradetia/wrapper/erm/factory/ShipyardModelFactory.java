package org.bradetia.wrapper.erm.factory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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
import org.bradetia.binding.erm.InformationObject;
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

/**
 * convenience methods for creating ERM model entities for a shipyard.<br/>
 * Please note: methods here are low level methods for creating ERM objects. They are not regarded 
 * as the ultimate definition of how these objects have to be arranged in an ERMC (model root).
 *
 */
public class ShipyardModelFactory {
    
    private static final Logger log = Logger.getLogger(ShipyardModelFactory.class);
    
	/**
	 * Only static factory methods; the class is never instantiated.
	 */
	private ShipyardModelFactory() { }

	/**
	 * create/attach a shipyard object to a container
	 * 
	 * @param om om to add object to
	 * @param name name of shipyard
	 * @return reference to the shipyard object
	 */
	public static Shipyard createShipyard(ObjectManager om, String name) {
		Shipyard shipyard = om.createInformationObject(Shipyard.class, name);
		return shipyard;
	}

    /**
     * create/attach a building object to a container and position it/give i dimensions.
     * Further parameter may have to be assigned by the calling method
     * 
     * @param om om to add object to
     * @param name name of location
     * @param xOrigin x (long axis) coordinate of origin
     * @param yOrigin y (short axis) coordinate of origin
     * @param length length of location
     * @param width width of location
     * @return reference to the location object
     */
    public static Building createBuilding(ObjectManager om, Shipyard shipyard, String name, LengthMeasure xOrigin, LengthMeasure yOrigin, LengthMeasure length, LengthMeasure width) {
        return createLocation(om, Building.class, shipyard, name, xOrigin, yOrigin, length, width);
    }

    /**
     * create/attach a open space object to a container and position it/give i dimensions.
     * Further parameter may have to be assigned by the calling method.
     * 
     * @param om om to add object to
     * @param name name of location
     * @param xOrigin x (long axis) coordinate of origin
     * @param yOrigin y (short axis) coordinate of origin
     * @param length length of location
     * @param width width of location
     * @return reference to the location object
     */
    public static OpenSpace createOpenSpace(ObjectManager om, Shipyard shipyard, String name, LengthMeasure xOrigin, LengthMeasure yOrigin, LengthMeasure length, LengthMeasure width) {
        return createLocation(om, OpenSpace.class, shipyard, name, xOrigin, yOrigin, length, width);
    }

    /**
     * create/attach a location object of the given type to a container and position it/give it dimensions.
     * Further parameter may have to be assigned by the calling method
     * 
     * @param om om to add object to
     * @param name name of location
     * @param xOrigin x (long axis) coordinate of origin
     * @param yOrigin y (short axis) coordinate of origin
     * @param length length of location
     * @param width width of location
     * @return reference to the location object
     */
    public static <T extends Location> T createLocation(ObjectManager om, Class<T> type, Shipyard shipyard, String name, LengthMeasure xOrigin, LengthMeasure yOrigin, LengthMeasure length, LengthMeasure width) {
        T location = om.createChildInformationObject(type, shipyard, name, true);
        location.setOrigin(Points.point3dToErmPoint(new Point3d(xOrigin.doubleValue(), yOrigin.doubleValue(), 0.0d), 
                ObjectManager.createClusteredObject(Point.class, location, "centerPt")));
        
        // A null length or width skips the bounding box, area and ground plan, but either one
        // alone still yields a capacity. xOrigin and yOrigin must not be null, as doubleValue is
        // called on them above.
        Double lengthInM = length == null ? null : length.doubleValue();
        Double widthInM = width == null ? null : width.doubleValue();
        
        if(lengthInM != null && widthInM != null) {
            BoundingBox bBox = ObjectManager.createClusteredObject(BoundingBox.class, location, "bbox");
            // The bounding box spans from (0,0,0) to (length,width,0), without the origin offset.
            javax.media.j3d.BoundingBox dockBBox = new javax.media.j3d.BoundingBox(
                    new Point3d(), 
                    new Point3d(lengthInM.doubleValue(), widthInM.doubleValue(), 0.0));
            location.setDimensions(BoundingBoxes.boundingBoxToErmBBox(dockBBox, bBox));
            // Area is the product of the two values, e.g. 20 by 10 gives 200.
            location.setArea(lengthInM * widthInM);
        }
        
        if(length != null || width != null) {
            MaximumObject capacity = ObjectManager.createClusteredObject(MaximumObject.class, location, "capacity");
            capacity.setLength(length);
            capacity.setBreadth(width);
            location.setCapacity(capacity);
        }
            
        
        if(length != null && width != null) {
            // Unlike the bounding box, the ground plan includes the origin. The rectangle is built
            // with an identity transform and then translated by (xOrigin, yOrigin, 0).
            Transform3D t = new Transform3D();
            t.setTranslation(new Vector3d(xOrigin.doubleValue(),yOrigin.doubleValue(), 0.0));
            Polygon p = new Rectangle(length.doubleValue(), width.doubleValue(), new Transform3D());
            p.transform(t);
            // The guard avoids building the debug string when debug logging is off.
            if(log.isDebugEnabled()) {
                log.debug("location " + name + " ground plan: "  + p);
            }
            CurveGeometry groundPlanCurve = ObjectManager.createClusteredObject(CurveGeometry.class, location, "groundPlan");
            Contour groundPlanContour = Polygon.createContour(
                    ObjectManager.createClusteredObject(Contour.class, groundPlanCurve, ".contour"), 
                    p);
            groundPlanCurve.setDefinition(groundPlanContour);
            location.setGroundPlan(groundPlanCurve);
        }
        return location;
    }
    


    /**
     * create/attach a resource object to a parent
     * 
     * @param om om to add object to
     * @param resourceName name of resource
     * @param capabilities set of capabilities
     * @return reference to the resource object
     */
    public static Resource createResource(ObjectManager om, Shipyard shipyard, String resourceName, Collection<ResourceCapabilityType> capabilities) {
        Resource r = om.createChildInformationObject(Resource.class, shipyard, resourceName, true);
        r.setCapability(capabilities);
        return r;
    }  

    /**
     * create/attach a resource pool object to a parent
     * 
     * @param om om to add object to
     * @param poolName name of resource pool
     * @param resourcesAndAvailabilities alternating pairs of Resource and a numeric value for the availability of the resource
     * @return reference to the resource pool object
     */
    public static ResourcePool createResourcePool(ObjectManager om, Shipyard shipyard, String poolName, Object ... resourcesAndAvailabilities) {
        ResourcePool rp = (ResourcePool) om.createChildInformationObject(ResourcePool.class, shipyard, poolName, true);
        Collection<ResourceAvailability> resourceAvailabilities = new ArrayList<>();
        ResourceAvailability resourceAvailability = null;
        // Arguments are read as pairs: even indexes must be a Resource and odd indexes a Number,
        // otherwise a ClassCastException is thrown. Pair k is named "resAvail" + k, e.g. indexes 4
        // and 5 form "resAvail2". A trailing Resource without a number gets no availability value,
        // and no arguments give an empty resource collection.
        for (int i = 0; i < resourcesAndAvailabilities.length; i++) {
            Object object = resourcesAndAvailabilities[i];
            if(i % 2 == 0) {
                resourceAvailability = (ResourceAvailability)ObjectManager.createClusteredObject(ResourceAvailability.class, rp, "resAvail" + i/2);
                Period period = (Period) ObjectManager.createClusteredObject(Period.class, resourceAvailability, "period");
                // Each availability is counted per process duration.
                period.setPeriodType(PeriodType.PROCESS_DURATION);
                resourceAvailability.setPeriodUnit(period);
                Resource resource = (Resource)object;
                resourceAvailability.setResource(resource);
                resourceAvailabilities.add(resourceAvailability);
            } else if (i % 2 == 1) {
                // each ResourceAvailability gets a single availability value
                resourceAvailability.setAvailabilities(Collections.singleton(((Number)object).doubleValue()));
            }
        }
        rp.setResources(resourceAvailabilities);
        return rp;
    }
    
    /**
     * create a shift definition with a weekly period and attach it to a container
     * @param om om to create in
     * @param shipyard shipyard to attach shift definition to
     * @param name name of shift definition
     * @param timeBlockData TimeBlock parameters grouped as three<br/>
     *   Collection: days the time block applies to<br/>
     *   TimeMeasure: start of shift<br/>
     *   TimeMeasure: duration of shift
     */
    public static ShiftDefinition createShiftDefinition(ObjectManager om, Shipyard shipyard, String name, Object ... timeBlockData) {
        ShiftDefinition sd = (ShiftDefinition) om.createChildInformationObject(ShiftDefinition.class, shipyard, name, true);
        Period period = (Period)ObjectManager.createClusteredObject(Period.class, sd, "period");
        // The shift pattern repeats weekly.
        period.setPeriodType(PeriodType.WEEK);
        sd.setPeriod(period);
        
        Collection<ShiftTimeBlock> timeblocks = new ArrayList<>();
        ShiftTimeBlock timeblock = null;
        // Data is read as triples. Index 3k is the days collection and creates "timeblock" + k,
        // 3k+1 is the start and 3k+2 the duration, e.g. six arguments make timeblock0 and
        // timeblock1. An incomplete last triple leaves start or duration unset, and wrong argument
        // types throw ClassCastException.
        for (int i = 0; i < timeBlockData.length; i++) {
            if(i%3 == 0) {
                timeblock = (ShiftTimeBlock)ObjectManager.createClusteredObject(ShiftTimeBlock.class, sd, "timeblock" + i/3);
                timeblocks.add(timeblock);
                // Every block created here is ACTIVE.
                timeblock.setTypeX(ShiftTimeBlockType.ACTIVE);
                @SuppressWarnings({"unchecked", "rawtypes"})
                Collection days = (Collection)timeBlockData[i];
                timeblock.setDays(days);
            } else if(i%3 == 1) {
                timeblock.setStart((TimeMeasure)timeBlockData[i]);
            } else if(i%3 == 2) {
                timeblock.setDuration((TimeMeasure)timeBlockData[i]);
            }
        }
        sd.setTimeBlocks(timeblocks);
        return sd;
    }
    
    /**
     * attach a resource requirement for the given resource to the given facility.
     * 
     * @param facility facility to attach the requirement to
     * @param name name of the requirement
     * @param resource resource required
     * @param min minimum amount, if needed
     * @param typical typical amount
     * @param max max amount if needed
     * @return the requirement object attached
     * @throws IllegalArgumentException if resource is null; if min, typical and max are all null; if one of min, typical or max is less than 1 if it is not null
     */
    public static ResourceRequirement createResourceRequirementFor(Facility facility, String name, Resource resource, Integer min, Integer typical, Integer max) {
        // Each given count must be at least 1, and at least one count must be given. The counts
        // are not checked against each other here, unlike in the ActivityTemplate variant.
        if(resource == null) throw new IllegalArgumentException("no resource type specified for resource requirement");
        if(min == null && typical == null && max == null) throw new IllegalArgumentException("no resource count specified for resource requirement");
        if(min != null && min < 1) throw new IllegalArgumentException("non-positive minimum resource count specified for resource requirement");
        if(typical != null && typical < 1) throw new IllegalArgumentException("non-positive typical resource count specified for resource requirement");
        if(max != null && max < 1) throw new IllegalArgumentException("non-positive maximum resource count specified for resource requirement");
        ResourceRequirement resourceRequirement = ObjectManager.createClusteredObject(ResourceRequirement.class, facility, name);
        resourceRequirement.setResource(resource);
        resourceRequirement.setMin(min);
        resourceRequirement.setTypical(typical);
        resourceRequirement.setMax(max);
        
        // The current set is copied before adding, so the set returned by the getter is not
        // changed in place, and the new set is passed back through the setter. Because it is a
        // HashSet, an equal requirement already present is not added twice.
        Set<ResourceRequirement> resourceRequirements = facility.getResourceRequirements();
        resourceRequirements = resourceRequirements == null ? new HashSet<>() : new HashSet<>(resourceRequirements);
        resourceRequirements.add(resourceRequirement);
        facility.setResourceRequirements(resourceRequirements);
        return resourceRequirement;
    }

    
    /**
     * add a requirement for the given resource to the activity available
     * 
     * @param activityTemplate activity template to add requirement to
     * @param name name of the requirement
     * @param resource resource required
     * @param min minimum amount, if needed
     * @param typical typical amount
     * @param max max amount if needed
     * @return the requirement object attached
     * @throws IllegalArgumentException if one of min, typical or max is less than 1 if it is not null; if typical is less than min;
     *         if max is less than min or typical
     */
    public static ResourceRequirement createResourceRequirementFor(ActivityTemplate activityTemplate, String name, Resource resource, Integer min, Integer typical, Integer max) {
        // Counts must be at least 1 when given and must be ordered min <= typical <= max for those
        // present, e.g. min 2 with typical 1 throws. Unlike the Facility variant, a null resource
        // or all-null counts are accepted.
        if(min != null && min < 1) throw new IllegalArgumentException("non-positive minimum resource count specified for resource requirement");
        if(typical != null) {
            if(typical < 1) throw new IllegalArgumentException("non-positive typical resource count specified for resource requirement");
            if(min != null && typical < min) throw new IllegalArgumentException("typical resource count is less than minimum count specified for resource requirement");
        }
        if(max != null) {
            if(max < 1) throw new IllegalArgumentException("non-positive maximum resource count specified for resource requirement");
            if(min != null && min > max) throw new IllegalArgumentException("maximum resource count is less than minimum count specified for resource requirement");
            if(typical != null && typical > max) throw new IllegalArgumentException("maximum resource count is less than typical count specified for resource requirement");
        }
        ResourceRequirement resourceRequirement = ObjectManager.createClusteredObject(ResourceRequirement.class, activityTemplate, name);
        resourceRequirement.setResource(resource);
        resourceRequirement.setMin(min);
        resourceRequirement.setTypical(typical);
        resourceRequirement.setMax(max);
        
        // The list is copied before appending, so the getter's list is not changed in place; the
        // new requirement goes last.
        List<ResourceRequirement> resourceLimits = activityTemplate.getResourceLimits();
        resourceLimits = resourceLimits == null ? new ArrayList<>() : new ArrayList<>(resourceLimits);
        resourceLimits.add(resourceRequirement);
        activityTemplate.setResourceLimits(resourceLimits);
        return resourceRequirement;
    }

    /**
     * create/attach a facility object to a location by specifying the various characteristics for mtbf, mttr, deprec and op rates. 
     * For those, please refer to the ERM documentation and the invidual getters and setters.
     * 
     * @param om om to create this facility in
     * @param type type of facility to create
     * @param location location to create facility at. This parameter is needed complete the model properly by creating and assigning a relevant transportation network
     * @param name name of facility
     * @param maxLength max length in case of structure-like facilities like a dock
     * @param maxWidth max width in case of structure-like facilities like a dock
     * @param mtbf mean time between failures
     * @param mttr mean time to repair
     * @param deprecRate rate of depreciation
     * @param opRate rate of operation costs when active
     * @param supportedCapabilities - the capabilities the facility should support, i.e.
     *                                the capabilities the actual facility instance is
     *                                required to provide
     * @return reference to the facility object
     */
    public static <T extends Facility> T createFacility(ObjectManager om, Class<T> type, Location location,
            String name, LengthMeasure maxLength,
            LengthMeasure maxWidth, TimeMeasure mtbf,
            TimeMeasure mttr, CostRateMeasure deprecRate,
            CostRateMeasure opRate, ResourceCapabilityType... supportedCapabilities) {
        // The facility is created as a child of the shipyard that owns the location. It is then
        // linked to the location both by setLocatedAt and as an extra parent.
        Shipyard shipyard = LocationToolBox.getInstance(LocationToolBox.class).
            getShipyard(location, null);
        T facility = createFacility(om, type, shipyard, name, maxLength, maxWidth, 
            mtbf, mttr, deprecRate, opRate, supportedCapabilities);
        facility.setLocatedAt(location);
        InformationObjectToolBox.addParent(facility, location);
        
		// This must come after setLocatedAt, because createInternalTransportNetFor throws
		// IllegalStateException for a facility without a location. The facility ends up with
		// exactly this one internal network.
		TransportationNetwork itn = createInternalTransportNetFor(om, facility);
		facility.setInternalNetworks(Collections.singleton(itn));
        
        return facility;
    }

    /**
     * internal method: create/attach a facility object to a shipyard by specifying the various characteristics for mtbf, mttr, deprec and op rates. 
     * For those, please refer to the ERM documentation and the invidual getters and setters.<br/>
     * Please note: this method only creates the child for the shipyard and does not set the location related properties. The client code
     * has to take care of this.
     * 
     * @param om om to create this facility in
     * @param type type of facility to create
     * @param shipyard shipyard facility belongs to
     * @param name name of facility
     * @param maxLength max length in case of structure-like facilities like a dock
     * @param maxWidth max width in case of structure-like facilities like a dock
     * @param mtbf mean time between failures
     * @param mttr mean time to repair
     * @param deprecRate rate of depreciation
     * @param opRate rate of operation costs when active
     * @param supportedCapabilities - the capabilities the facility should support, i.e.
     *                                the capabilities the actual facility instance is
     *                                required to provide
     * @return reference to the facility object
     */
    protected static <T extends Facility> T createFacility(ObjectManager om, Class<T> type, Shipyard shipyard,
            String name, LengthMeasure maxLength,
            LengthMeasure maxWidth, TimeMeasure mtbf,
            TimeMeasure mttr, CostRateMeasure deprecRate,
            CostRateMeasure opRate, ResourceCapabilityType... supportedCapabilities) {
        T facility = om.createChildInformationObject(type,
                shipyard, name, true);
        // A capacity object exists only when at least one dimension is given.
        if(maxLength != null || maxWidth != null) {
            MaximumObject capacity = ObjectManager.createClusteredObject(
                    MaximumObject.class, facility, "capacity");
            capacity.setLength(maxLength);
            capacity.setBreadth(maxWidth);
            facility.setCapacity(capacity);
        }
        facility.setMeanTimeBetweenFailures(mtbf);
        facility.setMeanTimeToRepair(mttr);
        
        facility.setDepreciationRate(deprecRate);
        facility.setOperationCostRate(opRate);
        // The state model depends on the facility's class and the requested capabilities; see
        // createProcessStateModel.
        ProcessTemplate processStateModel = createProcessStateModel(om, 
            facility, supportedCapabilities);
        facility.setProcessStateModel(processStateModel);
        
        return facility;
    }

    /**
     * create/attach a workplace. Please see {@link #createFacility(ObjectManager, Class, Location, String, LengthMeasure, LengthMeasure, TimeMeasure, TimeMeasure, CostRateMeasure, CostRateMeasure, ResourceCapabilityType...)} for details
     * on some of the common parameters.
     * 
     * @param om om to create/add to
     * @param location location to create workplace at
     * @param name name of workplace
     * @param primaryCapability primary capability of workplace
     * @param additionalCapabilities any capabilities the facility should support besides those inherent in 
     *                               primary capability
     * @param maxLength max length in case of structure-like facilities like a dock
     * @param maxWidth max width in case of structure-like facilities like a dock
     * @param mtbf mean time between failures
     * @param mttr mean time to repair
     * @param deprecRate rate of depreciation
     * @param opRate rate of operation costs when active
     * @return reference to the workplace object
     */
    public static Workplace createWorkplace(ObjectManager om, Location location, String name,
                ResourceCapabilityType primaryCapability, Collection<ResourceCapabilityType> additionalCapabilities,
                LengthMeasure maxLength, LengthMeasure maxWidth, TimeMeasure mtbf, TimeMeasure mttr,
                CostRateMeasure deprecRate, CostRateMeasure opRate)
    {
        // The array holds the primary capability first, then the additional ones in iteration
        // order. A primary plus two additional capabilities gives length 3; with both null it is
        // empty, so the ON state gets no capability restriction.
        int noOfRCs = primaryCapability == null ? 0 : 1;
        noOfRCs += additionalCapabilities == null ? 0 : additionalCapabilities.size();
        ResourceCapabilityType[] allCapabilities = new ResourceCapabilityType[noOfRCs];
        int i = 0;
        if(primaryCapability != null) {
            allCapabilities[i] = primaryCapability;
            i++;
        }
        if(additionalCapabilities != null) {
            for (ResourceCapabilityType resourceCapabilityType : additionalCapabilities) {
                allCapabilities[i] = resourceCapabilityType;
                i++;
            }
        }
        Workplace workplace = createFacility(om, Workplace.class, location, name, maxLength, maxWidth, 
            mtbf, mttr, deprecRate, opRate, allCapabilities);
        // The type is the primary capability, so it is null when no primary capability is given.
        workplace.setTypeX(primaryCapability);
        workplace.setAdditionalCapabilities(additionalCapabilities);
        workplace.getProcessStateModel();
        return workplace;
    }
    
    /**
     * create/attach a store object to a location by specifying the various characteristics for mtbf, mttr, deprec and op rates. 
     * For those, please refer to the ERM documentation and the invidual getters and setters. Apart from that, please see 
     * {@link #createFacility(ObjectManager, Class, Location, String, LengthMeasure, LengthMeasure, TimeMeasure, TimeMeasure, CostRateMeasure, CostRateMeasure, ResourceCapabilityType...)}
     * for further parameter description of the common parameters. 
     * 
     * @param maxHeight maximum height
     * @param maxMass maximum mass on area defined by capacity.length and capacity.breadth
     * @param maxSpecificLoad the maximum specific load
     * @param maxUnits maximum count in case of nets, rods etc
     * @return reference to the store object
     */
    public static Store createStore(ObjectManager om, Location location, String name,
            LengthMeasure maxLength, LengthMeasure maxWidth, LengthMeasure maxHeight, MassMeasure maxMass, PressureMeasure maxSpecificLoad, Integer maxUnits,
            TimeMeasure mtbf,
            TimeMeasure mttr, CostRateMeasure deprecRate,
            CostRateMeasure opRate) {
        Store store = createFacility(om, Store.class, location,
                name, maxLength, maxWidth, mtbf, mttr, deprecRate, opRate);
        MaximumObject capacity = store.getCapacity();
        // createFacility only makes a capacity when maxLength or maxWidth is given; otherwise one
        // is created here if any of the other limits is set.
        if(capacity == null && (maxHeight != null || maxMass != null || maxSpecificLoad != null || maxUnits != null)) {
            capacity = (MaximumObject) ObjectManager.createClusteredObject(MaximumObject.class, store, "capacity");
            store.setCapacity(capacity);
        }
        // On an existing capacity all four values are written, null ones included.
        if(capacity != null) {
            capacity.setHeight(maxHeight);
            capacity.setMass(maxMass);
            capacity.setSpecificLoad(maxSpecificLoad);
            capacity.setCount(maxUnits);
        }
        return store;
    }

    /**
     * create/attach a equipment object to a location by specifying the various characteristics for mtbf, mttr, deprec and op rates. 
     * For those, please refer to the ERM documentation and the invidual getters and setters. Apart from that, please see 
     * {@link #createFacility(ObjectManager, Class, Location, String, LengthMeasure, LengthMeasure, TimeMeasure, TimeMeasure, CostRateMeasure, CostRateMeasure, ResourceCapabilityType...)}
     * for further parameter description of the common parameters.
     * 
     * @param maker company / person at which equipment was produced
     * @param modelName the model name of the equipment
     * @param mass mass of the equipment
     * @param packaging packaging type of equipment
     * 
     * @return reference to the equipment object
     */
    public static <T extends Equipment> T createEquipment(ObjectManager om, Class<T> type, Location location,
            String name, String maker, String modelName, 
            MassMeasure mass, EquipmentPackagingType packaging, 
            LengthMeasure maxLength, LengthMeasure maxWidth, TimeMeasure mtbf,
            TimeMeasure mttr, CostRateMeasure deprecRate,
            CostRateMeasure opRate, ResourceCapabilityType... supportedCapabilities) {
        T equipment = (T) createFacility(om, type, location,
                name, maxLength, maxWidth, mtbf, mttr, deprecRate, opRate, supportedCapabilities);
        equipment.setMaker(maker);
        equipment.setModelName(modelName);
        equipment.setMass(mass);
        equipment.setPackaging(packaging);
        return equipment;
    }

    /**
     * create/attach a work center object to a location. Apart from that, please see 
     * {@link #createFacility(ObjectManager, Class, Location, String, LengthMeasure, LengthMeasure, TimeMeasure, TimeMeasure, CostRateMeasure, CostRateMeasure, ResourceCapabilityType...)}
     * for further parameter description of the common parameters.
     * See {@link #createProcessDescriptionWithSingleStep(WorkCenter, Facility, String, String, ActivityTemplate, Resource, Integer, Integer, Integer, TimeMeasure, TimeMeasure)}
     * for creating a process description with a process step.
     * 
     * @param maxMass maximum mass on area defined by capacity.length and capacity.breadth
     * @param maxUnits maximum count in case of nets, rods etc
     * 
     * @return reference to the work center object
     */
    public static WorkCenter createWorkCenter(ObjectManager om, Location location,
            String name, WorkCenterType wcType, WorkCenterOperationMode opMode, MassMeasure maxMass, Integer maxUnits,
            Collection<? extends Facility> facilities, Collection<Buffer> internalBuffers,
            org.bradetia.binding.erm.Process processDescription) {
        // Null dimensions mean the base method creates no capacity, so the work center gets one
        // only for a mass or unit limit. No capabilities are passed, so the ON state is
        // unrestricted.
        WorkCenter workCenter = createFacility(om, WorkCenter.class, location,
                name, null, null, null, null, null, null);
        workCenter.setWorkCenterType(wcType);
        workCenter.setOperationMode(opMode);
        if(maxMass != null || maxUnits != null) {
            MaximumObject capacity = ObjectManager.createClusteredObject(MaximumObject.class, workCenter, "capacity");
            capacity.setMass(maxMass);
            capacity.setCount(maxUnits);
            workCenter.setCapacity(capacity);
        }
        workCenter.setFacilities(facilities);
        workCenter.setInternalBuffers(internalBuffers);
        workCenter.setProcessDescription(processDescription);
        return workCenter;
    }

    
    /**
     * create/attach a transportation equipment to a shipyard. Apart from that, please see 
     * {@link #createEquipment(ObjectManager, Class, Location, String, String, String, MassMeasure, EquipmentPackagingType, LengthMeasure, LengthMeasure, TimeMeasure, TimeMeasure, CostRateMeasure, CostRateMeasure, ResourceCapabilityType...)}
     * for further parameter description of the common parameters.
     * <br/>
     * Please note that the erm structure like maximumObject is used for creating 
     * an initial assumption regarding the model and should possibly be re-structured to adapt to
     * the actual requirements
     * 
     * @param length length of transportation equipment itself
     * @param breadth breadth of transportation equipment itself
     * @param height height of transportation equipment itself
     * @param loadingRange lateral range of a self-loader or lateral range of hoist (crane) from centre line in any position (best case for cranes); only set if selfLoading is true
     * @param maxLoad max mass that can be transported
     * @param maxLength max length capacity if used as transporter
     * @param maxBreadth max breadth capacity if used as transporter
     * @param maxHeight max height capacity if used as transporter
     * @param maxUnits max count capacity if used as transporter
     * @param idleSpeed idle speed of TE
     * @param speed average speed of TE when transporting
     * @param mtbf mean time between failures
     * @param mttr mean time to repair
     * @param deprecRate rate of depreciation
     * @param opRate rate of operation costs when active
     * 
     * @return reference to the transportation equipment object
     */
    public static <T extends TransportationEquipment> T createTransportationEquipment(ObjectManager om, 
            Class<T> type, TransportationEquipmentType typeX, Shipyard shipyard,
            String name, String maker, String modelName, 
            MassMeasure mass, EquipmentPackagingType packaging, LengthMeasure length, LengthMeasure breadth, LengthMeasure height,  
            LengthMeasure loadingRange, 
            Boolean roaming, Boolean stationary, Boolean selfDriving, Boolean selfLoading,
            MassMeasure maxLoad, LengthMeasure maxLength,
            LengthMeasure maxBreadth, LengthMeasure maxHeight, RatioMeasure maxUnits, SpeedMeasure idleSpeed, SpeedMeasure speed,
            LengthMeasure range, TimeMeasure mtbf, TimeMeasure mttr, CostRateMeasure deprecRate, CostRateMeasure opRate, ResourceCapabilityType ... supportedCapabilities) {
        // Transportation equipment is a child of the shipyard only. It gets no location and no
        // internal network here, unlike facilities created through a location.
        T tEquipment = om.createChildInformationObject(type, shipyard, name, true);
        tEquipment.setTypeX(typeX);
        tEquipment.setMaker(maker);
        tEquipment.setModelName(modelName);
        tEquipment.setMass(mass);
        tEquipment.setPackaging(packaging);
        if(length != null && breadth != null && height != null) {
            BoundingBox bBox = ObjectManager.createClusteredObject(BoundingBox.class, tEquipment, "bbox");
            tEquipment.setDimensions(BoundingBoxes.boundingBoxToErmBBox(new javax.media.j3d.BoundingBox(
                    new Point3d(), new Point3d(length.doubleValue(), breadth.doubleValue(), height.doubleValue())), bBox));
        }
        tEquipment.setRoaming(roaming);
        tEquipment.setRange(range);
        tEquipment.setStationary(stationary);
        tEquipment.setSelfDriving(selfDriving);
        tEquipment.setSelfLoading(selfLoading);
        // The loading range is stored only when selfLoading is TRUE; null counts as false.
        if(selfLoading != null && selfLoading)
            tEquipment.setLoadingRange(loadingRange);
        if(maxLoad != null || maxLength != null || maxBreadth != null || maxHeight != null || maxUnits != null) {
            MaximumObject capacity = ObjectManager.createClusteredObject(MaximumObject.class, tEquipment, "capacity");
            capacity.setLength(maxLength);
            capacity.setBreadth(maxBreadth);
            capacity.setHeight(maxHeight);
            capacity.setMass(maxLoad);
            // The dimensionless maxUnits is stored as an int count taken in Unit.ONE.
            capacity.setCount(maxUnits == null ? null : (int)maxUnits.intValue(Unit.ONE));
            tEquipment.setCapacity(capacity);
        }
        tEquipment.setAverageIdleSpeed(idleSpeed);
        tEquipment.setAverageSpeed(speed);
        tEquipment.setMeanTimeBetweenFailures(mtbf);
        tEquipment.setMeanTimeToRepair(mttr);
        tEquipment.setDepreciationRate(deprecRate);
        tEquipment.setOperationCostRate(opRate);
        ProcessTemplate processStateModel = createProcessStateModel(om, 
            tEquipment, supportedCapabilities);
        tEquipment.setProcessStateModel(processStateModel);
        
        return tEquipment;
    }

    /**
     * create/attach a transporter to a shipyard. Apart from that, please see 
     * {@link #createEquipment(ObjectManager, Class, Location, String, String, String, MassMeasure, EquipmentPackagingType, LengthMeasure, LengthMeasure, TimeMeasure, TimeMeasure, CostRateMeasure, CostRateMeasure, ResourceCapabilityType...)}
     * for further parameter description of the common parameters.
     * <br/>
     * Please note that the erm structure like maximumObject is used for creating 
     * an initial assumption regarding the model and should possibly be re-structured to adapt to
     * the actual requirements
     * 
     * @param loadingRange lateral range of a self-loader or lateral range of hoist (crane) from centre line in any position (best case for cranes) 
     * @param selfDriving if true, the capability is drive; otherwise move
     * @param maxLoad max mass that can be transported
     * @param maxLength max length capacity if used as transporter
     * @param maxBreadth max breadth capacity if used as transporter
     * @param maxHeight max height capacity if used as transporter
     * @param maxUnits max count capacity if used as transporter
     * @param idleSpeed idle speed of TE
     * @param speed average speed of TE when transporting
     * @param hoistingSpeed average speed of hoisting of TE
     * @param maxLiftingHeight maximum height of lifting
     * @param minHeight min height of lifted object
     * @param mtbf mean time between failures
     * @param mttr mean time to repair
     * @param deprecRate rate of depreciation
     * @param opRate rate of operation costs when active
     * 
     * @return reference to the transporter object
     */
    public static Transporter createTransporter(ObjectManager om, TransportationEquipmentType type, Shipyard shipyard,
            String name, String maker, String modelName, 
            MassMeasure mass, EquipmentPackagingType packaging, LengthMeasure length, LengthMeasure breadth, LengthMeasure height,  
            LengthMeasure loadingRange, 
            Boolean roaming, Boolean selfDriving, Boolean selfLoading,
            MassMeasure maxLoad, LengthMeasure maxLength,
            LengthMeasure maxBreadth, LengthMeasure maxHeight, RatioMeasure maxUnits, SpeedMeasure idleSpeed, SpeedMeasure speed,
            SpeedMeasure hoistingSpeed, LengthMeasure maxLiftingHeight, LengthMeasure minHeight,
            LengthMeasure range, TimeMeasure mtbf, TimeMeasure mttr, CostRateMeasure deprecRate, CostRateMeasure opRate) {
        List<ResourceCapabilityType> supportedCapabilities = new ArrayList<>();
        // A null selfDriving counts as false and gives MOVE. LIFT is added only when selfLoading
        // is TRUE.
        supportedCapabilities.add(Optional.ofNullable(selfDriving).orElse(false) ? ResourceCapabilityType.DRIVE : ResourceCapabilityType.MOVE);
        if(Optional.ofNullable(selfLoading).orElse(false))
            supportedCapabilities.add(ResourceCapabilityType.LIFT);
        
        // Transporters are always created as non-stationary.
        Transporter transporter = createTransportationEquipment(om, Transporter.class, 
                type, shipyard, name, maker, modelName, mass, packaging, length, breadth, height, loadingRange, 
                roaming, false, selfDriving, selfLoading, 
                maxLoad, maxLength, maxBreadth, maxHeight, maxUnits, idleSpeed, speed, range, mtbf, mttr, deprecRate, opRate, 
                supportedCapabilities.toArray(new ResourceCapabilityType[supportedCapabilities.size()]));
        // The empty mass is the same value as the equipment mass.
        transporter.setEmptyMass(mass);
        transporter.setAverageHoistingSpeed(hoistingSpeed);
        transporter.setMaximumLiftingHeight(maxLiftingHeight);
        transporter.setMinHeight(minHeight);
        return transporter;
    }
    

    /**
     * create/attach a crane to a shipyard. Apart from that, please see 
     * {@link #createEquipment(ObjectManager, Class, Location, String, String, String, MassMeasure, EquipmentPackagingType, LengthMeasure, LengthMeasure, TimeMeasure, TimeMeasure, CostRateMeasure, CostRateMeasure, ResourceCapabilityType...)}
     * for further parameter description of the common parameters.
     * <br/>
     * Please note that the erm structure like maximumObject is used for creating 
     * an initial assumption regarding the model and should possibly be re-structured to adapt to
     * the actual requirements
     * 
     * @param loadingRange lateral range of a self-loader or lateral range of hoist (crane) from centre line in any position (best case for cranes) 
     * @param loadingRange2 in case of a gantry crane the other lateral range from centre line in any position (best case for cranes)  
     * @param selfDriving if true, the capability is drive; otherwise move (only for non-stationary cranes)
     * @param maxLoad max mass that can be transported
     * @param maxLength max length capacity if used as transporter
     * @param maxBreadth max breadth capacity if used as transporter
     * @param maxHeight max height capacity if used as transporter
     * @param maxUnits max count capacity if used as transporter
     * @param idleSpeed idle speed of TE
     * @param speed average speed of TE when transporting
     * @param hoistingSpeed average speed of hoisting of TE
     * @param maxLiftingHeight maximum height of lifting
     * @param mtbf mean time between failures
     * @param mttr mean time to repair
     * @param deprecRate rate of depreciation
     * @param opRate rate of operation costs when active
     * 
     * @return reference to the crane object
     */
    public static Crane createCrane(ObjectManager om, TransportationEquipmentType type, Shipyard shipyard,
            String name, String maker, String modelName, 
            MassMeasure mass, EquipmentPackagingType packaging, LengthMeasure length, LengthMeasure breadth, LengthMeasure height,  
            LengthMeasure loadingRange, LengthMeasure loadingRange2, 
            Boolean roaming, Boolean stationary, Boolean selfDriving,
            MassMeasure maxLoad, LengthMeasure maxLength,
            LengthMeasure maxBreadth, LengthMeasure maxHeight, RatioMeasure maxUnits, SpeedMeasure idleSpeed, SpeedMeasure speed,
            SpeedMeasure hoistingSpeed, LengthMeasure maxLiftingHeight,
            LengthMeasure range, TimeMeasure mtbf, TimeMeasure mttr, CostRateMeasure deprecRate, CostRateMeasure opRate) {
        List<ResourceCapabilityType> supportedCapabilities = new ArrayList<>();
        // Cranes always get LIFT. A movement capability is added unless stationary is TRUE, and a
        // null stationary counts as movable.
        supportedCapabilities.add(ResourceCapabilityType.LIFT);
        if(!Optional.ofNullable(stationary).orElse(false))
            supportedCapabilities.add(Optional.ofNullable(selfDriving).orElse(false) ? ResourceCapabilityType.DRIVE : ResourceCapabilityType.MOVE);

        // selfLoading is passed as true, so the loading range is always stored for cranes.
        Crane crane = createTransportationEquipment(om, Crane.class, type, shipyard, name, maker, modelName, mass, packaging, length, breadth, 
                height, loadingRange, roaming, stationary, selfDriving, true, maxLoad, maxLength, maxBreadth, maxHeight, 
                maxUnits, idleSpeed, speed, range, mtbf, mttr, deprecRate, opRate, 
                supportedCapabilities.toArray(new ResourceCapabilityType[supportedCapabilities.size()]));
        crane.setAverageHoistingSpeed(hoistingSpeed);
        crane.setMaximumLiftingHeight(maxLiftingHeight);
        // The second loading range is kept only for gantry cranes and is dropped for any other
        // type.
        if(type == TransportationEquipmentType.GANTRY_CRANE)
            crane.setLoadingRange2(loadingRange2);
        return crane;
    }



    /**
     * create/attach a conveyer to a shipyard. Apart from that, please see 
     * {@link #createEquipment(ObjectManager, Class, Location, String, String, String, MassMeasure, EquipmentPackagingType, LengthMeasure, LengthMeasure, TimeMeasure, TimeMeasure, CostRateMeasure, CostRateMeasure, ResourceCapabilityType...)}
     * for further parameter description of the common parameters.
     * <br/>
     * Please note that the erm structure like maximumObject is used for creating 
     * an initial assumption regarding the model and should possibly be re-structured to adapt to
     * the actual requirements
     * 
     * @param maxLoad max mass that can be transported
     * @param maxLength max length capacity if used as transporter
     * @param maxBreadth max breadth capacity if used as transporter
     * @param maxHeight max height capacity if used as transporter
     * @param maxUnits max count capacity if used as transporter
     * @param idleSpeed idle speed of TE
     * @param speed average speed of TE when transporting
     * @param hoistingSpeed average speed of hoisting of TE
     * @param maxLiftingHeight maximum height of lifting
     * @param mtbf mean time between failures
     * @param mttr mean time to repair
     * @param deprecRate rate of depreciation
     * @param opRate rate of operation costs when active
     * 
     * @return reference to the conveyor object
     */
    public static Conveyor createConveyor(ObjectManager om, TransportationEquipmentType type, Shipyard shipyard,
            String name, String maker, String modelName, MassMeasure mass, EquipmentPackagingType packaging,
            LengthMeasure length, LengthMeasure breadth, LengthMeasure height,
            MassMeasure maxLoad, LengthMeasure maxLength, LengthMeasure maxBreadth, LengthMeasure maxHeight, RatioMeasure maxUnits, 
            SpeedMeasure idleSpeed, SpeedMeasure speed, SpeedMeasure hoistingSpeed, LengthMeasure maxLiftingHeight,
            LengthMeasure range, TimeMeasure mtbf, TimeMeasure mttr, CostRateMeasure deprecRate, CostRateMeasure opRate) {
        // Conveyors get every flag false, no loading range and only the DRIVE capability.
        Conveyor conveyor = createTransportationEquipment(om, Conveyor.class, 
                type, shipyard, name, maker, modelName, mass, packaging, length, breadth, height, null, 
                false, false, false, false, 
                maxLoad, maxLength, maxBreadth, maxHeight, maxUnits, idleSpeed, speed, range, mtbf, mttr, deprecRate, opRate, ResourceCapabilityType.DRIVE);
        return conveyor;
    }
    
    /**
     * create/attach a process description to a workcenter with a process with a single step for a single amount of a single resource.<br/>
     * Please see also {@link #createProcessStep(ProcessTemplate, Facility, String, String, Integer, ActivityTemplate, Resource, Integer, Integer, Integer, TimeMeasure, TimeMeasure)}
     * 
     * @param workCenter workcenter to add process description to
     * @param facility facility required by the step, if any
     * @param pkgName package name
     * @param pkgGroup package group
     * @param state state to check
     * @param resource resource to check
     * @param min minimum amount resource
     * @param typical typical amount of resource
     * @param max ax amount of resource
     * @param duration duration if available
     * @param workContent work content of activity
     * 
     * @return reference to the process description
     */
    public static ProcessTemplate createProcessDescriptionWithSingleStep(WorkCenter workCenter, Facility facility, String pkgName,
            String pkgGroup, ActivityTemplate state, Resource resource, Integer min, Integer typical, Integer max, TimeMeasure duration, TimeMeasure workContent) {
        ProcessTemplate processDescription = ObjectManager.createClusteredObject(ProcessTemplate.class, workCenter, "processDef");
        // The single step always gets sequence number 1.
        createProcessStep(processDescription, facility, pkgName, pkgGroup, 1, state, resource, min, typical, max, duration, workContent);
        // The new process description replaces whatever the work center had before.
        workCenter.setProcessDescription(processDescription);
        return processDescription;
    }

    /**
     * create/attach a process description step to a process description, assuming the specified amount of the specified resource.<br/>
     * Please see also {@link #createProcessDescriptionWithSingleStep(WorkCenter, Facility, String, String, ActivityTemplate, Resource, Integer, Integer, Integer, TimeMeasure, TimeMeasure)}
     * 
     * @param processDescription the process description to add the step to
     * @param facility facility required by the step, if any
     * @param pkgName package name
     * @param pkgGroup package group
     * @param seqNo sequence number, if null, "1" is used
     * @param state state to check
     * @param resource resource to check
     * @param min minimum amount resource
     * @param typical typical amount of resource
     * @param max ax amount of resource
     * @param duration duration; not supported yet, must be null
     * @param workContent work content of activity; not supported yet, must be null
     * 
     * @return reference to the process step
     */
    public static ActivityTemplate createProcessStep(ProcessTemplate processDescription, 
            Facility facility, 
            String pkgName, String pkgGroup, Integer seqNo, 
            ActivityTemplate state, Resource resource, 
            Integer min, Integer typical, Integer max, TimeMeasure duration, 
            TimeMeasure workContent) {
        List<ActivityTemplate> activities = processDescription.getActivities();
        int stepCount = activities == null ? 0 : activities.size();
        stepCount++;
        activities = activities == null ? new ArrayList<>() : new ArrayList<>(activities);
        // The step name follows the current count, e.g. with two existing activities the new step
        // is "Step3". The list is copied before the step is appended at the end.
        ActivityTemplate newProcessStep = ObjectManager.createClusteredChildObject(ActivityTemplate.class, processDescription, "Step" + stepCount);
        if(facility != null) {
            newProcessStep.setFacility(facility);
            // The step needs exactly one unit of the facility, since min, typical and max are all
            // 1.
            FacilityRequirement fReq = ObjectManager.createClusteredObject(FacilityRequirement.class, newProcessStep, "fReq");
            fReq.setFacility(facility);
            fReq.setMin(1);
            fReq.setTypical(1);
            fReq.setMax(1);
            newProcessStep.setFacilityRequirements(Collections.singleton(fReq));
        }
        newProcessStep.setFacilityActivity(state);
        ParameterSet parameterSet = ObjectManager.createClusteredObject(ParameterSet.class, newProcessStep, "pSet");
        Map<String, Object> parameters = new HashMap<>();
        // A null or empty package name or group falls back to "PKG-1" or "PGRP-1". A missing
        // sequence number is stored as the string "1", while a given one is stored as an Integer.
        parameters.put("#packageName".substring(1), StringHelper.isNullOrEmpty(pkgName) ?  "PKG-1" : pkgName);
        parameters.put("#packageGroup".substring(1), StringHelper.isNullOrEmpty(pkgGroup) ? "PGRP-1" : pkgGroup);
        parameters.put("#sequenceNumber".substring(1), seqNo == null ? "1" : seqNo);
        ParameterSetToolBox.setParameters(parameterSet, parameters);
        newProcessStep.setParameters(parameterSet);
        
        // Resource counts are validated by the ActivityTemplate variant, which throws on counts
        // below 1 or out of order.
        if(resource != null)
            createResourceRequirementFor(newProcessStep, "resReq", resource, min, typical, max);
        // When this throws, the step and its resource requirement have already been created under
        // the process description. The step is not added to its activity list.
        if(duration != null || workContent != null)
            throw new UnsupportedOperationException("not yet implemented: duration/workContent for process steps in a process description");

        activities.add(newProcessStep);
        processDescription.setActivities(activities);
        return newProcessStep;
    }
    
    /**
     * create a process state model with the default states allowed for the facility type.
     * Please note: a good practice here would be to configure and pass good defaults for the supportedCapabilities parameter. This would prevent
     * a client from having to separately compute a suitable initial state model.
     *  
     * @param facility parent facility
     * @param supportedCapabilities - resource capability types a ON-type state has to fulfill in order to be supported
     */
    public static ProcessTemplate createProcessStateModel(ObjectManager om, Facility facility, ResourceCapabilityType ... supportedCapabilities) {
        ActivityDescriptionToolBox adtb = (ActivityDescriptionToolBox)ToolBox.getInstance(ActivityDescriptionToolBox.class);
        
        // restrict the capabilities supported by the facility class to the requested ones
        Set<ResourceCapabilityType> supportedByType = null;
        // With no requested capabilities, the ON state gets a null capability set. Otherwise it
        // gets the capabilities supported by the facility's class that were also requested, e.g. a
        // class supporting LIFT and MOVE with a request for LIFT and DRIVE gives LIFT only.
        if(supportedCapabilities != null && supportedCapabilities.length > 0) {
            supportedByType = adtb.
                getSupportedCapabilitiesForFacilityClass(facility.getAPIClass(), null);
            supportedByType.retainAll(Arrays.asList(supportedCapabilities));
        }
        Map<String, Collection<ResourceCapabilityType>> states = new HashMap<>();
        // "OFF" and "ON" are the keys used below to look up the default inactive and active
        // states, so the names must match.
        states.put("OFF", null);
        states.put("ON", supportedByType);
        ProcessTemplateToolBox pttb = 
            (ProcessTemplateToolBox)ToolBox.getInstance(ProcessTemplateToolBox.class);
        ProcessTemplate processStateModel = pttb.createProcessStateModel(facility, states);
        processStateModel.setDefaultActiveState(pttb.getActivityForState(processStateModel, "ON", null));
        processStateModel.setDefaultInactiveState(pttb.getActivityForState(processStateModel, "OFF", null));
        return processStateModel;
    }
    


    /**
     * creates the internal transport network of a facility with a single node at the center point of
     * the facility's location.
     * 
     * @throws IllegalStateException if the facility has no location
     */
    public static TransportationNetwork createInternalTransportNetFor(ObjectManager om, Facility facility) {
        Location location = facility.getLocatedAt();
        // The node is placed at the location's center point, so a location is required.
        if(location == null)
            throw new IllegalStateException("facility has no location information");
        Point3d centerPoint = LocationToolBox.getCenterPoint(location);
        
        TransportationNetwork itn = 
            ObjectManager.createClusteredChildObject(TransportationNetwork.class, facility, "ITN");
        itn.setTypeX(TransportationNetworkType.INTERNAL);

        // create the single node for the sake of having at least one node existing for the client
        TransportationNode itnNode1 = ObjectManager.createClusteredChildObject(
                TransportationNode.class, itn, "node1");
        itnNode1.setLocation(Points.point3dToErmPoint(centerPoint, 
                ObjectManager.createClusteredObject(Point.class, itnNode1, "centerPt")));
        return itn;
    }

    /**
     * create/attach a network to a shipyard.
     */
    public static TransportationNetwork createTransportationNetwork(ObjectManager om, Shipyard shipyard,
            String name, TransportationNetworkType type, TransportationEquipment ... assignedEquipments) {
        TransportationNetwork tNetwork = om.createChildInformationObject(TransportationNetwork.class, shipyard, name, true);
        tNetwork.setTypeX(type);
        // Arrays.asList gives a fixed-size list backed by the varargs array; passing no equipment
        // gives an empty list.
        tNetwork.setAssignedEquipment(Arrays.asList(assignedEquipments));
        return tNetwork;
    }

    /**
     * create/attach a node to a network. Defaults port to false.
     * <br/>
     * Please note that the erm structure like maximumObject is used for creating 
     * an initial assumption regarding the model and should possibly be re-structured to adapt to
     * the actual requirements
     */
    public static TransportationNode createTransportationNode(TransportationNetwork tNetwork,
            String name, TransportationNodeType type, Point3d location, LengthMeasure width, LengthMeasure height, MassMeasure weight) {
        // Nodes created through this overload are never ports.
        return createTransportationNode(tNetwork, name, type, location, false, width, height, weight);
    }
    
    /**
     * create/attach a node to a network.
     * <br/>
     * Please note that the erm structure like maximumObject is used for creating 
     * an initial assumption regarding the model and should possibly be re-structured to adapt to
     * the actual requirements
     */
    public static TransportationNode createTransportationNode(TransportationNetwork tNetwork,
            String name, TransportationNodeType type, Point3d location, boolean isPort, LengthMeasure width, LengthMeasure height, MassMeasure weight) {
        TransportationNode tNode = ObjectManager.createClusteredChildObject(TransportationNode.class, tNetwork, name);
        tNode.setTypeX(type);
        tNode.setIsPort(isPort);
        org.bradetia.binding.erm.Point ermPoint =  
                ObjectManager.createClusteredObject(Point.class, tNode, "location");
        Points.point3dToErmPoint(location, ermPoint);
        tNode.setLocation(ermPoint);
        // Node capacity is created only when a limit is given, and it carries no length.
        if(width != null || height != null || weight != null) {
            MaximumObject capacity = 
                ObjectManager.createClusteredObject(MaximumObject.class, tNode, "capacity");
            capacity.setBreadth(width);
            capacity.setHeight(height);
            capacity.setMass(weight);
            tNode.setCapacity(capacity);
        }
        return tNode;
    }


    /**
     * create/attach a segment to a network
     * <br/>
     * Please note that the erm structure like maximumObject is used for creating 
     * an initial assumption regarding the model and should possibly be re-structured to adapt to
     * the actual requirements
     */
    public static TransportationSegment createTransportationSegment(
            TransportationNode node1, TransportationNode node2, String name,
            List<POID<? extends Equipment>> applicableEquipments, LengthMeasure width, LengthMeasure height,
            MassMeasure weight, PressureMeasure specificLoad) {
        // A segment needs two distinct nodes. They count as the same when they are the same
        // reference, or when node1's POID with its version key masked equals node2's POID. node1
        // must not be null, because it is dereferenced here.
        if(node1 == node2 || node1.getPOID().maskVKey().equals(node2.getPOID()))
            throw new IllegalArgumentException("cannot create a segment between identical nodes");
        TransportationNetwork tNetwork = node1.getNetwork();
        if(tNetwork == null)
            throw new IllegalArgumentException("node 1 has no network assigned");
        if(node2.getNetwork() == null)
            throw new IllegalArgumentException("node 2 has no network assigned");
        // Both nodes must belong to one network. The networks are compared by POID, with node2's
        // network POID version-masked, and the segment is always created under node1's network.
        if(!node2.getNetwork().getPOID().maskVKey().equals(tNetwork.getPOID()))
            throw new IllegalArgumentException("specified nodes belong to different networks");

        TransportationSegment tSegment = 
            ObjectManager.createClusteredChildObject(
                TransportationSegment.class, tNetwork, name);
        tSegment.setNode1(node1);
        tSegment.setNode2(node2);
        
        org.bradetia.binding.erm.Point location1 = node1.getLocation();
        org.bradetia.binding.erm.Point location2 = node2.getLocation();
        // Length is the straight-line 3D distance between the two node locations, e.g. (0,0,0) to
        // (3,4,0) gives 5.0. It stays unset when either node has no location.
        if(location1 != null && location2 != null) {
            Point3d p1 = Points.ermPointToPoint3d(location1);
            Point3d p2 = Points.ermPointToPoint3d(location2);
            double length = p1.distance(p2);
            tSegment.setLength(Double.valueOf(length));
        }
        tSegment.setApplicableEquipment(applicableEquipments);
        // Capacity is created only when at least one limit is given. Segment capacities carry no
        // length limit.
        if(width != null || height != null || weight != null || specificLoad != null) {
            MaximumObject capacity = 
                ObjectManager.createClusteredObject(MaximumObject.class, tSegment, "capacity");
            capacity.setBreadth(width);
            capacity.setHeight(height);
            capacity.setMass(weight);
            capacity.setSpecificLoad(specificLoad);
            tSegment.setCapacity(capacity);
        }
        return tSegment;
    }
    

    /**
     * create/attach a part type definition to a shipyard.
     *  
     * @param orgOM om object in which the part type def is created.
     * @param shipyard shipyard to add part type def to
     * @param name name of new part type def, can later be assigned to other objects 
     * @param preferredFacilitiesAndStores facilities to be preferably applied to produe a part of the specified type
     * 
     * @return the resulting PartTypeDefinition
     */
    public static PartTypeDefinition createPartTypeDef(ObjectManager orgOM, Shipyard shipyard, String name,
            Facility ... preferredFacilitiesAndStores) {
        PartTypeDefinition partTypeDef = (PartTypeDefinition) orgOM.createChildInformationObject(
            PartTypeDefinition.class, shipyard, name, true);
        // A fixed-size list backed by the varargs array; passing no facilities gives an empty
        // list.
        partTypeDef.setPreferredFacilities(Arrays.asList(preferredFacilitiesAndStores));
        return partTypeDef;
    }

    /**
     * create/attach a assembly level definition to a shipyard.
     * 
     * @param orgOM om object in which the assembly level def is created.
     * @param shipyard shipyard to add assembly level def to
     * @param name name of new assembly level def, can later be assigned to other objects 
     * @param preferredFacilitiesAndStores facilities to be preferably applied
     * 
     * @return the resulting AssemblyLevelDefinition
     */
    public static AssemblyLevelDefinition createAssemblyLevelDef(ObjectManager orgOM, Shipyard shipyard,
            String name, Facility ... preferredFacilitiesAndStores) {
        AssemblyLevelDefinition ald = (AssemblyLevelDefinition) orgOM.createChildInformationObject(
            AssemblyLevelDefinition.class, shipyard, name, true);
        ald.setPreferredFacilities(Arrays.asList(preferredFacilitiesAndStores));
        return ald;
    }

    /**
     * create/attach a stock type definition to a shipyard.
     * 
     * @param orgOM om object in which the stock type def is created.
     * @param shipyard shipyard to add stock type def to
     * @param name name of new stock type def, can later be assigned to other objects 
     * @param preferredStores preferred storage locations for stock by stock type
     * @return the resulting StockTypeDefinition
     */
    public static StockTypeDefinition createStockTypeDef(ObjectManager orgOM, Shipyard shipyard, String name,
            Store ... preferredStores) {
        StockTypeDefinition stockTypeDef = (StockTypeDefinition) orgOM.createChildInformationObject(
            StockTypeDefinition.class, shipyard, name, true);
        stockTypeDef.setPreferredFacilities(Arrays.asList(preferredStores));
        return stockTypeDef;
    }
    
    private static final AssemblyLevelDefinitionToolBox aldTB = 
        ToolBox.getInstance(AssemblyLevelDefinitionToolBox.class); 

    /**
     * create/attach a fabrication method to an ald. The fabrication method is created as a child of the
     * shipyard the ald belongs to and gets the ald added as a parent.
     * 
     * @param ald ald to add fabrication method to
     * @param name name of new fabrication method, can later be assigned to other objects 
     * @param shipType shiop type element this fabrication method is meant for
     * 
     * @return the resulting fabrication method
     */
    public static FabricationMethod createFabricationMethod(ObjectManager orgOM, AssemblyLevelDefinition ald, String name,
            ShipType shipType) {
        // The fabrication method is placed under the shipyard that owns ald. A null ald throws
        // NullPointerException before anything is created.
        Shipyard shipyard = AssemblyLevelDefinitionToolBox.getParent(
        		// ald is required here
                Objects.requireNonNull(ald, "ald is not optiona"), Shipyard.class);
        FabricationMethod fabMethod = (FabricationMethod) orgOM.createChildInformationObject(
            FabricationMethod.class, shipyard, name, true);
        // The existing parents are copied and ald is appended, so the method keeps its
        // shipyard-side parents and also gets ald.
        List<InformationObject> parents = new ArrayList<>(fabMethod.getParents());
        parents.add(ald);
        fabMethod.setParents(parents);
        fabMethod.setShipType(shipType);
        return fabMethod;
    }
    
}
