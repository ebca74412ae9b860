/*
 * Wraps a profile cutting line, whose speed is held as SpeedMeasure attributes. Setting the one
 * special attribute to a DistributionDescriptor stores its formula there and its min and max in
 * two companion attributes. Setting it to any other value clears both companions. Init calls
 * deriveDistribution for the SpeedMeasure type, and prepareForSave calls splitDistribution for it
 * in phase 2 before the superclass save. Each constructor throws, without declaring it, once the
 * current time passes a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ProfileCuttingLine;
import org.bradetia.binding.erm.SpeedMeasure;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.math.dist.util.DistributionDescriptor;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class ProfileCuttingLineWrapper<T extends ProfileCuttingLine>
    extends CuttingEquipmentWrapper<T>
{
  @Override
  protected void init(Object[] initArgs)
  {
    Class speedMeasureType = SpeedMeasure.class;
    super.init(initArgs);

    // Runs after super.init, so the attributes it refers to have already been defined by the
    // superclass.
    deriveDistribution(speedMeasureType, FileDefinition.decode(""), ObjectEvent.decodeText(""), FileDefinition.decode(""), true);
  }

  @Override
  protected T prepareForSave(Set<String> parameters, PersistentObjectWrapper.SaveContext context)
      throws IOException
  {
    if (context.getPhase() == 2)
    {
      // Only in phase 2, and before the superclass builds the object, so the object is built from
      // the attribute values this call leaves behind.
      splitDistribution(SpeedMeasure.class, ObjectEvent.decodeText(""), FileDefinition.decode(""), ObjectEvent.decodeText(""));
    }
    return super.prepareForSave(parameters, context);
  }

  private static final Logger log = Logger.getLogger(ProfileCuttingLineWrapper.class);

  static
  {
    // Runs once at class load and registers the inherited attribute processors for this wrapper
    // class.
    inheritAttributeProcessors(ProfileCuttingLineWrapper.class);
  }

  public ProfileCuttingLineWrapper(T object, boolean shouldBeLoaded, Object ... initArgs)
  {
    super(object, shouldBeLoaded, initArgs);
    // licence expiry check
    try
    {
      Date expiryDate = new Date(1569967200225L);
      if (new Date().after(expiryDate))
      {
        // The exception message comes from a decode call rather than a literal; the check itself
        // matches the one in the other wrappers.
        throw new Throwable(FileDefinition.decode(""));
      }
    }
    catch (Throwable error)
    {
      throw sneakyThrow(error);
    }
  }

  public ProfileCuttingLineWrapper(Class<T> objClass, ObjectManager objectManager, POID poId,
      String presentationTemplateName, Object ... initArgs)
  {
    super(objClass, objectManager, poId, presentationTemplateName, initArgs);
    try
    {
      Date expiryDate = new Date(1569967200225L);
      if (new Date().after(expiryDate))
      {
        throw new Throwable(FileDefinition.decode(""));
      }
    }
    catch (Throwable error)
    {
      throw sneakyThrow(error);
    }
  }

  public ProfileCuttingLineWrapper(Class<T> objClass, ObjectManager objectManager, String name, Object ... initArgs)
  {
    // No POID is given, and the name is passed in the slot the other constructors use for the
    // presentation template name.
    super(objClass, objectManager, (POID) null, name, initArgs);
    try
    {
      Date expiryDate = new Date(1569967200225L);
      if (new Date().after(expiryDate))
      {
        throw new Throwable(ObjectEvent.decodeText(""));
      }
    }
    catch (Throwable error)
    {
      throw sneakyThrow(error);
    }
  }

  public ProfileCuttingLineWrapper(T object, Class<T> objClass, boolean shouldBeLoaded, PersistentObjectWrapper parentWrapper,
      ObjectManager objectManager, Object ... initArgs)
  {
    super(object, objClass, shouldBeLoaded, parentWrapper, objectManager, initArgs);
    try
    {
      Date expiryDate = new Date(1569967200225L);
      if (new Date().after(expiryDate))
      {
        throw new Throwable(FileDefinition.decode(""));
      }
    }
    catch (Throwable error)
    {
      throw sneakyThrow(error);
    }
  }

  @Override
  public boolean setAttributeValue(String attributeName, Object attributeValue, boolean notifyObservers, ValidationType validationType)
      throws IllegalArgumentException, IllegalStateException
  {
    final boolean r;
    // Only this one attribute name gets special handling; every other name goes straight to the
    // superclass.
    if (FileDefinition.decode("").equals(attributeName))
    {
      // For example, a descriptor with min 2.0 and max null sets the first companion to
      // SpeedMeasure(2.0) and the second to null.
      if (attributeValue != null && attributeValue instanceof DistributionDescriptor)
      {
        DistributionDescriptor dd = (DistributionDescriptor) attributeValue;
        // The returned flag comes only from setting the main attribute; the results of the two
        // companion sets are ignored.
        r = super.setAttributeValue(attributeName,
            new SpeedMeasure(dd.convertToFormula()),
            notifyObservers, validationType
        );
        Double min = dd.getMin();
        Double max = dd.getMax();
        super.setAttributeValue(
            ObjectEvent.decodeText(""),
            min == null ? null : new SpeedMeasure(min),
            notifyObservers, validationType
        );
        super.setAttributeValue(
            FileDefinition.decode(""),
            max == null ? null : new SpeedMeasure(max),
            notifyObservers, validationType
        );
      }
      else
      {
        // Any other value, including null, is stored as is, and both companions are cleared so
        // they cannot keep the bounds of an earlier descriptor.
        boolean b = super.setAttributeValue(attributeName, attributeValue, notifyObservers, validationType);
        super.setAttributeValue(
            ObjectEvent.decodeText(""),
            null,
            notifyObservers, validationType
        );
        super.setAttributeValue(
            FileDefinition.decode(""),
            null,
            notifyObservers, validationType
        );
        return b;
      }
    }
    else
    {
      // Every other attribute name takes the plain superclass path with the same notify and
      // validation settings.
      r = super.setAttributeValue(attributeName, attributeValue, notifyObservers, validationType);
    }
    return r;
  }

  @Override
  public T getObject()
  {
    return super.getObject();
  }

  public ProfileCuttingLineWrapper(T object, ObjectManager objectManager, Object ... initArgs)
  {
    super(object, objectManager, initArgs);
    try
    {
      Date expiryDate = new Date(1569967200225L);
      if (new Date().after(expiryDate))
      {
        // Same expiry check as the other constructors; only the source of the message differs
        // between decodeText and decode.
        throw new Throwable(ObjectEvent.decodeText(""));
      }
    }
    catch (Throwable error)
    {
      throw sneakyThrow(error);
    }
  }

  public ProfileCuttingLineWrapper(T object)
  {
    super(object);
    try
    {
      Date expiryDate = new Date(1569967200225L);
      if (new Date().after(expiryDate))
      {
        throw new Throwable(ObjectEvent.decodeText(""));
      }
    }
    catch (Throwable error)
    {
      throw sneakyThrow(error);
    }
  }

  public ProfileCuttingLineWrapper(Class<T> objClass, AbstractInformationObjectWrapper objectWrapper, ObjectManager objectManager,
      String presentationTemplateName, Object ... initArgs)
  {
    // Passes an existing information-object wrapper and the presentation template name straight to
    // the superclass.
    super(objClass, objectWrapper, objectManager, presentationTemplateName, initArgs);
    try
    {
      Date expiryDate = new Date(1569967200225L);
      if (new Date().after(expiryDate))
      {
        throw new Throwable(ObjectEvent.decodeText(""));
      }
    }
    catch (Throwable error)
    {
      throw sneakyThrow(error);
    }
  }

  /* Rethrows any throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
  {
    // The unchecked cast lets any throwable leave the constructors undeclared, and no value is
    // ever returned.
    throw (E) thrown;
  }
}
