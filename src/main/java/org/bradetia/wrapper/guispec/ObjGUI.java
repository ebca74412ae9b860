package org.bradetia.wrapper.guispec;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.transform.dom.DOMResult;

import org.apache.log4j.Logger;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.wrapper.ObjectEvent;

/**
 * Class used to describe the GUI for an object as a list of {@link Group}s of
 * {@link Attribute}s and {@link Method}s. An {@link ObjGUI} can be read from
 * and written to XML.
 */
@XmlRootElement(name = "objgui")
public class ObjGUI {
	static ObjGUIResolver resolver;

	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(ObjGUI.class);

	private boolean modified = true;

	private List<Group> groups = new ArrayList<Group>();

	private String name;

	/**
	 * @return true if this {@link ObjGUI} or any of its {@link Group}s was
	 *         modified
	 */
	@XmlTransient
	public boolean isModified() {
		for (Group g : getGroups()) {
			if (g.isModified()) {
				return true;
			}
		}
		return modified;
	}

	private void setName(String name) {
		this.name = name;
	}

	/**
	 * Create a new ObjGUI.
	 */
	public ObjGUI(String name, Group firstGroup) {
		try {
			setName((StringHelper.isNullOrEmpty(name) ? EntityBase.decode("") : name));
			if (firstGroup != null) {
				addGroup(firstGroup);
			}
			// licence expiry check
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(ObjectEvent.decode(""));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Set the default {@link ObjGUIResolver}
	 * 
	 * @param objGUIResolver
	 */
	public static void setResolver(ObjGUIResolver objGUIResolver) {
		resolver = objGUIResolver;
	}

	public ObjGUI() {
		this(null, null);
		try {
			// licence expiry check
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(ObjectEvent.decode(""));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Read an {@link ObjGUI} from an XML
	 * 
	 * @param xmlURI
	 * @return the read {@link ObjGUI}
	 * @throws IOException
	 */
	public static ObjGUI readXML(URI xmlURI) throws IOException {
		ObjGUI ret = null;
		try {
			JAXBContext jc = JAXBContext.newInstance(ObjGUI.class,
					Attribute.class, Method.class, Separator.class,
					Validation.class);
			javax.xml.bind.Unmarshaller u = jc.createUnmarshaller();
			ret = (ObjGUI) u.unmarshal(xmlURI.toURL().openStream());
		} catch (JAXBException e) {
			throw new IOException(EntityBase.decode("") + xmlURI, e);
		}

		return ret;
	}

	/**
	 * Read an {@link ObjGUI} from an XML
	 * 
	 * @param xmlfile
	 * @return the read {@link ObjGUI}
	 * @throws IOException
	 */
	public static ObjGUI readXML(File xmlfile) throws IOException {
		ObjGUI ret = null;
		try {
			JAXBContext jc = JAXBContext.newInstance(ObjGUI.class,
					Attribute.class, Method.class, Separator.class,
					Validation.class);
			javax.xml.bind.Unmarshaller u = jc.createUnmarshaller();
			ret = (ObjGUI) u.unmarshal(xmlfile);
		} catch (JAXBException e) {
			throw new IOException(EntityBase.decode("") + xmlfile, e);
		}

		return ret;
	}

	/**
	 * Write this {@link ObjGUI} to an xml Output stream
	 * 
	 * @param writer
	 *            Output stream used to write the XML
	 * @throws JAXBException
	 */
	public void toXML(OutputStream writer) throws JAXBException {
		JAXBContext jc = JAXBContext.newInstance(ObjGUI.class, Attribute.class,
				Method.class, Separator.class, Validation.class);
		Marshaller ms;
		ms = jc.createMarshaller();
		ms.setProperty(EntityBase.decode(""), Boolean.TRUE);
		ms.marshal(this, writer);
	}

	/**
	 * Write this {@link ObjGUI} to an xml file
	 * 
	 * @param xmlfileout
	 *            Output file
	 * @throws JAXBException
	 */
	public void toXML(File xmlfileout) throws JAXBException {
		JAXBContext jc = JAXBContext.newInstance(ObjGUI.class, Attribute.class,
				Method.class, Separator.class, Validation.class);
		Marshaller ms = jc.createMarshaller();
		ms.setProperty(ObjectEvent.decode(""), Boolean.TRUE);
		ms.marshal(this, xmlfileout);
	}

	/**
	 * Write this {@link ObjGUI} to a DOMResult
	 * 
	 * @return a DOM Result with the xml
	 * @throws JAXBException
	 */
	public DOMResult toXML() throws JAXBException {
		DOMResult domResult = new DOMResult();
		JAXBContext jc = JAXBContext.newInstance(ObjGUI.class, Attribute.class,
				Method.class, Separator.class, Validation.class);
		Marshaller ms = jc.createMarshaller();
		ms.setProperty(ObjectEvent.decode(""), Boolean.TRUE);
		ms.marshal(this, domResult);
		return domResult;
	}

	// -------------------------------------------------------------------------
	// Helper methods to create ObjGUI
	// -------------------------------------------------------------------------

	/**
	 * Shortcut method for {@link Attribute#Attribute(String, String, Class,
	 * org.bradetia.wrapper.guispec.Attribute.Access)} &
	 * {@link Attribute#setColumn(ColumnPos)} & {@link Attribute#setFormat(String)}
	 * & {@link Attribute#setConv(String)}
	 * 
	 * @param name
	 * @param label
	 * @param type
	 * @param column
	 * @param format
	 * @param validator
	 * @return the new {@link Attribute}
	 */
	public static Attribute attr(String name, String label, Class<?> type,
			GroupItem.ColumnPos column, String format, String validator) {
		Attribute ret = new Attribute(name, label, type,
				org.bradetia.wrapper.guispec.Attribute.Access.RW);
		if (column != null) {
			ret.setColumn(column);
		}
		if (format != null) {
			ret.setFormat(format);
		}
		if (validator != null) {
			ret.setConv(validator);
		}

		return ret;
	}

	/**
	 * Shortcut method for {@link Attribute#Attribute(String, String, Class,
	 * org.bradetia.wrapper.guispec.Attribute.Access)}
	 * 
	 * @param name
	 * @param label
	 * @param type
	 * @return the new {@link Attribute}
	 */
	public static Attribute attr(String name, String label, Class<?> type) {
		return attr(name, label, type, null, null, null);
	}

	/**
	 * Shortcut method for {@link Attribute#Attribute(String, String, Class,
	 * org.bradetia.wrapper.guispec.Attribute.Access)}
	 * 
	 * @param name
	 * @param label
	 * @param type
	 * @param column
	 * @return the new {@link Attribute}
	 */
	public static Attribute attr(String name, String label, Class<?> type,
			GroupItem.ColumnPos column) {
		return attr(name, label, type, column, null, null);
	}

	/**
	 * Shortcut method for {@link Attribute#Attribute(String, String, Class,
	 * org.bradetia.wrapper.guispec.Attribute.Access)}
	 * 
	 * @param name
	 * @return the new {@link Attribute}
	 */
	public static Attribute attr(String name) {
		return attr(name, name, null, null, null, null);
	}

	/**
	 * Shortcut method for {@link Method#Method(String, String)} &
	 * {@link Method#setColumn(ColumnPos)} & {@link Method#setFormat(String)}
	 * 
	 * @param name
	 * @param label
	 * @param column
	 * @param format
	 * @return the new {@link Method}
	 */
	public static Method method(String name, String label, GroupItem.ColumnPos column,
			String format) {
		Method m = new Method(name, label);
		if (column != null) {
			m.setColumn(column);
		}
		if (format != null) {
			m.setFormat(format);
		}
		return m;
	}

	/**
	 * Shortcut method for {@link Method#Method(String, String)}
	 * 
	 * @param name
	 * @param label
	 * @param column
	 * @return the new {@link Method}
	 */
	public static Method method(String name, String label, GroupItem.ColumnPos column) {
		return method(name, label, column, null);
	}

	/**
	 * Shortcut method for {@link Method#Method(String, String)}
	 * 
	 * @param name
	 * @param label
	 * @return the new {@link Method}
	 */
	public static Method method(String name, String label) {
		return method(name, label, null, null);
	}

	/**
	 * Shortcut method for {@link Method#Method(String, String)}
	 * 
	 * @param name
	 * @return the new {@link Method}
	 */
	public static Method method(String name) {
		return method(name, name, null, null);
	}

	/**
	 * Add a new {@link Group} to last position.
	 */
	public final Group addGroup(Group g) {
		if (g == null) {
			throw new ParameterNullException(ObjectEvent.decode(""));
		}
		setModified(true);
		groups.add(g);
		return g;
	}

	/**
	 * Add a new {@link Group} in a defined position
	 */
	public final Group addGroup(int position, Group g) {
		if (g == null) {
			throw new ParameterNullException(EntityBase.decode(""));
		}
		setModified(true);
		groups.add(position, g);
		return g;
	}

	/**
	 * Set the list of {@link Group}s
	 * 
	 * @param groups
	 */
	public void setGroups(List<Group> groups) {
		updateModified(this.groups != groups);
		this.groups = groups;
	}

	/**
	 * @param groupLabel
	 * @return the {@link Group} with label=groupLabel or null if not found it
	 */
	public Group getGroup(String groupLabel) {
		for (Group group : getGroups()) {
			if (group.getLabel().equals(groupLabel)) {
				return group;
			}
		}
		return null;
	}

	private void updateModified(boolean val) {
		modified |= val;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
		if (!modified) {
			for (Group g : getGroups()) {
				g.setModified(false);
			}
		}
	}

	/**
	 * Create a new ObjGUI with the {@link Group} 'first element'
	 */
	public ObjGUI(Group firstGroup) {
		this(null, firstGroup);
		try {
			// licence expiry check
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(EntityBase.decode(""));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Create a new ObjGUI with the given name
	 */
	public ObjGUI(String name) {
		this(name, null);
		try {
			// licence expiry check
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(EntityBase.decode(""));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Name of this {@link ObjGUI}
	 * 
	 * @return the name
	 */
	@XmlElement
	public String getName() {
		return name;
	}

	/**
	 * @return the list of {@link Group}
	 */
	@XmlElement(name = "group")
	public List<Group> getGroups() {
		return groups;
	}

	/**
	 * Insert the given {@link Group}s before firstGroup
	 * 
	 * @param groups
	 * @param firstGroup
	 */
	public void addGroupsBefore(List<Group> groups, Group firstGroup) {
		if (CollectionsHelper.isNullOrEmpty(groups)) {
			throw new IllegalArgumentException(ObjectEvent.decode(""));
		}
		int i = 0;
		for (i = 0; i < this.groups.size(); i++) {
			if (this.groups.get(i).equals(firstGroup)) {
				for (Group g : groups) {
					this.groups.add(i++, g);
				}
				return;
			}
		}
		throw new IllegalArgumentException(EntityBase.decode("")
				+ firstGroup.getLabel() + ObjectEvent.decode(""));
	}

	/**
	 * @return a new list with the {@link Attribute}s of all groups
	 */
	public List<Attribute> getAttributes() {
		ArrayList<Attribute> ret = new ArrayList<Attribute>();
		for (Group g : getGroups()) {
			ret.addAll(g.getAttributes());
		}
		return ret;
	}

	/**
	 * @param label
	 * @return An {@link Attribute} with the label or Null if not found it
	 */
	public Attribute getAttributeByLabel(String label) {
		for (Group g : getGroups()) {
			Attribute a = g.getAttributeByLabel(label);
			if (a != null) {
				return a;
			}
		}
		return null;
	}

	/**
	 * @param name
	 * @return an {@link Method} with the name or Null if not found it
	 */
	public Method getMethod(String name) {
		for (Group g : getGroups()) {
			Method m = g.getMethod(name);
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	/**
	 * @return a new list with the {@link Method}s of all groups
	 */
	public List<Method> getMethods() {
		ArrayList<Method> ret = new ArrayList<Method>();
		for (Group g : getGroups()) {
			ret.addAll(g.getMethods());
		}
		return ret;
	}

	/**
	 * @param name
	 * @return found {@link Attribute} by name or null if not found it
	 */
	public Attribute getAttribute(String name) {
		for (Group g : getGroups()) {
			Attribute a = g.getAttribute(name);
			if (a != null) {
				return a;
			}
		}
		return null;
	}

	/**
	 * @return a {@link String} with the name and number of groups and attributes
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(EntityBase.decode("")).append(getName())
				.append(ObjectEvent.decode("")).append(getGroups().size())
				.append(EntityBase.decode("")).append(getAttributes().size())
				.append(ObjectEvent.decode(""));
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
