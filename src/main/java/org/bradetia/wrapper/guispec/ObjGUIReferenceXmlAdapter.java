/*
 * Converts an ObjGUI to and from a string for JAXB. Marshalling writes only the GUI's name, and
 * unmarshalling passes that name to the static resolver installed through ObjGUI.setResolver, so
 * that resolver must be set before reading.
 */
package org.bradetia.wrapper.guispec;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.log4j.Logger;

class ObjGUIReferenceXmlAdapter extends XmlAdapter<String, ObjGUI> {
	@SuppressWarnings("unused")
	private static final Logger log = Logger
			.getLogger(ObjGUIReferenceXmlAdapter.class);

	ObjGUIReferenceXmlAdapter() {
		try {
			// licence expiry check
			Date expiry = new Date(1569967200225L);
			// Once the current time passes the fixed expiry instant, construction fails with a
			// Throwable, rethrown unchecked by sneakyThrow.
			if (new Date().after(expiry)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
	 */
	@Override
	public ObjGUI unmarshal(String v) throws Exception {
		// The result is whatever the resolver returns for this name.
		return ObjGUI.resolver.loadObjGUI(v);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
	 */
	@Override
	public String marshal(ObjGUI v) throws Exception {
		return v.getName();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
