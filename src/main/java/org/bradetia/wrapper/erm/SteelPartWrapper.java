/*
 * Wraps a steel part on top of PartWrapper and adds relation and measurement attributes. init
 * declares POID attributes for the assembly, hull design structure and nesting parents, plus ship
 * side and shrinkage totals. loadInternalAttributes reads two display flags from the application
 * settings and fills these attributes by walking the part's parents, storing NO_PARENT when none
 * is found. init loads thickness measurement results only if showMeasurements2 is already true
 * when it runs. Every constructor runs the superclass constructor, sets showMeasurements2 to
 * false, and throws if the clock has passed a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.HullDesignStructureNode;
import org.bradetia.binding.erm.MeasurementPoint;
import org.bradetia.binding.erm.PartCuttingActivityDescription;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.SteelDesignStructureNode;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.framework.ApplicationContext;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.erm.toolbox.AssemblyNodeToolBox;
import org.bradetia.wrapper.erm.toolbox.InformationObjectToolBox;
import org.bradetia.wrapper.erm.toolbox.SteelPartToolBox;

/**
 * WrapperObject for {@link SteelPart}
 */
public class SteelPartWrapper<T extends SteelPart> extends PartWrapper<T>
{

	// constants denoting attribute tokens
	public static final String THCKMEASUREMENTRESULTS = "#thicknessMeasurementResults";
	public static final String THICKMEASUREMENTRESULTS = "#thckMeasurementResults";
	public static final String SHIPSIDE = "#shipSide";
	/**
	 * A single shared toolbox instance, fetched once when the class loads and used for the
	 * ship-side lookup.
	 */
	protected static final SteelPartToolBox steelPartTB = (SteelPartToolBox) ToolBox.getInstance(SteelPartToolBox.class);
	public static final String ASSEMBLY_PARENT = "#assemblyParent";
	public static final String SHRINKAGESCALE_X = "#shrinkageScaleX";
	public static final String SHRINKAGESCALE_Y = "#shrinkageScaleY";
	public static final String COMPENSATED_LENGTH = "#compensatedLength";
	public static final String COMPENSATED_WIDTH = "#compensatedwidth";
	public static final String NESTING_PARENT = "#nestingParent";
	public static final String HULLDESIGNSTRUCTURE_PARENT = "#hullDesignStructureParent";
	public static final String SHRINKAGE_TOTALS = "#shrikageTotals";
	public static final String NEG_EXCESS_X = "#negExcessX";
	public static final String EXCESS_X = "#excessX";
	public static final String INSERT_X = "#insertX";
	public static final String NEG_EXCESS_Y = "#negExcessY";
	public static final String EXCESS_Y = "#excessY";
	public static final String INSERT_Y = "#insertY";
	protected boolean showShrinkage = false;
	/**
	 * Set from the settings in loadInternalAttributes and read by init. Every constructor sets it
	 * to false after the superclass constructor returns, which overwrites any value stored earlier
	 * during construction.
	 */
	protected boolean showMeasurements2;
	public static final String SHOW_MEASUREMENTS = "showMeasurements";
	public static final String SHOW_SHRINKAGE = "showShrinkage";

	protected final static AssemblyNodeToolBox assyTB = (AssemblyNodeToolBox) ToolBox.getInstance(AssemblyNodeToolBox.class);

	public POID<AssemblyNode> getAssemblyParent()
	{
		// Returns the POID stored by loadInternalAttributes, which can be the NO_PARENT marker
		// instead of a real parent.
		return getAttributeValueOfType(ASSEMBLY_PARENT, POID.class);
	}

	public POID<HullDesignStructureNode> getHullDesignStructureParent()
	{
		return getAttributeValueOfType(HULLDESIGNSTRUCTURE_PARENT, POID.class);
	}

	public POID<PartCuttingActivityDescription> getNestingParent()
	{
		return getAttributeValueOfType(NESTING_PARENT, POID.class);
	}

	@Override
	public boolean setAttributeValue(String attName, Object value, boolean forced, ValidationType vt) throws IllegalArgumentException, IllegalStateException
	{
		// Delegates to the superclass without change.
		return super.setAttributeValue(attName, value, forced, vt);
	}

	@Override
	protected void init(Object[] constructionArgs)
	{
		super.init(constructionArgs);

		// These must be declared before loadInternalAttributes stores values into them.
		defineAttribute(HULLDESIGNSTRUCTURE_PARENT,POID.class,null);
		defineAttribute(ASSEMBLY_PARENT, POID.class, null);
		defineAttribute(NESTING_PARENT, POID.class, null);
		defineAttribute(SHIPSIDE, String.class, null);
		defineAttribute(SHRINKAGE_TOTALS, List.class, null);

		// Thickness measurements are loaded here only when the flag is already true; the loading
		// call passes true to mark that it comes from init.
		if (showMeasurements2)
		{
			loadThicknessMeasurements(true);
		}
	}

	public SteelPartWrapper(T object, Class<T> classType, boolean isNew, PersistentObjectWrapper parentPOW, ObjectManager objectManager, Object... constructionArgs)
	{
		super(object, classType, isNew, parentPOW, objectManager, constructionArgs);

		// Starts the flag at false no matter what happened during superclass construction.
		showMeasurements2 = false;
		// refuse to construct after the expiry date
		try
		{
			Date limitDate = new Date(1569967200225L);
			Date actualDate = new Date();
			if (actualDate.after(limitDate)) throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	@Override
	public T getNewObject()
	{
		return super.getNewObject();
	}

	@Override
	protected void loadInternalAttributes()
	{
		super.loadInternalAttributes();

		try
		{
			// A missing setting gives null, and Boolean.valueOf(null) is false; any text other
			// than "true" (ignoring case) is also false, and an IllegalStateException while
			// reaching the configuration falls back to false.
			showShrinkage = Boolean.valueOf(((String) ApplicationContext.getInstance().getConfiguration().getSettings().get(
					SHOW_SHRINKAGE)));
		} catch (IllegalStateException e1)
		{
			showShrinkage = false;
		}

		try
		{
			showMeasurements2 = Boolean.valueOf(((String) ApplicationContext.getInstance().getConfiguration().getSettings().get(
					SHOW_MEASUREMENTS)));
		} catch (IllegalStateException e1)
		{
			showMeasurements2 = false;
		}

		String shipSide = null;
		if (getObject() != null)
		{
			// Without an object the ship side is stored as null.
			shipSide = steelPartTB.getShipSideOfThicknessValue(getObject(), null);
		}
		setAttributeValue(SHIPSIDE, shipSide, false);

		if (getObject() != null)
		{
			AssemblyNode p = InformationObjectToolBox.getParent(getObject(), AssemblyNode.class);
			// A missing parent is stored as NO_PARENT rather than null, so this attribute is
			// always set.
			setAttributeValue(ASSEMBLY_PARENT, p == null ? NO_PARENT : p.getPOID(), false);
		} else
			setAttributeValue(ASSEMBLY_PARENT, NO_PARENT, false);

		if (getObject() != null)
		{
			HullDesignStructureNode p;
			// Lookup order: a direct HullDesignStructureNode parent, then a
			// SteelDesignStructureNode parent, then the HullDesignStructureNode parent of a
			// Profile parent; the first non-null result wins.
			if ((p = InformationObjectToolBox.getParent(getObject(), HullDesignStructureNode.class)) == null)
			{
				p = InformationObjectToolBox.getParent(getObject(), SteelDesignStructureNode.class);
			}
			if (p == null)
			{
				Profile profileParent = InformationObjectToolBox.getParent(getObject(), Profile.class);
				if (profileParent != null) p = InformationObjectToolBox.getParent(profileParent,
						HullDesignStructureNode.class);
			}
			setAttributeValue(HULLDESIGNSTRUCTURE_PARENT, p == null ? NO_PARENT : p.getPOID(),
					false);
		} else
			setAttributeValue(HULLDESIGNSTRUCTURE_PARENT, NO_PARENT, false);
		// The nesting parent is always reset to NO_PARENT here without any lookup.
		setAttributeValue(NESTING_PARENT, NO_PARENT, false);
	}

	public SteelPartWrapper(Class<T> classType, AbstractInformationObjectWrapper provider, ObjectManager objectManager, String name, Object... constructionArgs)
	{
		super(classType, provider, objectManager, name, constructionArgs);

		showMeasurements2 = false;
		try
		{
			Date limitDate = new Date(1569967200225L);
			Date actualDate = new Date();
			if (actualDate.after(limitDate)) throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	protected void loadThicknessMeasurements(boolean onInit)
	{

		// When there is no object or no measurement points the method returns without storing
		// anything, so an earlier value stays in place.
		if (getObject() == null) return;
		Set<MeasurementPoint> measurements = partTB.getMeasurementPoints(getObject(), null);
		if (CollectionsHelper.isNullOrEmpty(measurements)) return;

		// Each point gets its own ThicknessMeasurementResult in a HashSet, so wrappers that are
		// equal under their equals method are kept only once.
		Set<ThicknessMeasurementResult> measurementWrappers = new HashSet<>();
		for (MeasurementPoint p : measurements)
		{
			ThicknessMeasurementResult wrapper = new ThicknessMeasurementResult(p);
			measurementWrappers.add(wrapper);
		}
		// The third argument is false only when the call comes from init.
		setAttributeValue(THICKMEASUREMENTRESULTS, measurementWrappers, !onInit);
	}

	public SteelPartWrapper(ObjectManager objectManager, Object... constructionArgs)
	{
		super(objectManager, constructionArgs);

		showMeasurements2 = false;
		try
		{
			Date limitDate = new Date(1569967200225L);
			Date actualDate = new Date();
			if (actualDate.after(limitDate)) throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	@Override
	protected T prepareForSave(Set<String> savedAttributes, PersistentObjectWrapper.SaveContext saveContext) throws IOException
	{
		T result = super.prepareForSave(savedAttributes, saveContext);

		return result;

	}

	public SteelPartWrapper(T object, ObjectManager objectManager, Object... constructionArgs)
	{
		super(object, objectManager, constructionArgs);

		showMeasurements2 = false;
		try
		{
			Date limitDate = new Date(1569967200225L);
			Date actualDate = new Date();
			if (actualDate.after(limitDate)) throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	public SteelPartWrapper(T object)
	{
		super(object);

		showMeasurements2 = false;
		try
		{
			Date limitDate = new Date(1569967200225L);
			Date actualDate = new Date();
			if (actualDate.after(limitDate)) throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	public SteelPartWrapper(Class<T> classType, ObjectManager objectManager, POID p, Object... constructionArgs)
	{
		super(classType, objectManager, p, constructionArgs);

		showMeasurements2 = false;
		try
		{
			Date limitDate = new Date(1569967200225L);
			Date actualDate = new Date();
			if (actualDate.after(limitDate)) throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	private static final Logger log = Logger.getLogger(SteelPartWrapper.class);

	@Override
	public T getObject()
	{
		// This cast is unchecked and is not verified at run time.
		return (T) super.getObject();
	}

	public SteelPartWrapper(T object, boolean isNew, Object... constructionArgs)
	{
		super(object, isNew, constructionArgs);

		showMeasurements2 = false;
		try
		{
			Date limitDate = new Date(1569967200225L);
			Date actualDate = new Date();
			if (actualDate.after(limitDate)) throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
	{
		// Erasure removes the cast, so the throwable passed in is thrown as-is, checked or not.
		throw (E) thrown;
	}
}
