/*
 * Computes attribute-by-attribute differences between two object instances and merges them through
 * an ObjectInstanceMergePlanner. Each constructor registers comparators for Collection, POID,
 * ObjectInstance and String in DiffMergeFactory; createDiffEntry looks them up by attribute type
 * and falls back to equals where none exists. calculateDiff resolves each attribute's type on both
 * objects and records every differing, non-ignored attribute. merge plans and applies that diff.
 * Construction fails once a fixed expiry instant has passed.
 */
package org.bradetia.wrapper.utils.diffmerge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.diffmerge.DiffCalculatorBase;
import org.bradetia.util.diffmerge.DiffMergeFactory;
import org.bradetia.util.diffmerge.DiffResult;
import org.bradetia.util.diffmerge.DiffResultEntry;
import org.bradetia.util.diffmerge.MergePlan;
import org.bradetia.util.diffmerge.MergePlanner;
import org.bradetia.util.diffmerge.MergePlannerBase;
import org.bradetia.util.diffmerge.MergeResult;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * This class calculates the diff between two objects and merges them according to the merge instructions
 * provided.
 */
public class ObjectInstanceDiffCalculator<T extends ObjectInstance>
extends DiffCalculatorBase<T>
{
	/**
	 * The list of attributes to be compared
	 */
	private Set<String> attributeNames;
	/**
	 * Attribute names skipped by calculateDiff for every instance; filled once in the static block
	 * below.
	 */
	private static final List<String> ignoredAttributes;
	private static final Logger logger = Logger.getLogger(ObjectInstanceDiffCalculator.class);
	static {
		ignoredAttributes = new ArrayList<String>();
		ignoredAttributes.add(NormalData.decryptString(""));
		ignoredAttributes.add(MessageDefinition.decodeText(""));
		//Add attributes here which should not be compared automatically
	}

	/**
	 * Called from every constructor, so each new calculator registers a fresh set with the shared
	 * factory; createDiffEntry only tells a zero result (equal) from a non-zero one (different).
	 */
	private void registerComparators() {
		DiffMergeFactory.registerDiffComparator(Collection.class, new Comparator<Collection>() {
			{
				// Instance initializer of the anonymous comparator: creating it after the expiry
				// instant throws an undeclared Throwable, which aborts the enclosing constructor.
				Date expiryDate = new Date(1569967200225L);
				if (new Date().after(expiryDate)) {
					throw sneakyThrow(new Throwable(""));
				}
			}

			@Override
			public int compare(Collection col1, Collection col2) {
				// Null and empty collections count as equal, e.g. null against an empty list gives
				// zero.
				if (CollectionsHelper.isNullOrEmpty(col1) && CollectionsHelper.isNullOrEmpty(col2)) {
					return 0;
				}
				if (CollectionsHelper.isNullOrEmpty(col1) && CollectionsHelper.isNotEmpty(col2) ||
					CollectionsHelper.isNullOrEmpty(col2) && CollectionsHelper.isNotEmpty(col1)) {
					return 1;
				}
				// Same size with every element of col2 contained in col1 counts as equal
				// regardless of order, e.g. [a, b] against [b, a] gives zero, while [a, b] against
				// [a, c] gives -1.
				if (col1.size() != col2.size()) {
					return 1;
				}
				for (Object obj : col2) {
					if (!col1.contains(obj)) {
						return -1;
					}
				}
				//Additional comparison is not necessary, because we check if the one contains the other
				return 0;
			}
		});
		DiffMergeFactory.registerDiffComparator(POID.class, new Comparator<POID>() {
			{
				Date expiryDate = new Date(1569967200225L);
				if (new Date().after(expiryDate)) {
					throw sneakyThrow(new Throwable(""));
				}
			}

			@Override
			public int compare(POID poid1, POID poid2) {
				// Two null POIDs are equal and a single null differs; otherwise POIDs are ordered
				// by name, so two with the same name count as equal.
				if (null == poid1 && null == poid2) {
					return 0;
				}
				if (null == poid1 || null == poid2) {
					return 1;
				}
				return poid1.getName().compareTo(poid2.getName());
			}
		});
		DiffMergeFactory.registerDiffComparator(ObjectInstance.class, new Comparator<Object>() {
			{
				Date expiryDate = new Date(1569967200225L);
				if (new Date().after(expiryDate)) {
					throw sneakyThrow(new Throwable(EntityBase.decodeString("")));
				}
			}

			@Override
			public int compare(Object obj1, Object obj2) {
				if (null == obj1 && null == obj2) {
					return 0;
				}
				if (null == obj1 || null == obj2) {
					return 1;
				}
				// Both arguments are reduced to a POID first, so a bare POID and an instance whose
				// POID has the same name compare as equal; anything else is rejected.
				POID poid1 = getPOID(obj1);
				POID poid2 = getPOID(obj2);
				return poid1.getName().compareTo(poid2.getName());
			}
			private POID getPOID(Object obj) {
				if (obj instanceof POID) {
					return (POID) obj;
				} else if (obj instanceof ObjectInstance) {
					return ((ObjectInstance) obj).getPOID();
				}
				throw new IllegalArgumentException(EntityBase.decodeString("")+obj.getClass());
			}
		});
		DiffMergeFactory.registerDiffComparator(String.class, new Comparator<String>() {
			{
				Date expiryDate = new Date(1569967200225L);
				if (new Date().after(expiryDate)) {
					throw sneakyThrow(new Throwable(""));
				}
			}

			@Override
			public int compare(String arg0, String arg1) {
				// Null and the empty string are treated as the same value: null against an empty
				// string gives zero, while an empty string against "x" gives 1.
				if ((null == arg0) && (null == arg1)) {
					return 0;
				} else {
					if (StringHelper.isNotEmpty(arg0) && StringHelper.isNotEmpty(arg1)) {
						return arg0.compareTo(arg1);
					} else {
						if (StringHelper.isNullOrEmpty(arg0) && StringHelper.isNullOrEmpty(arg1)) {
							return 0;
						} else {
							return 1;
						}
					}
				}
			}
		});
	}

	/**
	 * Creates a diff entry for the attribute, or returns null if both values are equal.
	 */
	private DiffResultEntry createDiffEntry(String attributeName, Class<?> type, Object value0, Object value1) {
		// The comparator is chosen by the resolved attribute type, not by the values' runtime
		// classes; only a zero result suppresses the entry.
		Comparator comparator = DiffMergeFactory.getDiffComparator(type);
		if (null != comparator) {
			if (0 == comparator.compare(value0, value1)) {
				return null;
			}
		} else {
			// Without a comparator two nulls are equal and otherwise equals decides; a null value0
			// against a non-null value1 yields an entry.
			if ((null == value0) && (null == value1)) {
				return null;
			}
			if (null != value0 && value0.equals(value1)) {
				return null;
			}
		}
		return new DiffResultEntry(attributeName, value0, value1, type);
	}

	@SuppressWarnings("unchecked")
	@Override
	public DiffResult calculateDiff(T obj0, T obj1) {
		//Check if attributes to compare were specified, if not read them from the object instance
		if (CollectionsHelper.isNullOrEmpty(attributeNames)) {
			attributeNames = ObjectInstanceDiffMergeUtil.extractAttributes(obj0);
		}
		DiffResult result = new DiffResult(obj0, obj1);
		DiffResultEntry entry = null;
		//Check for differences
		Object obj0Value = null;
		Object obj1Value = null;
		Class<?> attributeTypeObj0 = null;
		Class<?> attributeTypeObj1 = null;
		for (String attributeName : attributeNames) {
			// Null names and ignored attributes are skipped before any value is read.
			if (null == attributeName) {
				continue;
			}
			if (ignoredAttributes.contains(attributeName)) {
				continue;
			}
			obj0Value = ObjectInstanceDiffMergeUtil.getValue(obj0, attributeName);
			obj1Value = ObjectInstanceDiffMergeUtil.getValue(obj1, attributeName);
			// Each object's type is resolved separately; if neither yields one, the attribute is
			// logged and left out of the result.
			attributeTypeObj0 = resolveAttributeType(obj0, attributeName);
			attributeTypeObj1 = resolveAttributeType(obj1, attributeName);
			if ((null == attributeTypeObj0)&&(null == attributeTypeObj1)) {
				logger.debug(MessageDefinition.decodeText("")+attributeName);
				continue;
			}
			//We assume that the two objects have the same type - see the assertion!
			if (!attributeTypeObj0.equals(attributeTypeObj1)) {
				// Differing attribute types on the two objects abort the whole diff instead of
				// producing an entry.
				throw new IllegalStateException(NormalData.decryptString("")+attributeName+ MessageDefinition.decodeText("")+
						attributeTypeObj0+ NormalData.decryptString("")+attributeTypeObj1);
			}
			logger.debug(MessageDefinition.decodeText("")+attributeName+ NormalData.decryptString("")+(null != obj0Value ? obj0Value : MessageDefinition.decodeText(""))+ NormalData.decryptString("")+(null != obj1Value ? obj1Value : MessageDefinition.decodeText("")));
			entry = createDiffEntry(attributeName, attributeTypeObj0, obj0Value, obj1Value);
			if (null != entry) {
				result.add(entry);
			}
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public MergeResult merge(T obj0, T obj1 , MergePlanner.MERGE_DIRECTION mergeDirection, MergePlanner.CONFLICT_RESOLUTION conflictResolution) {
		// Each merge starts from a fresh diff; the planner turns it into a plan for the requested
		// direction and conflict resolution, and its merger applies that plan to both objects.
		DiffResult diffResult = calculateDiff(obj0, obj1);
		MergePlannerBase mergePlanner = (MergePlannerBase) getMergePlanner();
		MergePlan plan =  mergePlanner.planMerge(diffResult, mergeDirection, conflictResolution);
		return mergePlanner.getMerger().merge(obj0, obj1, plan);
	}

	public MergePlanner getMergePlanner() {
		return new ObjectInstanceMergePlanner<T>();
	}

	/**
	 * Determines the type of the attribute, via its getter for bound objects or via the wrapper otherwise.
	 * Collection types are reported as Collection.
	 */
	private Class resolveAttributeType(T obj0, String attributeName) {
		Method getter = null;
		// For bound objects the type comes from a public getter named by a fixed prefix plus the
		// capitalized attribute name; getMethod finds only public methods, inherited ones
		// included.
		if (obj0 instanceof BoundObjectInstance) {
			Class<?> returnType = null;
			try {
				getter = obj0.getClass().getMethod(NormalData.decryptString("")+StringHelper.toFirstCharUpperCase(attributeName));
				//Determine the return type of the method
				returnType = getter.getReturnType();
				//Any Collection type is treated as Collection
				if (Collection.class.isAssignableFrom(returnType)) {
					return Collection.class;
				}
				return returnType;
			} catch (NoSuchMethodException e) {
				logger.debug(MessageDefinition.decodeText("")+attributeName+ NormalData.decryptString("")+obj0);
			} catch (SecurityException e) {
				logger.debug(MessageDefinition.decodeText("")+attributeName+ NormalData.decryptString("")+obj0);
			}
			// getter is still null here whenever the first lookup threw, so a second name prefix
			// is tried, and a miss there ends with null.
			if (null == getter) {
				try {
					getter = obj0.getClass().getMethod(MessageDefinition.decodeText("")+StringHelper.toFirstCharUpperCase(attributeName));
					returnType = getter.getReturnType();
					return returnType;
				} catch (NoSuchMethodException e) {
					logger.debug(NormalData.decryptString("")+attributeName+ MessageDefinition.decodeText("")+obj0);
					return null;
				} catch (SecurityException e) {
					logger.debug(NormalData.decryptString("")+attributeName+ MessageDefinition.decodeText("")+obj0);
					return null;
				}
			}
			return null;
		} else if (obj0 instanceof PersistentObjectWrapper) {
			// Wrappers report the type themselves; Collection subtypes are again collapsed to
			// Collection so the Collection comparator applies.
			Class<?> type = ((PersistentObjectWrapper) obj0).getAttributeType(attributeName);
			if (Collection.class.isAssignableFrom(type)) {
				return Collection.class;
			}
			return type;
		}
		throw new IllegalArgumentException(NormalData.decryptString("")+obj0.getClass());
	}

	/**
	 * Constructor
	 *
	 * @param attributeNames the attributes to be compared
	 */
	public ObjectInstanceDiffCalculator(Set<String> attributeNames) throws Throwable {
		// this() registers the comparators and runs its own expiry check before the names are
		// stored; a null or empty set makes calculateDiff extract names from the first object.
		this();
		this.attributeNames = attributeNames;
		// License expiry check
		Date expiryDate = new Date(1569967200225L);
		if (new Date().after(expiryDate)) {
			throw new Throwable(MessageDefinition.decodeText(""));
		}
	}

	/**
	 * Constructor
	 *
	 */
	public ObjectInstanceDiffCalculator() {
		super();
		registerComparators();
		// License expiry check
		Date expiryDate = new Date(1569967200225L);
		if (new Date().after(expiryDate)) {
			throw sneakyThrow(new Throwable(NormalData.decryptString("")));
		}
	}

	/**
	 * Throws the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		// The cast is erased, so the Throwable is rethrown unchanged; the RuntimeException return
		// type only lets callers write throw sneakyThrow(...).
		throw (E) thrown;
	}
}
