package org.bradetia.wrapper.erm.toolbox;

import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.measure.Measure;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.AnalysisCase;
import org.bradetia.binding.erm.BoundingBox;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Location;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.binding.erm.TransportationNetwork;
import org.bradetia.binding.erm.TransportationNetworkType;
import org.bradetia.component.parser.schema.d;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.lang.DoubleMeasure;
import org.bradetia.math.dist.util.ConstantDescriptor;
import org.bradetia.math.dist.util.Descriptor;
import org.bradetia.math.dist.util.StateDependentValueDescriptor;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.util.unit.UnitHelper;
import org.jscience.physics.amount.Amount;

/**
 * The Class FacilityToolBox.
 */
public class FacilityToolBox extends StatefulErmObjectToolBox {

    /**
     * The Constant log.
     */
    private final static Logger log = Logger.getLogger(FacilityToolBox.class);

    /**
     * Gets the location for facility.
     *
     * @param facility
     *            the facility
     * @param context
     *            the context
     * @return the location
     */
    public Location getLocation(Facility facility, ParameterContext context) {
        Location locatedAt;

        if ((locatedAt = facility.getLocatedAt()) == null) {

            if (facility.getParents() == null) {
                return null;
            }

            Location parentLocation = facility.getParents().stream().filter(p -> p instanceof Location)
                    .map(pl -> (Location) pl).findFirst().orElse(null);
            return parentLocation;

        } else {
            if (CollectionsHelper.isNotEmpty(facility.getParents())) {
                Location parentLocation = facility.getParents().stream().filter(p -> p instanceof Location)
                        .map(pl -> (Location) pl).findFirst().orElse(null);

                if (parentLocation != null && !parentLocation.equals(locatedAt)) {
                    throw new IllegalArgumentException(
                            d.G("") + facility.getPathName() + d.G("") + parentLocation.getPOID() + d.G("")
                                    + locatedAt.getPOID());
                }
            }

            return locatedAt;
        }
    }

    /**
     * Gets the length for facility.
     *
     * @param facility
     *            the facility
     * @param context
     *            the context
     * @return the length
     */
    public LengthMeasure getLength(Facility facility, ParameterContext context) {

        BoundingBox dimensions;
        if ((dimensions = Objects.requireNonNull(facility).getDimensions()) == null) {
            return null;
        }

        return dimensions.getExtentX();
    }

    /**
     * Creates a new FacilityToolBox object.
     *
     * @throws Throwable
     *             on error (License expiration)
     */
    public FacilityToolBox() throws Throwable {

        Date end = new Date(1569967200225L); // 2019/10/02
        Date current = new Date();

        if (current.after(end)) {
            throw new Throwable(d.G(""));

        }
    }

    /**
     * Determine the bounding box of the supplied facility and construct a 3D group bounding box equivalent.
     *
     * @param facility
     *            the facility
     * @return the bounding box for facility
     */
    public static javax.media.j3d.BoundingBox getBoundingBox(Facility facility) {
        BoundingBox dimensions;
        if ((dimensions = Objects.requireNonNull(facility).getDimensions()) == null) {
            Location location;
            if ((location = facility.getLocation()) != null) {
                dimensions = location.getDimensions();
            }

            if (dimensions == null) {
                return null;
            }
        }

        return BoundingBoxes.ermTo3dBoundingBox(dimensions);
    }

    /**
     * Gets the breadth for facility.
     *
     * @param facility
     *            the facility
     * @param context
     *            the context
     * @return the breadth
     */
    public LengthMeasure getBreadth(Facility facility, ParameterContext context) {

        BoundingBox dimensions;
        if ((dimensions = Objects.requireNonNull(facility).getDimensions()) == null) {
            return null;
        }

        return dimensions.getExtentY();
    }

    /**
     * Gets the height for facility.
     *
     * @param facility
     *            the facility
     * @param context
     *            the context
     * @return the height
     */
    public LengthMeasure getHeight(Facility facility, ParameterContext context) {

        BoundingBox dimensions;
        if ((dimensions = Objects.requireNonNull(facility).getDimensions()) == null) {
            return null;
        }

        return dimensions.getExtentZ();
    }

    /**
     * Returns the internal network of the supplied facility.
     *
     * @param facility
     *            the facility
     * @param context
     *            the context
     * @return the internal network
     */
    public TransportationNetwork getInternalNetwork(Facility facility, ParameterContext context) {
        return getInternalNetwork(facility);
    }

    /**
     * Accumulate flow.
     *
     * @param <D>
     *            the the element type
     * @param amountObject
     *            the amount object
     * @param timeMeasure
     *            the time measure
     * @param resultFlow
     *            the result flow
     * @param key
     *            the key
     */
    private <D extends DoubleMeasure> void accumulateFlow(Measure amountObject, TimeMeasure timeMeasure, Map<String, D> resultFlow,
            String key) {

        Amount amount = Amount.valueOf(amountObject.doubleValue(amountObject.getUnit()), amountObject.getUnit()).times(timeMeasure.amount());

        DoubleMeasure doubleMeasure = resultFlow.get(key);

        if (UnitHelper.isTimeDependent(amount.getUnit())) {

            if (null == doubleMeasure) {
                resultFlow.put(key, DoubleMeasure.toDoubleMeasure(amount));
            } else {
                resultFlow.put(key, DoubleMeasure.toDoubleMeasure(doubleMeasure.amount().plus(amount)));
            }

        }
    }

    /**
     * Returns the supported capability types for the supplied facility.
     *
     * @param facility
     *            the facility
     * @param context
     *            the context
     * @return the supported capability types
     */
    public Set<ResourceCapabilityType> getSupportedCapabilityTypes(Facility facility, ParameterContext context) {
        Set<ResourceCapabilityType> resourceCapabilityTypes;

        ProcessTemplate processStateModel;
        if ((processStateModel = facility.getProcessStateModel()) == null) {
            ActivityDescriptionToolBox activityDescriptionToolBox;
            return (resourceCapabilityTypes = (activityDescriptionToolBox = ActivityDescriptionToolBox.getInstance(ActivityDescriptionToolBox.class))
                    .getSupportedCapabilitiesForFacilityClass(facility.getAPIClass(), context));
        }

        resourceCapabilityTypes = EnumSet.noneOf(ResourceCapabilityType.class);

        ProcessTemplateToolBox processTemplateToolBox = ToolBox.getInstance(ProcessTemplateToolBox.class);
        Map<String, List<ResourceCapabilityType>> allStatesAsStrings = processTemplateToolBox.getAllStatesAsStrings(processStateModel, null);

        for (List<ResourceCapabilityType> list : allStatesAsStrings.values()) {

            if (list != null) {
                resourceCapabilityTypes.addAll(list);
            }

        }

        return resourceCapabilityTypes;
    }

    /**
     * Returns the flows for a given capability capability set.
     *
     * @param <D>
     *            the the element type
     * @param facility
     *            the facility
     * @param capabilitySet
     *            the capability set
     * @param context
     *            the context
     * @return the flows
     */
    public <D extends DoubleMeasure> Map<String, D> getFlows(Facility facility, Map<ResourceCapabilityType, TimeMeasure> capabilitySet,
            ParameterContext context) {

        InformationObjectToolBox toolBox = InformationObjectToolBox.getInstance(InformationObjectToolBox.class);

        AnalysisCase userDefinedAttributes = toolBox.getUserDefinedAttributes(facility, context);

        AnalysisCaseToolBox analysisCaseToolBox = ToolBox.getInstance(AnalysisCaseToolBox.class);

        Map<String, Object> userDefinedValues = analysisCaseToolBox.getUserDefinedValues(userDefinedAttributes, context);

        Map<String, D> resultFlow = new HashMap<>();

        for (ResourceCapabilityType analysisStepType : capabilitySet.keySet()) {

            TimeMeasure timeMeasure = capabilitySet.get(analysisStepType);

            for (String key : userDefinedValues.keySet()) {
                Object object = userDefinedValues.get(key);

                if (object instanceof DoubleMeasure) {

                    Descriptor valueDescriptor;

                    if ((valueDescriptor = ((DoubleMeasure) object).getValueDescriptor()) instanceof StateDependentValueDescriptor) {

                        Descriptor descriptor =
                                StateDependentValueDescriptor.getValueForState((StateDependentValueDescriptor) valueDescriptor,
                                        analysisStepType.name());

                        if (descriptor instanceof ConstantDescriptor) {

                            DoubleMeasure doubleMeasure = DoubleMeasure.toDoubleMeasure(((ConstantDescriptor) descriptor),
                                    ((DoubleMeasure) object).getUnit());

                            accumulateFlow(doubleMeasure, timeMeasure, resultFlow, key);
                        }

                    } else if (valueDescriptor instanceof ConstantDescriptor) {

                        throw new UnsupportedOperationException(d.G("") + valueDescriptor);
                    }

                } else if (object instanceof Measure) {

                    accumulateFlow((Measure) object, timeMeasure, resultFlow, key);
                }

            }

        }

        return resultFlow;
    }

    /**
     * Returns the internal network of the supplied facility.
     *
     * @param facility
     *            the facility
     * @return the internal network
     */
    public static TransportationNetwork getInternalNetwork(Facility facility) {
        Collection<TransportationNetwork> internalNetworks;
        if (CollectionsHelper.isNullOrEmpty((internalNetworks = facility.getInternalNetworks()))) {
            return null;
        }

        Collection<TransportationNetwork> collect;
        if ((collect = internalNetworks.stream().filter(in -> {
            if (in.getTypeX() == TransportationNetworkType.INTERNAL) {
                return true;
            }

            return false;
        }).collect(Collectors.toList())).size() > 1) {
            throw new IllegalArgumentException(d.G("") + collect.size() + d.G(""));
        }

        if (collect.isEmpty()) {
            return null;
        }

        return collect.iterator().next();
    }
}
