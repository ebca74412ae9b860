/*
 * Describes one method or button item of a GUI spec, holding its name, label, target, format,
 * tooltip, help id, alignments and initial state. Each setter calls updateModified with whether
 * the new value differs, and only then stores it. Each fluent method wraps a setter and returns
 * this for chaining. Alignment getters return left when unset, and getTarget returns a fixed
 * default instead of null. Annotated getters expose values as XML attributes, and the protected
 * no-argument constructor serves XML marshalling.
 */
package org.bradetia.wrapper.guispec;

import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;

import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.util.StringHelper;

public class Method extends GroupItem {

    /**
     * Null means unset; getComponentHAlignment then reports left.
     */
    private GroupItem.HAlignment componentAlignment;

    private String target;
    private String buttonName;
    private String format;
    private String name;

    private String label;

    private GroupItem.HAlignment labelAlignment;

    /**
     * Defaults to false until setInitialState or initialState changes it.
     */
    private boolean initialState;
    
    private String tooltip;

    private String helpId;
    private final static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(
        Method.class);

    public final static String H_EXPAND_BUTTON = "";

    @Override
    public Method addTo(Group group) {
        // Narrows the return type for chaining; the cast throws ClassCastException if the
        // superclass returns anything other than a Method.
        return (Method) super.addTo(group);
    }

    /**
     * Set the horizontal alignment for the label (optional). The default value is left.
     *
     * @param alignment The label alignment.
     * @return This object, for method chaining.
     */
    public Method valueHAlignment(HAlignment alignment) {
        // Sets the label alignment, not the component alignment, through setLabelHAlignment.
        setLabelHAlignment(alignment);
        return this;
    }

    public Method format(String format) {
        setFormat(format);
        return this;
    }

    public void setInitialState(boolean enable) {
        // The changed flag is computed before assignment; for example false to true passes true,
        // while repeating the same value passes false.
        updateModified(this.initialState != enable);
        this.initialState = enable;
    }

    public Method(String attributeName, String fieldDisplayName) {
        try {
            // Assigned directly, bypassing setName and setLabel checks, so a null or empty name or
            // label is accepted here.
            this.name = attributeName;
            this.label = fieldDisplayName;
            // License expiry check
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(MessageDefinition.decodeText((Object) ""));
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public GroupItem.HAlignment getLabelHAlignment() {
        // Null maps to left, so callers never receive null.
        return labelAlignment == null ? GroupItem.HAlignment.left : labelAlignment;
    }

    public GroupItem.HAlignment getComponentHAlignment() {
        return componentAlignment == null ? GroupItem.HAlignment.left : componentAlignment;
    }

    public Method buttonName(String buttonName) {
        setButtonName(buttonName);
        return this;
    }

    /**
     * Sets the target that this option points to.
     *
     * @param target The target of this option.
     * @return This object, for method chaining.
     */
    public Method target(String target) {
        setTarget(target);
        return this;
    }

    /**
     * Sets the initial state of this option.
     *
     * @param enable The initial state.
     * @return This object, for method chaining.
     */
    public Method initialState(boolean enable) {
        setInitialState(enable);
        return this;
    }

    public String getTarget() {
        // Unset targets report a fixed default string instead of null.
        return target == null ? ConfigItem.decodeString("") : target;
    }

    @XmlAttribute
    public String getLabel() {
        return label == null ? null : label;
    }

    @XmlAttribute
    public String getTooltip() {
        return tooltip;
    }

    /**
     * Sets the horizontal alignment for the component (optional). The default value is left.
     *
     * @param align The component alignment.
     */
    public void setComponentHAlignment(HAlignment align) {
        // Enum constants compare correctly by reference, so identical alignments report no change.
        updateModified(this.componentAlignment != align);
        this.componentAlignment = align;
    }

    /**
     * The tooltip to be displayed (optional).
     *
     * @param toolTip The tooltip text.
     * @return This object, for method chaining.
     */
    public Method tooltip(String toolTip) {
        setTooltip(toolTip);
        return this;
    }

    /**
     * Sets the horizontal alignment for the component (optional).
     *
     * @param align The component alignment.
     * @return This object, for method chaining.
     */
    public Method componentHAlignment(HAlignment align) {
        setComponentHAlignment(align);
        return this;
    }

    public void setTooltip(String toolTip) {
        // Objects.equals treats two nulls as equal, so clearing an already empty tooltip reports
        // no change.
        updateModified(!Objects.equals(this.tooltip, toolTip));
        this.tooltip = toolTip;
    }

    public void setButtonName(String buttonName) {
        updateModified(!Objects.equals(this.buttonName, buttonName));
        this.buttonName = buttonName;
    }

    @SuppressWarnings("unused")
    public Method(String attributeName) throws Throwable {
        // Delegates with a null label; the expiry check then runs a second time.
        this(attributeName, null);
        // License expiry check
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable(MessageDefinition.decodeText((Object) ""));
        }
    }

    /**
     * Leaves every field null or false, so the getters' defaults apply until the unmarshaller
     * fills them.
     */
    protected Method() throws Throwable {
        // Used for XML marshalling.
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable(ConfigItem.decodeString(""));
        }
    }

    public void setLabelHAlignment(GroupItem.HAlignment align) {
        updateModified(this.labelAlignment != align);
        this.labelAlignment = align;
    }

    @Override
    public String toString() {
        // Joins name, label, target, column and same-row flag; the visibility part is empty when
        // visible and a marker text only when hidden.
        return new StringBuilder().insert(0, getName()).append(ConfigItem.decodeString("")).append(getLabel())
                                  .append(MessageDefinition.decodeText((Object) "")).append(getTarget()).append(ConfigItem.decodeString(""))
                                  .append(getColumn())
                                  .append(MessageDefinition.decodeText((Object) "")).append(getSameRow()).append(ConfigItem.decodeString(""))
                                  .append(isVisible() ? "" : MessageDefinition.decodeText((Object) "")).append(ConfigItem.decodeString("")).toString();
    }

    public String getHelpID() {
        return helpId;
    }

    public void setName(String name) {
        // Rejects null or empty names, which also makes the equals call below free of null
        // failures.
        if (StringHelper.isNullOrEmpty(name)) {
            throw new ParameterNullException("");
        }
        updateModified(!name.equals(this.name));

        this.name = name;
    }

    public String getButtonName() {
        return buttonName;
    }

    @XmlAttribute(required = false)
    public boolean getInitialState() {
        return initialState;
    }

    @XmlAttribute(required = false)
    public String getFormat() {
        return this.format;
    }

    public void setTarget(String target) {
        // Null or empty targets are rejected first; a second check rejects some targets unless
        // they equal one of three accepted values.
        if (target == null || target.length() < 1) {
            throw new IllegalArgumentException(MessageDefinition.decodeText((Object) ""));
        }
        else if (target.startsWith("") && !target.equals(ConfigItem.decodeString(""))
                 && !target.equals(MessageDefinition.decodeText((Object) ""))
                 && !target.equals(ConfigItem.decodeString("")))
        {
            throw new IllegalArgumentException(MessageDefinition.decodeText((Object) ""));
        }
        // Reached only after validation, so a rejected target leaves both target and the modified
        // state unchanged.
        updateModified(!Objects.equals(this.target, target));
        this.target = target;
    }

    public Method helpID(String id) {
        setHelpID(id);
        return this;
    }

    @XmlAttribute(required = true)
    public String getName() {
        return name;
    }

    public final void setFormat(String format) {
        // Final so format() and XML handling always go through this change tracking.
        updateModified(!Objects.equals(this.format, format));
        this.format = format;
    }

    public void setHelpID(String id) {
        updateModified(!Objects.equals(this.helpId, id));
        this.helpId = id;
    }

    public void setLabel(String label) {
        // Null is allowed and clears the label, but an empty string is rejected.
        if (label != null && label.length() < 1) {
            throw new IllegalArgumentException(MessageDefinition.decodeText((Object) ""));
        }
        updateModified(!Objects.equals(this.label, label));
        this.label = label;
    }

    /**
     * Rethrows any throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // Same undeclared rethrow as in other classes, letting constructors throw checked
        // Throwables as unchecked.
        throw (T) thrown;
    }
}
