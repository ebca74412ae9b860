/*
 * Wraps a production type definition for editing. On load, the object's preferred facilities are
 * split into a work-center list and a store list. In save phase 2 the two lists are merged back
 * into one facility attribute before the superclass builds the object, and the object's parents
 * are then set from the wrapper's parent POIDs. The root object type depends on the object
 * manager's context. After the superclass constructor runs, each constructor compares the current
 * time with a fixed instant and throws once that instant has passed.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.ProductionTypeDefinition;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.binding.erm.Store;
import org.bradetia.binding.erm.WorkCenter;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.ActivatableInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public abstract class ProductionTypeDefinitionWrapper<T extends ProductionTypeDefinition>
    extends ActivatableInformationObjectWrapper<T>
{
  /**
   * Name of the object-side attribute that prepareForSave fills with the merged list; unlike the
   * two wrapper-side list attributes below, it has no leading '#'.
   */
  public static final String PREFERREDFACILITIES = "preferredFacilities";

  public ProductionTypeDefinitionWrapper(Class<T> objClass, AbstractInformationObjectWrapper objectWrapper, ObjectManager objectManager,
      String presentationTemplateName, Object ... initArgs)
  {
    super(objClass, objectWrapper, objectManager, presentationTemplateName, initArgs);
    // licence expiry check
    try
    {
      // The fixed millisecond value is compared with the current time on every construction, so an
      // instance already built keeps working while new ones fail.
      Date expiryDate = new Date(1569967200225L);
      if (new Date().after(expiryDate))
      {
        throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
      }
    }
    catch (Throwable error)
    {
      // sneakyThrow lets the checked Throwable leave the constructor without a throws clause, so
      // callers receive the original Throwable, not a wrapper exception.
      throw sneakyThrow(error);
    }
  }

  /* Ships are the root objects inside a project context, shipyards otherwise. */
  @Override
  public Class getRootObjType()
  {
    // A null manager or a null context gives an empty Optional and falls back to Shipyard; a
    // Project context maps to Ship; any other context is filtered out and also yields Shipyard.
    return Optional.ofNullable(getObjectManager())
        .map(ObjectManager::getContext)
        .filter(context -> context instanceof Project)
        .<Class>map(context -> Ship.class)
        .orElse(Shipyard.class);
  }

  private static final Logger log = Logger.getLogger(ProductionTypeDefinitionWrapper.class);

  // <editor-fold defaultstate="collapsed" desc="Map attributes">
  public static final String PREFERREDWORKCENTERS = "#preferredWorkCenters";
  public static final String PREFERREDSTORES = "#preferredStores";

  // </editor-fold>
  @Override
  protected void init(Object[] initArgs)
  {
    super.init(initArgs);

    // These steps run after super.init, so they can rely on whatever attributes the superclass has
    // already defined.
    initRootObjBased();
    initParentAttribute(true);
    addGuiAttributes();

    // Both list attributes start with a null default; loadInternalAttributes later stores a list,
    // possibly empty, in each.
    defineAttribute(PREFERREDWORKCENTERS, List.class, null);
    defineAttribute(PREFERREDSTORES, List.class, null);
  }

  @Override
  protected T prepareForSave(Set<String> parameters, PersistentObjectWrapper.SaveContext context)
      throws IOException
  {
    // Phase 2 only: work centers are added before stores, so work centers [W1] and stores [S1, S2]
    // give the facility list [W1, S1, S2].
    if (context.getPhase() == 2)
    {
      List<WorkCenter> preferredWorkCenters = (List<WorkCenter>) getAttributeValue(PREFERREDWORKCENTERS);
      List<Store> preferredStores = (List<Store>) getAttributeValue(PREFERREDSTORES);

      List<Facility> preferredFacilities = new ArrayList<Facility>();
      setAttributeValue(PREFERREDFACILITIES, preferredFacilities);

      preferredFacilities.addAll(preferredWorkCenters);
      preferredFacilities.addAll(preferredStores);
    }

    // The superclass produces the object from the attributes. The parents are set afterwards, and
    // only in phase 2, on the object it returns.
    T productionTypeDefinition = super.prepareForSave(parameters, context);

    if (context.getPhase() == 2)
    {
      productionTypeDefinition.setParents(getParentPOIDs());
    }
    return productionTypeDefinition;
  }

  public ProductionTypeDefinitionWrapper(Class<T> objClass, ObjectManager objectManager, POID poId,
      String presentationTemplateName, Object ... initArgs)
  {
    super(objClass, objectManager, poId, prependArg(presentationTemplateName, initArgs));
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

  public ProductionTypeDefinitionWrapper(T object, boolean shouldBeLoaded, Object ... initArgs)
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

  public ProductionTypeDefinitionWrapper(T object, Class<T> objClass, boolean shouldBeLoaded, PersistentObjectWrapper parentWrapper,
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

  public ProductionTypeDefinitionWrapper(T object, ObjectManager objectManager, Object ... initArgs)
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

  public ProductionTypeDefinitionWrapper(T object)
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
  protected void loadInternalAttributes()
  {
    // Rebuilds both list attributes from the object. For example, preferred facilities [W1, S1,
    // W2] give work centers [W1, W2] and stores [S1]. Facilities of any other type are dropped,
    // and a null object or an empty list leaves both lists empty.
    super.loadInternalAttributes();
    List<WorkCenter> workCenters = new ArrayList<WorkCenter>();
    List<Store> stores = new ArrayList<Store>();

    List<Facility> facilities;
    if (getObject() != null && CollectionsHelper.isNotEmpty(facilities = getObject().getPreferredFacilities()))
    {
      for (Facility currentFacility : facilities)
      {
        if (currentFacility instanceof WorkCenter)
        {
          workCenters.add((WorkCenter) currentFacility);
        }
        else if (currentFacility instanceof Store)
        {
          stores.add((Store) currentFacility);
        }
      }
    }
    // Both attributes are always set, even to empty lists, so readers such as prepareForSave never
    // see the null default after a load.
    setAttributeValue(PREFERREDWORKCENTERS, workCenters, false);
    setAttributeValue(PREFERREDSTORES, stores, false);
  }

  @Override
  public T getObject()
  {
    // Overridden only to return the type parameter T; it adds no behaviour.
    return super.getObject();
  }

  /* Rethrows any throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
  {
    // The cast to the type variable E is unchecked, so nothing is checked at runtime and the
    // original throwable propagates as is. The method never returns; its RuntimeException return
    // type only lets callers write "throw sneakyThrow(e)".
    throw (E) thrown;
  }
}
