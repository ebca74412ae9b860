/*
 * Wraps a steel design structure node for a generic attribute-and-GUI layer. init builds the GUI
 * spec: a general group whose attributes are editable or read-only, one read-only attribute per
 * monitored event category, and a placement group whose geometry-view methods are found by
 * reflection. loadInternalAttributes fills the derived read-only placement values from the wrapped
 * object. invoke routes a GUI method name to the matching show method, and each of the four show
 * methods throws UnsupportedOperationException. Every constructor runs the superclass constructor
 * and then throws if the clock has passed a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.CoordinateSystem;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.Point;
import org.bradetia.binding.erm.SteelDesignStructureNode;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.guispec.Attribute.Access;
import org.bradetia.wrapper.guispec.Attribute.GuiType;
import org.bradetia.wrapper.guispec.Group;
import org.bradetia.wrapper.guispec.GroupItem;

public class SteelDesignStructureNodeWrapper<T extends SteelDesignStructureNode> extends AbstractInformationObjectWrapper<T>
{
	public static final String POSITION_INTERNAL = "";
	/**
	 * init reads this flag on each call, and when it is false the last geometry method is not
	 * registered, so it must be set before a wrapper is initialised to change that wrapper's GUI
	 * spec.
	 */
	public static boolean show3D = false;
	public static final String COG_INTERNAL = "";
	public static final String DIMENSIONS_INTERNAL = "";
	private static final Logger log = Logger.getLogger(SteelDesignStructureNodeWrapper.class);

	/**
	 * Throws on every call, so a GUI action routed here through invoke ends in
	 * UnsupportedOperationException.
	 */
	public void showGeometryXZ()
	{
		throw new UnsupportedOperationException(GroupItem.decodeString(""));
	}

	public void showGeometryYZ()
	{
		throw new UnsupportedOperationException(ObjectFactory.decodeText(""));
	}

	public void show3DGeometry()
	{
		throw new UnsupportedOperationException(GroupItem.decodeString(""));
	}

	public void showGeometry()
	{
		throw new UnsupportedOperationException(ObjectFactory.decodeText(""));
	}

	public SteelDesignStructureNodeWrapper(T object, ObjectManager objectManager, Object... constructionArgs)
	{
		super(object, objectManager, constructionArgs);
		// refuse to construct after the expiry date
		try
		{
			Date limitDate = new Date(1569967200225L);
			Date actualDate = new Date();
			// Date.after is strict, so construction still succeeds at exactly the limit instant
			// and fails from the next millisecond on.
			if (actualDate.after(limitDate)) throw new Throwable(GroupItem.decodeString(""));
		} catch (Throwable e)
		{
			// sneakyThrow never returns; the leading throw tells the compiler this path ends, and
			// the Throwable reaches the caller unwrapped even though the constructor declares no
			// checked exception.
			throw sneakyThrow(e);
		}
	}

	public SteelDesignStructureNodeWrapper(T object, boolean isNew, Object... constructionArgs)
	{
		super(object, isNew, constructionArgs);
		try
		{
			Date limitDate = new Date(1569967200225L);
			Date actualDate = new Date();
			if (actualDate.after(limitDate)) throw new Throwable(ObjectFactory.decodeText(""));
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	public SteelDesignStructureNodeWrapper(Class<T> classType, ObjectManager objectManager, POID p, String name, Object... constructionArgs)
	{
		super(classType, objectManager, p, SteelDesignStructureNodeWrapper.prependArg(name, constructionArgs));

		try
		{
			Date limitDate = new Date(1569967200225L);
			Date actualDate = new Date();
			if (actualDate.after(limitDate)) throw new Throwable(GroupItem.decodeString(""));
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	@Override
	protected void init(Object[] constructionArgs) throws IllegalStateException
	{
		super.init(constructionArgs);
		initParentAttribute(true);
		Group grp_General = getGeneralGroup();
		// Only the general attributes follow this access level; every placement attribute below is
		// added as read-only whatever isEditable returns.
		Access access = isEditable() ? Access.RW : Access.RO;

		addAttribute(grp_General, GroupItem.decodeString(""), ObjectFactory.decodeText(""), access);

		addAttribute(grp_General, GroupItem.decodeString(""), ObjectFactory.decodeText(""), String.class,
				access, GuiType.text);

		Set<EventCategory> eventcats = getMonitoredEventCategories();
		// Each monitored event category gets a String attribute keyed by its own name, and
		// loadInternalAttributes later fills these through loadEventValue over the same category
		// set.
		for (EventCategory cat : eventcats)
		{
			String catname = cat.getName();
			defineAttribute(catname, String.class, null);
			addAttribute(grp_General, catname, catname, Access.RO);
		}

		addAttribute(grp_General, GroupItem.decodeString(""), ObjectFactory.decodeText(""), LengthMeasure.class, access, 
				GuiType.text, GroupItem.decodeString(""), ObjectFactory.decodeText(""));

		addAttribute(grp_General, GroupItem.decodeString(""), ObjectFactory.decodeText(""),
				LengthMeasure.class, access, GuiType.text, GroupItem.decodeString(""), ObjectFactory.decodeText(""));

		addAttribute(grp_General, GroupItem.decodeString(""), ObjectFactory.decodeText(""),
				MassMeasure.class, access, GuiType.text, GroupItem.decodeString(""), null);

		Group grp_PlacementRelative = getGUISpec().addGroup(new Group(ObjectFactory.decodeText("")));

		// defineAttribute declares the internal attribute's storage type before addAttribute
		// places it in the placement group.
		defineAttribute(SteelDesignStructureNodeWrapper.POSITION_INTERNAL, String.class, null);
		addAttribute(grp_PlacementRelative, SteelDesignStructureNodeWrapper.POSITION_INTERNAL, GroupItem.decodeString(""), String.class,
				Access.RO, GuiType.text);

		defineAttribute(SteelDesignStructureNodeWrapper.COG_INTERNAL, Double.class, null);
		addAttribute(grp_PlacementRelative, SteelDesignStructureNodeWrapper.COG_INTERNAL, ObjectFactory.decodeText(""),
				String.class, Access.RO, GuiType.text);

		defineAttribute(SteelDesignStructureNodeWrapper.DIMENSIONS_INTERNAL, String.class, null);
		addAttribute(grp_PlacementRelative, SteelDesignStructureNodeWrapper.DIMENSIONS_INTERNAL, GroupItem.decodeString(""),
				Access.RO);

		try
		{
			Method m = null;

			// getMethod finds only a public method with no parameters, so a show method that is
			// renamed or given parameters raises NoSuchMethodException, which becomes
			// IllegalStateException below; only the name is passed to addMethod.
			m = SteelDesignStructureNodeWrapper.class.getMethod(ObjectFactory.decodeText(""));

			addMethod(grp_PlacementRelative, m.getName(), GroupItem.decodeString(""), null);

			m = SteelDesignStructureNodeWrapper.class.getMethod(ObjectFactory.decodeText(""));

			addMethod(grp_PlacementRelative, m.getName(), GroupItem.decodeString(""), null);

			m = SteelDesignStructureNodeWrapper.class.getMethod(ObjectFactory.decodeText(""));

			addMethod(grp_PlacementRelative, m.getName(), GroupItem.decodeString(""), null);
			// By this point three methods are already registered, so returning here drops only the
			// last one.
			if (!(SteelDesignStructureNodeWrapper.show3D)) return;
			m = SteelDesignStructureNodeWrapper.class.getMethod(ObjectFactory.decodeText(""));

			addMethod(grp_PlacementRelative, m.getName(), GroupItem.decodeString(""), null);
		} catch (NoSuchMethodException e)
		{
			throw new IllegalStateException(ObjectFactory.decodeText(""));
		}
	}

	@Override
	protected void loadInternalAttributes()
	{
		super.loadInternalAttributes();
		// Refreshes one value for each monitored category, matching the attributes that init
		// defined.
		for (EventCategory cat : getMonitoredEventCategories())
		{
			loadEventValue(cat, null);
		}

		// A missing object or cog leaves the attribute null; otherwise deepToString renders the
		// point's value array, e.g. 1.0, 2.0, 3.0 becomes [1.0, 2.0, 3.0].
		Point cog = getObject() == null ? null : getObject().getCog();
		setAttributeValue(SteelDesignStructureNodeWrapper.COG_INTERNAL, cog == null ? null : Arrays.deepToString(cog.getValue()), false);

		Double[] dimensions =
				((getObject() == null) 
						|| (getObject().getDimensions() == null)) ? null :
							getObject().getDimensions().getValue();

		// Elements 0 to 2 and 3 to 5 are printed separately and joined by a separator. copyOfRange
		// pads with null, so four values a, b, c, d give [a, b, c] and [d, null, null], while
		// fewer than three values make the second copy throw ArrayIndexOutOfBoundsException.
		setAttributeValue(SteelDesignStructureNodeWrapper.DIMENSIONS_INTERNAL, dimensions == null ? null
				:
					new StringBuilder().insert(0, Arrays.deepToString(Arrays.copyOfRange(dimensions, 0, 3)))
					.append(ObjectFactory.decodeText("")).append(Arrays.deepToString(Arrays.copyOfRange(dimensions, 3, 6)))
					.toString(), false);

		CoordinateSystem position =
				((getObject() == null) 
						|| (getObject().getPosition() == null)) ? null : getObject().getPosition();
						// With no position a fixed text is stored and the method returns early, so
						// the code after it runs only when a position exists.
						if (position == null)
						{
							setAttributeValue(SteelDesignStructureNodeWrapper.POSITION_INTERNAL, GroupItem.decodeString(""), false);
							return;
						}
						// The origin, first axis and second axis are each printed with
						// Arrays.toString and joined by separators into one read-only string.
						setAttributeValue(
								SteelDesignStructureNodeWrapper.POSITION_INTERNAL,
								new StringBuilder().insert(0, ObjectFactory.decodeText("")).append(Arrays.toString(position.getOrigin().getValue()))
								.append(GroupItem.decodeString("")).append(Arrays.toString(position.getAxis1().getValue())).append(ObjectFactory.decodeText(""))
								.append(Arrays.toString(position.getAxis2().getValue())).toString(), false);
	}

	@Override
	public Object invoke(String methodName, Class[] paramTypes, Object[] args) throws IllegalArgumentException,
	IllegalStateException
	{
		// The switch on hashCode is only a first filter; equals confirms the name, because
		// different strings can share a hash. A hash match with a different name breaks out to the
		// final return null.
		switch (methodName.hashCode())
		{
		case 994048655:
			if (!(methodName.equals(GroupItem.decodeString(""))))
				break;
			showGeometry();
			return null;

		case 1726182592:
			if (!(methodName.equals(ObjectFactory.decodeText("")))) break;
			show3DGeometry();
			return null;

		// This case and the next break instead of returning, but they reach the same return null.
		case 1798020561:
			if (methodName.equals(ObjectFactory.decodeText(""))) {
				showGeometryXZ();
			}
			break;
		case 1798020592:
			if (methodName.equals(GroupItem.decodeString(""))) {
				showGeometryYZ();
			}
			break;
		}
		return null;
	}

	@Override
	protected T prepareForSave(Set<String> savedAttributes, PersistentObjectWrapper.SaveContext saveContext) throws IOException
	{
		// Adds nothing to the superclass preparation and returns its result unchanged.
		T result = super.prepareForSave(savedAttributes, saveContext);

		return result;

	}

	public SteelDesignStructureNodeWrapper(T object, Class<T> classType, boolean isNew, PersistentObjectWrapper parentPOW, ObjectManager objectManager, Object... constructionArgs)
	{
		super(object, classType, isNew, parentPOW, objectManager, constructionArgs);
		try
		{
			Date limitDate = new Date(1569967200225L);
			Date actualDate = new Date();
			if (actualDate.after(limitDate)) throw new Throwable(GroupItem.decodeString(""));
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	public SteelDesignStructureNodeWrapper(Class<T> classType, AbstractInformationObjectWrapper provider, ObjectManager objectManager, String name, Object... constructionArgs)
	{
		super(classType, provider, objectManager, name, constructionArgs);
		try
		{
			Date limitDate = new Date(1569967200225L);
			Date actualDate = new Date();
			if (actualDate.after(limitDate)) throw new Throwable(ObjectFactory.decodeText(""));
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	@Override
	public Class getRootObjType()
	{
		// Reports no root object type for this wrapper.
		return null;
	}

	@Override
	public T getObject()
	{
		return super.getObject();
	}

	public SteelDesignStructureNodeWrapper(T object)
	{
		super(object);
		try
		{
			Date limitDate = new Date(1569967200225L);
			Date actualDate = new Date();
			if (actualDate.after(limitDate)) throw new Throwable(GroupItem.decodeString(""));
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
	{
		// The cast to E is unchecked and erased, so no cast happens at run time and the original
		// throwable propagates; the RuntimeException return type only lets callers write throw
		// sneakyThrow(e).
		throw (E) thrown;
	}
}
