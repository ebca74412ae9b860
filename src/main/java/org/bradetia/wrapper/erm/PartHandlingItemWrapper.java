/*
 * Wraps a persistent part-handling item and exposes one Measure-valued quantity that is derived on
 * load and written back on save. On load, loadInternalAttributes fills the quantity from a stored
 * mass attribute of the wrapped part or, failing that, from the part's bounding box as a length,
 * area or volume. On save, prepareForSave splits a changed quantity back into the mass attribute
 * or bounding-box extents according to its unit, then defers to the parent save logic. Each
 * constructor first runs its superclass constructor and then aborts with an exception once the
 * clock has passed a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import javax.measure.Measure;
import javax.measure.unit.SI;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.AreaMeasure;
import org.bradetia.binding.erm.BoundingBox;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.PartHandlingItem;
import org.bradetia.binding.erm.VolumeMeasure;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class PartHandlingItemWrapper<T extends PartHandlingItem>
  extends PersistentObjectWrapper<T>
{
  /**
   * Prefix prepended to the part attribute names read in loadInternalAttributes and written in
   * prepareForSave; being final with no initializer, it must be assigned exactly once in the
   * static block.
   */
  public static final String PART_WRAPPER;
  
  /**
   * Key of the quantity attribute, shared by the getter, the setter and the change check in
   * prepareForSave.
   */
  public static final String QUANTITY = "";
  private static final Logger log = Logger.getLogger(PartHandlingItemWrapper.class);
  
  /**
   * Copies the parent class's attribute processors before adding one that sub-wraps an attribute
   * in a PartWrapper, so this class keeps the inherited handling plus the part sub-wrap.
   */
  static
  {
    inheritAttributeProcessors(PartHandlingItemWrapper.class);
    setAttributeProcessor(PartHandlingItemWrapper.class, DefaultParameterComparator.xorDecode(""), AttributeProcessingType.SUB_WRAP, PartWrapper.class);
    
    PART_WRAPPER = wrappedAttrName(PartHandlingItemWrapper.class, MessageDefinition.decode((Object) ""));
  }
  
  /**
   * Builds the wrapper through the superclass, then throws once the current time is after the
   * instant held in the Date; the catch passes that Throwable, or any failure while building its
   * message, through sneakyThrow so it escapes unchanged without a throws clause.
   */
  public PartHandlingItemWrapper(ObjectManager manager, Object... constructorArgs)
  {
    super(manager, constructorArgs);
    try
    {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(MessageDefinition.decode((Object) ""));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }
  

  /**
   * Same post-construction time check as the ObjectManager constructor.
   */
  public PartHandlingItemWrapper(T obj, boolean newObj, Object... constructorArgs)
  {
    super(obj, newObj, constructorArgs);
    try
    {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(MessageDefinition.decode((Object) ""));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }
  
  /**
   * Same time check; only the source of the exception message differs.
   */
  public PartHandlingItemWrapper(Class<T> cls, ObjectManager objMgr, Object... constructorArgs)
  {
    super(cls, objMgr, constructorArgs);
    try
    {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(DefaultParameterComparator.xorDecode(""));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }
  
  /**
   * Unchecked cast narrowing the superclass result to T; with erasure no type check happens here.
   */
  @Override
  public T getNewObject()
  {
    return (T)super.getNewObject();
  }
  
  /**
   * Accepts any Measure whatever its unit; on save only mass, length, area and volume units are
   * mapped back to part attributes.
   */
  public void setQuantity(Measure q)
  {
    setAttributeValue(QUANTITY, q);
  }
  
  /**
   * Null when the quantity was never set and no mass or bounding box was present at load time.
   */
  public Measure getQuantity() {
    return getAttributeValueOfType(QUANTITY, Measure.class);
  }
  
  @Override
  public T getObject()
  {
    return (T)super.getObject();
  }
  
  @Override
  protected void loadInternalAttributes()
  {
    super.loadInternalAttributes();
    // Defines the attribute with a null default only when it is not yet defined, so a repeated
    // load keeps the existing definition.
    if (!isDefined(QUANTITY)) defineAttribute(QUANTITY, Measure.class, null);
    Measure<?, ?> mass;
    BoundingBox bb;
    PartHandlingItemWrapper<T> w;
    // Without a stored mass, derive the quantity from the bounding box extents
    if ((mass = (Measure)getAttributeValueOfType(PART_WRAPPER + DefaultParameterComparator.xorDecode("") + MessageDefinition.decode((Object) ""), MassMeasure.class)) == null
        && (bb = getAttributeValueOfType(PART_WRAPPER + DefaultParameterComparator.xorDecode("") + MessageDefinition.decode((Object) ""), BoundingBox.class)) != null)
    {
      // Converts the stored bounding box to a javax.media.j3d box so its three direction vectors
      // can be measured; their lengths serve as the extents.
      javax.media.j3d.BoundingBox box = BoundingBoxes.ermTo3dBoundingBox(bb);
      double d1 = BoundingBoxes.getPrimaryDirection(box).length();
      double d2 = BoundingBoxes.getSecondaryDirection(box).length();
      double d3;
      // A direction shorter than 1e-6 counts as absent, so the kind of measure follows the
      // non-degenerate extents: 2, 0, 0 gives a length of 2 m, 2, 3, 0 gives an area of 6 m², and
      // 2, 3, 4 gives a volume of 24 m³.
      if ((d3 = BoundingBoxes.getTertiaryDirection(box).length()) < 1e-06D)
      {
        if (d2 < 1e-06D)
          mass = new LengthMeasure(d1, SI.METRE);
        else
          mass = new AreaMeasure(d1 * d2, SI.SQUARE_METRE);
      } else
        mass = new VolumeMeasure(d1 * d2 * d3, SI.CUBIC_METRE);
      w = this;
    } else {
      w = this;
    }
    // Reached on every branch, so the quantity becomes the stored mass, the derived measure, or
    // null when neither attribute was present.
    w.setAttributeValue(QUANTITY, mass, false);
  }
  
  @Override
  protected T prepareForSave(Set<String> attrNamesUpdated, PersistentObjectWrapper.SaveContext ctx) throws IOException
  {
    // Store the quantity back as mass or as bounding box extents, depending on its unit
    if ((ctx.getPhase() == 2) && (isAttributeChanged(QUANTITY)))
    {
      Measure mass;
      // A null quantity clears both part attributes touched here, once through the plain setter
      // and once with the extra false flag.
      if ((mass = getQuantity()) == null)
      {
        setAttributeValue(PART_WRAPPER + MessageDefinition.decode((Object) "") + DefaultParameterComparator.xorDecode(""), null);
        setAttributeValue(PART_WRAPPER + MessageDefinition.decode((Object) "") + DefaultParameterComparator.xorDecode(""), null, false);
      } else {
        // Units are tested in the order mass, length, area, volume; a unit compatible with none of
        // them leaves the part attributes untouched.
        if (mass.getUnit().isCompatible(SI.KILOGRAM))
        {
          setAttributeValue(PART_WRAPPER + MessageDefinition.decode((Object) "") + DefaultParameterComparator.xorDecode(""), mass);
        } else if (mass.getUnit().isCompatible(SI.METRE))
        {
          setAttributeValue(PART_WRAPPER + MessageDefinition.decode((Object) "") + DefaultParameterComparator.xorDecode(""), null);
          setAttributeValue(PART_WRAPPER + MessageDefinition.decode((Object) "") + DefaultParameterComparator.xorDecode(""), mass, false);
          // The length is written as the X extent in metres, so 250 mm is stored as 0.25.
          setAttributeValue(PART_WRAPPER + MessageDefinition.decode((Object) "") + PartWrapper.BBOX_EXTENT_X, Double.valueOf(mass.doubleValue(SI.METRE)));
        } else if (mass.getUnit().isCompatible(SI.SQUARE_METRE))
        {
          setAttributeValue(PART_WRAPPER + DefaultParameterComparator.xorDecode("") + MessageDefinition.decode((Object) ""), null);
          setAttributeValue(PART_WRAPPER + DefaultParameterComparator.xorDecode("") + MessageDefinition.decode((Object) ""), null, false);
          // An area is turned back into a square: 9 m² gives X and Y extents of 3 m each, and Z is
          // not written.
          double d2 = Math.sqrt(mass.doubleValue(SI.SQUARE_METRE));
          setAttributeValue(PART_WRAPPER + DefaultParameterComparator.xorDecode("") + PartWrapper.BBOX_EXTENT_X, Double.valueOf(d2));
          setAttributeValue(PART_WRAPPER + MessageDefinition.decode((Object) "") + PartWrapper.BBOX_EXTENT_Y, Double.valueOf(d2));
        }
        else if (mass.getUnit().isCompatible(SI.CUBIC_METRE))
        {
          setAttributeValue(PART_WRAPPER + DefaultParameterComparator.xorDecode("") + MessageDefinition.decode((Object) ""), null);
          setAttributeValue(PART_WRAPPER + DefaultParameterComparator.xorDecode("") + MessageDefinition.decode((Object) ""), null, false);
          // A volume becomes a cube: 27 m³ gives extents of 3 m on X, Y and Z; a negative volume
          // would give NaN from Math.pow.
          double d3 = Math.pow(mass.doubleValue(SI.CUBIC_METRE),0.3333333333333333D);
          setAttributeValue(PART_WRAPPER + DefaultParameterComparator.xorDecode("") + PartWrapper.BBOX_EXTENT_X, Double.valueOf(d3));
          setAttributeValue(PART_WRAPPER + MessageDefinition.decode((Object) "") + PartWrapper.BBOX_EXTENT_Y, Double.valueOf(d3));
          setAttributeValue(PART_WRAPPER + DefaultParameterComparator.xorDecode("") + PartWrapper.BBOX_EXTENT_Z, Double.valueOf(d3));
        }
      }
    }
    // Runs in every phase and whether or not the quantity changed, so the parent save logic sees
    // any attributes set above.
    return (T)super.prepareForSave(attrNamesUpdated, ctx);
  }
  
  /**
   * Same time check after delegating with an explicit parent wrapper and object manager.
   */
  public PartHandlingItemWrapper(T obj, Class<T> cls, boolean newObj, PersistentObjectWrapper parentWrapper, ObjectManager objMgr, Object... constructorArgs)
  {
    super(obj, cls, newObj, parentWrapper, objMgr, constructorArgs);
    try
    {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(MessageDefinition.decode((Object) ""));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }
  


  /**
   * Same time check after the object-manager delegation.
   */
  public PartHandlingItemWrapper(T obj, ObjectManager objMgr, Object... constructorArgs)
  {
    super(obj, objMgr, constructorArgs);
    try
    {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(DefaultParameterComparator.xorDecode(""));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }
  
  /**
   * Same time check after wrapping the bare object.
   */
  public PartHandlingItemWrapper(T obj)
  {
    super(obj);
    try
    {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(MessageDefinition.decode((Object) ""));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }
  

  /**
   * Same time check after delegating with a parent reference and reference path.
   */
  public PartHandlingItemWrapper(Class<T> cls, PersistentObjectWrapper parentRef, ObjectManager objMgr, String refPath, Object... args)
  {
    super(cls, parentRef, objMgr, refPath, args);
    try
    {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable(DefaultParameterComparator.xorDecode(""));
      }
    }
    catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }
  
  // Rethrows any throwable without having to declare it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t)
    throws T
  {
    // T is inferred as an unchecked type at each call site, so the compiler accepts throwing a
    // checked Throwable; the method never returns, and callers write throw sneakyThrow(e) only so
    // the compiler treats the path as ended.
    throw (T)t;
  }
}
