/*
 * Answers questions about transportation networks and builds their objects: it lists nodes,
 * segments, paths and equipment, sums lengths, creates nodes and segments from a polyline,
 * computes range polygons and estimates transfer nodes between networks. calculateTransferNodes
 * gathers range polygons from getRangeAsPolygons and the segment tool box and intersects pairs of
 * them. For each overlap it calls findNearestNode, which may split a segment through the shared
 * segment tool box, and it repeats whole passes until a pass splits nothing. Only then does
 * createTransferNode turn the collected TransferNodeData into TransferNode objects. Constructing
 * the tool box or a TransferNodeData throws once the clock is past a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.BoundingBox;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.Geometry;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Location;
import org.bradetia.binding.erm.MaximumObject;
import org.bradetia.binding.erm.Point;
import org.bradetia.binding.erm.TransferNode;
import org.bradetia.binding.erm.TransportationEquipment;
import org.bradetia.binding.erm.TransportationNetwork;
import org.bradetia.binding.erm.TransportationNetworkType;
import org.bradetia.binding.erm.TransportationNode;
import org.bradetia.binding.erm.TransportationPath;
import org.bradetia.binding.erm.TransportationSegment;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.jeb.ObjectCommittedException;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.StringHelper;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.util.geom.PLine;
import org.bradetia.util.geom.Plane;
import org.bradetia.util.geom.Points;
import org.bradetia.util.geom.Polygon;
import org.bradetia.util.geom.Rectangle;
import org.bradetia.util.geom.Vectors;
import org.bradetia.wrapper.guispec.GroupItem;
import org.javatuples.Quartet;

public class TransportationNetworkToolBox extends ErmObjectToolBox
{

      /**
       * Shared segment tool box, set once in the static initializer; findNearestNode uses it to
       * split a segment at a point.
       */
      static final TransportationSegmentToolBox segmentToolBox;

   /**
    * Shared node tool box, set once in the static initializer; createTransferNode uses it to find
    * the network that owns a node.
    */
   static final TransportationNodeToolBox nodeToolBox;
   private static final Logger logger = Logger.getLogger(TransportationNetworkToolBox.class);
      static {

      // The static block runs once when the class is initialized, so both tool boxes are ready
      // before any static method here can use them.
      segmentToolBox = (TransportationSegmentToolBox)ToolBox.getInstance(TransportationSegmentToolBox.class);
            nodeToolBox = (TransportationNodeToolBox)ToolBox.getInstance(TransportationNodeToolBox.class);

   }
   public TransportationNetworkToolBox() {

      // The check throws a plain Throwable, so it is passed through rethrow to escape the
      // constructor without a throws clause.
      try {
         // the tool box refuses to work after a fixed expiry date
         Date idea_date = new Date(1569967200225L);
         // Compares against the current system clock, so every construction after the fixed
         // instant fails, with no other condition.
         if (new Date().after(idea_date)) {
            throw new Throwable(ObjectFactory.decode(""));
         }
      } catch (Throwable t) {
         // rethrow always throws, so this throw is never reached; writing it lets the method body
         // end without a return and keeps the Java type checker satisfied.
         throw rethrow(t);
      }
   }

   /**
    * T is inferred as an unchecked type at the call site and the cast is erased, so the original
    * Throwable is thrown unchanged even when it is checked.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Finds the node of {@code pObject} nearest to {@code pPoint}. If {@code pObject} is a segment
    * whose line passes closer to the point than its end nodes (by more than {@code pTolSq}),
    * the segment is split there; the changed network and the new segment are returned as well.
    */
   private static Quartet<TransportationNetwork, TransportationSegment, TransportationNode, Double> findNearestNode(
       final ObjectInstance pObject, final Point3d pPoint, final double pTolSq)
       throws ObjectCommittedException, IllegalArgumentException
   {
      // Both stay null unless a segment is split; callers read them from the first two Quartet
      // slots to learn about a split.
      TransportationSegment pNewSegment = null;
      TransportationNetwork pChangedNetwork = null;
      double dDistSq;
      TransportationNode pNearest;

      // For a segment, the end node closer to the point is taken first; on equal squared distances
      // node1 is kept.
      if( pObject instanceof TransportationSegment ) {
         final TransportationSegment pSegment = (TransportationSegment) pObject;
         dDistSq = pPoint.distanceSquared(TransportationNodeToolBox.getOrigin3D(pSegment.getNode1()));
         pNearest = pSegment.getNode1();
         final Point3d pOrigin2 = TransportationNodeToolBox.getOrigin3D(pSegment.getNode2());
         if( pPoint.distanceSquared(pOrigin2) < dDistSq ) {
            dDistSq = pPoint.distanceSquared(pOrigin2);
            pNearest = pSegment.getNode2();
         }
         // The shortest vector runs from the segment's line to the point, so its squared length is
         // the point's squared distance to that line.
         final Vector3d pShortest = TransportationSegmentToolBox.getLine3D(pSegment).getShortestDistanceVector(pPoint);
         final double dLineDistSq = pShortest.lengthSquared();
         // Splits only when the line is closer by more than the squared tolerance. Example with
         // tolerance 2.5 (6.25): end node at distance 3 (9) and line at distance 1 (1) gives 1 <
         // 2.75, so it splits; a line at distance 2 (4) does not.
         if( dLineDistSq < dDistSq - pTolSq - 1e-12 ) {
            dDistSq = dLineDistSq;
            // Subtracting the shortest vector from the point gives the foot of the perpendicular
            // on the line, which becomes the split position.
            final Point3d pSplitPoint = new Point3d(pPoint);
            pSplitPoint.sub(pShortest);
            // The split result is read as the changed network, the new segment and the new node,
            // in that order.
            final Triple<?, ?, ?> pSplit = segmentToolBox.splitSegmentAt(pSegment, pSplitPoint);
            pChangedNetwork = (TransportationNetwork) pSplit.getLeft();
            pNewSegment = (TransportationSegment) pSplit.getMiddle();
            pNearest = (TransportationNode) pSplit.getRight();
         }
      }
      else {
         // Anything that is not a segment must be an internal network, or an
         // IllegalArgumentException carrying the object's POID is thrown.
         if( !(pObject instanceof TransportationNetwork)
             || ((TransportationNetwork) pObject).getTypeX() != TransportationNetworkType.INTERNAL ) {
            throw new IllegalArgumentException(GroupItem.decode("") + pObject.getPOID());
         }
         // Only the first node is used; calculateTransferNodes passes networks here only when they
         // have exactly one node.
         pNearest = (TransportationNode) ((TransportationNetwork) pObject).getNodes().get(0);
         dDistSq = pPoint.distanceSquared(TransportationNodeToolBox.getOrigin3D(pNearest));
      }

      // Slots hold the changed network or null, the new segment or null, the nearest node and its
      // squared distance to the point.
      return new Quartet<>(pChangedNetwork, pNewSegment, pNearest, dDistSq);
   }

         /**
    * Calculate/estimate transfer node locations.
    */
      public static Pair<Set<TransferNode>, Set<TransportationNetwork>> calculateTransferNodes(
          Collection<TransportationNetwork>   pNetworks,
          Double                              pMaxDist,
          Collection<? extends Location>      pLocations
      )
   {


      // Works on a copy, so the caller's collection is never changed here.
      final List<TransportationNetwork> pSearchNetworks = new ArrayList<TransportationNetwork>(pNetworks);
      if( logger.isDebugEnabled() ) {
         pSearchNetworks.stream().forEach( dQ -> logger.debug(StringHelper.LINEFEED + toString(dQ)) );
      }
      // A null maximum distance defaults to 2.5; it is squared once because findNearestNode
      // compares squared distances.
      final double pMaxDist1     = (pMaxDist == null) ? 2.5 : pMaxDist;
      final double pCandTolSq    = pMaxDist1 * pMaxDist1;

      //----- node based networks and segment based networks -----------------------------------------------------------

      final List<TransportationNetwork> collect = pSearchNetworks.stream().filter(pNetwork -> {
         // Single-node internal networks are treated as one area; every other network is handled
         // segment by segment.
         return (isInternalNetwork(pNetwork) && CollectionsHelper.size(pNetwork.getNodes()) == 1);
      }).collect(Collectors.toList());
      final List<TransportationNetwork> distribNets = collect;
      final List<TransportationNetwork> wholeNets = new ArrayList<>(pSearchNetworks);
      // removeAll leaves in wholeNets every network that is not a single-node internal one.
      wholeNets.removeAll(distribNets);

      //----------------------------------------------------------------------------------------------------------------

      // ranges of the node based networks and of the segments of all other networks
      final List<Polygon> leNetRanges = new ArrayList<>();

      // segments split during a pass, refreshed at the start of the next pass
      final Set<ObjectInstance> leTestables = new HashSet<>();


      // Maps a node to the location in pLocations that encloses it, or to an empty Optional when
      // there is none.
      Function<TransportationNode, Optional<Location>> locFnNM = pNode -> Optional.ofNullable( TransportationNodeToolBox.getEnclosingLocation(pNode,pLocations));

      // Like locFnNM but for segments; an IllegalStateException from the lookup is logged and
      // treated as no enclosing location, so one bad segment does not abort the run.
      Function<TransportationSegment, Optional<Location>> locFnEM = pSegment -> {
         Optional<Location> pLoc = Optional.empty();

         try {
            pLoc = Optional.ofNullable( TransportationSegmentToolBox.getEnclosingLocation(pSegment,pLocations));
         }
         catch (final IllegalStateException pEx) {
            logger.warn(ObjectFactory.decode(""),pEx);
         }

         return pLoc;
      };

      // Location caches: nodesMap is keyed by the only node of each single-node network, paramsMap
      // by segment, and the main loop reads both for every pair.
      final Map<TransportationNode,Optional<Location>> nodesMap = new HashMap<>();
      final Map<TransportationSegment,Optional<Location>> paramsMap = new HashMap<>();

   //----------------------------------------------------------------------------------------------------------------------------------------------------------
      // node based networks contribute their whole range, all other networks the ranges of their segments
      for (final TransportationNetwork dN: distribNets) {
         // Each single-node network adds its range polygons, whose related object is the network
         // itself.
         leNetRanges.addAll( getRangeAsPolygons(dN) );

         // Collectors.toMap throws on a duplicate key inside one network's node list; the mapped
         // values are Optionals and so never null.
         nodesMap.putAll( dN.getNodes().stream().collect(Collectors.toMap(Function.identity(), locFnNM)) );
      }


      for (final TransportationNetwork wN : wholeNets) {

         // Each segment of the other networks adds one polygon whose related object is the
         // segment.
         leNetRanges.addAll( wN.getSegments().stream()
             .map( TransportationSegmentToolBox::getRangeAsPolygon )
             .collect(Collectors.toList()) );

         paramsMap.putAll( wN.getSegments().stream()
             .collect(Collectors.toMap(Function.identity(), locFnEM))
         );


      }

      // Networks changed by splits build up over all passes and are returned; transfer node data
      // is rebuilt from scratch in each pass.
      final Set<TransportationNetwork>    pTransFeedNets = new HashSet<TransportationNetwork>();
      final List<TransferNodeData> pTransferNodes = new ArrayList<TransferNodeData>();

      // The pass counter only selects which debug message is written.
      int iPass = 0;

      // passes are repeated until no segment had to be split
      for(;;) {

         iPass++;

         if( logger.isDebugEnabled() ) {
            if( iPass < 2 ) {
               logger.debug(new StringBuilder().append(StringHelper.LINEFEED).append(StringHelper.LINEFEED)
                   .append(ObjectFactory.decode(""))
                   .append(StringHelper.LINEFEED).append(StringHelper.LINEFEED).toString());
            }
            else {
               logger.debug(new StringBuilder().append(StringHelper.LINEFEED).append(StringHelper.LINEFEED)
                   .append(GroupItem.decode("")).append(leTestables.size()).append(ObjectFactory.decode(""))
                   .append(StringHelper.LINEFEED).append(StringHelper.LINEFEED).toString());
            }
         }

         // Transfer nodes found in a pass that had to split are discarded, because they may refer
         // to segments that no longer exist in that form.
         pTransferNodes.clear();

         // replace the ranges and locations of split segments by the ones of their current versions
         for( final Iterator<ObjectInstance> itTest = leTestables.iterator(); itTest.hasNext(); ) {
            final ObjectInstance pTestable = itTest.next();
            if( logger.isDebugEnabled() ) {
               logger.debug(GroupItem.decode("") + pTestable);
            }
            for( final Iterator<Polygon> itRange = leNetRanges.iterator(); itRange.hasNext(); ) {
               if( itRange.next().getRelatedObjectPOID().maskVKey().equals(pTestable.getPOID()) ) {
                  itRange.remove();
                  break;
               }
            }
            // Removing through the iterator empties leTestables safely while looping over it, so
            // the pass starts with no skipped objects.
            itTest.remove();

            final POID pPOID = pTestable.getPOID();
            // The current version is fetched by the POID with its version key masked, from the
            // manager found by the POID's RCID.
            final ObjectManager pManager = ObjectManager.lookupManagerByRCID(pPOID.getRCID());
            final TransportationSegment pCurrent = (TransportationSegment) pManager.getObjectById(pPOID.maskVKey());
            if( logger.isDebugEnabled() ) {
               logger.debug(ObjectFactory.decode("") + pCurrent);
            }
            leNetRanges.add( TransportationSegmentToolBox.getRangeAsPolygon(pCurrent) );
            paramsMap.remove( (TransportationSegment) pTestable );
            paramsMap.put( pCurrent, locFnEM.apply(pCurrent) );
         }

         if( !leTestables.isEmpty() ) {
            throw new IllegalStateException(GroupItem.decode("") + CollectionsHelper.formatAsColumn(leTestables));
         }

         // let the ranges refer to the newest versions of their objects
         for( final Polygon pRange : leNetRanges ) {
            final POID pPOID = pRange.getRelatedObjectPOID();
            final ObjectManager pManager = ObjectManager.lookupManagerByRCID(pPOID.getRCID());
            if( pPOID.isA(TransportationSegment.class) ) {
               final TransportationSegment pCurrent = (TransportationSegment) pManager.getObjectById(pPOID.maskVKey());
               if( pCurrent.getPOID().getVTS().after(pPOID.getVTS()) ) {
                  if( logger.isDebugEnabled() ) {
                     logger.debug(ObjectFactory.decode("") + pPOID + GroupItem.decode("") + pCurrent.getPOID());
                  }
                  pRange.setRelatedObject(pCurrent);
               }
               continue;
            }
            final TransportationNetwork pCurrentNet = (TransportationNetwork) pManager.getObjectById(pPOID.maskVKey());
            if( pCurrentNet.getPOID().getVTS().after(pPOID.getVTS()) ) {
               logger.warn(ObjectFactory.decode("") + pPOID + GroupItem.decode("") + pCurrentNet.getPOID());
               pRange.setRelatedObject(pCurrentNet);
            }
         }

         // Iterates over a copy of the key set because entries are re-keyed inside the loop;
         // remove returns the cached location, which is stored again under the newer segment
         // version.
         for( final TransportationSegment pSegment : new ArrayList<>(paramsMap.keySet()) ) {
            final POID pPOID = pSegment.getPOID();
            final ObjectManager pManager = ObjectManager.lookupManagerByRCID(pPOID.getRCID());
            final TransportationSegment pCurrent = (TransportationSegment) pManager.getObjectById(pPOID.maskVKey());
            if( pCurrent.getPOID().getVTS().after(pPOID.getVTS()) ) {
               if( logger.isDebugEnabled() ) {
                  logger.debug(ObjectFactory.decode("") + pPOID + GroupItem.decode("") + pCurrent.getPOID());
               }
               paramsMap.put( pCurrent, paramsMap.remove(pSegment) );
            }
         }

         // intersect each pair of ranges once
         int iRange = -1;
         for( final Polygon pRange : leNetRanges ) {
            iRange++;
            final ObjectInstance pRelated = pRange.getRelatedObject();
            // Ranges whose object was split earlier in this pass are skipped; they are rebuilt at
            // the start of the next pass.
            if( leTestables.contains(pRelated) ) {
               if( logger.isDebugEnabled() ) {
                  logger.debug(pRelated.getPOID().getName() + ObjectFactory.decode(""));
               }
               continue;
            }

            int iRange1 = -1;
            for( final Polygon pRange1 : leNetRanges ) {
               iRange1++;
               // pRelated can become split inside this inner loop, so the check is repeated for
               // every partner and stops pairing as soon as it happens.
               if( leTestables.contains(pRelated) ) {
                  if( logger.isDebugEnabled() ) {
                     logger.debug(pRelated.getPOID().getName() + GroupItem.decode(""));
                  }
                  break;
               }
               // Stopping at the outer range itself means each range is paired only with ranges
               // before it, so every unordered pair is tested once and no range is tested with
               // itself.
               if( pRange == pRange1 ) {
                  break;
               }
               final ObjectInstance pRelated1 = pRange1.getRelatedObject();
               if( leTestables.contains(pRelated1) ) {
                  if( logger.isDebugEnabled() ) {
                     logger.debug(pRelated1.getPOID().getName() + ObjectFactory.decode(""));
                  }
                  continue;
               }

               // segments of the same network need no transfer
               if( pRelated instanceof TransportationSegment && pRelated1 instanceof TransportationSegment ) {
                  final TransportationNetwork pNet = ((TransportationSegment) pRange.getRelatedObject()).getNetwork();
                  final TransportationNetwork pNet1 = ((TransportationSegment) pRange1.getRelatedObject()).getNetwork();
                  if( pNet.getPOID().maskVKey().equals(pNet1.getPOID()) ) {
                     if( logger.isDebugEnabled() ) {
                        logger.debug(GroupItem.decode(""));
                     }
                     continue;
                  }
               }

               final Optional<Location> pLoc;
               // A segment takes its location from paramsMap; a single-node network takes the
               // location of its only node from nodesMap.
               if( pRelated instanceof TransportationSegment ) {
                  pLoc = paramsMap.get((TransportationSegment) pRelated);
               }
               else {
                  pLoc = nodesMap.get(((TransportationNetwork) pRelated).getNodes().iterator().next());
               }
               if( pLoc == null ) {
                  logger.debug(ObjectFactory.decode("") + pRelated);
               }
               final Optional<Location> pLoc1;
               if( pRelated1 instanceof TransportationSegment ) {
                  pLoc1 = paramsMap.get((TransportationSegment) pRelated1);
               }
               else {
                  pLoc1 = nodesMap.get(((TransportationNetwork) pRelated1).getNodes().iterator().next());
               }

               // only objects within the same enclosing location (or both outside any) are connected
               final Optional<POID> pLocKey = pLoc.map(ObjectInstance::getPOID).map(POID::maskVKey);
               final Optional<POID> pLocKey1 = pLoc1.map(ObjectInstance::getPOID).map(POID::maskVKey);
               if( pLocKey.isPresent() ) {
                  if( !pLocKey1.isPresent() ) {
                     continue;
                  }
                  if( !pLocKey.get().equals(pLocKey1.get()) ) {
                     if( logger.isDebugEnabled() ) {
                        logger.info(pRelated.getPOID().getName() + GroupItem.decode("")
                            + pRelated1.getPOID().getName() + ObjectFactory.decode(""));
                     }
                     continue;
                  }
               }
               else if( pLocKey1.isPresent() ) {
                  continue;
               }

               // Each intersection polygon of two ranges is a candidate transfer area.
               final List<Polygon> pIntersections = pRange.intersection(pRange1);
               if( pIntersections.size() > 0 && logger.isDebugEnabled() ) {
                  logger.debug(GroupItem.decode(""));
                  logger.debug(ObjectFactory.decode("") + iRange + GroupItem.decode("") + pRelated.getPOID().getName()
                      + ObjectFactory.decode("") + iRange1 + GroupItem.decode("") + pRelated1.getPOID().getName()
                      + ObjectFactory.decode("") + pIntersections.size() + GroupItem.decode(""));
               }

               int iIsect = -1;
               for( final Polygon pIsect : pIntersections ) {
                  iIsect++;
                  Polygon pArea = pIsect;
                  // pArea is the same object as pIsect, so rounding the points also changes the
                  // area that is measured and stored.
                  pIsect.roundPoints();
                  if( logger.isDebugEnabled() ) {
                     logger.debug(ObjectFactory.decode("") + iIsect);
                  }
                  final double dArea = pArea.getArea3D();
                  // Intersections with area below 1e-12, such as shared edges or touching corners,
                  // are skipped.
                  if( dArea < 1e-12 ) {
                     logger.info(GroupItem.decode("") + dArea);
                     continue;
                  }
                  Point3d pCenter = pArea.getCenter();
                  Vectors.round(pCenter);
                  // Long and short sides of the minimum bounding rectangle are worked out only for
                  // the debug message.
                  final Rectangle pRect = pArea.getMinimumBoundingRect();
                  final double dRatio = pRect.getWidth() / pRect.getHeight();
                  final double dLongSide;
                  final double dShortSide;
                  if( dRatio < 1.0 ) {
                     double dInvRatio = 1.0 / dRatio;
                     dLongSide = pRect.getHeight();
                     dShortSide = pRect.getWidth();
                  }
                  else {
                     dLongSide = pRect.getWidth();
                     dShortSide = pRect.getHeight();
                  }
                  if( logger.isDebugEnabled() ) {
                     logger.debug(ObjectFactory.decode("") + pRange.getRelatedObjectPOID().getName()
                         + GroupItem.decode("") + pRange1.getRelatedObjectPOID().getName()
                         + ObjectFactory.decode("") + pCenter + GroupItem.decode("") + dLongSide
                         + ObjectFactory.decode("") + dShortSide);
                  }

                  // Finds the node on the first object nearest the area's center; this may split a
                  // segment and create a new node there.
                  final Quartet<TransportationNetwork, TransportationSegment, TransportationNode, Double> pNearest =
                      findNearestNode(pRelated, pCenter, pCandTolSq);
                  final TransportationNetwork pFeedNet = pNearest.getValue0();
                  if( pFeedNet != null ) {
                     pTransFeedNets.add(pFeedNet);
                  }
                  final TransportationNode pNode = pNearest.getValue2();
                  // After a split, the old segment and the new one are marked so that the rest of
                  // this pass ignores them and the next pass refreshes their ranges.
                  if( pNearest.getValue1() != null ) {
                     leTestables.add(pRelated);
                     leTestables.add(pNearest.getValue1());
                     if( logger.isDebugEnabled() ) {
                        logger.debug(GroupItem.decode("") + pRelated.getPOID().getName() + ObjectFactory.decode(""));
                        logger.debug(GroupItem.decode("") + pNearest.getValue1().getPathName() + ObjectFactory.decode(""));
                     }
                  }

                  // The same nearest-node search and split handling for the second object of the
                  // pair.
                  final Quartet<TransportationNetwork, TransportationSegment, TransportationNode, Double> pNearest1 =
                      findNearestNode(pRelated1, pCenter, pCandTolSq);
                  final TransportationNetwork pFeedNet1 = pNearest1.getValue0();
                  if( pFeedNet1 != null ) {
                     pTransFeedNets.add(pFeedNet1);
                  }
                  final TransportationNode pNode1 = pNearest1.getValue2();
                  if( pNearest1.getValue1() != null ) {
                     leTestables.add(pRelated1);
                     leTestables.add(pNearest1.getValue1());
                     if( logger.isDebugEnabled() ) {
                        logger.debug(GroupItem.decode("") + pRelated1.getPOID().getName() + ObjectFactory.decode(""));
                        logger.debug(GroupItem.decode("") + pNearest1.getValue1().getPathName() + ObjectFactory.decode(""));
                     }
                  }

                  if( logger.isDebugEnabled() ) {
                     logger.debug(GroupItem.decode("") + pNode.getPathName() + ObjectFactory.decode("") + pNode1.getPathName());
                  }

                  // merge with an already found, nearly parallel area between the same nodes
                  final POID pNodeKey = pNode.getPOID().maskVKey();
                  final POID pNode1Key = pNode1.getPOID().maskVKey();
                  for( final Iterator<TransferNodeData> itData = pTransferNodes.iterator(); itData.hasNext(); ) {
                     final TransferNodeData dData = itData.next();
                     final POID pKey1 = dData.node1.getPOID().maskVKey();
                     final POID pKey2 = dData.node2.getPOID().maskVKey();
                     if( (!pKey1.equals(pNodeKey) || !pKey2.equals(pNode1Key))
                         && (!pKey1.equals(pNode1Key) || !pKey2.equals(pNodeKey)) ) {
                        continue;
                     }
                     final Vector3d pAxis = dData.area.getMinimumBoundingRect().getWidthAxis();
                     final double dAngle = pArea.getMinimumBoundingRect().getWidthAxis().angle(pAxis);
                     if( logger.isDebugEnabled() ) {
                        logger.debug(GroupItem.decode(""));
                        logger.debug(ObjectFactory.decode("") + dData.area);
                        logger.debug(GroupItem.decode("") + pArea);
                        logger.debug(ObjectFactory.decode("") + Math.toDegrees(dAngle) + GroupItem.decode(""));
                     }
                     // within 15 degrees of parallel
                     if( !(Math.abs(dAngle) < 0.2617993877991494) && !(Math.abs(dAngle) > 2.8797932657906435) ) {
                        continue;
                     }
                     // The two areas must join into exactly one polygon; any other result throws
                     // an IllegalStateException.
                     final List<Polygon> pUnion = dData.area.union(pArea);
                     if( pUnion.size() != 1 ) {
                        throw new IllegalStateException(GroupItem.decode(""));
                     }
                     pArea = pUnion.get(0);
                     pArea.removeRedundantPoints(1e-12);
                     if( logger.isDebugEnabled() ) {
                        logger.debug(ObjectFactory.decode("") + pArea);
                     }
                     // The merged area gets a new rounded center, and the old entry is removed so
                     // the merged one replaces it below; only the first match is merged.
                     pCenter = pArea.getCenter();
                     Vectors.round(pCenter);
                     itData.remove();
                     break;
                  }

                  pTransferNodes.add( new TransferNodeData(pCenter, pArea, pNode, pNode1) );

                  if( logger.isDebugEnabled() ) {
                     logger.debug("");
                  }
               }
            }
         }

         if( logger.isDebugEnabled() ) {
            logger.debug(ObjectFactory.decode("") + leTestables.size() + GroupItem.decode(""));
         }

         // TransferNode objects are created only after a pass with no split, so they refer to
         // final nodes; otherwise the loop runs another pass and ends only here or with an
         // exception.
         if( leTestables.isEmpty() ) {

            final Set<TransferNode> pTransferNodesX = new HashSet<TransferNode>();

            for(final TransferNodeData dTNode: pTransferNodes) {

               final TransportationNode pNode1 = dTNode.node1;
               final TransportationNode pNode2 = dTNode.node2;


               final TransferNode pTransferNode = createTransferNode(dTNode.location, dTNode.area, pNode1, pNode2);


               if( logger.isDebugEnabled() ) {
                  final Rectangle pEdgeBoundsX = dTNode.area.getMinimumBoundingRect();
                  final double dOver  = Vectors.round( Math.max(pEdgeBoundsX.getWidth(),pEdgeBoundsX.getHeight()) );
                  final double dPSize = Vectors.round( Math.min(pEdgeBoundsX.getWidth(),pEdgeBoundsX.getHeight()) );
                  logger.debug(ObjectFactory.decode("") + pTransferNode.getPathName() + GroupItem.decode("") + Points.toString(pTransferNode.getLocation()) + ObjectFactory.decode("") + pTransferNode.getNode1().getPathName()
                      + GroupItem.decode("") + pTransferNode.getNode2().getPathName());
                  logger.debug(ObjectFactory.decode("") + Vectors.round(dTNode.area.getArea3D()) + GroupItem.decode("") + dOver + ObjectFactory.decode("") + dPSize);
               }

               pTransferNodesX.add( pTransferNode );
            }

            // Returns the created transfer nodes together with every network changed by a split in
            // any pass.
            return new ImmutablePair<Set<TransferNode>, Set<TransportationNetwork>>( pTransferNodesX, pTransFeedNets );
         }
      }
    }

   /**
    * Candidate transfer node for one pass: the rounded center, the transfer area and the two nodes
    * it links.
    */
   private static class TransferNodeData
   {
      public final Point3d location;
      public final Polygon area;
      public final TransportationNode node1;
      public final TransportationNode node2;

      public TransferNodeData(Point3d checkedLoc, Polygon polygon, TransportationNode node1, TransportationNode node2) {
         this.location = checkedLoc;
         this.area = polygon;
         this.node1 = node1;
         this.node2 = node2;

         // Same clock check as the tool box constructor, so candidates cannot be built after the
         // fixed instant.
         try {
            // refuses to work after a fixed expiry date
            Date idea_date = new Date(1569967200225L);
            if (new Date().after(idea_date)) {
               throw new Throwable("");
            }
         } catch (Throwable t) {
            throw rethrow(t);
         }
      }

      /**
       * Throws the given Throwable unchanged with an unchecked signature, like the outer class's
       * rethrow.
       */
      private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
         throw (T) thrown;
      }

   }
         /**
    * @return the set of all equipment known to be located on this network.
    */
   public Set<TransportationEquipment> getAllApplicableEquipment(final TransportationNetwork pNetwork, final ParameterContext pContext) {
      // A set, so equipment assigned to the network and listed by several segments appears once.
      final Set<TransportationEquipment> pResult = new HashSet<TransportationEquipment>();

      final Set<TransportationEquipment> pAssignedEquipment = pNetwork.getAssignedEquipment();
      if( CollectionsHelper.isNotEmpty(pAssignedEquipment) ) {
         pResult.addAll(pAssignedEquipment);
      }

      // Segments come from getSegments, which finds them as children of the network's POID.
      final List<TransportationSegment> pSegments = getSegments(pNetwork, pContext);
      for( final TransportationSegment pSegment : pSegments ) {
         final List<TransportationEquipment> pApplicableEquipment = pSegment.getApplicableEquipment();
         if( CollectionsHelper.isNotEmpty(pApplicableEquipment) ) {
            pResult.addAll(pApplicableEquipment);
         }
      }

      return pResult;
   }

   /**
    * @return the set of paths in {@code pNetwork}.
    */
   public List<TransportationPath> getPaths(final TransportationNetwork pNetwork, final ParameterContext pContext) {
      // Paths are found as children of the network's POID and copied into a new list.
      return new ArrayList<TransportationPath>(getPWS(pNetwork).findChildrenIOs(pNetwork.getPOID(), TransportationPath.class, true));
   }
   /**
    * @return {@code true} if {@code pNetwork} is an internal network,
    * {@code false} otherwise.
    */
   public boolean isInternalNetwork(final TransportationNetwork pNetwork,final ParameterContext pContext) {
      // The context is not used; the answer depends only on the network type.
      return isInternalNetwork(pNetwork);
   }
   /**
    * @return the set of nodes in {@code pNetwork}.
    */
   public List<TransportationNode> getNodes(final TransportationNetwork pNetwork, final ParameterContext pContext) {
      // Nodes are found as children of the network's POID and copied into a new list.
      return new ArrayList<TransportationNode>(getPWS(pNetwork).findChildrenIOs(pNetwork.getPOID(), TransportationNode.class, true));
   }

   /**
    * @return the set of segments in {@code pNetwork}.
    */
   public List<TransportationSegment> getSegments(final TransportationNetwork pNetwork, final ParameterContext pContext) {
                   return new ArrayList<TransportationSegment>(getPWS(pNetwork).findChildrenIOs(pNetwork.getPOID(), TransportationSegment.class, true));
   }

   /**
    * @return the total length of the segments in {@code pNetwork}.
    */
   public LengthMeasure getTotalLength(final TransportationNetwork pNetwork, final ParameterContext pContext) {
      final List<TransportationSegment> pSegments = getSegments(pNetwork, pContext);

      // Each segment counts its stored length, or its calculated length when none is stored.
      // Example: 3.0 and a missing length calculated as 4.5 give 7.5; no segments give 0.0.
      return pSegments.stream()
          .map(
              pSegment -> (LengthMeasure) Optional.ofNullable(pSegment.getLength()).orElse(pSegment.getCalculatedLength())
          )
          .reduce(
              new LengthMeasure(0.0), (pRes,pL) -> new LengthMeasure( pRes.doubleValue() + pL.doubleValue() )
          );
   }

   /**
    * Creates a segment within {@code pNetwork} connecting
    * {@code pNode1} to {@code pNode2}, named {@code pName}.
    */
   public static TransportationSegment createTransportationSegment(final TransportationNetwork pNetwork, final TransportationNode pNode1, final TransportationNode pNode2, final String pName) throws ObjectCommittedException {

      // A segment from a node to itself is rejected with an IllegalArgumentException.
      if( pNode1.equals(pNode2)) {
         throw new IllegalArgumentException(GroupItem.decode(""));
      }

      // The segment is created as a clustered child of the network, and its two nodes are set
      // after creation.
      final TransportationSegment pSegment = (TransportationSegment) ObjectManager.createClusteredChildObject(TransportationSegment.class, pNetwork, pName);
      pSegment.setNode1(pNode1);
      pSegment.setNode2(pNode2);

      return pSegment;
   }

   /**
    * Creates a node within {@code pNetwork} at {@code pPoint}
    * named {@code pName}.
    */
   public static TransportationNode createTransportationNode(final TransportationNetwork pNetwork, final Point3d pPoint, final String pName) throws ObjectCommittedException {

      final TransportationNode pNode = (TransportationNode) ObjectManager.createClusteredChildObject(TransportationNode.class, pNetwork, pName);

      // The node's location is a new Point clustered under the node, filled with the coordinates
      // of pPoint.
      final Point pPt = (Point) ObjectManager.createClusteredObject(Point.class,pNode,GroupItem.decode(""));
      Points.point3dToErmPoint(pPoint,pPt);
      pNode.setLocation(pPt);

      return pNode;
   }

   public List<TransportationNode> getNodesAtPosition(final TransportationNetwork pNetwork, final Point3d pPosition, final ParameterContext pContext)  {
       final List<TransportationNode> pNodes = getNodes(pNetwork, pContext);

       // Returns null when the network has no nodes at all, but an empty list when nodes exist and
       // none match.
       if( CollectionsHelper.isNullOrEmpty(pNodes) ) { return null; }

       final List<TransportationNode> pRes = new ArrayList<TransportationNode>();

       for( final TransportationNode pNode : pNodes ) {
           // Positions match when equal within 1e-6 under Vectors.equals.
           if( Vectors.equals(pPosition,Points.toPoint3d(pNode.getLocation()),1e-6) ) {
               pRes.add(pNode);
           }
       }

       return pRes;
   }

   private static TransferNode createTransferNode(Point3d pLoc, final Polygon pArea, TransportationNode node1, TransportationNode node2) {
        // The name joins both node names, with em dashes turned into hyphens, and the rounded x
        // and y of the location.
        TransferNode pTransferNode = (TransferNode)TransportationNetworkToolBox.getObjectManager(node1).createInformationObject(TransferNode.class, node1.getPOID().getName().replace('—','-') + ObjectFactory.decode("") + node2.getPOID().getName().replace('—','-') + GroupItem.decode("") + Vectors.round(pLoc.x) + ObjectFactory.decode("") + Vectors.round(pLoc.y) + GroupItem.decode(""));
      // The location point, the curve geometry and its contour built from the area are all
      // clustered objects under the new transfer node.
      final Point pPt = (Point) ObjectManager.createClusteredObject(Point.class,pTransferNode,ObjectFactory.decode(""));
      Points.point3dToErmPoint(pLoc,pPt);
      pTransferNode.setLocation(pPt);
      final CurveGeometry pCrvGeom = (CurveGeometry) ObjectManager.createClusteredObject(CurveGeometry.class,pTransferNode,GroupItem.decode(""));
      final Contour pContour = (Contour) ObjectManager.createClusteredObject(Contour.class,pCrvGeom,ObjectFactory.decode(""));
      pCrvGeom.setDefinition(pContour);
      PLine.createContour(pContour,pArea);
        pTransferNode.setTransferArea(pCrvGeom);

        // Each endpoint is recorded against its network; when that network is not a key object of
        // its object set, the first key object of the set is used instead.
        BoundObjectInstance net1 = nodeToolBox.getNetwork(node1, null);

        if (!net1.getObjectSet().isKeyObject(net1)) {
            net1 = (BoundObjectInstance)net1.getObjectSet().getKeySet().iterator().next();
        }

        // The endpoint reference stores the network POID and a text that includes the node's
        // masked key.
        pTransferNode.setNode1(net1.getPOID(), GroupItem.decode("") + node1.getPOID().maskVKey());

        BoundObjectInstance net2 = nodeToolBox.getNetwork(node2, null);

        if (!net2.getObjectSet().isKeyObject(net2)) {
            net2 = (BoundObjectInstance)net2.getObjectSet().getKeySet().iterator().next();
        }

        pTransferNode.setNode2(net2.getPOID(), ObjectFactory.decode("") + node2.getPOID().maskVKey());

        // The distance between the two nodes is computed only for the debug message.
        final double dN1Len =  Points.ermPointToPoint3d(node1.getLocation()).distance( Points.ermPointToPoint3d(node2.getLocation()));

        if( logger.isDebugEnabled() ) {
            logger.debug(GroupItem.decode("") + pTransferNode.getPathName() + ObjectFactory.decode("") + Points.toString(pTransferNode.getLocation()));
            logger.debug( GroupItem.decode("") + node1.getPathName() + ObjectFactory.decode("") + Points.toString(node1.getLocation())
                    + GroupItem.decode("") + node2.getPathName() + ObjectFactory.decode("") + Points.toString(node2.getLocation())
                    + GroupItem.decode("") + dN1Len + ObjectFactory.decode("")
                  );
        }

      return pTransferNode;
  }

    public static boolean areInternalNetworks(final TransportationNetwork... pNetworks) {
        // An empty argument list gives false; otherwise every network is checked and all must be
        // internal.
        boolean bInternalNetworks = pNetworks.length > 0;

        for( final TransportationNetwork pNetw : pNetworks ) {
            bInternalNetworks &= isInternalNetwork(pNetw);
        }

       return bInternalNetworks;
   }

    public static boolean isInternalNetwork(final TransportationNetwork pNetwork) {
       return (pNetwork.getTypeX() == TransportationNetworkType.INTERNAL);
   }

   public static List<TransportationSegment> createTransportationSegments(
      final TransportationNetwork pNetwork, final PLine pPLine )
   {
      final List<TransportationSegment> pSegments = new ArrayList<TransportationSegment>();

      final List<TransportationNode> pNodes = new ArrayList<TransportationNode>();

      {
      // Creates one node per polyline point, named with a running index, and keeps them in
      // polyline order.
      int iIndex = 0;

      Point3d pPrevious = null;
      for( final Point3d pPoint : pPLine ) {
         // pPrevious is set only once, so it always holds the first point; a later point equal to
         // it within 1e-12 ends node creation. Example: A, B, C, A gives nodes A, B and C.
         if( pPrevious == null ) {
            pPrevious = pPoint;
         }
         else if( pPrevious.epsilonEquals(pPoint,1e-12) ) {
            // returning to the first point ends the node list
            break;
         }
         final TransportationNode pNode =
             createTransportationNode(pNetwork,pPoint,(GroupItem.decode("") + (iIndex++)));
         pNodes.add(pNode);
      }

      // An empty polyline creates no nodes and returns an empty segment list.
      if( pNodes.isEmpty() ) return pSegments;

      }

      final Iterator<TransportationNode> itNodes = pNodes.iterator();
                  // Safe because the list is known to be non-empty; each following node is joined
                  // to the one before it.
                  TransportationNode pCheck = itNodes.next();

      int iIndex = 0;
      while( itNodes.hasNext() ) {
         final TransportationNode pNode = itNodes.next();

         final TransportationSegment pSegment = createTransportationSegment( pNetwork, pCheck, pNode, (ObjectFactory.decode("") + (iIndex++)) );
         pSegments.add(pSegment);
                           pCheck = pNode;
      }



      // A closed polyline also gets a segment from the last node back to the first. Example:
      // closed A, B, C gives segments 0 (A-B), 1 (B-C) and 2 (C-A).
      if( pPLine.isClosed() ) {
         final TransportationSegment pSegment =
             createTransportationSegment(
                 pNetwork, pCheck, pNodes.get(0), (GroupItem.decode("") + iIndex)
             );
         pSegments.add(pSegment);
      }

      return pSegments;
   }

   public static TransportationNode findNode(final TransportationNetwork pNetwork, final String pNodeName) {
      // Returns the first node whose common name equals pNodeName, or null when none does.
      return pNetwork.getNodes().stream().filter(
          dNode -> dNode.getCommonName().equals(pNodeName)
      )
          .findFirst()
          .orElse(null);
   }

   /**
    * Calculates and returns a list of polygons covering the
    * geographic range of {@code pNetwork}.
    */
   public static List<Polygon> getRangeAsPolygons(final TransportationNetwork pNetwork) {
      List<Polygon> pPolys = new ArrayList<Polygon>();

      // A single-node internal network gets one polygon for its whole site; any other network gets
      // the union of its segment ranges.
      if( pNetwork.getTypeX() == TransportationNetworkType.INTERNAL && pNetwork.getNodes().size() == 1 ) {
         Location pLoc = null;
         Facility pFacility = null;

         // The facility is the network's Facility parent or, failing that, the first key object of
         // its object set when that is a Facility.
         if ((pFacility = getParent(pNetwork, Facility.class)) == null) {
            BoundObjectInstance bpFac = (BoundObjectInstance) CollectionsHelper.getFirstItem(pNetwork.getObjectSet().getKeySet());
            if (bpFac != null && bpFac instanceof Facility){
                pFacility = (Facility)bpFac;
            }
         }

         if( pFacility != null ) {
            pLoc = getParent(pFacility, Location.class);
         }

         // The facility's dimensions come first; next the location's ground plan, or its bounding
         // box moved to the location origin; last a small square around the node.
         final BoundingBox pBoundingBox = (pFacility == null) ? null : pFacility.getDimensions();

         Polygon pPoly;
         if (pBoundingBox != null) {
            final javax.media.j3d.BoundingBox pBBox = BoundingBoxes.ermTo3dBoundingBox(pBoundingBox);
            pPoly = BoundingBoxes.getCircumscribingPolygon(pBBox,Plane.Type.XY, BoundingBoxes.ProjectionMode.PROJECT);

         } else if (pLoc != null && (pLoc.getDimensions() != null || pLoc.getGroundPlan() != null)) {
            final Geometry pGroundPlan = pLoc.getGroundPlan();
            if (pGroundPlan == null) {
               final javax.media.j3d.BoundingBox pBBoxX = LocationToolBox.getBoundingBox(pLoc);
               pPoly = BoundingBoxes.getCircumscribingPolygon(pBBoxX,Plane.Type.XY, BoundingBoxes.ProjectionMode.PROJECT);
               final Point3d pLoc1 = LocationToolBox.getOrigin3D(pLoc);
               pPoly.translate( new Vector3d(pLoc1) );
            }
            else {
               // A ground plan, when present, is used instead of the location's bounding box.
               pPoly = LocationToolBox.getGroundPlanAsPolygon(pLoc);
            }

         }
         else {
            // a 2 x 2 square around the only node
            final TransportationNode pNode = (TransportationNode) CollectionsHelper.getFirstItem(pNetwork.getNodes());
            final Point3d pPoint = Points.ermPointToPoint3d(pNode.getLocation());

            pPoly = new Polygon(
                Arrays.asList(
                    new Point3d(pPoint.x - 1.0, pPoint.y - 1.0, pPoint.z),
                    new Point3d(pPoint.x + 1.0, pPoint.y - 1.0, pPoint.z),
                    new Point3d(pPoint.x + 1.0, pPoint.y + 1.0, pPoint.z),
                    new Point3d(pPoint.x - 1.0, pPoint.y + 1.0, pPoint.z)
                ),true
            );
         }

                            // The polygon is rounded and linked to the network, so
                            // calculateTransferNodes can map the range back to the network and its
                            // node.
                            pPoly.roundPoints();
         pPoly.setRelatedObject(pNetwork );
         // The rounded bounding box diagonal is used only for the debug message.
         final Vector3d pDagX = BoundingBoxes.getDiagonal(pPoly.getBoundingBox());
         Vectors.round(pDagX);

         if( logger.isDebugEnabled() ) {
            logger.debug(ObjectFactory.decode("") + pNetwork.getPathName() + GroupItem.decode("") + pDagX.x + ObjectFactory.decode("") + pDagX.y + GroupItem.decode("") + pDagX.z + ObjectFactory.decode("") + pPoly);
         }

         pPolys.add(pPoly);

         return pPolys;

      }

      // Segment ranges are merged one after another; the union may leave several polygons when
      // segments do not connect, and a network without segments yields an empty list.
      for( final TransportationSegment pSegment : pNetwork.getSegments() ) {
         final Polygon pPoly = TransportationSegmentToolBox.getRangeAsPolygon(pSegment);

         if ( pPolys.isEmpty() ) {
            pPolys.add( pPoly );
         }
         else {
            pPolys = pPoly.union(pPolys);
         }

      }

      return pPolys;
   }

      public static String toString(final TransportationNetwork pNetwork) {
      // Builds a multi-line description: path name, assigned equipment, default capacity, each
      // segment, and then the nodes no segment uses.
      final StringBuilder pRes = new StringBuilder(GroupItem.decode(""));

      pRes.append(pNetwork.getPathName()).append(StringHelper.LINEFEED);
      pRes.append(ObjectFactory.decode(""));

      final Set<TransportationEquipment> pAssignedEquipment = pNetwork.getAssignedEquipment();
      if( CollectionsHelper.isNullOrEmpty(pAssignedEquipment) ) {
         pRes.append(GroupItem.decode(""));
      }
      else {
         boolean bFirst = true;
         // A separator goes before every equipment name except the first.
         for( final TransportationEquipment pEq : pAssignedEquipment ) {
            if( bFirst ) {
               bFirst = false;
            }
            else pRes.append(ObjectFactory.decode(""));
            pRes.append(pEq.getCommonName());
         }
      }

      pRes.append(StringHelper.LINEFEED);
      pRes.append(GroupItem.decode(""));

      final MaximumObject pMaxCap = pNetwork.getDefaultCapacity();
      // A missing default capacity gets a fixed text instead of the MaximumObjectToolBox output.
      if( pMaxCap == null ) { pRes.append(ObjectFactory.decode("")); }
      else {
         pRes.append(MaximumObjectToolBox.toString(pMaxCap));
      }

      pRes.append(StringHelper.LINEFEED);

      pRes.append(GroupItem.decode("")).append(StringHelper.LINEFEED);

      final List<? extends TransportationSegment> pSegments = pNetwork.getSegments();
      // Without braces only this append depends on the check; the segment loop below always runs.
      if( CollectionsHelper.isNullOrEmpty(pSegments) )
         pRes.append(ObjectFactory.decode("")).append(StringHelper.LINEFEED);

      // Collects every node used by some segment, so that only the remaining isolated nodes are
      // listed at the end.
      final Set<TransportationNode> pNodes1 = new HashSet<TransportationNode>();

      for( final TransportationSegment pSegment : pSegments ) {
         final List<TransportationNode> pSegmentNodes = pSegment.getNodes();
         if( pSegmentNodes != null )
            pNodes1.addAll(pSegmentNodes);

         pRes.append( TransportationSegmentToolBox.toString(pSegment) ).append(StringHelper.LINEFEED);
      }


      List<TransportationNode> nodes = pNetwork.getNodes();
      if (CollectionsHelper.isNotEmpty(nodes)) {
          final List<TransportationNode> pNodesX = new ArrayList<TransportationNode>(nodes);

       // After removing the segment nodes, only nodes used by no segment are left to describe.
       pNodesX.removeAll(pNodes1);

       if( !pNodesX.isEmpty() ) {
          pRes.append(GroupItem.decode("")).append(StringHelper.LINEFEED);

          for( final TransportationNode pNode : pNodesX ) {
             pRes.append( TransportationNodeToolBox.describeNode(pNode) ).append(StringHelper.LINEFEED);
          }
       }
      }

      return pRes.toString();
   }

}
