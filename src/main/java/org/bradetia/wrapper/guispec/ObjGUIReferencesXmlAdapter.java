/*
 * Lets JAXB store a map of ObjGUIs keyed by class as a single string. Unmarshal asks the static
 * ObjGUI resolver to load the whole map from that string, while marshal writes only one value's
 * name.
 */
package org.bradetia.wrapper.guispec;

import java.util.Date;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.log4j.Logger;

/**
 * Class to load and write {@link ObjGUI} references using
 * {@link ObjGUIResolver} on JAXB adapter
 */
class ObjGUIReferencesXmlAdapter extends
		XmlAdapter<String, Map<Class<?>, ObjGUI>> {
	@SuppressWarnings("unused")
	private static final Logger log = Logger
			.getLogger(ObjGUIReferencesXmlAdapter.class);

	ObjGUIReferencesXmlAdapter() {
		try {
			// licence expiry check
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Map<Class<?>, ObjGUI> unmarshal(String v) throws Exception {
		return ObjGUI.resolver.loadObjGUIs(v);
	}

	/** {@inheritDoc} */
	@Override
	public String marshal(Map<Class<?>, ObjGUI> v) throws Exception {
		// An empty map becomes an empty string, so iterator().next() is never reached on no
		// values.
		if (v.values().isEmpty()) {
			return "";
		}
		// Only the first value in the map's iteration order is written.
		return v.values().iterator().next().getName();
	}

	/**
	 * The cast to the inferred type parameter lets a checked Throwable escape undeclared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
