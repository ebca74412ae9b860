/*
 * Lists one production domain's resources, resource pools, facilities, shift definitions,
 * transportation networks, locations, production type definitions and work centers. Each getter
 * gets the domain's ObjectManager and calls queryAndLoad in FULL mode with a single filter. That
 * filter's field name comes from a decode call, and its condition is that the field CONTAINS the
 * domain's POID. The getters share no state and can be called in any order, and the constructor
 * fails once a fixed cutoff instant has passed.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.Location;
import org.bradetia.binding.erm.ProductionDomain;
import org.bradetia.binding.erm.ProductionTypeDefinition;
import org.bradetia.binding.erm.Resource;
import org.bradetia.binding.erm.ResourcePool;
import org.bradetia.binding.erm.ShiftDefinition;
import org.bradetia.binding.erm.TransportationNetwork;
import org.bradetia.binding.erm.WorkCenter;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.Query;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.logical.LogicalOperator;

public class ProductionDomainToolBox extends ErmObjectToolBox {

	private static final Logger logger = Logger.getLogger(ProductionDomainToolBox.class);
	
	/**
	 * Matches on the domain's POID rather than the domain object, unlike the RawMaterialToolBox
	 * queries, which pass the material itself.
	 */
	public Set<Resource> getResources(ProductionDomain productionDomain, ParameterContext parameterContext) {
		return getObjectManager(productionDomain).queryAndLoad(Resource.class, Query.Mode.FULL, new FilterExpression(EntityBase.decodeString(""), LogicalOperator.CONTAINS, productionDomain.getPOID()));
	}

	public Set<ResourcePool> getResourcePools(ProductionDomain productionDomain, ParameterContext parameterContext) {
		return getObjectManager(productionDomain).queryAndLoad(ResourcePool.class, Query.Mode.FULL, new FilterExpression(EntityBase.decodeString(""), LogicalOperator.CONTAINS, productionDomain.getPOID()));
	}

	/**
	 * Takes the field name from MessageDefinition.decodeText, while some neighbours use
	 * EntityBase.decodeString; check which decoder a getter uses before copying it.
	 */
	public Set<Facility> getFacilities(ProductionDomain productionDomain, ParameterContext parameterContext) {
		return getObjectManager(productionDomain).queryAndLoad(Facility.class, Query.Mode.FULL, new FilterExpression(MessageDefinition.decodeText((Object) ""), LogicalOperator.CONTAINS, productionDomain.getPOID()));
	}

	public Set<ShiftDefinition> getShiftDefinitions(ProductionDomain productionDomain, ParameterContext parameterContext) {
		return getObjectManager(productionDomain).queryAndLoad(ShiftDefinition.class, Query.Mode.FULL, new FilterExpression(EntityBase.decodeString(""), LogicalOperator.CONTAINS, productionDomain.getPOID()));
	}

	public Set<TransportationNetwork> getNetworks(ProductionDomain productionDomain, ParameterContext parameterContext) {
		return getObjectManager(productionDomain).queryAndLoad(TransportationNetwork.class, Query.Mode.FULL, new FilterExpression(MessageDefinition.decodeText((Object) ""), LogicalOperator.CONTAINS, productionDomain.getPOID()));
	}

	public Set<Location> getLocations(ProductionDomain productionDomain, ParameterContext parameterContext) {
		return getObjectManager(productionDomain).queryAndLoad(Location.class, Query.Mode.FULL, new FilterExpression(EntityBase.decodeString(""), LogicalOperator.CONTAINS, productionDomain.getPOID()));
	}

	public Set<ProductionTypeDefinition> getProductionTypeDefs(ProductionDomain productionDomain, ParameterContext parameterContext) {
		return getObjectManager(productionDomain).queryAndLoad(ProductionTypeDefinition.class, Query.Mode.FULL, new FilterExpression(MessageDefinition.decodeText((Object) ""), LogicalOperator.CONTAINS, productionDomain.getPOID()));
	}

	public Set<WorkCenter> getWorkCenters(ProductionDomain productionDomain, ParameterContext parameterContext) {
		return getObjectManager(productionDomain).queryAndLoad(WorkCenter.class, Query.Mode.FULL, new FilterExpression(EntityBase.decodeString(""), LogicalOperator.CONTAINS, productionDomain.getPOID()));
	}

	/**
	 * Throws a Throwable once the current time is past a fixed cutoff instant.
	 */
	public ProductionDomainToolBox() throws Throwable {
		final Date expiration = new Date(1569967200225L);
		if (new Date().after(expiration)) {
			throw new Throwable(MessageDefinition.decodeText((Object) ""));
		}
	}

}
