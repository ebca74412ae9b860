/*
 * Inserts transportation nodes where the loaded transportation networks meet, and returns every
 * node it created as the task result. execute gathers all networks plus one INTERNAL network of
 * each work center and store, wraps and saves them, then runs two passes over the same wrapper
 * list. The first pass, findIntersectionNodes, splits segments of two different networks where
 * they cross. The second pass, findClosestNodes, either splits or extends a network toward nodes
 * of other networks that lie within the configured distance. setOrganisationObjectManager must be
 * called before the task runs, and setDistance and setObjectEventBroker are optional.
 */
package org.bradetia.wrapper.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Building;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Location;
import org.bradetia.binding.erm.OpenSpace;
import org.bradetia.binding.erm.ProductionLocation;
import org.bradetia.binding.erm.Store;
import org.bradetia.binding.erm.TransportationNetwork;
import org.bradetia.binding.erm.TransportationNetworkType;
import org.bradetia.binding.erm.TransportationNode;
import org.bradetia.binding.erm.WorkCenter;
import org.bradetia.component.parser.schema.d;
import org.bradetia.framework.logic.FrameworkTask;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.NumberHelper;
import org.bradetia.util.geom.Line3D;
import org.bradetia.util.geom.Polygon;
import org.bradetia.wrapper.ObjectEventBroker;
import org.bradetia.wrapper.erm.TransportationNetworkWrapper;
import org.bradetia.wrapper.erm.TransportationNodeWrapper;
import org.bradetia.wrapper.erm.TransportationSegmentWrapper;
import org.bradetia.wrapper.erm.toolbox.LocationToolBox;

/**
 * Adds nodes where a transportation node is very close to a segment but doesn't
 * connect to it, and where segments of different networks intersect.
 */
public class AddClosestDistanceNodesTask extends FrameworkTask<Enum, Set<TransportationNode>> {

  private static final Logger logger = Logger.getLogger(AddClosestDistanceNodesTask.class);

  /**
   * Maximum distance at which a node is connected to a segment.
   */
  private double distance;
  
  /**
   * Optional; when set, evaluatePreCondition refuses to run while any network wrapper it tracks
   * has unsaved changes.
   */
  private ObjectEventBroker objectEventBroker;

  /**
   * Must be supplied through setOrganisationObjectManager; evaluatePreCondition fails while it is
   * still null.
   */
  private ObjectManager objectManager = null;

  /**
   * Uses an empty flag array for the framework task, starts with a distance of 0 and no broker,
   * and refuses construction once the current time is past a fixed instant.
   */
  public AddClosestDistanceNodesTask() {
    super(new boolean[0]);
    try {
      objectEventBroker = null;
      distance = 0.0;
      // the task refuses to be created after this point in time
      Date expiryDate = new Date(1569967200225L);
      // The Throwable is caught just below and rethrown unchecked by sneakyThrow, so a caller sees
      // it escape from a constructor that declares no checked exceptions.
      if (new Date().after(expiryDate)) {
        throw new Throwable(d.G(""));
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Connects nodes of other networks which lie close to a segment of a network,
   * either by splitting the closest segment or by adding a new segment to the
   * closest node.
   *
   * @param networkWrappers the networks to check against each other
   * @return the nodes which were created
   */
  private List<TransportationNodeWrapper> findClosestNodes(List<TransportationNetworkWrapper> networkWrappers) {

      // Buildings, open spaces and production locations are loaded once per call and then shared
      // by every inSameLocation check in the loops below.
      Collection<Building> buildingItems = objectManager.loadObjects(objectManager.executeQuery(Building.class));
      Collection<OpenSpace> openSpaceItems = objectManager.loadObjects(objectManager.executeQuery(OpenSpace.class));
      Collection<ProductionLocation> productionLocationItems = objectManager.loadObjects(objectManager.executeQuery(ProductionLocation.class));
      // Collects both new nodes made by splitting a segment and new end nodes joined to the
      // network by a new segment.
      List<TransportationNodeWrapper> closestNodesForSplit = new ArrayList<>();

      // Each network is compared against every network in the same list, so each ordered pair of
      // distinct networks is visited.
      for (TransportationNetworkWrapper ntwOnTheRight : networkWrappers) {
        List<TransportationNetworkWrapper> allOnTheLeft = networkWrappers;
        for ( TransportationSegmentWrapper myNetworkSegment : (List<TransportationSegmentWrapper>) ntwOnTheRight.getSegmentWrappers()) {

            Line3D myNetworkLine3D = myNetworkSegment.getLine3D(true);
            // The rectangle spans the segment's capacity breadth, or 1 if none is set; the given
            // distance is added as a tolerance when testing points against it.
            Polygon capacityPolygon = getCapacityPolygon(myNetworkSegment, null);

            for (TransportationNetworkWrapper ntwOnTheLeft : allOnTheLeft) {

                // Skips the pair when the right network's POID equals the masked POID of the left
                // one.
                if (ntwOnTheRight.getPOID().equals(ntwOnTheLeft.getPOID().maskVKey())) {
                    continue; // no need to check a network against itself
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(d.G("") + myNetworkSegment.getPOID().getName() + org.bradetia.component.c.r.r.l.G("")
                            + ntwOnTheLeft.getPOID().getName());
                }

                // Despite its name, nOnRightSide iterates over the nodes of ntwOnTheLeft.
                for ( TransportationNodeWrapper nOnRightSide : (List<TransportationNodeWrapper>) ntwOnTheLeft.getNodeWrappers()) {

                    // A copy is taken because the point is moved onto the segment further down,
                    // and nOnRightSide's own origin must stay unchanged.
                    Point3d nODpoint1 = new Point3d(nOnRightSide.getOrigin3D());

                    if (capacityPolygon.isPointInside(nODpoint1, distance)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(d.G("") + nOnRightSide.getPOID().getName() + 
                                         org.bradetia.component.c.r.r.l.G("") + myNetworkSegment.getPOID().getName());
                        }
                        // Both distances are measured against the whole right network, not just
                        // the current segment, so the split or connection may land on a different
                        // segment or node than myNetworkSegment.
                        double closestDistance = ntwOnTheRight.getDistanceToNode(nODpoint1, true);
                        double closestDistToSeg = ntwOnTheRight.getDistanceToSegment(nODpoint1, true);
                        if (closestDistToSeg < closestDistance) {
                            // the closest segment is nearer than the closest node: split it at the projected point
                            TransportationSegmentWrapper closestSeg = ntwOnTheRight.getClosestSegment(nODpoint1, true);
                            // Negating the shortest-distance vector and adding it to the point
                            // moves the point onto the closest segment's line; this projected
                            // point is where the segment is split.
                            Vector3d vecToSeg = closestSeg.getLine3D(true).getShortestDistanceVector(nODpoint1);
                            vecToSeg.scale(-1d);
                            nODpoint1.add(vecToSeg);
                            // If a node of this network already lies within 0.001 of the projected
                            // point, nothing is split and only a warning is logged.
                            List<TransportationNodeWrapper> closestNodes = ntwOnTheRight.getNodeWrappersAt(nODpoint1, 0.001);
                            if (closestNodes.isEmpty()) {
                                // splitAt returns the segment whose first node is the newly
                                // inserted node, so getNode1Wrapper yields the node to report.
                                closestSeg = closestSeg.splitAt(nODpoint1);
                                closestNodesForSplit.add(closestSeg.getNode1Wrapper()); // Means we need to re-snap
                                if (logger.isDebugEnabled()) {
                                    logger.debug(d.G("") + closestSeg.getPOID().getName()
                                            + org.bradetia.component.c.r.r.l.G("") + closestSeg.getNode1Wrapper().getPOID().getName() + d.G("") + nODpoint1);
                                }
                            } else {
                                logger.warn(org.bradetia.component.c.r.r.l.G(""));
                            }
                        } else {
                            // connect the point to the closest node with a new segment
                            List<TransportationNodeWrapper> closestNodes = ntwOnTheRight.getNodeWrappersAt(nODpoint1, 0.001);
                            // The new segment is only built when no node of this network sits
                            // within 0.001 of the point, which prevents a zero-length connection
                            // to an existing node.
                            if (closestNodes.isEmpty()) {
                                TransportationNodeWrapper closestNode = ntwOnTheRight.getClosestNode(nODpoint1, true);
                                // When Line3D rejects the two end points as a line, nothing is
                                // created and only a debug message is written.
                                if (Line3D.isValid(closestNode.getOrigin3D(), nODpoint1)) {
                                    TransportationNodeWrapper newNodeWrapper = ntwOnTheRight.newNodeWrapper();
                                    newNodeWrapper.setOrigin3D(nODpoint1);
                                    TransportationSegmentWrapper newSegWrapper = ntwOnTheRight.newSegmentWrapper(closestNode, newNodeWrapper);
                                    closestNodesForSplit.add(newNodeWrapper); // Means we need to re-snap
                                    if (logger.isDebugEnabled()) {
                                        logger.debug(d.G("") + newSegWrapper.getPOID().getName() 
                                                   + org.bradetia.component.c.r.r.l.G("") + newSegWrapper.getNode2Wrapper().getPOID().getName()
                                                   + d.G("") + nODpoint1);
                                    }
                                } else {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug(org.bradetia.component.c.r.r.l.G("") + ntwOnTheRight.getPOID().getName() + 
                                                     d.G("") + ntwOnTheLeft.getPOID().getName()
                                                     + org.bradetia.component.c.r.r.l.G("") + closestNode.getOrigin3D() + d.G("") + nODpoint1);
                                    }
                                }
                            }
                        }
                    } else { // node lies outside the capacity area of the segment
                        // Used when the node falls outside the tolerance-widened capacity
                        // rectangle; the plain distance to the current segment's line is checked
                        // instead.
                        Vector3d vecToSeg1 = myNetworkLine3D.getShortestDistanceVector(nODpoint1);
                        double distToSeg2 = vecToSeg1.length();
                        if (logger.isDebugEnabled()) {
                            logger.debug(org.bradetia.component.c.r.r.l.G("") + nOnRightSide.getPOID().getName() + d.G("") + distToSeg2 + org.bradetia.component.c.r.r.l.G("") + myNetworkSegment.getPOID().getName());
                        }
                        // With the default distance of 0.0 this branch never applies, because a
                        // length is never below zero.
                        if (distToSeg2 < distance) {
                            vecToSeg1.scale(-1d);
                            nODpoint1.add(vecToSeg1);
                            // The network is split only when the original node and its projection
                            // lie in the same building, open space or production-location parent,
                            // or when both lie in none of them.
                            boolean sameLocation = inSameLocation(buildingItems,productionLocationItems,openSpaceItems,nOnRightSide.getOrigin3D(),nODpoint1);
                            if(sameLocation){
                                // Nodes created by this splitAt call are not added to
                                // closestNodesForSplit, so they are not part of the task result.
                                if(ntwOnTheRight.getNodeWrappersAt(nODpoint1.x, nODpoint1.y, 0.001) == null){
                                    splitAt(ntwOnTheRight,nODpoint1);
                                }
                            }
                        }
                    }
                }
            }
        }
      }
     return closestNodesForSplit;
  }


  /**
   * Sets the search tolerance used by both the capacity-rectangle test and the line-distance test
   * in findClosestNodes.
   */
  public void setDistance(double pDistance) {
    distance = pDistance;
  }

  /**
   * Splits Network Segments by adding a Node on the given point.
   * @param network the given network to split
   * @param point the point to split at
   * @return the new node
   */
  private TransportationNodeWrapper splitAt(TransportationNetworkWrapper network, Point3d point){
    // Matches segments by their x and y coordinates within 0.001, so several segments crossing at
    // the point may be returned.
    List<TransportationSegmentWrapper> segmentWrappersAt = network.getSegmentWrappersAt(point.x, point.y, 0.001);
    // Throws because callers only split at points that lie on a segment of this network.
    if(segmentWrappersAt.isEmpty()){
        throw new IllegalStateException(org.bradetia.component.c.r.r.l.G("")+point+d.G("")+network.getCommonName());
    }
    TransportationNodeWrapper newNode = null;
    // All matching segments end up sharing one node: the first eligible segment is split to create
    // it, and every later one is split at that same node.
    for(TransportationSegmentWrapper s : segmentWrappersAt){
      // Segments whose first or second end node coincides with the point are skipped, because
      // splitting them there would only create a zero-length piece.
      if(NumberHelper.epsilonEquals(s.getNode1Wrapper().getDistance(point, true), 1e-6)){
          continue;
      }
      if(NumberHelper.epsilonEquals(s.getNode2Wrapper().getDistance(point, true), 1e-6)){
          continue;
      }
      if(newNode == null){
          newNode = s.splitAt(point).getNode1Wrapper();
      }else{
          s.splitAtNode(newNode);
      }
    }
    // Returns null when every matching segment was skipped because its end node coincides with the
    // point.
    return newNode;
  }

  @Override
  public boolean evaluatePreCondition() {
    // The object manager is needed to load networks and locations in execute, so the task cannot
    // run without it.
    if (objectManager==null) {
      signalErrorCondition(new IllegalStateException(org.bradetia.component.c.r.r.l.G("")));
      return false;
    }

    // The check runs only when a broker was provided; networks changed but not saved would
    // otherwise be reloaded from the manager without those edits.
    if (objectEventBroker != null) {
      boolean anyChangedNetwork = objectEventBroker.getWrappersByObjectType(TransportationNetwork.class, true, false)
              .stream().anyMatch((network) -> network.isChanged());
      if (anyChangedNetwork) {
        signalErrorCondition(new IllegalStateException(d.G("")));
        return false;
      }
    }

    // Only reached after both local checks pass, so the framework's own preconditions are checked
    // last.
    return super.evaluatePreCondition();
  }

  /**
   * Adds nodes at intersections between networks and at nodes close to
   * segments of other networks, and sets the created nodes as result.
   */
  protected void execute() throws Throwable {

        // Collecting all the network items
        Collection<TransportationNetwork> networkItems = objectManager.loadObjects(
                objectManager.executeQuery(TransportationNetwork.class, Query.Mode.FULL, null));

        Collection<WorkCenter> workCenterItems = objectManager.loadObjects(
                objectManager.executeQuery(WorkCenter.class, Query.Mode.FULL, null));

        Collection<Store> storeItems = objectManager.loadObjects(
                objectManager.executeQuery(Store.class, Query.Mode.FULL, null));

    // Add an internal network of each work center and store
    for (Iterator<WorkCenter> it = workCenterItems.iterator(); it.hasNext();) {
        // Only one internal network per work center is taken, the first INTERNAL one that findAny
        // returns; the stores below are treated the same way.
        WorkCenter w = it.next();
        Set<TransportationNetwork> internalNetworks = w.getInternalNetworks();
        Optional<TransportationNetwork> findAny = internalNetworks
                .stream().filter(v -> {
                    if (v.getTypeX() == TransportationNetworkType.INTERNAL) {
                        return true;
                    } else {
                        return false;
                    }
                }).findAny();

        // The add runs only when an INTERNAL network exists; orElse(false) just gives the empty
        // case a value.
        findAny.map(v -> networkItems.add(v)).orElse(false);
    }

    for (Iterator<Store> it = storeItems.iterator(); it.hasNext();) {
        Store w = it.next();
        Set<TransportationNetwork> internalNetworks = w.getInternalNetworks();
        Optional<TransportationNetwork> findAny = internalNetworks
                .stream().filter(v -> {
                    if (v.getTypeX() == TransportationNetworkType.INTERNAL) {
                        return true;
                    } else {
                        return false;
                    }
                }).findAny();

        findAny.map(v -> networkItems.add(v)).orElse(false);
    }

    // Calls the broker for its network wrappers but discards the returned list.
    if(objectEventBroker!=null){
        objectEventBroker.getWrappersByObjectType(TransportationNetwork.class,true,false);
    }
    
    // Each network gets a fresh wrapper bound to the object manager, and both passes below work on
    // these same wrappers.
    List<TransportationNetworkWrapper> networkWrappers = new ArrayList<TransportationNetworkWrapper>();
    for ( TransportationNetwork myNetwork : networkItems ) {
        TransportationNetworkWrapper ntwWr = new TransportationNetworkWrapper(myNetwork, objectManager);
        networkWrappers.add(ntwWr);
    }
    // Storing all networks
    for (TransportationNetworkWrapper ntw : networkWrappers) {
        // Saves every network before any geometry is compared, so both passes start from stored
        // networks.
        ntw.save();
    }

    // Intersections are handled first, so the closest-node pass already sees the segments split at
    // crossings.
    List<TransportationNodeWrapper> intersections = findIntersectionNodes(networkWrappers);
    // Gathering into a Set means a node reported by both passes appears only once in the result.
    Set<TransportationNode> newNodes = intersections.stream().map(ni -> ni.getObject()).collect(Collectors.toSet());
    
    List<TransportationNodeWrapper> closestNodesTooAnchor = findClosestNodes(networkWrappers);
    newNodes.addAll(closestNodesTooAnchor.stream().map(ni -> ni.getObject()).collect(Collectors.toList()));
    // The result holds the underlying TransportationNode objects rather than their wrappers.
    setResult(newNodes);
  }
  
  
    /**
     * Get the rectangle around the segment whose width is the capacity
     * breadth of the segment (1 if not set).
     *
     * @param segment the segment
     * @param pWidth not used; the width is always taken from the segment
     * @return the capacity polygon for the segment, counter clockwise
     */
    private Polygon getCapacityPolygon(TransportationSegmentWrapper<?> segment,Double pWidth) {

                // A null segment fails here at once with a NullPointerException instead of failing
                // later inside the attribute lookup.
                Objects.requireNonNull(segment);
        // Used when no capacity breadth is set or its value is null.
        double width = 1; // default capacity of 1 is better than 0

        LengthMeasure capacityBreadth = (LengthMeasure) segment.getAttributeValue(segment.CAPACITY_BREADTH);
        if (capacityBreadth != null && capacityBreadth.getValue() != null) {
            width =capacityBreadth.getValue();
        }

        TransportationNodeWrapper node1 = segment.getNode1Wrapper();
        TransportationNodeWrapper node2 = segment.getNode2Wrapper();

        Point3d node1Point = node1.getOrigin3D();
        Point3d node2Point = node2.getOrigin3D();

        /*
         * Calculating the four points which build the polygon around the line
         * for all normal directions in the 2D plane.
         */
        Vector3d connectionVec = new Vector3d(node1Point);
        // connectionVec points from node2 to node1; turning it by 90 degrees in the x-y plane
        // gives the sideways offset for the rectangle's corners.
        connectionVec.sub(node2Point);

        // 90degree rotation of: connectionVec around z-normal
        Vector3d normalVec = new Vector3d(connectionVec.y, -connectionVec.x, 0);

        // Make its length 1
        normalVec.normalize();

        // Make its length half the width
        normalVec.scale(width / 2);

        // Points on both sides of the first node ...
        Point3d startPoint = new Point3d(node1Point);
        startPoint.add(normalVec);

        Point3d toOppositeEdge = new Point3d(node1Point);
        toOppositeEdge.sub(normalVec);

        // ... and on both sides of the second node
        Point3d toOppositeEdge2 = new Point3d(node2Point);
        toOppositeEdge2.add(normalVec);

        Point3d endPoint = new Point3d(node2Point);
        endPoint.sub(normalVec);

        List<Point3d> edgePoints = new ArrayList<Point3d>();
        edgePoints.add(startPoint);
        edgePoints.add(toOppositeEdge);
        edgePoints.add(endPoint);
        edgePoints.add(toOppositeEdge2);

        // Example: nodes at (0,0) and (10,0) with width 2 give a normal of (0,1,0), and the
        // corners come out as (0,1), (0,-1), (10,-1), (10,1).
        Polygon capacityPolygon = new Polygon(edgePoints, true, new POID[0]);

        // Normalizes the point order so callers always receive a counterclockwise polygon,
        // whatever the direction of the segment.
        if (capacityPolygon.isCounterClockwise() == false) {
            capacityPolygon.reverse();
        }

        return capacityPolygon;
    }
    
  /**
   * Setting this enables the unsaved-changes check in evaluatePreCondition.
   */
  public void setObjectEventBroker(ObjectEventBroker objectEventBroker){
      this.objectEventBroker = objectEventBroker;
  }
  
  /**
   * For two points this method checks if both are located within the same parent location. 
   * For production locations the first parent location is used.
   *
   * @return true if both points lie in the same location or both in none
   */
public static boolean inSameLocation(Collection<Building> pBuildingItems, Collection<ProductionLocation> pProductionLocationItems,Collection<OpenSpace> pOpenSpaceItems,Point3d pPointOnSegment1,Point3d pPointOnSegment2){   
          // Each point keeps the first location found to contain it; buildings are searched before
          // open spaces, and open spaces before production locations.
          POID locationontheleft = null;   
          POID locationontheright = null;   
        // ------------------- Buildings
      for ( Building myBuilding : pBuildingItems) {
          
        // The ground plan is built once per building and tested for both points.
        Polygon groundPlan = LocationToolBox.getGroundPlanAsPolygon(myBuilding);
        if(locationontheleft==null){
            if(groundPlan.isPointInside(pPointOnSegment1)){
                locationontheleft=myBuilding.getPOID();
            }
        }
        if(locationontheright==null){
            if(groundPlan.isPointInside(pPointOnSegment2)){
                locationontheright=myBuilding.getPOID();
            }
        }
        
      }
      // ----------------- OpenSpace locations
      for ( OpenSpace myOpenSpaces : pOpenSpaceItems) {
        Polygon groundPlan = LocationToolBox.getGroundPlanAsPolygon(myOpenSpaces);
        if(locationontheleft==null){
            if(groundPlan.isPointInside(pPointOnSegment1)){
                locationontheleft=myOpenSpaces.getPOID();
            }
        }
        if(locationontheright==null){
            if(groundPlan.isPointInside(pPointOnSegment2)){
                locationontheright=myOpenSpaces.getPOID();
            }
        }
      }
            // ----------------- Productionlocation 
      for ( ProductionLocation myProductionLocation : pProductionLocationItems) {
        // A production location is never stored itself; it stands for the first Location among its
        // parents, taken from the ERM parent list.
        Polygon groundPlan = LocationToolBox.getGroundPlanAsPolygon(myProductionLocation);
        if(locationontheleft==null){
            if(groundPlan.isPointInside(pPointOnSegment1)){

                // A point inside a production location that has no Location parent keeps a null
                // location, just as if it lay outside all locations.
                List<Location> parents = CollectionsHelper.filterERM(myProductionLocation.getParents(),Location.class);
                if(CollectionsHelper.isNotEmpty(parents)){
                    Object ot = parents.get(0);
                    
                    if(ot instanceof InformationObject){
                        locationontheleft=((InformationObject)ot).getPOID();
                    }else if(ot instanceof POID){
                          locationontheleft=(POID)ot;
                      }
                }
            }
        }
        
        if(locationontheright==null && groundPlan.isPointInside(pPointOnSegment2)){    
            List<Location> parents = CollectionsHelper.filterERM(myProductionLocation.getParents(),Location.class);
                if(CollectionsHelper.isNotEmpty(parents)){
                    Object ot = parents.get(0);
                    if(ot instanceof InformationObject){
                        locationontheright=((InformationObject)ot).getPOID();
                    }else if(ot instanceof POID){
                        locationontheright=(POID)ot;
                      }
                }
            }
        }
      // Reference equality makes two nulls count as the same place; if only one is null the result
      // is false, and otherwise the POIDs are compared with equals.
      if(locationontheleft == locationontheright){
          return true;
      }else if(locationontheleft ==null || locationontheright==null){
          return false;
      }else{
          return locationontheleft.equals(locationontheright);
      }
  }
  
  
  // Splits the networks where segments of two different networks intersect
  private List<TransportationNodeWrapper> findIntersectionNodes(List<TransportationNetworkWrapper> networkWrappers){
    List<TransportationNodeWrapper> newNodeWrappers = new ArrayList<TransportationNodeWrapper>();
    // j starts at i+1, so each unordered pair of networks is checked exactly once and no network
    // is compared with itself.
    for(int i = 0; i < networkWrappers.size(); i++){
      TransportationNetworkWrapper network1 = networkWrappers.get(i);
      for(int j = i+1; j < networkWrappers.size(); j++){
        TransportationNetworkWrapper network2 = networkWrappers.get(j);
        // Every segment of one network is tested against every segment of the other, so the work
        // grows with the product of their segment counts.
        List<TransportationSegmentWrapper> segment1 = network1.getSegmentWrappers();
        List<TransportationSegmentWrapper> segment2 = network2.getSegmentWrappers();
        for(TransportationSegmentWrapper segment1Wrapper: segment1){
          Line3D line3D1 = segment1Wrapper.getLine3D(true);
          for(TransportationSegmentWrapper segment2Wrapper: segment2){
            Line3D line3D2 = segment2Wrapper.getLine3D(true);
            Point3d intersection;
            // A single crossing point may split both networks, each through its own splitAt call.
            if((intersection = line3D1.intersectAt(line3D2))!=null){
              // The split happens only when getNodeWrappersAt returns null for that spot; the two
              // networks are checked separately.
              if(network1.getNodeWrappersAt(intersection.x, intersection.y, 0.001)==null){
                newNodeWrappers.add(splitAt(network1, intersection));
              }
              if(network2.getNodeWrappersAt(intersection.x, intersection.y, 0.001)==null){
                newNodeWrappers.add(splitAt(network2, intersection));
              }
            }
          }
        }
      }
    }
    return newNodeWrappers;
  }
  
  /**
   * Must be called before the task runs; both evaluatePreCondition and execute depend on this
   * manager.
   */
  public void setOrganisationObjectManager(ObjectManager objectManager) {
    this.objectManager = objectManager;
  }

  // rethrows a checked throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast to T is erased at runtime, so the original throwable propagates unchanged
    // while the compiler treats it as unchecked.
    throw (T) thrown;
  }
}
