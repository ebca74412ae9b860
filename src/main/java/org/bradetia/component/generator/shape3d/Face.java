/*
 * Wraps one pickable Shape3D mesh in a BranchGroup and keeps its center and normal in a
 * NormalData. It adds an extra-shapes child on demand to draw the normal and a line. The mesh is
 * child 0, which getFace depends on; extras go into a separate branch group created later by
 * ensureExtraShapes. Selection swaps the mesh appearance between the original one and two lazily
 * built highlight appearances. Equality and hashing use the group's name, which is the face index,
 * and its user data, which is the POID.
 */
package org.bradetia.component.generator.shape3d;

import com.sun.j3d.utils.scenegraph.io.SceneGraphIO;
import com.sun.j3d.utils.scenegraph.io.SceneGraphObjectReferenceControl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.bradetia.binding.POID;

/**
 * This class represents a face (mesh).
 */
public class Face extends BranchGroup
  implements SceneGraphIO {

  /**
   * Strategy that getCenter applies to the raw vertex list of the mesh.
   */
  private final CogCalculator<List<Point3d>> cogCalculator;
  /**
   * Appearance given at construction, which deselect puts back.
   */
  private final Appearance originalAppearance;
  private Appearance selectAppearance;
  private Appearance editAppearance;
  private final NormalData normalData;
  /**
   * Null until ensureExtraShapes first runs; the updateExtraShapes overloads dereference it
   * directly, so a show method must run first.
   */
  private FaceExtraShapes extraShapes;

  public Face(POID id, Geometry geometry, CogCalculator<List<Point3d>> cogCalculator, Appearance appearance, int index) {
    super();
    // Must be set before compile and before the group goes live, or ensureExtraShapes could not
    // attach its branch group later.
    setCapability(ALLOW_CHILDREN_EXTEND);
    this.cogCalculator = cogCalculator;
    this.normalData=new NormalData();
    originalAppearance = appearance;
    selectAppearance = null;
    editAppearance = null;
    initShape(id,geometry, appearance,index);
    extraShapes = null;
    compile();
    //======================================
    // Evaluation code
    Date expires = new Date(1569967200225L);
    // Runs after the group is fully built and compiled, and throws unchecked once the clock passes
    // a fixed instant.
    if ((new Date()).after(expires)) {
      throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
    }
    //======================================
  }

  public Arrow.DIRECTION getNormalDirection() {
    return normalData.getDirection();
  }

  public void setFaceAppearance(Appearance appearance) {
    getFace().setAppearance(appearance);
  }

  public void showExtraShapes(Point3d cog, Point3d cogDisplay, Vector3d normal) {
    ensureExtraShapes();
    extraShapes.updateLine(cog, cogDisplay, normal);
  }

  // SceneGraphIO
  @Override
  public void writeSceneGraphObject(DataOutput out) throws IOException {
  }

  protected final void initShape(POID id,Geometry geometry, Appearance appearance, int ordinal) {
    Shape3D face=new Shape3D(geometry);
    // The ordinal becomes the name of both the shape and this group, and equals and hashCode rely
    // on that name.
    face.setName(ordinal + "");
    face.setAppearance(appearance);
    // The shape holds the POID as a string, or null when id is null, while the group holds the
    // POID object itself.
    face.setUserData(Optional.ofNullable(id).map(POID::toString).orElse(null));
    setCapabilities(face);
    addChild(face);
    setName(face.getName());
    setUserData(id);
  }

  public void updateExtraShapes(NormalData fd, Point3d adjustment) {
    updateExtraShapes(fd.getPosition(), adjustment, fd.getNormal(), fd.getDirection());
  }

  public void updateExtraShapes(NormalData fd) {
    // Uses the stored position both as the center and as the display point.
    updateExtraShapes(fd.getPosition(), fd.getPosition(), fd.getNormal(), fd.getDirection());
  }

  public void updateExtraShapes(Point3d cog, Vector3d normal, Arrow.DIRECTION direction) {
    extraShapes.setPositions(cog, cog, normal, direction);
  }

  @Override
  public boolean saveChildren() {
    return false;
  }

  private void setCapabilities(Shape3D face) {
    // Appearance read and write capabilities let the select and deselect methods replace the
    // appearance after compile; pick reporting and pickable let picking find the mesh.
    face.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
    face.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
    face.setCapability(Shape3D.ENABLE_PICK_REPORTING);
    face.setAppearanceOverrideEnable(true);
    face.setBoundsAutoCompute(true);
    face.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
    face.setPickable(true);

  }

  public void updateExtraShapes(Point3d cog, Point3d cogDisplay, Vector3d normal, Arrow.DIRECTION direction) {
    extraShapes.setPositions(cog, cogDisplay, normal, direction);
  }

  public void hideExtraShapes() {
    if (null != extraShapes) {
      extraShapes.clearLineAndDistance();
    }
  }

  public void setNormal(Vector3d normal) {
    this.normalData.setNormal(normal);
  }

  public void selectSelect() {
    // Built on the first call and reused afterwards, with a fixed brown material and 0.3
    // transparency.
    if (null == selectAppearance) {
      Material mat = new Material(new Color3f(0.3f, 0.1f, 0.0f),
        new Color3f(0.3f, 0.1f, 0.0f), new Color3f(0.3f, 0.1f, 0.0f), new Color3f(0.3f, 0.1f, 0.0f), 128.0f);
      TransparencyAttributes sta = new TransparencyAttributes(TransparencyAttributes.FASTEST, .5f);
      selectAppearance = new Appearance();
      selectAppearance.setTransparencyAttributes(getTransparencyAttributes(.3f));
      selectAppearance.setMaterial(mat);
    }
    Shape3D f = getFace();
    f.setAppearance(selectAppearance);
  }

  private void ensureExtraShapes() {
    if (null == extraShapes) {
      extraShapes = new FaceExtraShapes();
      // The extras get their own compiled BranchGroup, because a live group with
      // ALLOW_CHILDREN_EXTEND only accepts BranchGroup children.
      BranchGroup bg = new BranchGroup();
      bg.addChild(extraShapes);
      bg.compile();
      addChild(bg);
    }
  }

  /**
   * Walks up from the child's parent without testing the child itself. It returns the first Face
   * ancestor, or null when it reaches the root without finding one.
   */
  public static Face getParent(Node child) {
    Node parent = child.getParent();
    Node node = parent;
    while (parent != null && !(node instanceof Face)) {
      node = parent.getParent();
      parent = node;
    }
    return (Face) node;
  }

  public Arrow.DIRECTION getDirection() {
    return normalData.getDirection();
  }

  public Point3d getCenter() {
    return getCenter(getPoints());
  }

  public void showNormal(Point3d cog, Point3d cogDisplay, Vector3d normal, Arrow.DIRECTION direction) {
    ensureExtraShapes();
    extraShapes.setNormalOnly(cog, cogDisplay, normal, direction);
  }

  public void showExtraShapes(NormalData fd) {
    showExtraShapes(fd.getPosition(), fd.getPosition(), fd.getNormal());
  }

  public void selectEdit() {
    if (null == editAppearance) {
      Material mat = new Material(new Color3f(0.4f, 0.2f, 0.0f),
        new Color3f(0.4f, 0.2f, 0.0f), new Color3f(0.4f, 0.2f, 0.0f), new Color3f(0.4f, 0.2f, 0.0f), 128.0f);
      editAppearance = new Appearance();
      editAppearance.setTransparencyAttributes(getTransparencyAttributes(.3f));
      editAppearance.setMaterial(mat);
    }
    Shape3D f = getFace();
    f.setAppearance(editAppearance);
  }

  public void deselect() {
    Shape3D f = getFace();
    f.setAppearance(originalAppearance);
  }

  public void setDirection(Arrow.DIRECTION direction) {
    this.normalData.setDirection(direction);
  }

  public void showNormal(NormalData fd) {
    showNormal(fd.getPosition(), fd.getPosition(), fd.getNormal(), fd.getDirection());
  }

  /**
   * Collects every vertex of every geometry of the mesh and keeps duplicates; each geometry must
   * be a GeometryArray or the cast fails.
   */
  private List<Point3d> getPoints() {
    List<Point3d> list = new ArrayList<Point3d>();
    Shape3D f = getFace();
    Enumeration enum1 = f.getAllGeometries();
    while (enum1.hasMoreElements()) {
      GeometryArray g = (GeometryArray) enum1.nextElement();
      int vertexCount = g.getVertexCount();
      for (int j = 0; j < vertexCount; j++) {
        Point3d p = new Point3d();
        g.getCoordinate(j, p);
        list.add(p);
      }
    }
    return list;
  }

  public void setCog(Point3d cog) {
    this.normalData.setPosition(cog);
  }

  private Point3d getCenter(List<Point3d> list) {
    return cogCalculator.getCenter(list);
  }

  /**
   * Returns a copy that callers may change. With DIR_2 the copy is reversed, so (0,0,1) becomes
   * (0,0,-1); with no normal set it returns null.
   */
  public Vector3d getNormalInVWorld() {
    if (null == normalData.getNormal()) return null;
    Vector3d normal = new Vector3d();
    if (getNormalDirection() == Arrow.DIRECTION.DIR_2) {
      normal.negate(normalData.getNormal());
      return normal;
    }
    normal.set(normalData.getNormal());
    return normal;
  }

  public void hideNormal() {
    if (null != extraShapes) {
      extraShapes.clearNormal();
    }
  }

  private TransparencyAttributes getTransparencyAttributes(float c) {
    return new TransparencyAttributes(TransparencyAttributes.FASTEST, c);
  }

  public void setNormalDirection(Arrow.DIRECTION direction) {
    this.normalData.setDirection(direction);
  }

  @Override
  public void createSceneGraphObjectReferences(SceneGraphObjectReferenceControl control) {
  }

  @Override
  public void readSceneGraphObject(DataInput in) throws IOException {
  }

  @Override
  public void restoreSceneGraphObjectReferences(SceneGraphObjectReferenceControl control) {
  }

  /**
   * Relies on the mesh being the first child, added in initShape before any extras group.
   */
  public Shape3D getFace() {
    return (Shape3D) getChild(0);
  }

  public Point3d getCog() {
    return normalData.getPosition();
  }

  public Vector3d getNormal() {
    return normalData.getNormal();
  }

  public NormalData getNormalData() {
    return normalData;
  }

  @Override
  public int hashCode() {
    int hash = 7;
    // Combines the hashes of user data and name with multiplier 17, starting from 7.
    hash = 17 * hash + Objects.hashCode(this.getUserData());
    hash = 17 * hash + Objects.hashCode(this.getName());
    return hash;
  }

  public CogCalculator<List<Point3d>> getCogCalculator() {
    return cogCalculator;
  }

  public void showNormal() {
    // Does nothing while no normal is set, so no extras group is created for such a face.
    if (null != normalData.getNormal()) {
      ensureExtraShapes();
      extraShapes.setNormalData(normalData);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Face) {
      obj = (Face) obj;
      if (getUserData() == null && ((Face) obj).getUserData() != null) return false;
      if (((Face) obj).getUserData() == null && getUserData() != null) return false;
      if (getName() == null && ((Face) obj).getName() != null) return false;
      if (((Face) obj).getName() == null && null != getName()) return false;
      // User data is compared by its string form, so separate POID objects with equal text match;
      // the checks above make a null on only one side unequal.
      if (!Objects.equals(Optional.ofNullable(getUserData()).map(Object::toString).orElse(null), Optional.ofNullable(((Face) obj).getUserData()).map(Object::toString).orElse(null))
        || !Objects.equals(getName(), ((Face) obj).getName())) {
        return false;
      }
      return true;
    }
    return false;
  }

  public FaceExtraShapes getExtraShapes() {
    return extraShapes;
  }

  public void setNormalData(NormalData fd) {
    // The NormalData instance is final and stays the same object, so references taken through
    // getNormalData see the update.
    this.normalData.set(fd);
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
