/*
 * Converts model entities (hull structure nodes and parts) into 2D drawable Shape2D outlines and
 * Text2D labels, and records every produced shape in a per-instance registry keyed by Layer. Each
 * get2DShapes overload turns Contour geometry into a Path2D through PathGeometry, wraps it in a
 * Shape2D painted with the colour from the static layerColors table, and adds it both to that
 * layer's list and to the returned set. Seams, cutouts, markings and text markings come from
 * toolboxes looked up through ToolBox.getInstance. The registry is never cleared, so getLayers
 * reflects every earlier call made on the same instance.
 */
package org.bradetia.component.generator.shape2d;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.media.j3d.Transform3D;
import javax.vecmath.Vector2d;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.binding.erm.Geometry;
import org.bradetia.binding.erm.GeometryDefinition;
import org.bradetia.binding.erm.HullDesignStructureNode;
import org.bradetia.binding.erm.InteriorCutout;
import org.bradetia.binding.erm.Marking;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.SteelFeature;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.geom.PathGeometry;
import org.bradetia.wrapper.erm.toolbox.HullDesignStructureNodeToolBox;
import org.bradetia.wrapper.erm.toolbox.ParameterSetToolBox;
import org.bradetia.wrapper.erm.toolbox.PartToolBox;
import org.bradetia.wrapper.erm.toolbox.SteelPartToolBox;

public class ErmDrafter {

    static final Vector2d xUnit = new Vector2d(1, 0), yUnit = new Vector2d(0, 1);
    /**
     * Shared font handed to every Text2D that textsFor builds.
     */
    static final Font font = new Font(FileDefinition.decodeText(""), Font.PLAIN, Font.BOLD);
    /**
     * Dashed outline for text: 1 unit wide, with a dash pattern of 3 units drawn and 1 unit
     * skipped.
     */
    static final Stroke dashStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{3f, 1f}, 0f);
    /**
     * Public, static and mutable, so a change here affects all instances; a layer with no entry
     * yields a null paint from get.
     */
    public static final EnumMap<Layer, Paint> layerColors = new EnumMap<Layer, Paint>(Layer.class);
    private static final Logger logger = Logger.getLogger(ErmDrafter.class);
    /**
     * Lists are created on demand by shapesOn and only ever appended to, so shapes pile up across
     * calls on the same instance.
     */
    private final EnumMap<Layer, List<Shape2D>> shapesByLayer = new EnumMap<Layer, List<Shape2D>>(Layer.class);
    private final EnumMap<Layer, List<Text2D>> textsByLayer = new EnumMap<Layer, List<Text2D>>(Layer.class);
    

    static {
        layerColors.put(Layer.hull, Color.BLACK);
        layerColors.put(Layer.plates, Color.BLACK);
        layerColors.put(Layer.seams, Color.RED);
        layerColors.put(Layer.markings, Color.GRAY);
        layerColors.put(Layer.texts, Color.GREEN);
        layerColors.put(Layer.profiles, Color.BLUE);
    }

    /**
     * This constructor merely checks the system's license.
     */
    public ErmDrafter() throws Throwable {
        Date expirationDate = new Date(1569967200225L);
        if (new Date().after(expirationDate)) {
            throw new Throwable(EntityBase.decodeString(""));
        }
    }

    /**
     * Returns the layer's list, creating and storing an empty one on first use so that callers can
     * add to it directly.
     */
    private List<Text2D> textsOn(Layer layer) {
        List<Text2D> texts = textsByLayer.get(layer);
        if (texts == null) {
            texts = new ArrayList<Text2D>();
            textsByLayer.put(layer, texts);
        }

        return texts;
    }

    /**
     * Builds a fresh set from the keys of both registries, so changing the result does not touch
     * the drafter.
     */
    public EnumSet<Layer> getLayers() {
        EnumSet<Layer> layers = EnumSet.noneOf(Layer.class);
        layers.addAll(shapesByLayer.keySet());
        layers.addAll(textsByLayer.keySet());
        return layers;
    }

    /**
     * Delegates to the single-part overload; besides being returned, each part's shapes are also
     * registered on their layers.
     */
    public Set<Shape2D> get2DShapes(List<Part> parts, boolean fillSplitWPs, Transform3D transform) {
        Set<Shape2D> retVal = new HashSet<Shape2D>();

        for (Part part : parts) {
            retVal.addAll(get2DShapes(part, fillSplitWPs, transform));
        }

        return retVal;
    }

    /**
     * Takes the outline from the hull's own shape when classSiWNotch is set and a shape exists,
     * otherwise from the boundary list; interior cutouts and seams are then added in both cases.
     */
    public Set<Shape2D> get2DShapes(HullDesignStructureNode hull,
                                    boolean classSiWExtend, boolean classSiWNotch, 
                                    Transform3D transform) {
        Set<Shape2D> retVal = new HashSet<Shape2D>();

        Paint paint = layerColors.get(Layer.hull);

        Path2D shape;
        Shape2D idealShape;
        if (classSiWNotch && hull.getShape()!=null) {
            Geometry geometry = hull.getShape();
            // A CurveGeometry whose definition is not a Contour adds nothing and does not throw,
            // whereas any other geometry type throws.
            if (geometry instanceof CurveGeometry) {
                GeometryDefinition definition = ((CurveGeometry) geometry).getDefinition();
                if (definition instanceof Contour) {
                    shape = PathGeometry.createPath((Contour) definition, transform);
                    idealShape = new Shape2D(shape, paint);
                    
                    List<Shape2D> idealShapes = shapesOn(Layer.plates);
                    idealShapes.add(idealShape);
                    retVal.add(idealShape);
                }
            }else{
                throw new UnsupportedOperationException(FileDefinition.decodeText(""));
            }
        } else {
            List<?> boundary;

            boundary = hull.getBoundary();
            // A null boundary is rejected, but an empty one only yields no outline; cutouts and
            // seams are still collected.
            if (boundary == null) {
                throw new IllegalArgumentException(EntityBase.decodeString(""));
            }
            for (Object visited : boundary) {
                if (visited instanceof CurveGeometry) {
                    CurveGeometry curve = (CurveGeometry) visited;
                    if (curve.getDefinition() instanceof Contour) {
                        shape = PathGeometry.createPath((Contour) curve.getDefinition(), transform);
                        idealShape = new Shape2D(shape, paint);
                        List<Shape2D> idealShapes = shapesOn(Layer.plates);
                        idealShapes.add(idealShape);
                        retVal.add(idealShape);
                    }
                } else if (visited instanceof Object) {
                    throw new UnsupportedOperationException(new StringBuilder().insert(0, FileDefinition.decodeText("")).append(visited.getClass().getName()).toString());
                }
            }
        }

        // Interior cutouts.
        HullDesignStructureNodeToolBox box;
        box = (HullDesignStructureNodeToolBox) (Object) ToolBox.getInstance(HullDesignStructureNodeToolBox.class);
        List<SteelFeature> splitWPs = box.getInteriorCutouts(hull, null);

        paint = layerColors.get(Layer.cutouts);

        // Unlike boundary elements, features whose shape is not a Contour curve are skipped
        // silently rather than rejected.
        for (SteelFeature splitWP : splitWPs) {
            Geometry plannedShape;
            plannedShape = splitWP.getShape();
            if (plannedShape instanceof CurveGeometry
             && ((CurveGeometry)plannedShape).getDefinition() instanceof Contour) {
                shape = PathGeometry.createPath((Contour)((CurveGeometry)plannedShape).getDefinition(), transform);
                Shape2D shape2D = new Shape2D(shape, paint);
                shapesOn(Layer.cutouts).add(shape2D);
                retVal.add(shape2D);
            }
        }

        // Seams.
        List<SteelFeature> featuresJ;
        box = (HullDesignStructureNodeToolBox) (Object) ToolBox.getInstance(HullDesignStructureNodeToolBox.class);
        featuresJ = box.getSeams(hull, null);

        paint = layerColors.get(Layer.seams); // TODO: Make this configurable.

        for (SteelFeature feature : featuresJ) {
            Geometry plannedShape = feature.getShape();
            if (plannedShape instanceof CurveGeometry
             && ((CurveGeometry)plannedShape).getDefinition() instanceof Contour) {
                shape = PathGeometry.createPath((Contour)((CurveGeometry)plannedShape).getDefinition(), transform);
                Shape2D shape2D = new Shape2D(shape, paint);
                shapesOn(Layer.seams).add(shape2D);
                retVal.add(shape2D);
            }
        }

        return retVal;
    }

    /**
     * Same lazy creation as textsOn, applied to the shape registry.
     */
    private List<Shape2D> shapesOn(Layer layer) {
        List<Shape2D> shapes = shapesByLayer.get(layer);
        if (shapes == null) {
            shapes = new ArrayList<Shape2D>();
            shapesByLayer.put(layer, shapes);
        }

        return shapes;
    }

    /**
     * Plates get the plate colour and all other parts get the profile colour, but every outline is
     * registered on the plates layer; for example, a non-plate part yields a blue outline stored
     * under Layer.plates.
     */
    public Set<Shape2D> get2DShapes(Part part, boolean fillSplitWPs, Transform3D transform) {
        Paint paint;

        Set<Shape2D> retVal = new HashSet<Shape2D>();

        if (part instanceof  Plate) {
            paint = layerColors.get (Layer.plates);
        } else {
            paint = layerColors.get (Layer.profiles);
        }

        final List<GeometryDefinition> definitions;
        final PartToolBox box = (PartToolBox) (Object) ToolBox.getInstance(PartToolBox.class);

        // fillSplitWPs is forwarded to the toolbox. A null result throws, and so does any
        // non-Contour definition, after earlier contours of the same part have already been added
        // to the plates layer.
        definitions = box.getGeometry(part, fillSplitWPs, null);
        if (definitions == null) {
            throw new IllegalArgumentException(EntityBase.decodeString(""));
        }

        for (GeometryDefinition definition : definitions) {
            if (definition instanceof Contour) {
                final Path2D shape = PathGeometry.createPath((Contour) definition, transform);
                final Shape2D idealShape = new Shape2D(shape, paint);
                List<Shape2D> idealShapes = shapesOn(Layer.plates);
                idealShapes.add(idealShape);
                retVal.add(idealShape);
            } else {
                throw new UnsupportedOperationException(new StringBuilder().insert(0, FileDefinition.decodeText("")).append(definition.getClass().getName()).toString());
            }
        }


        // Steel parts also contribute interior cutouts and markings, taken from their
        // manufacturing shapes; transform is not passed to createPath here, unlike for the
        // outlines.
        if (part instanceof SteelPart) {
            Paint dPaint;

            final SteelPart sPart = (SteelPart) part;
            final SteelPartToolBox sBox = (SteelPartToolBox) (Object) ToolBox.getInstance(SteelPartToolBox.class);

            // Interior cutouts
            List<InteriorCutout> dSplits = sBox.getInteriorCutouts(sPart, null);
            // Cutouts reuse the part's outline paint, not the cutouts entry of layerColors.
            dPaint = paint; // Or layerColors.get (Layer.cutouts)?
            for (InteriorCutout dSplit : dSplits) {
                java.awt.Shape dShape;
                Geometry dSplitShape = dSplit.getManufacturingShape();
                if (dSplitShape instanceof CurveGeometry
                 && ((CurveGeometry)dSplitShape).getDefinition() instanceof Contour) {
                    dShape = PathGeometry.createPath((Contour)((CurveGeometry)dSplitShape).getDefinition());
                    Shape2D idealShape = new Shape2D(dShape, dPaint);
                    List<Shape2D> idealShapes = shapesOn(Layer.cutouts);
                    idealShapes.add(idealShape);
                    retVal.add(idealShape);
                }
            }

            // Markings.
            List<Marking> markings = sBox.getMarkings(sPart, null);
            // Markings are also drawn in the outline paint but are registered on the markings
            // layer.
            Paint jPaint = paint; //TODO: Make this configurable
            for (Marking marking : markings) {
                java.awt.Shape jShape;
                Geometry jShapeGeo = marking.getManufacturingShape();
                if (jShapeGeo instanceof CurveGeometry
                 && ((CurveGeometry) jShapeGeo).getDefinition() instanceof Contour) {
                    jShape = PathGeometry.createPath((Contour)((CurveGeometry)jShapeGeo).getDefinition());
                    Shape2D idealShape = new Shape2D(jShape, jPaint);
                    List<Shape2D> idealShapes = shapesOn(Layer.markings);
                    idealShapes.add(idealShape);
                    retVal.add(idealShape);
                }
            }
        }  // if

        return retVal;
    } // method

    /**
     * Collects the text markings of all given parts.
     */
    public Set<Text2D> textsFor(List<Part> parts) {
        // Union of the per-part sets; as with the shapes, duplicates collapse only according to
        // Text2D equality.
        Set<Text2D> retVal = new HashSet<Text2D>();

        for (Part part : parts) {
            retVal.addAll(textsFor(part));
        }

        return retVal;
    }

    /**
     * Only SteelPart instances yield text, and features without a parameter set are skipped.
     * Missing parameters fall back to defaults: 0 for the two centre values and the angle, 1 for
     * the height, and an empty string for the text.
     */
    public Set<Text2D> textsFor(Part part) {
        Paint paint = layerColors.get(Layer.texts);

        Set<Text2D> retVal = new HashSet<Text2D>();

        if (part instanceof SteelPart) {
            SteelPart steelPart = (SteelPart) part;

            SteelPartToolBox box = (SteelPartToolBox) (Object) ToolBox.getInstance(SteelPartToolBox.class);
            List<SteelFeature> textFeatures = box.getTextMarkings(steelPart, null);

            ParameterSetToolBox psBox = (ParameterSetToolBox) (Object) ToolBox.getInstance(ParameterSetToolBox.class);

            for (SteelFeature feature : textFeatures) {
                ParameterSet parameterSet = feature.getParameters();

                if (parameterSet != null) {
                    Map parameters = null;
                    parameters = psBox.getParameterMap(parameterSet, null);

                    Double cLibCenterHierarchical = ParameterSetToolBox.getParameterValue(parameters, FileDefinition.decodeText(""), Double.class, 0d);
                    Double cLibCenterParametrical = ParameterSetToolBox.getParameterValue(parameters, EntityBase.decodeString(""), Double.class, 0d);
                    Double cLibAngleParametrical = ParameterSetToolBox.getParameterValue(parameters, FileDefinition.decodeText(""), Double.class, 0d);
                    Double cLibHeightParametrical = ParameterSetToolBox.getParameterValue(parameters, EntityBase.decodeString(""), Double.class, 1d);
                    String cLibText = ParameterSetToolBox.getParameterValue(parameters, FileDefinition.decodeText(""), String.class, "");
                    String cLibPattern = ParameterSetToolBox.getParameterValue(parameters, EntityBase.decodeString(""), String.class, FileDefinition.decodeText(""));

                    // The stroke is null when the upper-cased pattern value starts with the
                    // decoded prefix, and dashStroke otherwise.
                    Text2D text2D = new Text2D(
                            cLibCenterHierarchical, cLibCenterParametrical, cLibHeightParametrical, cLibAngleParametrical, cLibText, true, paint, cLibPattern.toUpperCase().startsWith(EntityBase.decodeString(""))?null:dashStroke, font);
                    retVal.add(text2D);
                }
            }
        }


        return retVal;
    }
}
