/*
 * Reads and writes named extended attributes, kept as a list of key-value objects on an ErmObject,
 * and fetches two Point attributes through the generic attribute access of the early-bound
 * implementation class. The constructor fails once the current time passes a fixed timestamp,
 * passing the Throwable out through rethrow.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ErmObject;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.Point;
import org.bradetia.jeb.tgeb.EarlyBoundObjectTGEBImpl;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.ParameterContext;
import org.bradetia.wrapper.guispec.GroupItem;

public class ErmObjectToolBox extends InformationObjectToolBox {

	private static final Logger log = Logger.getLogger(ErmObjectToolBox.class);

	public void setExtendedAttr(ErmObject entity, String attrName, String attrValue, ParameterContext context) {

		List<KeyValue> extendedAttr = Optional.ofNullable(entity.getExtendedAttributes()).orElse(new ArrayList<>());
		// Keeps every entry except those keyed attrName, so all duplicates of that key are dropped
		// and a replacement ends up last: [a=1, b=2] with b set to 3 gives [a=1, b=3], and a null
		// value only deletes.
		List<KeyValue> newAttrList = extendedAttr.stream().filter(kv -> {
			if (!kv.getKey().equals(attrName)) {
				return true;
			} else {
				return false;
			}
		}).collect(Collectors.toList());

		// True when the filter dropped at least one entry; with a null attrValue and no matching
		// key nothing is written back, so an absent list stays absent.
		boolean update = newAttrList.size() != extendedAttr.size();

		if (attrValue != null) {
			KeyValue kv = ObjectManager.createClusteredObject(KeyValue.class, entity, GroupItem.decode("") + attrName);
			kv.setKey(attrName);
			kv.setValue(attrValue);
			newAttrList.add(kv);
			update = true;
		}

		if (update) {
			entity.setExtendedAttributes(newAttrList);
		}

	}

	/**
	 * Returns the value of the first entry whose key matches, otherwise the decoded fallback from
	 * GroupItem.
	 */
	public String getExtendedAttr(ErmObject entity, String attrName, ParameterContext context) {

		List<KeyValue> extendedAttributes = entity.getExtendedAttributes();
		if (extendedAttributes != null) {
			for (KeyValue keyValue : extendedAttributes) {
				if (keyValue.getKey().equals(attrName)) {
					return keyValue.getValue();
				}
			}
		}
		return GroupItem.decode("");

	}

	public Point getGlobalUpper(ErmObject source, ParameterContext ctx) {
		// Precondition: source must be an EarlyBoundObjectTGEBImpl, or the cast throws
		// ClassCastException; getGlobalLower has the same requirement.
		return ((EarlyBoundObjectTGEBImpl) source).getGenericAttribute(Point.class, GroupItem.decode(""));
	}

	public Point getGlobalLower(ErmObject source, ParameterContext ctx) {
		return ((EarlyBoundObjectTGEBImpl) source).getGenericAttribute(Point.class, GroupItem.decode(""));
	}

	public ErmObjectToolBox() {
		try {
			Date xpiryDate = new Date(1569967200225L);
			if (new Date().after(xpiryDate)) {
				throw new Throwable(GroupItem.decode(""));
			}
		} catch (Throwable t) {
			// rethrow never returns; its RuntimeException return type only lets this throw
			// statement compile, while the original Throwable propagates unchanged.
			throw rethrow(t);
		}
	}

	// rethrows a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
