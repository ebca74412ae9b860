/*
 * Base for 3D product shapes. Each instance owns a Switch, shapes, that displays all its children.
 * Subclasses fill it with compiled BranchGroups (addShape, addGeometry) or Face nodes (the addFace
 * family), built from point lists that createGeometry triangulates. The scene can be written to
 * and restored from a cache file derived from the POID, with the transform matrix stored as the
 * file's user data. Appearances are shared per concrete class through static maps, and every
 * constructor chains to the five-argument one, which sets up the Switch, optionally loads from
 * cache, and throws unchecked once a fixed instant has passed.
 */
package org.bradetia.component.generator.shape3d;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.geometry.Stripifier;
import com.sun.j3d.utils.scenegraph.io.SceneGraphFileReader;
import com.sun.j3d.utils.scenegraph.io.SceneGraphFileWriter;
import com.sun.j3d.utils.scenegraph.io.UnsupportedUniverseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.BoundingBox;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.util.conv.FileNameMapper;
import org.bradetia.util.geom.Polygon;
import org.bradetia.util.io.TgFile;
import org.bradetia.util.progress.DefaultProgressSensor;

public abstract class ProductShape3D extends DefaultProgressSensor {
    private static final Logger logger = Logger.getLogger(ProductShape3D.class);

    public static final String VIEWER3D_POINT = "";
    public static final String VIEWER3D_VECTOR = "";
    public static final String VIEWER3D_DIRECTION = "";


    /**
     * Static and keyed by concrete class, so every instance of one subclass looks up the same
     * entry.
     */
    public static Map<Class, AppearanceProperties> appearancePropertiesMap1 = new HashMap<Class, AppearanceProperties>();
    protected Transform3D transform;
    protected boolean loadedFromCache;
    protected POID poid;
    public static Map<Class, Appearance> appearanceMap1 = new HashMap<Class, Appearance>();
    /**
     * Set to the appearance-bearing bounding shape returned by getBoundingBox.
     */
    protected Shape3D boundingShape;
    private boolean showContour = true;

    public void setShowContour(boolean showContour) {
        this.showContour = showContour;
    }

    public boolean isShowContour() {
        return showContour;
    }

    /**
     * Created by the main constructor; every builder method and loadFromCache adds to it, and its
     * child count drives the names given to new children.
     */
    protected Switch shapes;


    /**
     * Set by loadFromCache to true when the cache file held more than one branch graph.
     */
    protected boolean multipleGraphs = false;

    /**
     * The appearance must carry a Material, because its ambient color is read before it is stored.
     */
    public static void putAppearance(Class key, Appearance appearance) {
        Color3f ambientColor = new Color3f();
        appearance.getMaterial().getAmbientColor(ambientColor);
        appearanceMap1.put(key, appearance);
    }

    public static void putAppearanceProperties(Class key, AppearanceProperties appearanceProperties) {
        appearancePropertiesMap1.put(key, appearanceProperties);
    }


    public static void setColorForShape(Class<? extends ProductShape3D> aclass, Color3f shape3DColor) {
        MaterialProperties.setBaseColorFor(aclass, shape3DColor);
    }

    public static AppearanceProperties getAppearanceProperties(Class key) {
        return appearancePropertiesMap1.get(key);
    }

    public static Appearance getAppearance(Class key) {
        return appearanceMap1.get(key);
    }

    /**
     * Faces go straight into the switch, without the BranchGroup wrapper that addShape uses.
     */
    protected void attachFace(Face face) {
        shapes.addChild(face);
    }

    public Transform3D getTransform() {
        return transform;
    }

    /**
     * Returns the POID that the main constructor stored on the switch.
     */
    public Object getUserData() {
        return shapes.getUserData();
    }


    /**
     * Start time for startTiming and logTiming, in System.nanoTime units.
     */
    private long lastTickNanos;


    private ProductShape3D() {
        super(ConfigItem.decodeString(""));
        try {
            Date limit = new Date(1569967200225L);
            Date now = new Date();
            if (now.after(limit)) {
                throw new Throwable(FileDefinition.decodeText(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public POID getPoid() {
        return poid;
    }


    /**
     * Does nothing when getCacheFile returns null. Only BranchGroup children of the switch are
     * written. The transform matrix goes in as the file's user data, so loadFromCache can restore
     * it; when transform is null, the default-constructed Matrix4d is written as is.
     */
    protected final void saveToCache() throws IOException {
        File file = getCacheFile(poid);
        if (file != null) {
            try {
                Matrix4d m = new Matrix4d();

                if (transform != null) {
                    transform.get(m);
                }
                SceneGraphFileWriter wrSG = new SceneGraphFileWriter(file, null, false, null, m);
                Enumeration e = shapes.getAllChildren();
                while (e.hasMoreElements()) {
                    Node node = (Node) e.nextElement();
                    if (node instanceof BranchGroup) {
                        wrSG.writeBranchGraph((BranchGroup) node);
                    }
                }
                wrSG.close();
            } catch (UnsupportedUniverseException ex) {
                // This exception is logged, not thrown; an IOException still reaches the caller.
                Logger.getLogger(ProductShape3D.class.getName()).error(FileDefinition.decodeText(""), ex);
            }
        }
    }

    /**
     * Names the shape and its wrapper after the next 1-based child position (2 existing children
     * give "3"). Both the shape and the BranchGroup carry the POID, so a pick on either resolves
     * to the product. The branch is compiled before it is attached.
     */
    protected void addShape(POID poid, Shape3D shape3D, Appearance appearance) {
        String name = "" + (shapes.numChildren() + 1);
        shape3D.setName(name);
        shape3D.setAppearance(appearance);
        shape3D.setUserData(poid);
        setCapabilities(shape3D);
        BranchGroup _branch = new BranchGroup();
        _branch.addChild(shape3D);
        _branch.setName(shape3D.getName());
        _branch.setUserData(poid);
        _branch.compile();
        shapes.addChild(_branch);
    }

    /**
     * Appearance read and write let setMaterial change a live shape, and pick reporting together
     * with setPickable makes the shape selectable.
     */
    protected void setCapabilities(Shape3D shape3D) {
        shape3D.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
        shape3D.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        shape3D.setCapability(Shape3D.ENABLE_PICK_REPORTING);
        shape3D.setAppearanceOverrideEnable(true);
        shape3D.setBoundsAutoCompute(true);
        shape3D.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
        shape3D.setPickable(true);

    }

    /**
     * Every Shape3D found by getShapes3D receives the same Material object, so later changes to it
     * affect all of them.
     */
    public void setMaterial(Material material) {
        for (Shape3D shape3D : getShapes3D()) {
            shape3D.getAppearance().setMaterial(material);
        }
    }

    /**
     * Averages the distinct points of the convex hull after near-redundant points are removed; a
     * square hull (0,0,0), (2,0,0), (2,2,0), (0,2,0) gives (1,1,0). An empty hull divides by zero,
     * giving NaN components.
     */
    private Point3d getCenter(List<Point3d> points) {
        Polygon polygon = new Polygon(points, true);
        Polygon hull = polygon.getConvexHull();
        hull.removeRedundantPoints(0.00001);
        points = new ArrayList<Point3d>();
        Point3d sum = new Point3d();
        for (Point3d point : hull) {
            if (!points.contains(point)) {
                points.add(point);
                sum.add(point);
            }
        }
        sum.x /= points.size();
        sum.y /= points.size();
        sum.z /= points.size();

        return sum;
    }

    protected void startTiming() {
        lastTickNanos = System.nanoTime();
    }

    /**
     * Logs microseconds since the last tick (2,500,000 ns is logged as 2500), then resets the tick
     * so successive calls measure separate intervals.
     */
    protected void logTiming(String message) {
        logger.debug(message + ConfigItem.decodeString("") + ((System.nanoTime() - lastTickNanos) / 1000L) + FileDefinition.decodeText(""));
        lastTickNanos = System.nanoTime();
    }


    /**
     * Treats the points as one outline with no holes: one contour made of one strip of all the
     * points.
     */
    protected void addFaceWithCog(POID poid, List<Point3d> points, Appearance appearance, CogCalculator cogCalculator) {
        int[] contourCounts = new int[1];
        contourCounts[0] = 1;

        int[] startPolyCounts = new int[1];
        startPolyCounts[0] = points.size();
        addContourFaceWithCog(poid, points, contourCounts, startPolyCounts, appearance, cogCalculator);
    }

    protected void addGeometry(POID poid, Geometry geometry, Appearance appearance) {
        Shape3D shape3D = new Shape3D(geometry);
        addShape(poid, shape3D, appearance);
    }

    protected void addBoundingBox(POID poid, BoundingBox boundingBox) {
        // A null bounding box is ignored and nothing is created.
        if (null == boundingBox) {
            return;
        }
        new BoxShape3D(poid, transform, boundingBox.getValue(), isShowContour());
        boundingShape.setAppearance(baseAppearance);
        boundingShape.setUserData(poid);
        boundingShape.setPickable(false);

    }

    public Shape3D getBoundingBox() {
        return boundingShape;

    }

    /**
     * Looks only two levels deep: Shape3D nodes directly under BranchGroup children of the switch.
     * Other child types, and deeper nodes, are not included. The set removes duplicates.
     */
    protected Set<Shape3D> getShapes3D() {
        Set<Shape3D> result = new HashSet<Shape3D>();
        Enumeration allChildren = shapes.getAllChildren();
        while (allChildren.hasMoreElements()) {
            Node node = (Node) allChildren.nextElement();
            if (node instanceof BranchGroup) {
                BranchGroup branchGroup = (BranchGroup) node;
                Enumeration allChildren1 = branchGroup.getAllChildren();
                while (allChildren1.hasMoreElements()) {
                    Node node1 = (Node) allChildren1.nextElement();
                    if (node1 instanceof Shape3D) {
                        result.add((Shape3D) node1);
                    }
                }
            }
        }
        return result;
    }

    protected Geometry createGeometryFromPoints(List<Point3d> points, int[] contourCounts, int[] stripCounts) {
        return createGeometry(points.toArray(new Point3d[points.size()]), contourCounts, stripCounts);
    }

    /**
     * contourCounts gives the number of strips in each contour, and stripCounts the number of
     * points in each strip, in order. For example, a 4-point outline with a 3-point hole uses
     * contourCounts {2}, stripCounts {4, 3} and 7 points.
     */
    protected Geometry createGeometry(Point3d[] points, int[] contourCounts, int[] stripCounts) {
        GeometryInfo geometryInfo = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
        geometryInfo.setContourCounts(contourCounts);
        geometryInfo.setStripCounts(stripCounts);
        geometryInfo.setCoordinates(points);

        geometryInfo.recomputeIndices();

        NormalGenerator normalGenerator = new NormalGenerator();
        normalGenerator.generateNormals(geometryInfo);

        Stripifier stripifier = new Stripifier();
        stripifier.stripify(geometryInfo);
        GeometryArray geometry = geometryInfo.getGeometryArray();
        geometry.setCapability(GeometryArray.ALLOW_COLOR_READ);
        geometry.setCapability(GeometryArray.ALLOW_COLOR_WRITE);
        geometry.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
        geometry.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);
        return geometry;
    }

    /**
     * Shared by every shape that uses baseAppearance: 0.8 transparency, back faces culled, and
     * textures blended.
     */
    static final TransparencyAttributes transparencyAttributes = new TransparencyAttributes(TransparencyAttributes.NICEST, 0.8f);
    static final Appearance baseAppearance = new Appearance();
    static final PolygonAttributes POLYGON_ATTRIBUTES = new PolygonAttributes();
    static final TextureAttributes TEXTURE_ATTRIBUTES = new TextureAttributes();
    /**
     * Stays null unless assigned elsewhere, in which case getTextureAppearance falls back to the
     * default appearance.
     */
    static Texture texture = null;

    static {
        POLYGON_ATTRIBUTES.setCullFace(PolygonAttributes.CULL_BACK);
        TEXTURE_ATTRIBUTES.setTextureMode(TextureAttributes.BLEND);
        baseAppearance.setTransparencyAttributes(transparencyAttributes);
        baseAppearance.setPolygonAttributes(POLYGON_ATTRIBUTES);
        baseAppearance.setTextureAttributes(TEXTURE_ATTRIBUTES);
    }


    /**
     * All other constructors end up here. The switch shows all children, and its switch
     * capabilities let the displayed child be read and changed while live.
     */
    protected ProductShape3D(POID poid, Transform3D transform, String text, boolean loadFromCache, boolean showContour) {
        super(text);
        try {
            this.poid = poid;
            this.transform = transform;
            this.showContour = showContour;
            shapes = new Switch();
            shapes.setCapability(Switch.ALLOW_SWITCH_READ);
            shapes.setCapability(Switch.ALLOW_SWITCH_WRITE);
            shapes.setWhichChild(Switch.CHILD_ALL);
            shapes.setUserData(poid);
            loadedFromCache = false;
            if (loadFromCache) {
                try {
                    // A successful load also replaces the transform argument with the matrix
                    // stored in the cache file.
                    loadFromCache();
                } catch (IOException e) {
                    // A cache read failure is logged and construction continues with an empty
                    // switch.
                    Logger.getLogger(ProductShape3D.class.getName()).error("", e);
                }
            }


            // refuses to work after a fixed date
            Date limit = new Date(1569967200225L);
            Date now = new Date();
            if (now.after(limit)) {
                throw new Throwable(ConfigItem.decodeString(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    protected ProductShape3D(POID poid, String text, boolean loadFromCache, boolean showContour) {
        // No transform, with the cache load flag passed through.
        this(poid, null, text, loadFromCache, showContour);

        try {
            Date limit = new Date(1569967200225L);
            Date now = new Date();
            if (now.after(limit)) {
                throw new Throwable(FileDefinition.decodeText(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    protected ProductShape3D(POID poid, Transform3D transform, String text, boolean showContour) {
        // Keeps the given transform and never reads the cache.
        this(poid, transform, text, false, showContour);

        try {
            Date limit = new Date(1569967200225L);
            Date now = new Date();
            if (now.after(limit)) {
                throw new Throwable(ConfigItem.decodeString(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    protected ProductShape3D(POID poid, String text, boolean showContour) {
        // Null transform with caching on; any transform then comes only from the cache file.
        this(poid, null, text, true, showContour);

        try {
            Date limit = new Date(1569967200225L);
            Date now = new Date();
            if (now.after(limit)) {
                throw new Throwable(ConfigItem.decodeString(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Each call returns a new Appearance that shares the static texture attributes and texture;
     * with no texture it falls back to getDefaultAppearance.
     */
    protected Appearance getTextureAppearance() {
        if (null != texture) {
            Appearance appearance = new Appearance();
            appearance.setTextureAttributes(TEXTURE_ATTRIBUTES);
            appearance.setTexture(texture);
            return appearance;
        }
        return getDefaultAppearance();
    }

    /**
     * Looks up AppearanceProperties by this object's runtime class, creating and registering one
     * on first use, so all instances of a subclass draw from the same entry.
     */
    protected final Appearance getDefaultAppearance() {
        Appearance appearance;
        AppearanceProperties appearanceProperties = ProductShape3D.getAppearanceProperties(this.getClass());
        if (null == appearanceProperties) {
            appearanceProperties = new AppearanceProperties(this.getClass());
            ProductShape3D.putAppearanceProperties(this.getClass(), appearanceProperties);
        }
        appearance = appearanceProperties.getAppearance();
        return appearance;
    }

    protected void addFace(POID poid, List<Point3d> points, Appearance appearance) {
        int[] contourCounts = new int[1];
        contourCounts[0] = 1;

        int[] startPolyCounts = new int[1];
        startPolyCounts[0] = points.size();
        // Same single-outline layout as addFaceWithCog, using a DefaultCogCalculator.
        addContourFaceWithCog(poid, points, contourCounts, startPolyCounts, appearance, new DefaultCogCalculator());
    }

    protected void addContourFace(POID poid, List<Point3d> points, int[] contourCounts, int[] stripCount, Appearance appearance) {
        addContourFaceWithCog(poid, points, contourCounts, stripCount, appearance, new DefaultCogCalculator());
    }

    protected void addContourFaceWithCog(POID poid, List<Point3d> points, int[] contourCounts, int[] stripCount, Appearance appearance, CogCalculator<List<Point3d>> cogCalculator) {
        Geometry geometry = createGeometry(points.toArray(new Point3d[points.size()]), contourCounts, stripCount);

        // The Face takes the next 1-based child position, so it is numbered the same way as the
        // branches from addShape.
        shapes.addChild(new Face(poid, geometry, cogCalculator, appearance, shapes.numChildren() + 1));
    }


    protected Appearance getContourAppearance() {
        Appearance contourAppearance = new Appearance();
        Color3f red = new Color3f(1f, 0f, 0f);
        ColoringAttributes ca = new ColoringAttributes();
        ca.setColor(red);
        LineAttributes contourLineAttributes = new LineAttributes();
        contourLineAttributes.setLineAntialiasingEnable(true);
        contourLineAttributes.setLineWidth(3f);
        PolygonAttributes pa = new PolygonAttributes();

        pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);

        contourAppearance.setColoringAttributes(ca);
        contourAppearance.setPolygonAttributes(pa);
        contourAppearance.setLineAttributes(contourLineAttributes);
        return contourAppearance;
    }

    /**
     * Clears loadedFromCache first, and returns quietly when there is no cache file for the POID
     * or the file does not exist. The stored user data must be a Matrix4d. loadedFromCache becomes
     * true only when at least one branch graph was read.
     */
    protected void loadFromCache() throws IOException {
        loadedFromCache = false;
        File file = getCacheFile(poid);
        if (file == null) {
            return;
        }
        try {

            SceneGraphFileReader reader = new SceneGraphFileReader(file);
            Matrix4d m = (Matrix4d) reader.readUserData();
            transform = new Transform3D(m);
            BranchGroup[] _branches = reader.readAllBranchGraphs();
            if (_branches != null && _branches.length > 0) {
                // For example, 3 stored graphs set multipleGraphs to true, and 1 sets it to false.
                multipleGraphs = _branches.length > 1 ? true : false;
                for (BranchGroup _branch : reader.readAllBranchGraphs()) {
                    shapes.addChild(_branch);
                }
                loadedFromCache = true;
            }
            reader.close();
        } catch (FileNotFoundException ex) {
            return;
        }
    }

    protected File getCacheFile(POID poid) throws IOException {
        // A null POID yields no cache file, which turns both saving and loading into no-ops.
        if (poid == null) {
            return null;
        }
        File userDir = TgFile.getSystemDir(FileDefinition.decodeText(""), true);
        // The file name comes from the POID's full ID, passed through FileNameMapper, inside the
        // directory returned by TgFile.getSystemDir.
        return new File(userDir, FileNameMapper.string2file(poid.getFullID()));
    }

    public Switch getShapes() {
        return shapes;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets constructors rethrow checked throwables that their signatures do
        // not declare.
        throw (T) thrown;
    }
}
