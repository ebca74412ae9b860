/*
 * Wraps a profile cutting description on top of the part cutting activity description wrapper.
 * Nearly every override only delegates to the superclass. The exception is getRootObjType, which
 * reports no root type. A static block registers attribute processors for this class when the
 * class is loaded. Each constructor runs the same current-time check against a fixed instant as
 * the other wrappers, throwing undeclared once it has passed.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ProfileCuttingDescription;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class ProfileCuttingDescriptionWrapper<T extends ProfileCuttingDescription>
    extends PartCuttingActivityDescriptionWrapper<T>
{
  @Override
  public Class[] getParentTypes()
  {
    // Delegates unchanged, so parent types are whatever the superclass declares.
    return super.getParentTypes();
  }

  public ProfileCuttingDescriptionWrapper(Class<T> objClass, ObjectManager objectManager, POID poId,
      String presentationTemplateName, Object ... initArgs)
  {
    // The presentation template name is passed straight through, unlike the production type
    // wrapper, which prepends it to initArgs.
    super(objClass, objectManager, poId, presentationTemplateName, initArgs);
    // licence expiry check
    try
    {
      // Every constructor in this class repeats this comparison of the current time with one fixed
      // millisecond instant, after the superclass constructor has finished.
      Date expiryDate = new Date(1569967200225L);
      if (new Date().after(expiryDate))
      {
        throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
      }
    }
    catch (Throwable error)
    {
      // The Throwable reaches the caller unwrapped, although no constructor here declares it.
      throw sneakyThrow(error);
    }
  }

  public ProfileCuttingDescriptionWrapper(T object, boolean shouldBeLoaded, Object ... initArgs)
  {
    super(object, shouldBeLoaded, initArgs);
    try
    {
      Date expiryDate = new Date(1569967200225L);
      if (new Date().after(expiryDate))
      {
        throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
      }
    }
    catch (Throwable error)
    {
      throw sneakyThrow(error);
    }
  }

  @Override
  protected void init(Object[] initArgs)
  {
    // Adds no attributes of its own; everything comes from the superclass init.
    super.init(initArgs);
  }

  public ProfileCuttingDescriptionWrapper(T object, Class<T> objClass, boolean shouldBeLoaded, PersistentObjectWrapper parentWrapper,
      ObjectManager objectManager, Object ... initArgs)
  {
    super(object, objClass, shouldBeLoaded, parentWrapper, objectManager, initArgs);
    try
    {
      Date expiryDate = new Date(1569967200225L);
      if (new Date().after(expiryDate))
      {
        throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
      }
    }
    catch (Throwable error)
    {
      throw sneakyThrow(error);
    }
  }

  public ProfileCuttingDescriptionWrapper(Class<T> objClass, ObjectManager objectManager, String name,
      Object ... initArgs)
  {
    // Builds a new object identified by name rather than by POID.
    super(objClass, objectManager, name, initArgs);
    try
    {
      Date expiryDate = new Date(1569967200225L);
      if (new Date().after(expiryDate))
      {
        throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
      }
    }
    catch (Throwable error)
    {
      throw sneakyThrow(error);
    }
  }

  public ProfileCuttingDescriptionWrapper(Class<T> objClass, AbstractInformationObjectWrapper objectWrapper,
      ObjectManager objectManager, String name, Object ... initArgs)
  {
    // Same as the constructor above, but also hands over an existing information-object wrapper to
    // the superclass.
    super(objClass, objectWrapper, objectManager, name, initArgs);
    try
    {
      Date expiryDate = new Date(1569967200225L);
      if (new Date().after(expiryDate))
      {
        throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
      }
    }
    catch (Throwable error)
    {
      throw sneakyThrow(error);
    }
  }

  @Override
  protected void loadInternalAttributes()
  {
    // No extra attributes are derived on load.
    super.loadInternalAttributes();
  }

  @Override
  public Class getRootObjType()
  {
    // Returns null rather than the superclass's root type, so code that asks this wrapper gets no
    // root object type.
    return null;
  }

  @Override
  public T getObject()
  {
    return super.getObject();
  }

  public ProfileCuttingDescriptionWrapper(T object)
  {
    super(object);
    try
    {
      Date expiryDate = new Date(1569967200225L);
      if (new Date().after(expiryDate))
      {
        throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
      }
    }
    catch (Throwable error)
    {
      throw sneakyThrow(error);
    }
  }

  @Override
  protected T prepareForSave(Set<String> parameters, PersistentObjectWrapper.SaveContext context)
      throws IOException
  {
    // The save path is fully inherited; no phase-specific work is added.
    return super.prepareForSave(parameters, context);
  }

  @Override
  public Class<T> getObjectClass()
  {
    return super.getObjectClass();
  }

  @Override
  public POID<T> getPOID()
  {
    return super.getPOID();
  }

  @Override
  public void setPOID(POID<T> poId)
  {
    super.setPOID(poId);
  }

  private static final Logger log = Logger.getLogger(ProfileCuttingDescriptionWrapper.class);

  static
  {
    // Runs once when the class is first loaded, before any instance exists, so every instance sees
    // the inherited attribute processors.
    inheritAttributeProcessors(ProfileCuttingDescriptionWrapper.class);
  }

  public ProfileCuttingDescriptionWrapper(T object, ObjectManager objectManager, Object ... initArgs)
  {
    super(object, objectManager, initArgs);
    try
    {
      Date expiryDate = new Date(1569967200225L);
      if (new Date().after(expiryDate))
      {
        throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
      }
    }
    catch (Throwable error)
    {
      throw sneakyThrow(error);
    }
  }

  @Override
  public T getNewObject()
  {
    // Delegates so the new object is typed as T.
    return super.getNewObject();
  }

  /* Rethrows any throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
  {
    // Unchecked cast to E: the throwable passes through unchanged, and the call never returns
    // normally.
    throw (E) thrown;
  }
}
