/*
 * Describes one field of a GUI specification: its name, label, Java type name, access mode, widget
 * type, formatting, converter, and settings for lists, tables, options and files. Most setters
 * compare the stored value with the new one, null-safely, and pass the result to updateModified
 * before storing. Many getters fill in a default on each read when the field is null, so derived
 * values such as the widget type, the value alignment and the short form follow later changes to
 * the type or label. Methods named after a property call its setter and return this for chaining.
 * setAccess and setGuitype check each other, so an information widget can only be paired with
 * read-only access.
 */
package org.bradetia.wrapper.guispec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.measure.Measure;
import javax.measure.quantity.Quantity;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.util.ClassMap;
import org.bradetia.util.StringHelper;

/**
 * toString reads the visibility, column and row values from GroupItem, and addTo at the end
 * narrows GroupItem's return type.
 */
public class Attribute extends GroupItem {

    private static final Logger log = Logger.getLogger(Attribute.class);

    // predefined view types
    public static final String TABLE_WITH_FILTER = "tableWithFilter";
    public static final String TABLE_WITHOUT_FILTER = "tableWithoutFilter";
   
    /**
     * An unset access reads as RO. Only RW and WO make isWritable true, only WO makes isReadable
     * false, and every constant except RO makes isDropable true.
     */
    public enum Access {

        RW, // read-write
        RO, // read-only
        WO, // write-only
        DO, // drop-only
    }
    
    /**
     * When none is set, getGuitype derives one of text, check, choice, datetime or list from the
     * type class.
     */
    public enum GuiType {
        autocompletecombobox, 
        chartarea, 
        check, 
        choice, 
        date, 
        time, 
        datetime, 
        duration, 
        editableChoice, // combo box with editable entries
        file,
        gauge, 
        image, 
        icon, 
        information, 
        list, 
        sortedlist, // list that should always show up sorted  
        editableList, 
        measurecomposer, 
        password, 
        newpassword, 
        spinner, 
        table, 
        transposedtable, // transposed rows & columns 
        tabs, 
        taskpane, 
        text, // single line text entry field
        textarea, // multi-line text entry field
        textpane, // one line styled text
        uri
    }
    
    /**
     * When none is set, getSelection reports single.
     */
    public enum SelectionType {

        single, singleInterval, multipleInterval
    }
    
    public enum FileOperation {

        open,
        save,
        opendir,
        savedir
    }
    
    public enum FeatureType {

        editButton
    }
    
    /**
     * No-argument constructor for JAXB, which needs one to build instances. It calls no setter, so
     * name is null until one is set, and the non-empty name check is skipped.
     */
    @SuppressWarnings("unused")
    protected Attribute() {
    }

    public Attribute(String name) {
        this(name, null, null);
    }

    public Attribute(String name, String label) {
        this(name, label, null);
    }

    public Attribute(String name, Class clazz) {
        this(name, null, clazz);
    }

    public Attribute(String name, String label, Class clazz) {
        this(name, label, clazz, null);
    }

    public Attribute(String name, String label, Class clazz, Access access) {
        this(name, label, clazz, access, null, null);
    }

    /**
     * A null class is turned into String's name here. The shorter constructors above all reach
     * this one with null for each argument they omit.
     */
    public Attribute(String name, String label, Class clazz, Access access, String format, String converterName) {
        this(name, label, clazz == null ? String.class.getName() : clazz.getName(), access, format, converterName);
    }

    /**
     * Order matters for the checks: setName throws ParameterNullException on a null or empty name,
     * and setLabel throws on an empty label. setAccess runs while guitype is still null, so its
     * information check cannot fire during construction. Because every field starts as null, each
     * non-null argument passes true to updateModified.
     */
    public Attribute(String name, String label, String className, Access access, String format, String converterName) {
        setName(name);
        setLabel(label);
        setType(className);
        setAccess(access);
        setFormat(format);
        setConv(converterName);
    }

    @XmlAttribute(required = true)
    public String getName() {
        return name;
    }

    public final void setName(String name) {
        if (StringHelper.isNullOrEmpty(name)) {
            throw new ParameterNullException("name");
        }
        // Null-safe change test. For example, null to "id" gives true, and "id" to "id" gives
        // false.
        updateModified(this.name == null ? name != null : !this.name.equals(name));
        this.name = name;
    }

    private String name;

    @XmlAttribute
    public String getLabel() {
        return label == null ? null : label;
    }

    public final void setLabel(String label) {
        // An empty label is rejected, but null is allowed and means no label. getShortform then
        // falls back to it and may return null.
        if (label != null && label.length() < 1) {
            throw new IllegalArgumentException("label must be a valid name or null");
        }
        updateModified(this.label == null ? label != null : !this.label.equals(label));
        this.label = label;
    }

    public Attribute label(String label) {
        setLabel(label);
        return this;
    }

    private String label;

    @XmlAttribute
    public String getType() {
        // An unset type reads as java.lang.String, so getTypeClass, getGuitype and toString treat
        // an untyped attribute as a String one.
        return type == null ? String.class.getName() : type;
    }

    public final void setType(String type) {
        if (type != null && type.length() < 1) {
            throw new IllegalArgumentException("type must be a valid name or null");
        }
        updateModified(this.type == null ? type != null : !this.type.equals(type));
        this.type = type;
    }

    public Attribute type(String type) {
        setType(type);
        return this;
    }

    public Attribute type(Class type) {
        // A null class is stored as String's name here, while type(String) stores null. Both read
        // back as java.lang.String through getType.
        setType(type == null ? String.class.getName() : type.getName());
        return this;
    }

    @XmlTransient
    public Class getTypeClass() {
        // Resolves the class again on each call. A name Class.forName cannot load yields null
        // rather than an exception, which is why getGuitype and getValueHAlignment test for null
        // first.
        try {
            return Class.forName(getType());
        } catch (ClassNotFoundException ex) {
            return null;
        }
    }

    private String type;

    public String getDefaultValue() {
        return defaultValue;
    }

    @XmlAttribute
    public void setDefaultValue(String defaultValue) {
        updateModified(this.defaultValue == null ? defaultValue != null : !this.defaultValue.equals(defaultValue));
        this.defaultValue = defaultValue;
    }

    private String defaultValue = null;

    public Access getAccess() {
        // With no access set, the attribute reads as read-only.
        return access == null ? Access.RO : access;
    }

    @XmlAttribute
    public final void setAccess(Access access) {
        // This checks the stored guitype, so set access before switching to information. For
        // example, with guitype information, setAccess(RW) throws, and so does setAccess(null),
        // even though getAccess would report RO for null.
        if (guitype == GuiType.information) {
            if (access != Access.RO) {
                throw new IllegalArgumentException("information type attributes cannot be writable");
            }
        }
        updateModified(this.access != access);
        this.access = access;
    }

    public Attribute access(Access access) {
        setAccess(access);
        return this;
    }

    public boolean isWritable() {
        // Write-only counts as writable, so a WO attribute is writable but not readable.
        return getAccess() == Access.RW || getAccess() == Access.WO;
    }

    public boolean isReadable() {
        return getAccess() != Access.WO;
    }

    public boolean isDropable() {
        // RO is the only access for which this is false, since RW and WO pass through isWritable.
        return getAccess() == Access.DO || isWritable();
    }

    private Access access;

    @XmlAttribute
    public GuiType getGuitype() {
        // The type is derived only when no guitype is stored and the type name resolves. The
        // branches run in order, and Boolean matches only the exact class. For example,
        // java.lang.Integer gives text, java.util.ArrayList gives list, and java.util.Date gives
        // datetime.
        if (guitype == null && getTypeClass() != null) {
            Class clazz = getTypeClass();
            if (clazz == String.class || Number.class.isAssignableFrom(clazz)
                    || Measure.class.isAssignableFrom(clazz)
                    || Quantity.class.isAssignableFrom(clazz)) {
                return GuiType.text;
            } else if (clazz == Boolean.class) {
                return GuiType.check;
            } else if (ObjectInstance.class.isAssignableFrom(clazz)
                    || POID.class.isAssignableFrom(clazz)) {
                return GuiType.choice;
            } else if (Date.class.isAssignableFrom(clazz)) {
                return GuiType.datetime;
            } else if (Collection.class.isAssignableFrom(clazz)) {
                return GuiType.list;
            }
        }

        // A stored guitype always wins. Otherwise the fallback gives text for the String name and
        // check for anything else. This covers types that match no branch above, such as
        // java.lang.Object, and names Class.forName cannot load.
        return guitype == null ? (getType().equals(String.class.getName()) ? GuiType.text : GuiType.check): guitype;
    }

    public void setGuitype(GuiType guitype) {
        if (guitype == GuiType.information) {
            // Uses getAccess, so an attribute with no access set passes as RO. For example, new
            // Attribute("x").guitype(GuiType.information) succeeds, but with access RW it throws.
            if (getAccess() != Access.RO) {
                throw new IllegalArgumentException("information type attributes cannot be writable");
            }
        }
        updateModified(this.guitype != guitype);
        this.guitype = guitype;
    }

    public Attribute guitype(GuiType guitype) {
        setGuitype(guitype);
        return this;
    }

    private GuiType guitype;

    @XmlAttribute
    public String getFormat() {
        return format;
    }

    public final void setFormat(String format) {
        updateModified(this.format == null ? format != null : !this.format.equals(format));
        this.format = format;
    }

    public Attribute format(String format) {
        setFormat(format);
        return this;
    }

    private String format;

    @XmlAttribute
    public String getConv() {
        return conv;
    }

    public final void setConv(String conv) {
        updateModified(this.conv == null ? conv != null : !this.conv.equals(conv));
        this.conv = conv;
    }

    public Attribute conv(String conv) {
        setConv(conv);
        return this;
    }

    private String conv;

    /**
     * Get the converter class
     *
     * @return the converter class
     */
    @XmlAttribute
    public String getConverterClass() {
        // Reads the raw guitype field, not getGuitype. The String default applies only when choice
        // was set explicitly, not when choice is derived from an ObjectInstance or POID type.
        return (converterClassName == null && guitype == GuiType.choice) ? String.class.getName() : converterClassName;
    }

    public void setConverterClass(String converterClassName) {
        updateModified(this.converterClassName == null ? converterClassName != null
                        : !this.converterClassName.equals(converterClassName));
        this.converterClassName = converterClassName;
    }

    private String converterClassName;

    @XmlAttribute
    public Integer getFieldSize() {
        return fieldSize;
    }

    public final void setFieldSize(Integer fieldSize) {
        updateModified(this.fieldSize == null ? fieldSize != null : !this.fieldSize.equals(fieldSize));
        this.fieldSize = fieldSize;
    }

    public Attribute fieldSize(Integer fieldSize) {
        setFieldSize(fieldSize);
        return this;
    }

    private Integer fieldSize;

    @XmlAttribute
    public String getHelpID() {
        return helpID;
    }

    public void setHelpID(String helpID) {
        updateModified(this.helpID == null ? helpID != null : !this.helpID.equals(helpID));
        this.helpID = helpID;
    }

    private String helpID;

    @XmlAttribute
    public String getShortform() {
        // Falls back to the label, so it is null only when both short form and label are unset.
        return shortform == null ? getLabel() : shortform;
    }

    public void setShortform(String shortform) {
        updateModified(this.shortform == null ? shortform != null : !this.shortform.equals(shortform));
        this.shortform = shortform;
    }

    private String shortform;

    @XmlAttribute
    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        updateModified(this.tooltip == null ? tooltip != null : !this.tooltip.equals(tooltip));
        this.tooltip = tooltip;
    }

    public Attribute tooltip(String tooltip) {
        setTooltip(tooltip);
        return this;
    }

    private String tooltip;

    @XmlAttribute
    public String getCheckBoxText() {
        // An unset text reads as an empty string, never null.
        return checkBoxText == null ? "" : checkBoxText;
    }

    public void setCheckBoxText(String checkBoxText) {
        updateModified(this.checkBoxText == null ? checkBoxText != null : !this.checkBoxText.equals(checkBoxText));
        this.checkBoxText = checkBoxText;
    }
    private String checkBoxText;

    @XmlAttribute
    public HAlignment getLabelHAlignment() {
        // Labels default to left alignment.
        return labelHAlignment == null ? HAlignment.left : labelHAlignment;
    }

    public void setLabelHAlignment(HAlignment labelHAlignment) {
        updateModified(this.labelHAlignment != labelHAlignment);
        this.labelHAlignment = labelHAlignment;
    }

    public Attribute labelHAlignment(HAlignment labelAlignment) {
        setLabelHAlignment(labelAlignment);
        return this;
    }

    private HAlignment labelHAlignment;

    @XmlAttribute
    public HAlignment getValueHAlignment() {
        // With no explicit value, Number subclasses such as Integer align right. Everything else
        // aligns left, including types whose class cannot be loaded.
        return valueHAlignment == null
                ? getTypeClass() != null && Number.class.isAssignableFrom(getTypeClass()) ? HAlignment.right : HAlignment.left : valueHAlignment;

    }

    public void setValueHAlignment(HAlignment valueHAlignment) {
        updateModified(this.valueHAlignment != valueHAlignment);
        this.valueHAlignment = valueHAlignment;
    }

    public Attribute valueHAlignment(HAlignment valueHAlignment) {
        setValueHAlignment(valueHAlignment);
        return this;
    }

    private HAlignment valueHAlignment;

    @XmlAttribute
    public SelectionType getSelection() {
        return selection == null ? SelectionType.single : selection;
    }

    public void setSelection(SelectionType selection) {
        updateModified(this.selection != selection);
        this.selection = selection;
    }

    private SelectionType selection;

    @XmlAttribute
    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        // Primitive flag, so a plain comparison detects the change. Sorting is off by default.
        updateModified(this.sortable != sortable);
        this.sortable = sortable;
    }

    public Attribute sortable(boolean sortable) {
        setSortable(sortable);
        return this;
    }

    private boolean sortable = false;

    @XmlAttribute
    public boolean isExtensible() {
        return extensible;
    }

    public void setExtensible(boolean extensible) {
        updateModified(this.extensible != extensible);
        this.extensible = extensible;
    }

    public Attribute extensible(boolean extensible) {
        setExtensible(extensible);
        return this;
    }

    private boolean extensible;

    @XmlAttribute
    public String getItemClass() {
        // Like getConverterClass, this defaults to String's name only when choice was stored
        // explicitly.
        return (itemClass == null && guitype == GuiType.choice) ? String.class.getName() : itemClass;
    }

    public void setItemClass(String itemClass) {
        updateModified(this.itemClass == null ? itemClass != null : !this.itemClass.equals(itemClass));
        this.itemClass = itemClass;
    }

    public Attribute itemClass(String itemClass) {
        setItemClass(itemClass);
        return this;
    }

    private String itemClass;

    @XmlAttribute
    public Set<String> getItemClasses() {
        return itemClasses;
    }

    public void setItemClasses(Set<String> itemClasses) {
        // Set.equals compares contents, so storing a different set with the same elements is not
        // reported as a change.
        updateModified(this.itemClasses == null ? itemClasses != null : !this.itemClasses.equals(itemClasses));
        this.itemClasses = itemClasses;
    }

    private Set<String> itemClasses;

    @XmlAttribute
    public Set<String> getItemSubClasses() {
        return itemSubClasses;
    }

    public void setItemSubClasses(Set<String> itemSubClasses) {
        updateModified(this.itemSubClasses == null ? itemSubClasses != null : !this.itemSubClasses.equals(itemSubClasses));
        this.itemSubClasses = itemSubClasses;
    }

    private Set<String> itemSubClasses;

    @XmlAttribute
    public Set<String> getDistributionTypes() {
        return distributionTypes;
    }

    public void setDistributionTypes(Set<String> distributionTypes) {
        updateModified(this.distributionTypes == null ? distributionTypes != null
                        : !this.distributionTypes.equals(distributionTypes));
        this.distributionTypes = distributionTypes;
    }

    private Set<String> distributionTypes;

    @XmlAttribute
    public String[] getShowColumns() {
        return showColumns;
    }

    public void setShowColumns(String[] showColumns) {
        // Arrays.equals compares contents, so an array with the same column names in the same
        // order does not count as a change.
        updateModified(!Arrays.equals(this.showColumns, showColumns));
        this.showColumns = showColumns;
    }

    public void setShowColumns(String firstColumn, String ... showColumns) {
        // The first column is a separate parameter so the combined array has at least one element.
        // For example, ("a", "b", "c") becomes ["a", "b", "c"].
        final String[] showColumnsCombined = ArrayUtils.addAll(new String[]{firstColumn}, showColumns);
        updateModified(!Arrays.equals(this.showColumns, showColumnsCombined));
        this.showColumns = showColumnsCombined;
    }
    
    public Attribute showColumns(String firstColumn, String ... showColumns) {
        setShowColumns(firstColumn, showColumns);
        return this;
    }
    
    public Attribute showColumns(List<String> columnNames) {
        // Converts the list to an array and passes it to the array setter. A null list throws
        // NullPointerException at size().
        setShowColumns(columnNames.toArray(new String[columnNames.size()]));
        return this;
    }

    private String[] showColumns;

    public Map<String, Set<String>> getColumnSubClasses() {
        return columnSubClasses;
    }

    /**
     * Sets, per table column name, the sub classes of the objects expected in that column.
     * 
     * @param columnSubClasses map from column name to sub class names
     */
    @XmlJavaTypeAdapter(MapXmlAdapter.class)
    public void setColumnSubClasses(Map<String, Set<String>> columnSubClasses) {
        // Map equality compares keys and their sets, so an equal map passed in a new instance is
        // not reported as a change.
        updateModified(this.columnSubClasses == null ? columnSubClasses != null :
            !this.columnSubClasses.equals(columnSubClasses));
        this.columnSubClasses = columnSubClasses;
    }

    private Map<String, Set<String>> columnSubClasses = null;

    /**
     * The adapter shapes how this spec is written to and read from XML.
     */
    @XmlJavaTypeAdapter(ObjGUIReferenceXmlAdapter.class)
    public ObjGUI getItemGuiSpec() {
        return itemGuiSpec;
    }

    public void setItemGuiSpec(ObjGUI itemGuiSpec) {
        updateModified(this.itemGuiSpec == null ? itemGuiSpec != null : !this.itemGuiSpec.equals(itemGuiSpec));
        this.itemGuiSpec = itemGuiSpec;
    }

    public Attribute itemGuiSpec(ObjGUI itemGuiSpec) {
        setItemGuiSpec(itemGuiSpec);
        return this;
    }

    /**
     * Object GUI specs per item class, as a map instead of the single
     * object GUI specification provided by {@link #getItemGuiSpec()}.
     */
    @XmlJavaTypeAdapter(ObjGUIReferencesXmlAdapter.class)
    public Map<Class<?>, ObjGUI> getItemGuiSpecs() {
        return itemGuiSpecsMap;
    }

    public void setItemGuiSpecs(Map<Class<?>, ObjGUI> itemGuiSpecs) {
        // The change is computed before the identity check, so passing the stored map itself
        // reports no change.
        updateModified(this.itemGuiSpecsMap == null ? itemGuiSpecs != null :
                !this.itemGuiSpecsMap.equals(itemGuiSpecs));
        // Passing the stored map must return here, because the clear below would otherwise empty
        // it before putAll copies from it. This also covers null when no map exists yet, so the
        // field stays null.
        if (itemGuiSpecs == this.itemGuiSpecsMap) {
            return;
        }
        // Entries are copied into a ClassMap owned by this attribute, reused and cleared on later
        // calls. Passing null to an existing map leaves it empty rather than null.
        if (this.itemGuiSpecsMap == null) {
            this.itemGuiSpecsMap = new ClassMap<ObjGUI>();
        } else {
            this.itemGuiSpecsMap.clear();
        }
        if (itemGuiSpecs != null) {
            this.itemGuiSpecsMap.putAll(itemGuiSpecs);
        }
    }

    public Attribute itemGuiSpecs(Map<Class<?>, ObjGUI> itemGuiSpecs) {
        setItemGuiSpecs(itemGuiSpecs);
        return this;
    }

    private ClassMap<ObjGUI> itemGuiSpecsMap;

    private ObjGUI itemGuiSpec;

    @XmlElement(name = "option")
    public List<Option> getOptions() {
        // Creates the list lazily so the getter never returns null. Adding to the returned list
        // directly does not pass through addOption, so it does not call setModified.
        if (options == null) {
            options = new ArrayList<Option>();
        }
        return options;
    }

    /**
     * Appends the option and marks this attribute as modified.
     *
     * @param option the option to add
     * @return the added option
     */
    public Option addOption(Option option) {

        // Null options are rejected. Unlike the setters, each successful add marks the attribute
        // modified without any comparison.
        if (option == null) {
            throw new ParameterNullException("option");
        }
        if (options == null) {
            options = new ArrayList<Option>();
        }
        options.add(option);
        setModified(true);
        return option;
    }

    public void setOptions(List<Option> options) {
        // Compares references only. Passing the same list after changing its contents reports no
        // change, while a different list with equal contents reports one.
        updateModified(this.options != options);
        this.options = options;
    }

    public Attribute options(List<Option> options) {
        setOptions(options);
        return this;
    }

    public Attribute option(Option option) {
        addOption(option);
        return this;
    }

    @XmlAttribute
    public FileOperation getFileOperation() {
        return fileOperation;
    }

    public void setFileOperation(FileOperation fileOperation) {
        updateModified(this.fileOperation != fileOperation);
        this.fileOperation = fileOperation;
    }

    /**
     * Holds the options that getOptions and addOption fill. It stays null until one of them or
     * setOptions runs.
     */
    private List<Option> options;
    private FileOperation fileOperation;

    @XmlAttribute
    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        // Rows must be at least 1. The field starts at 5, so a value is always positive.
        if (rows < 1) {
            throw new IllegalArgumentException("setting 'rows' property to a non-positive value is not allowed");
        }
        updateModified(this.rows != rows);
        this.rows = rows;
    }

    public Attribute rows(int rows) {
        setRows(rows);
        return this;
    }

    private int rows = 5;

    @XmlAttribute
    public String getWrapper() {
        return wrapper;
    }

    public void setWrapperByClass(Class wrapperClass) {
        // Stores only the class name. A null class throws NullPointerException at getName.
        setWrapper(wrapperClass.getName());
    }

    public void setWrapper(String wrapper) {
        updateModified(this.wrapper == null ? wrapper != null : !this.wrapper.equals(wrapper));
        this.wrapper = wrapper;
    }

    private String wrapper;

    @XmlAttribute
    public EnumSet<FeatureType> getFeature() {
        return feature;
    }

    public void setFeature(EnumSet<FeatureType> feature) {
        // EnumSet equality compares members, so {editButton} replaced by another {editButton}
        // reports no change.
        updateModified(this.feature == null ? feature != null : !this.feature.equals(feature));
        this.feature = feature;
    }

    private EnumSet<FeatureType> feature;

    @XmlAttribute
    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        updateModified(this.primary != primary);
        this.primary = primary;
    }

    private boolean primary = false;

    @Override
    public String toString() {
        // Builds the text from the defaulting getters, so unset fields show their defaults. For
        // example, new Attribute("x") prints "x (null) type java.lang.String GUI text access RO
        // secondary  visible" and then the column and row values. The two spaces come from the
        // empty string used when visible.
        return getName()
                + " (" + getLabel() + ")"
                + " type " + getType()
                + " GUI " + getGuitype()
                + " access " + getAccess()
                + " " + (isPrimary() ? "primary" : "secondary")
                + " " + (isVisible() ? "" : "not") + " visible"
                + " column " + getColumn() + " sameRow " + getSameRow();
    }

    @XmlAttribute
    public boolean isMinimizable() {
        return minimizable;
    }

    /**
     * Not minimizable by default, since the field is an unset boolean.
     */
    public void setMinimizable(boolean minimizable) {
        updateModified(this.minimizable != minimizable);
        this.minimizable = minimizable;
    }
    private boolean minimizable;

    @Override
    public Attribute addTo(Group group) {
        // Narrows the return type so a chain can go on with Attribute's fluent methods after being
        // added to a group. The cast holds only if the inherited addTo returns an Attribute.
        return (Attribute) super.addTo(group);
    }
}
