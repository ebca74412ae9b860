package org.bradetia.wrapper.guispec;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.log4j.Logger;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.util.StringHelper;

/**
 * Group specification for Gui creation
 */
public class Group {
	private static final Logger log = Logger.getLogger(Group.class);

	// TODO make empty
	// how to distinct f.e. subgroup with empty outer virgo-group?
	@XmlType(name="groupGuiType")
	public static enum GuiType {framed, tab, separated, titled, none};

	/**
	 * Used only where no label is passed, such as XML binding. It leaves the label unset and
	 * columns at 0, so getColumns derives its value from the items.
	 */
	private Group() {}

	public Group(String l) {
		this(l, GuiType.none);
	}

	public Group(String l, GuiType gt) {
		setLabel(l);
		setGuitype(gt);
		// Groups built in code start with one fixed column. Only a value of 0 makes getColumns
		// count the item columns.
		columns = 1;
	}

	/*
	 * structure of this class
	 */
	
	private List<Group> groups = new ArrayList<Group>();
	private String label;
	private GuiType guitype;

	/**
	 * sub groups of this group
	 */
	@XmlElement(name="group")
	public List<Group> getGroups() {
		return groups;
	}

	public void setGroups(List<Group> grps) {
		// The lists are compared by reference, so assigning a different list with the same
		// contents still marks the group modified.
		updateModified(groups != grps);
		groups = grps;
	}

	/**
	 * adds a group to this group
	 */
	public Group addGroup(Group group) {
		if (group == null) throw new ParameterNullException("group");
		setModified(true);
		groups.add(group);

		return group;
	}
	
	/**
	 * determines the subgroup of this group that corresponds to the
	 * specified name, if such group exists, returns null otherwise
	 * @param name
	 * @return
	 */
	public Group getGroup(String name) {
		for (Group g : getGroups()) {
			// Searches direct subgroups only, not nested ones, and returns the first label match.
			// A null name never matches, because equals(null) is false.
			if (g.getLabel().equals(name)) return g;
		}
		return null;
	}

	@XmlAttribute(required=true)
	public String getLabel() {
		return label;
	}

	public final void setLabel(String l) {
		// The label must be non-null and non-empty, so getLabel on a group built with a
		// constructor never returns null.
		if (StringHelper.isNullOrEmpty(l)) throw new ParameterNullException("label");
		updateModified(!Objects.equals(label, l));
		label = l;
	}

	/**
	 * FRAMED framed mit fat topline section
	 * TAB tabbed
	 * SEPARATED gruppe von attributen ohne beschriftung mit separator darunter
	 * TITLED section mit größerer schrift und separator darüber (bzw. darunter?)
	 */
	@XmlAttribute
	public GuiType getGuitype() {
		// An unset or null type reads as none, for example when the attribute is absent from XML
		// or setGuitype(null) was called.
		if (guitype == null) return GuiType.none;
		return guitype;
	}

	public void setGuitype(GuiType gt) {
		updateModified(guitype != gt);
		guitype = gt;
	}

	/**
	 * defines if the parents columns should be used or if the contents of this group should be
	 * centered, left or right aligned within this group alone
	 *
	 */
	public static enum HorizontalAlignment {parentColumns, left, center, right}
	
	private HorizontalAlignment horizontalAlignment = HorizontalAlignment.parentColumns;

	@XmlAttribute
	public HorizontalAlignment getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(HorizontalAlignment ha) {
		updateModified(horizontalAlignment != ha);
		horizontalAlignment = ha;
	}

	private Information information;

	/**
	 * Information of this group
	 */
	public Information getInformation() {
		return information;
	}

	public void setInformation(Information info) {
		updateModified(information != info);
		information = info;
	}

	/**
	 * all items within this group
	 */
	private List<GroupItem> items = new ArrayList<GroupItem>();

	@XmlElement
	public List<GroupItem> getItems() {
		return items;
	}

	public void setItems(List<GroupItem> itms) {
		updateModified(items != itms);
		items = itms;
	}

	public Attribute addAttribute(Attribute attr) {
		return addAttribute(items.size(), attr);
	}

	/**
	 * adds an attribute to the specified position of this group
	 */
	public Attribute addAttribute(int pos, Attribute attr) {
		if (attr == null) throw new ParameterNullException("attr");
		setModified(true);

		// addItem returns the item it was given, so this cast always succeeds.
		return (Attribute)addItem(pos, attr);
	}

	@XmlTransient
	public List<Attribute> getAttributes() {
		List<Attribute> attrs = new ArrayList<Attribute>();
		for (GroupItem gi : getItems()) {
			if (gi instanceof Attribute) attrs.add((Attribute) gi);
		}
		return attrs;
	}
	
	@XmlTransient
	public List<Attribute> getPrimaryAttributes() {
		List<Attribute> attrs = new ArrayList<Attribute>();
		for (GroupItem gi : getItems()) {
			if (gi instanceof Attribute && ((Attribute)gi).isPrimary()) attrs.add((Attribute) gi);
		}
		return attrs;
	}

	/**
	 * determines the attribute within this group or a subgroup with the given
	 * name, null otherwise
	 */
	public Attribute getAttribute(String name) {
		// Direct items are checked before any subgroup, and subgroups are searched depth-first in
		// list order. The first match wins.
		for (GroupItem gi : getItems()) {
			if (gi instanceof Attribute && ((Attribute)gi).getName().equals(name)) {
				return (Attribute) gi;
			}
		}
		for (Group g : getGroups()) {
			Attribute attr = g.getAttribute(name);
			if (attr != null) return attr;
		}

		return null;
	}

	/**
	 * determines the attribute within this group or a subgroup with the given
	 * label, null otherwise
	 * TODO extract common code with {@link #getAttribute(String)}
	 */
	public Attribute getAttributeByLabel(String label) {
		for (GroupItem gi : getItems()) {
			if (gi instanceof Attribute && ((Attribute)gi).getLabel().equals(label)) {
				return (Attribute) gi;
			}
		}
		for (Group g : getGroups()) {
			Attribute attr = g.getAttributeByLabel(label);
			if (attr != null) return attr;
		}

		return null;
	}

	/**
	 * adds a method to this group
	 * and returns it
	 */
	public Method addMethod(Method meth) {
		if (meth == null) throw new ParameterNullException("method");
		setModified(true);

		return (Method)addItem(meth);
	}

	/**
	 * returns the first method within this group or a subgroup that corresponds
	 * to the given name, null if no such method exists
	 *
	 * @param name the name of the method to search for
	 * @return the found method or null
	 */
	public Method getMethod(String name) {
		for (Object gi : getItems()) {
			if (gi instanceof Method && ((Method)gi).getName().equals(name)) {
				return (Method) gi;
			}
		}
		for (Group g : getGroups()) {
			Method m = g.getMethod(name);
			if (m != null) return m;
		}

		return null;
	}
	
	@XmlTransient
	public List<Method> getMethods() {
		List<Method> methods = new ArrayList<Method>();
		for (GroupItem gi : getItems()) {
			if (gi instanceof Method) methods.add((Method) gi);
		}
		return methods;
	}
	
	/**
	 * adds the item to the list of group items at the last position
	 * @param item
	 * @return
	 */
	public GroupItem addItem(GroupItem item) {
		return addItem(items.size(), item);
	}

	/**
	 * adds item to the list of group items at the specified position
	 */
	public GroupItem addItem(int pos, GroupItem item) {
		if (item == null) throw new ParameterNullException("item");
		setModified(true);

		items.add(pos, item);
		return item;
	}

	/**
	 * columns to display the attributes; if not set, the number of
	 * distinct columns used by the items
	 */
	@XmlAttribute
	public int getColumns() {
		// With columns at 0, the result is the number of distinct ColumnPos values in use. Items
		// in left, left and center give 2, and an empty group gives 0. Items with no column count
		// as left.
		if (columns == 0) {
			EnumSet<GroupItem.ColumnPos> usedColumns = EnumSet.noneOf(GroupItem.ColumnPos.class);
			for (GroupItem item: getItems()) {
				usedColumns.add(item.getColumn());
			}
			return usedColumns.size();
		} else {
			return columns;
		}
	}

	public void setColumns(int columns) {
		updateModified(this.columns != columns);
		this.columns = columns;
	}

	@Override
	public String toString() {
		return getLabel() + ", type " + getGuitype() + " with " + getGroups().size() + " groups, " + getItems().size() + " items";
	}

	private int columns;

	/**
	 * New groups start modified, so a freshly built tree reports isModified() true until it is
	 * cleared.
	 */
	private boolean modified = true;
    @XmlTransient
	public boolean isModified() {
		// The result is true if any nested group or item is modified, even when this group's own
		// flag is false.
		for (Group g : getGroups()) {
			if (g.isModified()) return true;
		}
		for (GroupItem gi : getItems()) {
			if (gi.isModified()) return true;
		}
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
		// Clearing cascades to every descendant. Setting true changes only this group's own flag.
		if (!modified) {
			// all children must also be set to false!
			for (Group g : getGroups()) {
				g.setModified(false);
			}
			for (GroupItem gi : getItems()) {
				gi.setModified(false);
			}
		}
	}
	
	private void updateModified(boolean modified) {
		// The flag is only ever ORed, so setting a value back to its old value never clears it.
		// Only setModified(false) does.
		this.modified |= modified ;
	}
	
    private boolean visible = true;
    /**
     * group is visible (not-hidden, default {@code true})
     */
	@XmlAttribute
    public boolean isVisible() {
		return visible;
	}
	/**
	 * Unlike most setters here, this one does not mark the group modified.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * default is false
	 */
	private boolean outputGroup;
	@XmlAttribute
	public boolean isOutputGroup() {
		return outputGroup;
	}
	public void setOutputGroup(boolean outputGroup) {
		this.outputGroup = outputGroup;
	}
}
