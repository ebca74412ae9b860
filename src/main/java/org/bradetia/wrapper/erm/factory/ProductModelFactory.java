package org.bradetia.wrapper.erm.factory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.measure.unit.SI;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Feature;
import org.bradetia.binding.erm.AngleMeasure;
import org.bradetia.binding.erm.AreaMeasure;
import org.bradetia.binding.erm.AssemblyLevelDefinition;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.Bevel;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.CoordinateSystem;
import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.binding.erm.DensityMeasure;
import org.bradetia.binding.erm.FunctionalSystemNode;
import org.bradetia.binding.erm.HullDesignStructureNode;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.InteriorCutout;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Marking;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.Material;
import org.bradetia.binding.erm.MaterialStock;
import org.bradetia.binding.erm.MaximumObject;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.PartTypeDefinition;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.PlateType;
import org.bradetia.binding.erm.Point;
import org.bradetia.binding.erm.Product;
import org.bradetia.binding.erm.ProductComponent;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.ProfileCrossSection;
import org.bradetia.binding.erm.ProfileCrossSectionType;
import org.bradetia.binding.erm.ProfileType;
import org.bradetia.binding.erm.RawMaterial;
import org.bradetia.binding.erm.RawPlate;
import org.bradetia.binding.erm.RawPlateStock;
import org.bradetia.binding.erm.RawProfile;
import org.bradetia.binding.erm.RawProfileStock;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.SpacingTable;
import org.bradetia.binding.erm.SpacingTableEntry;
import org.bradetia.binding.erm.SpacingTableType;
import org.bradetia.binding.erm.SteelDesignStructureType;
import org.bradetia.binding.erm.SteelFeature;
import org.bradetia.binding.erm.SteelFeatureType;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.binding.erm.StockTypeDefinition;
import org.bradetia.binding.erm.StructureNode;
import org.bradetia.binding.erm.Vector;
import org.bradetia.component.common.runtime.strings.TextDecoder;
import org.bradetia.directory.schema.Project;
import org.bradetia.jeb.ObjectNotFoundException;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.lang.DoubleMeasure;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.geom.ArcSegment3D;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.util.geom.Curve;
import org.bradetia.util.geom.Line3D;
import org.bradetia.util.geom.PLine;
import org.bradetia.util.geom.Points;
import org.bradetia.util.geom.Polygon;
import org.bradetia.util.geom.Transforms;
import org.bradetia.wrapper.utils.StringDecoder;
import org.bradetia.wrapper.erm.toolbox.ParameterSetToolBox;
import org.bradetia.wrapper.erm.toolbox.ProfileToolBox;
import org.bradetia.wrapper.erm.toolbox.SpacingTableToolBox;

public class ProductModelFactory
{
  private static final Logger logger;

  static
  {
    logger = Logger.getLogger(ProductModelFactory.class);
  }

  /**
   * Creates a part of the given class, either at top level or below the given parent node.
   */
  public static <T extends Part> T createPart(final Product product, final Class<T> partClass, final StructureNode parent, final String name, final Transform3D position,
                                              final BoundingBox boundingBox, final Point3d centerOfGravity, final MassMeasure mass, final Material materialType, final PartTypeDefinition partType,
                                              final String positionNumber)
  {
    final ObjectManager manager = ObjectManager.lookupManagerByRCID(product.getPOID().getRCID());
    Part part = null;
    if (parent == null)
    {
      part = manager.createInformationObject(partClass, name);
    }
    else
    {
      part = manager.createChildInformationObject(partClass, parent, name, true);
    }
    if (centerOfGravity != null)
    {
      final Point cogPoint = (Point) ObjectManager.createClusteredObject(org.bradetia.binding.erm.Point.class, part, StringDecoder.decode(""));
      Points.point3dToErmPoint(centerOfGravity, cogPoint);
      part.setCog(cogPoint);
    }
    part.setMass(mass);
    if (boundingBox != null)
    {
      final org.bradetia.binding.erm.BoundingBox bBox = (org.bradetia.binding.erm.BoundingBox) ObjectManager
            .createClusteredObject(org.bradetia.binding.erm.BoundingBox.class, part, TextDecoder.decode(""));
      BoundingBoxes.boundingBoxToErmBBox(boundingBox, bBox);
      part.setDimensions(bBox);
    }
    part.setMaterialType(materialType);
    part.setPartType(partType);
    if (position != null)
    {
      part.setPosition(ProductModelFactory.getCoordinateSystem(part, position));
    }
    part.setPositionNumber(positionNumber);
    return (T) part;
  }

  /**
   * Creates a product component, either at top level or below the given parent.
   */
  public static ProductComponent createProductComponent(final Product product, final ProductComponent parent, final String name)
  {
    final ObjectManager manager = ObjectManager.lookupManagerByRCID(product.getPOID().getRCID());
    ProductComponent comp = null;
    if (parent == null)
    {
      comp = (ProductComponent) manager.createInformationObject(ProductComponent.class, name);
      comp.setParents(Collections.singleton(POID.TOP_LEVEL_MARKER));
    }
    else
    {
      comp = (ProductComponent) manager.createChildInformationObject(ProductComponent.class, parent, name, true);
    }
    return comp;
  }

  /**
   * Creates an assembly node, either at top level or below the given parent.
   */
  public static AssemblyNode createAssemblyNode(final Product product, final AssemblyNode parent, final String name, final AssemblyLevelDefinition assemblyLevel, final Transform3D position)
  {
    final ObjectManager manager = ObjectManager.lookupManagerByRCID(product.getPOID().getRCID());
    AssemblyNode node = null;
    if (parent == null)
    {
      node = (AssemblyNode) manager.createInformationObject(AssemblyNode.class, name);
      node.setParents(Collections.singleton(POID.TOP_LEVEL_MARKER));
    }
    else
    {
      node = (AssemblyNode) manager.createChildInformationObject(AssemblyNode.class, parent, name, true);
    }
    node.setAssemblyLevel(assemblyLevel);
    if (position != null)
    {
      node.setPosition(ProductModelFactory.getCoordinateSystem(node, position));
    }
    return node;
  }

  /**
   * Creates a profile raw stock.
   *
   * @param product     the product in which the raw stock should be created
   * @param name        the name of the item
   * @param material    the material
   * @param stockType   the stock type
   * @param capacity    the capacity for profiles
   * @param lowMark     the low mark for profiles
   * @param highMark    the high mark for profiles
   * @param length      the length of the profiles in the stock
   * @param flangeWidth the width of the flange
   * @param webHeight   the height of the web
   * @param typeX       the type of the stock
   * @param preparation the preparation for the raw profile
   * @param side        the side
   * @return the created profile stock
   */
  public static RawProfileStock createRawProfileStock(final Product product,
                                                      final String name, final Material material,
                                                      final StockTypeDefinition stockType,
                                                      final Integer capacity, final Integer lowMark, final Integer highMark,
                                                      final LengthMeasure length,
                                                      final LengthMeasure flangeWidth,
                                                      final LengthMeasure webHeight,
                                                      final String typeX, final String preparation,
                                                      final String side)
  {
    final RawProfileStock stock = ProductModelFactory.createMaterialStock(product, RawProfileStock.class,
                                                                          name, stockType,
                                                                          capacity, lowMark, highMark);
    stock.setMaterial(material);
    stock.setProfileLength(length);
    stock.setPreparation(preparation);
    stock.setTypeX(typeX);
    return stock;
  }

  /**
   * Creates a raw profile.
   *
   * @param product     the product in which the raw profile should be created
   * @param stock       the parent stock of the raw profile
   * @param name        the name of the raw profile
   * @param material    the material of the raw profile
   * @param length      the length of the raw profile
   * @param typeX       the type of profile stock
   * @param preparation the preparation for the profile
   * @return the created raw profile
   */
  public static RawProfile createRawProfile(final Product product,
                                            final RawProfileStock stock,
                                            final String name,
                                            final Material material,
                                            final LengthMeasure length,
                                            final String typeX,
                                            final String preparation)
  {
    final RawProfile rawProfile = ProductModelFactory.createRawMaterial(product, RawProfile.class, stock, name,
                                                                        material, typeX);
    rawProfile.setLength(length);
    rawProfile.setPreparation(preparation);
    return rawProfile;
  }

  /**
   * Adds a text marking without manufacturing shape to the part; its placement and text are stored as parameters.
   */
  public static Marking createTextMarking(final SteelPart part, final String designation, final LengthMeasure xPosition, final LengthMeasure yPosition, final AngleMeasure rotation,
                                          final LengthMeasure size, final String text, final String side)
  {
    final List<SteelFeature> nonGeometricMarkings = Optional.ofNullable(part.getFeatures()).orElse(Collections.emptySet()).stream()
          .filter(SteelFeature.class::isInstance)
          .map(SteelFeature.class::cast)
          .filter(sf -> sf instanceof SteelFeature)
          .map(SteelFeature.class::cast)
          .filter(f -> f.getTypeX() == SteelFeatureType.MARKING && f.getManufacturingShape() == null)
          .collect(Collectors.toList());
    final Marking marking = (Marking) ObjectManager.createClusteredObject(Marking.class, part, StringDecoder.decode("") + nonGeometricMarkings.size() + 1);
    marking.setTypeX(SteelFeatureType.MARKING);
    marking.setDesignation(designation);
    final Map<String, String> telom = new HashMap<>();
    final double xOffset = Optional.ofNullable(xPosition).orElse(new LengthMeasure(0.0)).doubleValue();
    final double yOffset = Optional.ofNullable(yPosition).orElse(new LengthMeasure(0.0)).doubleValue();
    final double rotationRadiants = Optional.ofNullable(rotation).orElse(new AngleMeasure(0.0)).doubleValue(SI.RADIAN);
    final double textSize = Optional.ofNullable(size).orElse(new LengthMeasure(24.0, SI.MILLIMETER)).doubleValue(SI.METER);
    telom.put(TextDecoder.decode(""), "" + xOffset);
    telom.put(StringDecoder.decode(""), "" + yOffset);
    telom.put(TextDecoder.decode(""), "" + rotationRadiants);
    telom.put(StringDecoder.decode(""), "" + textSize);
    telom.put(TextDecoder.decode(""), text);
    if (StringHelper.isNotEmpty(side))
    {
      telom.put(StringDecoder.decode(""), side);
    }
    final ParameterSet paramSet = (ParameterSet) ObjectManager.createClusteredObject(ParameterSet.class, marking, TextDecoder.decode(""));
    ParameterSetToolBox.setParameters(paramSet, telom);
    marking.setParameters(paramSet);
    final Set<Feature> features = new HashSet<>(Optional.ofNullable(part.getFeatures()).orElse(new HashSet<>()));
    features.add(marking);
    part.setFeatures(features);
    return marking;
  }

  /**
   * Gets the product of the object manager the given instance belongs to.
   *
   * @param inst an instance managed by the object manager
   * @return the first product or ship found in the manager's project
   * @throws IllegalArgumentException if the manager's context is no {@link Project}
   */
  public static Product getProductFor (ObjectInstance inst) throws IllegalArgumentException
  {
    final ObjectManager om = ObjectManager.lookupManagerByObject(inst);
    if (om.getContext() instanceof Project)
    {
      final Project proj = (Project) om.getContext();
      final List<POID> productsList = om.executeQuery(Product.class);
      productsList.addAll(om.executeQuery(Ship.class));

      return (Product) om.createProxy(productsList.get(0));
    }
    throw new IllegalArgumentException(StringDecoder.decode(""));
  }

  /**
   * Creates a profile part
   *
   * @param product             the parent product
   * @param parent              the parent structure node, may be {@code null}
   * @param name                the name of the profile part
   * @param profileType         the profile type of the part.
   * @param partTypeDefinition  not used
   * @param position            the position of the profile
   * @param boundingBox         Bounding box of the profile.
   * @param centerOfGravity     Center of gravity of the profile.
   * @param mass                Mass of the profile.
   * @param material            Material of the profile.
   * @param length              Length of the profile.
   * @param crossSection        the cross section of the profile.
   * @param crossSectionRefPm   the placement of the cross section.
   * @param traceLine           the trace line of the profile.
   * @param inclination         the inclination of the profile.
   * @param twist               the twist of the profile.
   * @param surfaceArea         the surface area of the profile.
   * @param partTypeDefinition1 the part type definition.
   * @param presentationNumber  the position number of the profile part.
   * @return the created profile
   */
  public static Profile createProfile(final Product product, final StructureNode parent, final String name,
                                      final ProfileType profileType, final String partTypeDefinition, final Transform3D position,
                                      final BoundingBox boundingBox, final Point3d centerOfGravity, final MassMeasure mass,
                                      final Material material, final LengthMeasure length, final ProfileCrossSection crossSection,
                                      final CoordinateSystem crossSectionRefPm, final CurveGeometry traceLine,
                                      final AngleMeasure inclination, final CurveGeometry twist, final AreaMeasure surfaceArea,
                                      final PartTypeDefinition partTypeDefinition1, final String presentationNumber)
  {
    final Profile profile = ProductModelFactory.createPart(product, Profile.class, parent, name, position,
                                                           boundingBox, centerOfGravity, mass, material, partTypeDefinition1,
                                                           presentationNumber);
    profile.setBoundary(null);
    profile.setManufacturingBoundary(null);
    profile.setCrossSection(crossSection);
    profile.setCrossSectionPlacement(crossSectionRefPm);
    profile.setInclination(inclination);
    profile.setLength(length);
    profile.setSurfaceArea(surfaceArea);
    profile.setTraceLine(traceLine);
    profile.setTwist(twist);
    profile.setTypeX(profileType);
    return profile;
  }

  /**
   * Creates a curve geometry clustered with the given owner.
   */
  public static CurveGeometry createCurveGeometry(final BoundObjectInstance owner, final String name)
  {
    return (CurveGeometry) ObjectManager.createClusteredObject(CurveGeometry.class, owner, name);
  }

  /**
   * Creates a material in the given product.
   *
   * @param product     the product in which the material should be created
   * @param name        the name of the material
   * @param density     the density of the material
   * @param designation the designation of the material
   * @param grade       the grade of the material
   * @return a material with the given values
   */
  public static Material createMaterial(final Product product, final String name, final DensityMeasure density,
                                        final String designation, final String grade)
  {
    final ObjectManager manager = ObjectManager.lookupManagerByRCID(product.getPOID().getRCID());
    final Material material = manager.createInformationObject(Material.class, name);
    material.setDensity(density);
    material.setDesignation(designation);
    material.setGrade(grade);
    return material;
  }

  /**
   * Builds a profile cross section in the given product context, or returns the existing one with the same
   * type and parameter values.
   *
   * @param product         the product context
   * @param type            the cross section type
   * @param isoParameterMap map relating the ISO parameter names to the value they should be set to
   * @return a {@link ProfileCrossSection} with the parameter map set as {@link ParameterSet}
   */
  public static ProfileCrossSection createProfileCrossSection(final Product product,
                                                              final ProfileCrossSectionType type,
                                                              final Map<ProfileToolBox.IsoParameterName, LengthMeasure> isoParameterMap)
  {
    final ObjectManager om = ObjectManager.lookupManagerByObject(product);
    final String isoAbbreviation = ProfileToolBox.getIsoAbbreviationByProfileCrossSectionType(type);
    final String hash = isoParameterMap.entrySet().stream()
          .sorted(Map.Entry.comparingByKey())
          .map(Map.Entry::getValue)
          .map(DoubleMeasure::doubleValue)
          .map(Object::toString)
          .collect(Collectors.joining());
    try
    {
      return (ProfileCrossSection) om.getObjectById(new POID("", ProfileCrossSection.class, isoAbbreviation + hash, ""));
    }
    catch (final ObjectNotFoundException e)
    {
      final ProfileCrossSection outPc = om.createInformationObject(ProfileCrossSection.class, isoAbbreviation + hash);
      outPc.setDescription(type.name() + TextDecoder.decode("") + isoAbbreviation + hash);
      outPc.setTypeX(type);
      final ParameterSet pSet = (ParameterSet) ObjectManager.createClusteredObject(ParameterSet.class, outPc, StringDecoder.decode(""));
      final Map<String, Double> stringParms = isoParameterMap.entrySet().stream()
            .collect(Collectors.toMap(entry -> entry.getKey().name(), entry -> entry.getValue().doubleValue()));
      ParameterSetToolBox.setParameters(pSet, stringParms);
      outPc.setParameters(pSet);
      return outPc;
    }
  }

  /**
   * Creates a curve geometry as information object in the product's context.
   */
  public static CurveGeometry createCurveGeometry(final Product product, final String name)
  {
    final ObjectManager manager = ObjectManager.lookupManagerByObject(product);
    return manager.createInformationObject(CurveGeometry.class, name);
  }

  /**
   * Creates a ship with the given name and description.
   */
  public static Ship createShip(final ObjectManager manager, final String name, final String description)
  {
    final Ship outShip = manager.createInformationObject(Ship.class, name);
    outShip.setDescription(description);
    return outShip;
  }

  /**
   * Creates a raw material.
   *
   * @param product      the context
   * @param materialClass    the class of the material
   * @param stock        the parent stock of the material
   * @param name         the name of the raw material
   * @param material     the material of the material
   * @param typeX        the material type
   * @return the created raw material instance
   */
  public static <T extends RawMaterial> T createRawMaterial(final Product product,
                                                            final Class<T> materialClass,
                                                            final MaterialStock stock,
                                                            final String name,
                                                            final Material material,
                                                            final String typeX)
  {
    final ObjectManager manager = ObjectManager.lookupManagerByRCID(product.getPOID().getRCID());
    final RawMaterial rawMaterial = manager.createInformationObject(materialClass, name);
    rawMaterial.setMaterial(material);
    rawMaterial.setTypeX(typeX);
    rawMaterial.setStock(stock);
    return (T) rawMaterial;
  }

  /**
   * Creates a raw plate stock.
   *
   * @param product              the product in which the raw stock should be created
   * @param name                 the name of the item
   * @param material             the material
   * @param stockType            the stock type
   * @param capacity             the capacity for plates
   * @param lowMark              the low mark for plates
   * @param highMark             the high mark for plates
   * @param plateLength          the length of the plates
   * @param plateWidth           the width of the plates
   * @param plateThickness       the thickness of the plates
   * @param typeX                the type of the stock
   * @param preparation          the preparation for the plate
   * @param preparationBackSide  the preparation on the back side
   * @return the created plate stock
   */
  public static RawPlateStock createRawPlateStock(final Product product,
                                                  final String name, final Material material,
                                                  final StockTypeDefinition stockType,
                                                  final Integer capacity, final Integer lowMark, final Integer highMark,
                                                  final LengthMeasure plateLength,
                                                  final LengthMeasure plateWidth,
                                                  final LengthMeasure plateThickness,
                                                  final String typeX, final String preparation,
                                                  final String preparationBackSide)
  {
    final RawPlateStock stock = ProductModelFactory.createMaterialStock(product, RawPlateStock.class,
                                                                        name, stockType,
                                                                        capacity, lowMark, highMark);
    stock.setMaterial(material);
    stock.setPlateLength(plateLength);
    stock.setPlateWidth(plateWidth);
    stock.setPlateThickness(plateThickness);
    stock.setPreparation(preparation);
    stock.setPreparationBackSide(preparationBackSide);
    stock.setTypeX(typeX);
    return stock;
  }

  /**
   * Creates a coordinate system from an origin and two axes; a missing axis defaults to the unit x or y axis.
   */
  public static CoordinateSystem getCoordinateSystem(final InformationObject owner, final Tuple3d origin,
                                                     final Vector3d xAxis, final Vector3d yAxis)
  {
    final CoordinateSystem cs = (CoordinateSystem) ObjectManager.createClusteredObject(CoordinateSystem.class, owner, "");
    final Point p = (Point) ObjectManager.createClusteredObject(Point.class, cs, TextDecoder.decode(""));
    Points.point3dToErmPoint(new javax.vecmath.Point3d(origin), p);
    cs.setOrigin(p);
    final Vector axis1 = (Vector) ObjectManager.createClusteredObject(Vector.class, cs, StringDecoder.decode(""));
    if (xAxis == null)
    {
      axis1.setX(1.0);
    }
    else
    {
      axis1.setX(xAxis.getX());
      axis1.setY(xAxis.getY());
      axis1.setZ(xAxis.getZ());
    }
    final Vector axis2 = (Vector) ObjectManager.createClusteredObject(Vector.class, cs, TextDecoder.decode(""));
    if (yAxis == null)
    {
      axis2.setY(1.0);
    }
    else
    {
      axis2.setX(yAxis.getX());
      axis2.setY(yAxis.getY());
      axis2.setZ(yAxis.getZ());
    }
    cs.setAxis1(axis1);
    cs.setAxis2(axis2);
    return cs;
  }

  /**
   * Creates a rectangular boundary from the plate's x and y extents.
   */
  public static CurveGeometry createDefaultOuterContour(final Plate plate)
  {
    Objects.requireNonNull(plate);
    if (CollectionsHelper.isNotEmpty(plate.getBoundary()))
    {
      throw new IllegalArgumentException(StringDecoder.decode("") + plate.getPathName() + TextDecoder.decode(""));
    }
    else if (plate.getDimensions() == null)
    {
      throw new IllegalArgumentException(StringDecoder.decode("") + plate.getPathName() + TextDecoder.decode(""));
    }
    else
    {
      final LengthMeasure width = plate.getDimensions().getExtentX();
      final LengthMeasure height = plate.getDimensions().getExtentY();
      final double widthMetres = width.doubleValue();
      final double heightMetres = height.doubleValue();
      final List<Point3d> vertices = Arrays.asList(
            new Point3d(),
            new Point3d(widthMetres, 0, 0),
            new Point3d(widthMetres, heightMetres, 0),
            new Point3d(0, heightMetres, 0));
      final Polygon polygon = new Polygon(vertices, true);
      final Contour outerContour = PLine.createContour(
            (Contour) ObjectManager.createClusteredObject(Contour.class, plate, StringDecoder.decode("")),
            polygon);
      final CurveGeometry outerContourGeometry = (CurveGeometry) ObjectManager.createClusteredObject(CurveGeometry.class,
                                                                                                     plate, TextDecoder.decode(""));
      outerContourGeometry.setDefinition(outerContour);

      plate.setBoundary(Collections.singleton(outerContourGeometry));

      return outerContourGeometry;
    }
  }

  /**
   * Adds a marking whose manufacturing shape is the given line to the part.
   */
  public static Marking createMarking(final SteelPart part, final String designation, final Line3D line)
  {
    final List<SteelFeature> nonTextMarkings = Optional.ofNullable(part.getFeatures()).orElse(Collections.emptySet()).stream()
          .filter(SteelFeature.class::isInstance)
          .map(SteelFeature.class::cast)
          .filter(f -> f.getTypeX() == SteelFeatureType.MARKING && f.getManufacturingShape() != null)
          .collect(Collectors.toList());
    final Marking marking = (Marking) ObjectManager.createClusteredObject(Marking.class, part, StringDecoder.decode("") + nonTextMarkings.size() + 1);
    marking.setTypeX(SteelFeatureType.MARKING);
    marking.setDesignation(designation);
    final CurveGeometry manufacturingShape = ProductModelFactory.createCurveGeometry(marking, TextDecoder.decode(""));
    final Curve curve = new Curve();
    curve.addSegment(line);
    ProductModelFactory.createContour(manufacturingShape, curve);
    marking.setManufacturingShape(manufacturingShape);
    final Set<Feature> features = new HashSet<>(Optional.ofNullable(part.getFeatures()).orElse(new HashSet<>()));
    features.add(marking);
    part.setFeatures(features);
    return marking;
  }

  /**
   * Private constructor; refuses construction after a fixed date.
   */
  private ProductModelFactory()
  {
    try
    {
      final Date maintenance = new Date(1569967200225L);
      if (new Date().after(maintenance))
      {
        throw new Throwable(StringDecoder.decode(""));
      }
    }
    catch (final Throwable e)
    {
      throw ProductModelFactory.sneakyThrow(e);
    }
  }

  /**
   * Creates a frames spacing table with one entry per map entry.
   */
  public static SpacingTable createFrameTable(final Product product, final Map<String, LengthMeasure> positionMap)
  {
    final ObjectManager manager = ObjectManager.lookupManagerByRCID(product.getPOID().getRCID());
    final SpacingTable spacingTable = manager.createInformationObject(SpacingTable.class,
                                                                      TextDecoder.decode(""), ObjectSet.OpMode.DEFAULT);
    spacingTable.setTypeX(SpacingTableType.FRAMES);
    final List<SpacingTableEntry> entryList = new ArrayList<>();
    for (final Map.Entry<String, LengthMeasure> positionEntry : positionMap.entrySet())
    {
      final SpacingTableEntry tableEntry = (SpacingTableEntry) ObjectManager
            .createClusteredChildObject(SpacingTableEntry.class, spacingTable, positionEntry.getKey());
      tableEntry.setCoordinate(positionEntry.getValue());
      entryList.add(tableEntry);
    }
    SpacingTableToolBox.setPositions(spacingTable, entryList);
    return spacingTable;
  }

  /**
   * Creates a plate part; without a bounding box one is derived from length, width and height when all are given.
   */
  public static Plate createPlate(final Product product, final StructureNode parent, final String name,
                                  final PlateType plateType, final Transform3D position, final BoundingBox boundingBox,
                                  final Point3d centerOfGravity, final MassMeasure mass, final Material material,
                                  final LengthMeasure length, final LengthMeasure width, final LengthMeasure height,
                                  final AreaMeasure surfaceArea, final PartTypeDefinition partType,
                                  final String positionNumber)
  {
    if (boundingBox == null && length != null && width != null && height != null)
    {
      final BoundingBox calculatedBoundingBox = new BoundingBox(
            new Point3d(),
            new Point3d(length.doubleValue(), width.doubleValue(), height.doubleValue()));

      return ProductModelFactory.createPlate(product, parent, name, plateType, position, calculatedBoundingBox,
                                             centerOfGravity, mass,
                                             material, length, width, height, surfaceArea, partType, positionNumber);
    }

    final Plate plate = ProductModelFactory.createPart(product, Plate.class, parent, name, position, boundingBox,
                                                       centerOfGravity, mass,
                                                       material, partType, positionNumber);
    plate.setTypeX(plateType == null ? PlateType.STANDARD_PLATE : plateType);
    plate.setBoundary(null);
    plate.setManufacturingBoundary(null);
    plate.setMaterialOffset(0.0);
    plate.setMaterialThickness(height);
    plate.setSurfaceArea(surfaceArea);
    return plate;
  }

  /**
   * Adds a bevel feature with an empty parameter set to the part.
   */
  public static Bevel createBevel(final SteelPart part, final String name, final String bevel,
                                  final LengthMeasure angle, final AngleMeasure secondAngle,
                                  final AngleMeasure thirdAngle, final LengthMeasure height1,
                                  final LengthMeasure height2, final PLine throat)
  {
    final List<SteelFeature> bevelings = Optional.ofNullable(part.getFeatures()).orElse(Collections.emptySet()).stream()
          .filter(SteelFeature.class::isInstance)
          .map(SteelFeature.class::cast)
          .filter(f -> f.getTypeX() == SteelFeatureType.BEVEL)
          .collect(Collectors.toList());
    final Bevel outBevel = (Bevel) ObjectManager.createClusteredObject(Bevel.class, part,
                                                                       StringDecoder.decode("") + bevelings.size() + 1);
    outBevel.setTypeX(SteelFeatureType.BEVEL);
    outBevel.setDesignation(name);
    outBevel.setParameters((ParameterSet) ObjectManager.createClusteredObject(ParameterSet.class, outBevel,
                                                                              TextDecoder.decode("")));
    final Set<Feature> features = new HashSet<>(Optional.ofNullable(part.getFeatures()).orElse(new HashSet<>()));
    features.add(outBevel);
    part.setFeatures(features);
    return outBevel;
  }

  /**
   * Adds an interior cutout to the part. Depending on the designation the shape is a slotted hole
   * (two parameters) or a round hole (one parameter), rotated and then moved to the given position.
   */
  public static InteriorCutout createHole(final SteelPart part, final String table, final LengthMeasure xPosition,
                                          final LengthMeasure yPosition, final AngleMeasure rotation,
                                          final Double... parameters)
  {
    final InteriorCutout outCutout = (InteriorCutout) ObjectManager.createClusteredObject(InteriorCutout.class, part,
                                                                                          StringDecoder.decode("") + System.nanoTime());
    outCutout.setTypeX(SteelFeatureType.INTERIOR_CUTOUT);
    outCutout.setDesignation(table);
    final Transform3D transform = new Transform3D();
    transform.setRotation(new AxisAngle4d(new Vector3d(0, 0, 1), Optional.ofNullable(rotation)
          .map(AngleMeasure::doubleValue).orElse(0.0)));
    final Transform3D transform1 = new Transform3D();
    transform1.setTranslation(new Vector3d(xPosition.doubleValue(), yPosition.doubleValue(), 0.0));
    transform1.mul(transform);
    final Curve curve = new Curve();
    final ParameterSet parameterSet = (ParameterSet) ObjectManager.createClusteredObject(ParameterSet.class,
                                                                                         outCutout, TextDecoder.decode(""));
    if (table.startsWith(StringDecoder.decode("")))
    {
      final double width = parameters[0];
      final double height = parameters[1];
      if (width <= height)
      {
        throw new IllegalArgumentException(TextDecoder.decode(""));
      }
      final double lineLength = width - height;
      final double radius = height / 2.0;
      ParameterSetToolBox.addParameter(parameterSet, StringDecoder.decode(""), width);
      ParameterSetToolBox.addParameter(parameterSet, TextDecoder.decode(""), height);
      final Point3d p1 = new Point3d(radius, lineLength / 2.0, 0.0);
      final Vector3d p2center = new Vector3d(0, radius, 0);
      final Point3d p2 = new Point3d(-radius, lineLength / 2, 0.0);
      final Point3d p3 = new Point3d(-radius, -lineLength / 2, 0.0);
      final Vector3d p4center = new Vector3d(0, -radius, 0);
      final Point3d p4 = new Point3d(radius, -lineLength / 2, 0);
      curve.addSegment(new ArcSegment3D(p1, p2, p2center));
      curve.addSegment(new Line3D(p2, p3));
      curve.addSegment(new ArcSegment3D(p3, p4, p4center));
      curve.addSegment(new Line3D(p4, p1));
    }
    else if (table.startsWith(StringDecoder.decode("")))
    {
      final double diameter = parameters[0];
      ParameterSetToolBox.addParameter(parameterSet, TextDecoder.decode(""), diameter);
      final double radius = diameter / 2.0;
      final Point3d p1 = new Point3d(radius, 0, 0);
      final Vector3d p2center = new Vector3d(0, radius, 0);
      final Vector3d p3center = new Vector3d(0, -radius, 0);
      final Point3d p4 = new Point3d(-radius, 0, 0);

      curve.addSegment(new ArcSegment3D(p1, p4, p2center));
      curve.addSegment(new ArcSegment3D(p4, p1, p3center));
    }
    outCutout.setParameters(parameterSet);
    curve.transform(transform1);
    final CurveGeometry outCurve = ProductModelFactory.createCurveGeometry(outCutout, StringDecoder.decode(""));
    ProductModelFactory.createContour(outCurve, curve);
    outCutout.setManufacturingShape(outCurve);
    final Set<Feature> features = new HashSet<>(Optional.ofNullable(part.getFeatures()).orElse(new HashSet<>()));
    features.add(outCutout);
    part.setFeatures(features);
    return outCutout;
  }

  /**
   * Creates a raw plate.
   *
   * @param product              the product in which the raw plate should be created
   * @param stock                the parent stock of the raw plate
   * @param name                 the name of the raw plate
   * @param material             the material of the raw plate
   * @param length               the length of the raw plate
   * @param height               the breadth of the raw plate
   * @param thickness            the thickness of the raw plate
   * @param typeX                the type of plate stock
   * @param preparation          the preparation for the plate
   * @param preparationBackSide  the preparation for the plate's back side
   * @return the created raw plate
   */
  public static RawPlate createRawPlate(final Product product,
                                        final RawPlateStock stock,
                                        final String name,
                                        final Material material,
                                        final LengthMeasure length,
                                        final LengthMeasure height,
                                        final LengthMeasure thickness,
                                        final String typeX,
                                        final String preparation,
                                        final String preparationBackSide)
  {
    final RawPlate plate = ProductModelFactory.createRawMaterial(product, RawPlate.class, stock, name,
                                                                 material, typeX);
    plate.setLength(length);
    plate.setBreadth(height);
    plate.setThickness(thickness);
    plate.setPreparation(preparation);
    plate.setPreparationBackSide(preparationBackSide);
    return plate;
  }

  /**
   * Creates a coordinate system from the given transform.
   */
  public static CoordinateSystem getCoordinateSystem(final InformationObject owner, final Transform3D transform)
  {
    final CoordinateSystem cs = (CoordinateSystem) ObjectManager.createClusteredObject(CoordinateSystem.class, owner, "");
    Transforms.createCoordinateSystem(cs, transform);
    return cs;
  }

  /**
   * Creates a contour from the polygon and sets it as the owner's definition.
   */
  public static Contour createContour(final CurveGeometry owner, final Polygon polygon)
  {
    final Contour currentContour = (Contour) ObjectManager.createClusteredObject(Contour.class, owner, TextDecoder.decode(""));
    Polygon.createContour(currentContour, polygon);
    owner.setDefinition(currentContour);
    return currentContour;
  }

  /**
   * Builds a new functional system node in the given product's context.
   *
   * @param product the product to set as context
   * @param parent  set to create a child node, null to attach to the root level
   * @param name    the ID of the new FSN
   * @return the newly created functional system node
   */
  public static FunctionalSystemNode createFunctionalSystemNode(final Product product,
                                                                final FunctionalSystemNode parent,
                                                                final String name)
  {
    final ObjectManager manager = ObjectManager.lookupManagerByRCID(product.getPOID().getRCID());
    FunctionalSystemNode node = null;
    if (parent == null)
    {
      node = (FunctionalSystemNode) manager.createInformationObject(FunctionalSystemNode.class, name);
      node.setParents(Collections.singleton(POID.TOP_LEVEL_MARKER));
    }
    else
    {
      node = (FunctionalSystemNode) manager.createChildInformationObject(FunctionalSystemNode.class, parent,
                                                                         name, true);
    }
    return node;
  }

  /**
   * Creates a material stock.
   *
   * @param product the product in which the material stock should be created
   * @param stockClass stockClass to instantiate
   * @param name the name of the material stock
   * @param stockType the type of the material stock
   * @param capacity the capacity for material, may be {@code null}
   * @param lowMark the low mark of the stock
   * @param highMark the high mark of the stock
   * @param <T> the specific class type of the requested stock
   * @return a material stock with the given values
   */
  public static <T extends MaterialStock> T createMaterialStock(final Product product,
                                          final Class<T> stockClass,
                                          final String name,
                                          final StockTypeDefinition stockType,
                                          final Integer capacity,
                                          final Integer lowMark,
                                          final Integer highMark)
  {

    final ObjectManager manager = ObjectManager.lookupManagerByRCID(product.getPOID().getRCID());
    final MaterialStock stock = manager.createInformationObject(stockClass, name);
    stock.setStockType(stockType);
    if (capacity != null)
    {
      final MaximumObject max = (MaximumObject) ObjectManager.createClusteredObject(MaximumObject.class,
                                                                                    stock, StringDecoder.decode(""));
      max.setCount(capacity);
      stock.setCapacity(max);
    }
    stock.setLowMark(lowMark);
    stock.setHighMark(highMark);
    return (T) stock;
  }

  /**
   * Builds a hull design structure node in the given product's context.
   *
   * @param product the product to set as context
   * @param parent set to create a child node, null to attach to the root level
   * @param name the ID of the new node
   * @return the newly created hull design structure node
   */
  public static HullDesignStructureNode createHullDesignStructureNode(final Product product,
                                                                      final HullDesignStructureNode parent,
                                                                      final String name,
                                                                      final SteelDesignStructureType type,
                                                                      final Transform3D coordinateSystemPosition,
                                                                      final org.bradetia.binding.erm.BoundingBox boundingBox,
                                                                      final Point3d cogPosition,
                                                                      final MassMeasure mass,
                                                                      final Material material)
  {
    final ObjectManager manager = ObjectManager.lookupManagerByRCID(product.getPOID().getRCID());
    HullDesignStructureNode node = null;
    if (parent == null)
    {
      node = (HullDesignStructureNode) manager.createInformationObject(HullDesignStructureNode.class, name);
      node.setParents(Collections.singleton(POID.TOP_LEVEL_MARKER));
    }
    else
    {
      node = (HullDesignStructureNode) manager.createChildInformationObject(HullDesignStructureNode.class,
                                                                            parent, name, true);
    }
    node.setTypeX(type);
    if (coordinateSystemPosition != null)
    {
      node.setPosition(ProductModelFactory.getCoordinateSystem(node, coordinateSystemPosition));
    }
    node.setDimensions(boundingBox);
    if (cogPosition != null)
    {
      final Point cogPoint = (Point) ObjectManager.createClusteredObject(Point.class, node, TextDecoder.decode(""));
      Points.point3dToErmPoint(cogPosition, cogPoint);
      node.setCog(cogPoint);
    }
    node.setMass(mass);
    node.setMaterialType(material);
    return node;
  }

  /**
   * Creates a Contour for a Curve Geometry.
   *
   * @param owner the owner of the new contour
   * @param curve the curve which represents the contour
   * @return the contour set as the owner's definition
   */
  public static Contour createContour(final CurveGeometry owner, final Curve curve)
  {
    final Contour currentContour = (Contour) ObjectManager.createClusteredObject(Contour.class, owner,
                                                                                 StringDecoder.decode(""));
    Curve.createContour(currentContour, curve);
    owner.setDefinition(currentContour);
    return currentContour;
  }

  /**
   * Rethrows the given throwable without declaring it.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
