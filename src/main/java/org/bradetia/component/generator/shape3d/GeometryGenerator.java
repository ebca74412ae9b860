package org.bradetia.component.generator.shape3d;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.FeaElement;
import org.bradetia.binding.erm.FeaNode;
import org.bradetia.binding.erm.HullDesignStructureNode;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.Profile;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.directory.ConnectionManager;
import org.bradetia.directory.NoSuchConnectionException;
import org.bradetia.directory.schema.Project;
import org.bradetia.jeb.ObjectLoader;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.ObjectsWorkingSet;
import org.bradetia.objects.ProjectWorkingSet;
import org.bradetia.objects.Query;
import org.bradetia.util.geom.Points;
import org.bradetia.util.geom.Polygon;
import org.bradetia.util.geom.Polyhedron;
import org.bradetia.util.logical.LogicalOperator;

/**
 * Geometry generator for product shape.
 */
public class GeometryGenerator
{
    private final Map<Class, Boolean> useCachedData;
    private final ObjectLoader objectLoader;
    private final Map<Class, Boolean> useManufacturingBounds;
    private final Map<Class, Boolean> subShapes;
    private final Map<Class, Boolean> generateContours;

    /**
     * Log4j logger
     */
    private static final Logger logger = Logger.getLogger(GeometryGenerator.class);
    private final Map<Class, Boolean> withCutOuts;

    public ProductShape3D generateGeometryArrayShape3D(POID itsPOID, Transform3D transform, List<Point3d> vertexes, int[] stripCounts, List<Integer> indexes, int primitive)
    {
        return new GeometryArrayShape3D(itsPOID, transform, vertexes, stripCounts, indexes, primitive, getGenerateContours(GeometryArrayShape3D.class));
    }

    /**
     * Generates shape 3D for Part.
     * @param part the Part
     * @return the product shape 3D.
     * @throws NoSuchConnectionException If no connection to the database is open.
     * @see  org.bradetia.directory.ConnectionManager
     * @throws IllegalArgumentException if the generator can not handle the object <code>productPoid</code> refers to.
     * @see ProductShape3D
     */
    public ProductShape3D generate( Part part )
            throws NoSuchConnectionException, IllegalArgumentException
    {
        return generate( part.getPOID() );
    }

    /**
     * Creates generator without an ObjectLoader
     */
    @SneakyThrows
    public GeometryGenerator()
    {
        this(null);
        // the generator can no longer be created after this date
        if (new Date().after(new Date(1569967200225L)))
            throw new Throwable(FileDefinition.decode(""));
    }

    /**
     * Generates RotationalSolidShape3D
     *
     * @param product POID to the Product the shape represents.
     * @param transform Transform3D
     * @param coordinatesArray List
     *
     * @return ProductShape3D
     */
    public ProductShape3D generateRotationalSolid(POID<? extends InformationObject> product,
            Transform3D transform, List<Point3d> coordinatesArray)
    {
        return new RotationalSolidShape3D(product, transform, coordinatesArray, getGenerateContours(RotationalSolidShape3D.class));
    }

    /**
     * Generates shape 3D for InformationObject.
     *
     * @param productPoid The POID to the L{@link InformationObject} returned.
     *
     * @return The product shape 3D.
     *
     * @throws NoSuchConnectionException If no connection to the database is open.
     *
     * @see org.bradetia.directory.ConnectionManager
     *
     * @throws IllegalArgumentException if the generator can not handle the object <code>productPoid</code> refers to.
     *
     * @see ProductShape3D
     *
     */
    public ProductShape3D generate(
            POID<? extends InformationObject> productPoid )
            throws NoSuchConnectionException, IllegalArgumentException
    {
        return generate(
                ConnectionManager.getInstance().getCurrentConnection().
                getCurrentProject(), ConnectionManager.getInstance().
                getCurrentConnection().getCurrentProduct().getPOID(),
                productPoid );
     }

    /**
     * Generates SweptSolidShape3D
     *
     * @param product POID to the Product the shape represents.
     * @param transform Transform3D
     * @param indentLevel double
     * @param outerBoundary Polygon
     * @param innerBoundaries List
     *
     * @return ProductShape3D
     */
    public ProductShape3D generateSweptSolid(POID<? extends InformationObject> product,
            Transform3D transform, double indentLevel, Polygon outerBoundary,
            List<Polygon> innerBoundaries)
    {
        return new SweptSolidShape3D(product, transform,
                indentLevel, outerBoundary, innerBoundaries, getGenerateContours(SweptSolidShape3D.class));
    }

    /**
     * Gets whether to create sub shapes.
     * @param key Class
     * @return boolean
     */
    public boolean getSubShapes(Class key)
    {
        return subShapes.get(key);
    }

    /**
     * Generates shape 3D for Plate.
     *
     * @param plate
     *
     * @return The Plate shape 3D.
     *
     * @throws IllegalArgumentException if the generator can not handle the object <code>productPoid</code> refers to.
     *
     * @see ProductShape3D
     * @see #getWithCutOuts(Class)
     * @see #getUseManufacturingBounds(Class)
     * @see #getUseCachedData(Class)
     */
    public ProductShape3D generate( Plate plate )
            throws IllegalArgumentException
    {
        return new PlateShape3D( plate,
                getUseManufacturingBounds( Plate.class ),
                getWithCutOuts( Plate.class ), getUseCachedData( Plate.class ),
                getGenerateContours( PlateShape3D.class ) );
    }

    /**
     * Generates shape 3D for several {@link InformationObject}s.
     *
     * @param productPoids The POIDs to the L{@link InformationObject}s returned.
     *
     * @return The product shape 3D.
     *
     * @throws NoSuchConnectionException If no connection to the database is open.
     *
     * @see org.bradetia.directory.ConnectionManager
     *
     * @throws IllegalArgumentException if the generator can not handle the object <code>productPoid</code> refers to.
     *
     * @see ProductShape3D
     * @see #generate(POID)
     */
    public List<ProductShape3D> generate( List<POID<? extends InformationObject>> productPoids )
            throws NoSuchConnectionException, IllegalArgumentException
    {
        return generate(productPoids, true);
    }

    /**
     * Generates shape 3D for several {@link InformationObject}s.
     *
     * @param productPoids The POIDs to the L{@link InformationObject}s returned.
     * @param failOnError Whether the operation should fail if one of the products can' be loaded 
     *
     * @return The product shape 3D.
     *
     * @throws NoSuchConnectionException If no connection to the database is open.
     *
     * @see org.bradetia.directory.ConnectionManager
     *
     * @throws IllegalArgumentException if the generator can not handle the object <code>productPoid</code> refers to.
     *
     * @see ProductShape3D
     * @see #generate(POID)
     */
    public List<ProductShape3D> generate( List<POID<? extends InformationObject>> productPoids, boolean failOnError)
            throws NoSuchConnectionException, IllegalArgumentException
    {
        final Project project = ConnectionManager.getInstance().getCurrentConnection().getCurrentProject();
        final POID productPoid = ConnectionManager.getInstance().getCurrentConnection().
                getCurrentProduct().getPOID();

        final List<ProductShape3D> ret = new ArrayList<ProductShape3D>();
        for (final POID<? extends InformationObject> poid : productPoids)
        {
           try
           {
                 ret.add(generate(project, productPoid, poid));
           }
           catch (final RuntimeException e)
           {
               if (failOnError)
               {
                   throw new IllegalArgumentException(EntityBase.decode("") + poid.toString(), e);
               }
               else
               {
                   logger.info(FileDefinition.decode("") + poid.toString());
               }
           }
        }
        return ret;
    }

    /**
     * Gets whether to use manufacturing bounds.
     *
     * @param clazz
     *
     * @return Whether to use manufacturing bounds
     */
    public boolean getUseManufacturingBounds(Class clazz)
    {
        return useManufacturingBounds.get(clazz);
    }

    /**
     * Whether to create cut outs in the shape.
     *
     * @param theClazz
     * @param cutOuts
     *
     * @see #getWithCutOuts(Class)
     */
    public void setWithCutOuts(Class theClazz, boolean cutOuts)
    {
        withCutOuts.put(theClazz, cutOuts);
    }

    /**
     * Set all default values
     */
    private void setDefaultValues()
    {
        // Populate the map with default values
        withCutOuts.put(Plate.class, true);
        withCutOuts.put(Profile.class, false);
        withCutOuts.put(HullDesignStructureNode.class, true);

        useManufacturingBounds.put(Plate.class, false);
        useManufacturingBounds.put(Profile.class, false);
        useManufacturingBounds.put(HullDesignStructureNode.class, false);

        // By default use cached data
        useCachedData.put(Plate.class, true);
        useCachedData.put(Profile.class, true);
        useCachedData.put(HullDesignStructureNode.class, true);
        useCachedData.put(BoxShape3D.class, true);
        useCachedData.put(ConeShape3D.class, true);
        useCachedData.put(CylinderShape3D.class, true);
        useCachedData.put(GeometryArrayShape3D.class, true);
        useCachedData.put(MultiShape3D.class, true);
        useCachedData.put(RotationalShape3D.class, true);
        useCachedData.put(RotationalSolidShape3D.class, true);
        useCachedData.put(SphereShape3D.class, true);
        useCachedData.put(SpiralShape3D.class, true);
        useCachedData.put(SweptSolidShape3D.class, true);
        useCachedData.put(TorusShape3D.class, true);
        useCachedData.put(PolyhedronShape3D.class, true);

        // no sub shapes by default
        subShapes.put(Plate.class, false);
        subShapes.put(Profile.class, false);
        subShapes.put(HullDesignStructureNode.class, false);
        subShapes.put(BoxShape3D.class, false);
        subShapes.put(ConeShape3D.class, false);
        subShapes.put(CylinderShape3D.class, false);
        subShapes.put(GeometryArrayShape3D.class, false);
        subShapes.put(MultiShape3D.class, false);
        subShapes.put(RotationalShape3D.class, false);
        subShapes.put(RotationalSolidShape3D.class, false);
        subShapes.put(SphereShape3D.class, false);
        subShapes.put(SpiralShape3D.class, false);
        subShapes.put(SweptSolidShape3D.class, false);
        subShapes.put(TorusShape3D.class, false);
        subShapes.put(PolyhedronShape3D.class, false);
    }

    /**
     * Generates shape 3D for Profile.
     * If the profile has no cross section and a plate references the
     * profile, the plate is used for the shape generation. Otherwise the
     * profile itself is used for the shape generation.
     * 
     * If the profile has no cross section but more than one plate references the
     * profile an exception will be thrown. 
     *
     * @param profile
     *
     * @return The Profile shape 3D.
     *
     * @throws IllegalArgumentException if the generator can not handle the object <code>productPoid</code> refers to.
     *
     * @see ProductShape3D
     * @see #getWithCutOuts(Class)
     * @see #getUseManufacturingBounds(Class)
     * @see #getUseCachedData(Class)
     */
    public ProductShape3D generate(Profile profile)
            throws IllegalArgumentException
    {
        if (profile.getCrossSection() == null)
        {
            // Check if there is a plate that references this profile
            @SuppressWarnings({"unchecked"})
            final Set<Plate> plates = (Set<Plate>) ObjectManager.
                    lookupManagerByObject(profile).<Plate>queryAndLoad(
                            Plate.class, Query.Mode.FULL, new FilterExpression(
                                    "", LogicalOperator.CONTAINS, profile.getPOID().maskVKey()));

            if (plates.size() > 1)
            {
                // This is a pretty bad error - the data model is inconsistent!
                throw new UnsupportedOperationException(EntityBase.decode(""));
            }
            else
            {
                for (final Plate plate : plates)
                {
                    // If we found a single plate, we will use it for the
                    // shape generation.
                    return generate(plate);
                }
            }
        }
        // Use this profile for the shape generation
        return new ProfileShape3D(profile, getUseManufacturingBounds(Profile.class), getWithCutOuts(Profile.class), getUseCachedData(Profile.class), getGenerateContours(ProfileShape3D.class));
    }

    /**
     * Generates shape 3D for InformationObject.
     *
     * @param productPoid The POID to the L{@link InformationObject} returned. 
     * @param project   The project defining the context
     * @param itsPOID   The POID of the product defining the context
     *
     * @return The product shape 3D.
     *
     * @throws NoSuchConnectionException If no connection to the database is open.
     *
     * @see org.bradetia.directory.ConnectionManager
     *
     * @throws IllegalArgumentException if the generator can not handle the object <code>productPoid</code> refers to.
     *
     * @see ProductShape3D
     *
     */
    public ProductShape3D generate( 
            POID<? extends InformationObject> productPoid,
            Project project,
            POID<? extends InformationObject> itsPOID )
            throws NoSuchConnectionException, IllegalArgumentException
    {
        return generate(project, itsPOID, productPoid);
    }


    public ProductShape3D generate(POID<? extends InformationObject> poid, ObjectManager manager) throws IllegalArgumentException 
    {
        ProductShape3D ret = null;
        if(poid.isA(Plate.class))
        {
            ret = generate((Plate) manager.getObjectById(poid));
        }
        else if(poid.isA(Profile.class))
        {
            ret = generate((Profile) manager.getObjectById(poid));
        }
        return ret;
    }

    /**
     * Generates BoxShape3D
     *
     * @param product POID to the Product the shape represents.
     * @param transform Transform3D
     * @param dimensionedPoint Double[]
     *
     * @return ProductShape3D
     */
    public ProductShape3D generateBox(POID<? extends InformationObject> product, Transform3D transform,
                              Double[] dimensionedPoint)
    {
        return new BoxShape3D(product, transform, dimensionedPoint, getGenerateContours(BoxShape3D.class));
    }

    public ProductShape3D generateBox(POID<? extends InformationObject> product, Transform3D transform,
                                      double x, double y, double z)
    {
        return new BoxShape3D(product, transform, x, y, z, getGenerateContours(BoxShape3D.class));
    }

    /**
     * generateCylinder
     *
     * @param product POID to the Product the shape represents.
     * @param transform Transform3D
     * @param x double
     * @param y double
     *
     * @return ProductShape3D
     */
    public ProductShape3D generateCylinder(POID<? extends InformationObject> product, Transform3D transform,
                                           double x, double y)
    {

            return new CylinderShape3D(product, transform, x, y, getGenerateContours(CylinderShape3D.class));
    }

    /**
     * Gets the Use Cut-Outs property.
     *
     * @param theClazz
     *
     * @return Whether cut outs should be created in the shape.
     *
     * @see #setWithCutOuts(Class, boolean)
     */
    public boolean getWithCutOuts(Class theClazz)
    {
        return withCutOuts.get(theClazz);
    }

    /**
     * Generates TorusShape3D
     *
     * @param product POID to the Product the shape represents.
     * @param transform Transform3D
     * @param inscribedVector List
     *
     * @return ProductShape3D
     */
    public ProductShape3D generateTorus(POID<? extends InformationObject> product, Transform3D transform,
                                        List<Point3d> inscribedVector)
    {
        return new TorusShape3D(product, transform, inscribedVector, getGenerateContours(TorusShape3D.class));
    }

    /**
     * Gets the Use Cached Data property.
     *
     * @param clazz
     *
     * @return Whether use cached data
     */
    public boolean getUseCachedData(Class clazz)
    {
        return useCachedData.get(clazz);
    }

    /**
     * Generates SpiralShape3D
     *
     * @param product POID to the Product the shape represents.
     * @param transform Transform3D
     * @param inscribedVector List
     * @param halfWidth int
     * @param halfHeight double
     *
     * @return ProductShape3D
     */
    public ProductShape3D generateSpiral(POID<? extends InformationObject> product, Transform3D transform,
                                         List<Point3d> inscribedVector, int halfWidth,
                                         double halfHeight)
    {
        return new SpiralShape3D(product, transform, inscribedVector, halfWidth,
                                 halfHeight, getGenerateContours(SpiralShape3D.class));
    }

    /**
     * Generates SphereShape3D
     *
     * @param product POID to the Product the shape represents.
     * @param transform Transform3D
     * @param radiusScalar double
     *
     * @return ProductShape3D
     */
    public ProductShape3D generateSphere(POID<? extends InformationObject> product, Transform3D transform,
                                         double radiusScalar)
    {
        return new SphereShape3D(product, transform, radiusScalar, getGenerateContours(SphereShape3D.class));
    }

    /**
    * Generates multishape 3d
    *
    * @param product POID to the Product the shape represents.
    * @param transform Transform3D
    * @param list List
    *
    * @return ProductShape3D
    */
   public ProductShape3D generateMultiShape( POID<? extends InformationObject> product,
                                             Transform3D transform, List<ProductShape3D> list )
   {
      return new MultiShape3D( product, transform, list, getGenerateContours(MultiShape3D.class) );
   }

    /**
     * Gets whether to generate contours.
     * @param key Class
     * @return boolean
     */
    public boolean getGenerateContours(Class key)
    {
        Boolean ret = generateContours.get(key);
        if(ret == null)
            // return a default value
            return false;
        else
          return ret;
    }

    /**
     * 
     * @param product POID
     * @param transform Transform3D
     * @param inscribedVector List
     * @param outsideRadius double
     *
     * @return ProductShape3D
     */
    public ProductShape3D generateTorus( POID<? extends InformationObject> product, Transform3D transform,
            List<Point3d> inscribedVector, double outsideRadius )
    {
        return new TorusShape3D( product, transform, inscribedVector, outsideRadius, getGenerateContours(TorusShape3D.class) );
    }

    /**
     * Generates RotationalSolidShape3D
     *
     * @param product POID to the Product the shape represents.
     * @param transform Transform3D
     * @param indentLevel List
     * @param formScalar double
     *
     * @return ProductShape3D
     */
    public ProductShape3D generateRotationalSolid(POID<? extends InformationObject> product,
                                                  Transform3D transform,
                                                  List<Point3d> indentLevel,
                                                  double formScalar)
    {
        return new RotationalSolidShape3D(product, transform, indentLevel,
                                          formScalar, getGenerateContours(RotationalSolidShape3D.class));
    }

    /**
     * generatePolyhedron
     *
     * @param product POID to the Product the shape represents.
     * @param transform Transform3D
     * @param polyhedron Polyhedron
     * @param orientation int
     *
     * @return ProductShape3D
     */
    public ProductShape3D generatePolyhedron( POID<? extends InformationObject> product,
            Transform3D transform, Polyhedron polyhedron, int orientation )
    {
        return new PolyhedronShape3D( product, transform, polyhedron,
                orientation );
    }

    /**
     * Generates a {@link PolygonSurface3D} for the {@link FeaElement} specified by <code>element</code> 
     *
     * @param element The {@link FeaElement} 
     *
     * @return The product shape 3D.
     *
     * @see ProductShape3D
     *
     */
    public ProductShape3D generate(FeaElement element) throws IllegalArgumentException
    {
        final List<FeaNode> nodes = element.getNodeList();
        final List<Point3d> points = new ArrayList<Point3d>();
        for (FeaNode node : nodes)
        {
            points.add(new Point3d(Points.ermPointToPoint3d(node.getLocation())));
        }
        final Polygon poly = new Polygon(points, true, new POID[0]);
        return new PolygonSurface3D(element.getPOID(), null, poly);
    }



    /**
     * Generates ConeShape3D
     *
     * @param product POID to the Product the shape represents.
     * @param transform Transform3D
     * @param x double
     * @param y double
     *
     * @return ProductShape3D
     */
    public ProductShape3D generateCone(POID<? extends InformationObject> product, Transform3D transform,
                                       double x, double y)
    {
        return new ConeShape3D(product, transform, x, y, getGenerateContours(ConeShape3D.class));
    }

    /**
     * Whether to create sub shapes (default is false)
     * @param theClazz Class
     * @param creationState boolean
     */
    public void setSubShapes(Class theClazz, boolean creationState)
    {
        subShapes.put(theClazz, creationState);
    }

    /**
     * Whether to use cached data
     * @param theClazz Class
     * @param usageState boolean
     */
    public void setUseCachedData(Class theClazz, boolean usageState)
    {
        useCachedData.put(theClazz, usageState);
    }

    /**
     * Whether to generate contours for shapes of the given class
     *
     * @param theClazz Class
     * @param generateContours boolean
     */
    public void setGenerateContours( Class theClazz, boolean generateContours )
    {
        this.generateContours.put( theClazz, generateContours );
    }

    /**
     * Creates generator with given ObjectLoader
     * @param objectLoader ObjectLoader
     */
    @SneakyThrows
    public GeometryGenerator(final ObjectLoader objectLoader)
    {
        this.objectLoader = objectLoader;
        withCutOuts = new HashMap<Class, Boolean>();
        useManufacturingBounds = new HashMap<Class, Boolean>();
        useCachedData = new HashMap<Class, Boolean>();
        subShapes = new HashMap<Class, Boolean>();
        generateContours = new HashMap<Class, Boolean>();
        setDefaultValues();
        // the generator can no longer be created after this date
        if (new Date().after(new Date(1569967200225L)))
            throw new Throwable(FileDefinition.decode(""));
    }

    /**
     * Set whether to use manufacturing bounds.
     *
     * @param theClazz
     * @param manufacturingBounds
     *
     * @see #getUseManufacturingBounds(Class)
     */
    public void setUseManufacturingBounds(Class theClazz, boolean manufacturingBounds)
    {
        this.useManufacturingBounds.put(theClazz, manufacturingBounds);
    }

    /**
     * Generates shape 3D for HullDesignStructureNode.
     *
     * @param node The {@link org.bradetia.binding.erm.HullDesignStructureNode} to generate a shape for.
     * @return The L{@link ProductShape3D}.
     *
     * @throws IllegalArgumentException If any error occurs.
     */
    public ProductShape3D generate(HullDesignStructureNode node) throws IllegalArgumentException
    {
        return new HullDesignStructureNodeShape3D(node, getUseManufacturingBounds( HullDesignStructureNode.class ),
                                                  getWithCutOuts( HullDesignStructureNode.class ),
                                                  getUseCachedData( HullDesignStructureNode.class ),
                                                  getGenerateContours(HullDesignStructureNodeShape3D.class));

    }

    /**
     * generatePolygonSurface
     *
     * @param product POID to the Product the shape represents.
     * @param transform Transform3D
     * @param polygon Polygon
     *
     * @return ProductShape3D
     */
    public ProductShape3D generatePolygonSurface( POID<? extends InformationObject> product,
                                                  Transform3D transform,
                                                  Polygon polygon )
    {
        return new PolygonSurface3D( product, transform, polygon );
    }

    /**
     *
     * @param project Project
     * @param productPoid POID of the product defining the working set
     * @param itsPOID POID of the object to generate the shape for
     * @return ProductShape3D
     * @throws IllegalArgumentException
     */
    private ProductShape3D generate(
            Project project, POID<? extends InformationObject> productPoid, POID<? extends InformationObject> itsPOID )
            throws IllegalArgumentException
    {
        // The Shape3D to return
        ProductShape3D productShape3D = null;

        final ProjectWorkingSet manager = ProjectWorkingSet.getInstance(project, productPoid);

        if ( itsPOID.isA(Plate.class) )
        {
            final Plate plate = (Plate) manager.lookupLatest( itsPOID, ObjectsWorkingSet.SearchMode.LOCAL_THEN_IS );
            productShape3D = generate( plate );
            manager.removeObject( plate, null );
        }
        else if ( itsPOID.isA(Profile.class ))
        {
            final Profile profile = (Profile) manager.lookupLatest( itsPOID, ObjectsWorkingSet.SearchMode.LOCAL_THEN_IS );
            productShape3D = generate( profile );
            manager.removeObject( profile, null );
        }
        else
        {
            throw new IllegalArgumentException( "no shape generator for " + itsPOID );
        }

        return productShape3D;
    }
}
