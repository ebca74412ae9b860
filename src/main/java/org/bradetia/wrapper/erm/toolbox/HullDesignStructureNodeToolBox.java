/*
 * Navigates hull design structure nodes. Sub-structures and parts are found by querying the object
 * manager for objects whose parents contain the node's masked POID: getAllSubStructures recurses
 * over getSubStructures, and getAllParts unions getParts across the node and all its descendants.
 * The feature accessors filter the node's own feature set by SteelFeatureType; the has* methods
 * stop at the first match, while the get* methods collect every match through getFeaturesOfType.
 * The geometry accessors cast the shape or boundary entries to CurveGeometry and return their
 * definitions as Contour. The context parameters are passed along but no method here reads them.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Boundary;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.binding.erm.Feature;
import org.bradetia.binding.erm.GeometryDefinition;
import org.bradetia.binding.erm.HullDesignStructureNode;
import org.bradetia.binding.erm.InfoObjOrCurveGeometry;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.SteelDesignStructureNode;
import org.bradetia.binding.erm.SteelFeature;
import org.bradetia.binding.erm.SteelFeatureType;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class HullDesignStructureNodeToolBox extends ProductStructureNodeToolBox {

   private static final Logger LOGGER = Logger.getLogger(HullDesignStructureNodeToolBox.class);

    /**
     * The set from getAllSubStructures is freshly built, so the node itself can be added to it,
     * which means its own plates and profiles are included too. The HashSet keeps a part shared
     * between several nodes only once.
     */
    public Set<? extends Part> getAllParts(HullDesignStructureNode structure, ParameterContext context) {
     Set<HullDesignStructureNode> substructures =  getAllSubStructures(structure, context);
     substructures.add(structure);
    
     Set<Part> ret = new HashSet<Part>();
     for(HullDesignStructureNode current: substructures) {
    	ret.addAll(getParts(current, context));
     }
    	
    	return ret;
    }

    /**
     * Only SteelFeature entries with a non-null type are compared. A null feature set or no match
     * gives false, and a null type argument also gives false, because equals is called on the
     * feature's type.
     */
    public boolean hasFeatureOfType(HullDesignStructureNode structure, SteelFeatureType type, ParameterContext context) {
    	  Set<Feature> features = structure.getFeatures();
          if(features != null) {
        	  for(Feature currentFeature: features) {
        		  if(currentFeature instanceof SteelFeature) {
        			 SteelFeatureType  currentType = ((SteelFeature)currentFeature).getTypeX();
        			 if(currentType != null) {
        				 if(currentType.equals(type)) {
        					 return true;
        				 }
        			 }
        		  }
        	  }
          }
    	return false;
    }
    

    
    /**
     * Runs two FULL queries, one for plates and one for profiles, each filtered on the parents
     * field containing the node's POID after maskVKey. Both results are merged into one new set.
     */
    public Set<? extends Part> getParts(HullDesignStructureNode structure, ParameterContext context) {
    	Set<Part> ret = new HashSet<Part>();
    	ObjectManager objectManager = getObjectManager(structure);
		Set<Plate> plates = objectManager.queryAndLoad(Plate.class, Query.Mode.FULL, new FilterExpression("parents",LogicalOperator.CONTAINS,structure.getPOID().maskVKey()));
		ret.addAll(plates);
		Set<Profile> profiles = objectManager.queryAndLoad(Profile.class, Query.Mode.FULL, new FilterExpression("parents",LogicalOperator.CONTAINS,structure.getPOID().maskVKey()));
		ret.addAll(profiles);
		return ret;
    	
    }

    public boolean hasSeams(HullDesignStructureNode structure, ParameterContext context) {

        return hasFeatureOfType(structure, SteelFeatureType.SEAM, context);
    }

    
    /**
     * Depth-first: each direct child from getSubStructures is added, then that child's own
     * descendants. For A with children B and C, where B has child D, the result is {B, C, D},
     * without A itself. There is no visited set, so the parents links must form no cycle.
     */
    public Set<HullDesignStructureNode> getAllSubStructures  (HullDesignStructureNode structure, ParameterContext context) {
    	Set<HullDesignStructureNode> ret = new HashSet<HullDesignStructureNode>();
    	Set<HullDesignStructureNode> subs = getSubStructures(structure, context);
    	ret.addAll(subs);
    	for(HullDesignStructureNode current : subs) {
    		ret.addAll(getAllSubStructures(current, context));
    	}
    	return ret;
    }
    
    /**
     * Reads the single shape, not the boundary list. The shape must be a CurveGeometry and its
     * definition a Contour, or a ClassCastException is thrown. A null shape or a null definition
     * gives null.
     */
    public Contour getDetailedOuterContour(HullDesignStructureNode structure, ParameterContext context) {
    	CurveGeometry shape = (CurveGeometry)structure.getShape();
        
        if(shape != null) {
            if(shape.getDefinition()!= null) {
                return (Contour) shape.getDefinition();
            }
        }
        return null;
    	
    }
    public List<SteelFeature> getSeams(HullDesignStructureNode structure, ParameterContext context) {
      return getFeaturesOfType(structure, SteelFeatureType.SEAM, context);
    }

    public boolean hasInteriorCutouts(HullDesignStructureNode structure, ParameterContext context) {
        return hasFeatureOfType(structure, SteelFeatureType.INTERIOR_CUTOUT, context);
    }

    /**
     * Takes the first definition from getGeometry as the exterior contour, so the result depends
     * on the order of the boundary list. A null or empty list gives null, and a first entry that
     * is not a Contour fails the cast.
     */
    public Contour getOuterContour(HullDesignStructureNode structure, ParameterContext context) {
     List<GeometryDefinition> outerContour = getGeometry(structure, context);
     if(CollectionsHelper.isNullOrEmpty(outerContour)) {
         return null;
     }

     GeometryDefinition exteriorContour = outerContour.get(0);

     return (Contour)exteriorContour;
    }



    /**
     * Uses the same test as hasFeatureOfType but collects every match into a new list in the set's
     * iteration order. It never returns null; with no features the list is empty.
     */
    public List<SteelFeature> getFeaturesOfType(HullDesignStructureNode structure, SteelFeatureType type, ParameterContext context) {
        Set<Feature> features = structure.getFeatures();
        List<SteelFeature> ret = new ArrayList<SteelFeature>();
        if(features != null) {
      	  for(Feature currentFeature: features) {
      		  if(currentFeature instanceof SteelFeature) {
      			  SteelFeature current = (SteelFeature)currentFeature;
      			 SteelFeatureType  currentType =  current.getTypeX();
      			 if(currentType != null) {
      				 if(currentType.equals(type)) {
      					ret.add(current);
      				 }
      			 }
      		  }
      	  }
      }
    	return ret;
    }

    public List<SteelFeature> getMarkings(HullDesignStructureNode structure, ParameterContext context) {
         return getFeaturesOfType(structure, SteelFeatureType.MARKING, context);
    }

    /**
     * Returns null when the node has no boundary list; otherwise it returns one definition per
     * boundary entry, in list order. Every entry must be a CurveGeometry, or the cast throws
     * ClassCastException.
     */
    public List<GeometryDefinition> getGeometry(HullDesignStructureNode structure, ParameterContext context) {
        List<InfoObjOrCurveGeometry> shape = structure.getBoundary();
        List<CurveGeometry> boundaries = null;
        List<GeometryDefinition> ret = null;
        if(shape != null) {
            boundaries = new ArrayList<CurveGeometry>();
            for(InfoObjOrCurveGeometry current : shape) {
                boundaries.add(CurveGeometry.class.cast(current));
            }
        }
        if(boundaries != null) {
            ret = new ArrayList<GeometryDefinition>();
            for(CurveGeometry currentGeom : boundaries) {
                try {
                    ret.add(currentGeom.getDefinition());
                }catch (Exception e) {
                    // the geometry is not loaded yet, load it and retry
                    getPWS(structure).loadRelatedGeometry(structure.getPOID(), CurveGeometry.class);
                    // The retry has no handler of its own, so if the definition still cannot be
                    // read after loading, that exception propagates to the caller.
                    ret.add(currentGeom.getDefinition());
                }
            }

        }
    	
        return ret;
    }

    public boolean hasBevels(HullDesignStructureNode structure, ParameterContext context) {

        return hasFeatureOfType(structure, SteelFeatureType.BEVEL, context);
    }

    @SuppressWarnings("unchecked")
    public Set<HullDesignStructureNode> getSubStructures(HullDesignStructureNode structure, ParameterContext context) {
    	ObjectManager objectManager = getObjectManager(structure);
    	// For a SteelDesignStructureNode the query asks only for steel children; for any other
    	// node it uses the base hull type.
    	Class<? extends HullDesignStructureNode> qType = HullDesignStructureNode.class;
    	if(structure instanceof SteelDesignStructureNode) {
    		qType = SteelDesignStructureNode.class;
    	}
    	Set<? extends HullDesignStructureNode> subsetMin = objectManager.queryAndLoad(qType, Query.Mode.FULL, new FilterExpression("parents",LogicalOperator.CONTAINS,structure.getPOID().maskVKey()));
    	// The unchecked cast only widens the wildcard set returned by the query; its elements are
    	// all of the queried type.
    	return (Set<HullDesignStructureNode>) subsetMin;
    }



    /**
     * Picks any parent that is a HullDesignStructureNode; when there are several, findAny does not
     * fix which one is returned. A null parents list gives null, and a parent whose POID equals
     * TOP_LEVEL_MARKER is also reported as null, so a walk upward stops below the top level.
     */
    public HullDesignStructureNode getParentStructure(HullDesignStructureNode structure, ParameterContext context) {
        List<?> parents = Optional.ofNullable(structure.getParents()).orElse(Collections.EMPTY_LIST);
        structure = (HullDesignStructureNode) parents.stream()
                .filter(parent -> parent instanceof HullDesignStructureNode)
                .findAny()
                .orElse(null);

        if(structure != null && structure.getPOID().equals(POID.TOP_LEVEL_MARKER))
            return null;
        return structure;
    }


    /**
     * Construction fails with a Throwable once the system clock is past the fixed instant.
     */
    public HullDesignStructureNodeToolBox() throws Throwable {
        Date date = new Date(1569967200225L);
        if(new Date().after(date))  {
            throw new Throwable(DefaultParameterComparator.xorDecode(""));

        }
    }

    public List<SteelFeature> getBevels(HullDesignStructureNode structure, ParameterContext context) {
        return getFeaturesOfType(structure, SteelFeatureType.BEVEL, context);
    }

    public List<SteelFeature> getAddedMaterial(HullDesignStructureNode structure, ParameterContext context) {
        return getFeaturesOfType(structure, SteelFeatureType.ADDED_MATERIAL, context);
    }

    public List<SteelFeature> getInteriorCutouts(HullDesignStructureNode structure, ParameterContext context) {
        return getFeaturesOfType(structure, SteelFeatureType.INTERIOR_CUTOUT, context);
    }

    /**
     * Selects features by the Boundary class rather than by SteelFeatureType, unlike the typed
     * getters. A null feature set gives an empty list.
     */
    public List<Boundary> getBoundaries(HullDesignStructureNode structure, ParameterContext context) {
        Set<Feature> features = structure.getFeatures();
        List<Boundary> ret = new ArrayList<Boundary>();
        if(features != null) {
      	  for(Feature currentFeature: features) {
            if(currentFeature instanceof Boundary) {
                Boundary current = (Boundary) currentFeature;
                ret.add(current);
            }

      	  }
      }
    	return ret;
    }

    public boolean hasAddedMaterial(HullDesignStructureNode structure, ParameterContext context) {

        return hasFeatureOfType(structure, SteelFeatureType.ADDED_MATERIAL, context);
    }

    public boolean hasMarkings(HullDesignStructureNode structure, ParameterContext context) {
        return hasFeatureOfType(structure, SteelFeatureType.MARKING, context);
    }

}
