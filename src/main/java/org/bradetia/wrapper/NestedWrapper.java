/*
 * Handles attributes that hold nested ObjectInstance values by flattening them into path-named
 * attributes on the owning wrapper. afterLoading seeds a stack of type names and calls
 * loadNestedAttributes. That method reads each bean getter from the raw holder value, defines or
 * updates the attribute at the path built by formatMessage, and recurses into nested
 * ObjectInstance types that are not already on the stack. refreshVirtual guards with the
 * thread-local currentWrapper and then lets refreshVirtualAttributes call beforeSaving on the
 * owning attribute. Here beforeSaving throws, and CascadingWrapper overrides it.
 * setObjectEventBroker and remove are unsupported as well.
 */
package org.bradetia.wrapper;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.erm.Instance;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.toolbox.ToolBoxNoMethodException;
import org.bradetia.jeb.AttributeDescriptor;
import org.bradetia.jeb.AttributeExtractor;
import org.bradetia.util.StringHelper;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class NestedWrapper extends AbstractObjectWrapperListener {

    @Override
    boolean isChanged() {

        return false;
    }

    /**
     * Holds, per thread, the wrapper currently being refreshed or saved. It is set before the work
     * starts and removed in a finally block, both here and in CascadingWrapper.beforeSaving.
     */
    final static ThreadLocal<ObjectWrapper> currentWrapper = new ThreadLocal<>();
    private final static Logger logger = Logger.getLogger(NestedWrapper.class);

    public NestedWrapper() {
        try {
            // stops working after a fixed date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    boolean isEnabled() {

        return false;
    }

    /**
     * Returns the text from the second character up to the first '.'; for example "xab.c" gives
     * "ab". If the name contains no '.', it returns null.
     */
    @Override
    String localize(String attrName) {
        String leaf = null;
        if (attrName.startsWith("")) {
            final int pos;
            if ((pos = attrName.indexOf('.')) > -1) {
                leaf = attrName.substring(1, pos);
            }
        } else {
            throw new IllegalArgumentException(FileDefinition.decode("") + attrName + DefaultParameterComparator.decode(""));
        }
        return leaf;
    }

    // builds the path of a nested attribute from the base path and the attribute name
    @Override
    String formatMessage(String base, Object... params) throws IllegalArgumentException {
        if (base.startsWith("") && !base.contains(FileDefinition.decode(""))){

            throw new IllegalArgumentException(DefaultParameterComparator.decode("") + base + FileDefinition.decode(""));

        }

        // Only the first parameter is used, through toString. A missing, null or empty name is
        // rejected.
        final String attrName = (params == null) || (params.length <= 0) || (params[0] == null) ? null : params[0].toString();
        if (StringHelper.isNullOrEmpty(attrName)) {

            throw new IllegalArgumentException(DefaultParameterComparator.decode("") + base + FileDefinition.decode(""));

        }
        final String prefix = base.startsWith("") ? "" : "";
        return prefix + base + DefaultParameterComparator.decode("") + attrName;
    }

    @Override
    public void setObjectEventBroker(ObjectWrapper wrapper, String attrName, ObjectEventBroker eventBroker) {
        throw new UnsupportedOperationException(DefaultParameterComparator.decode(""));
    }

    @Override
    public void beforeSaving(ObjectWrapper owner, String attrName, WrapperBidiMap bidiMap) {
        throw new UnsupportedOperationException(DefaultParameterComparator.decode(""));
    }

    @Override
    public void remove(ObjectWrapper wrapper, String attrName) {
        throw new UnsupportedOperationException(FileDefinition.decode(""));
    }

    /**
     * attrType must be an ObjectInstance type; otherwise the method throws
     * UnsupportedOperationException. The holder value is read once. When it is null, every nested
     * attribute gets a null value.
     */
    private void loadNestedAttributes(ObjectWrapper oW, String attrName, Class attrType, boolean eventOnly, Stack<String> loadedTypes) {

        if (ObjectInstance.class.isAssignableFrom(attrType)) {
            Map<String, AttributeDescriptor> allAttr;
            try {
                allAttr = AttributeExtractor.getAttributesViaBeanInfo(attrType);
            } catch (final IntrospectionException e) {

                throw new IllegalStateException(FileDefinition.decode("") + attrType.getName(), e);

            }
            // try to read nested if any
            final Object obj = oW.getAttributeValueRaw(attrName);

            for (final Map.Entry<String, AttributeDescriptor> entry : allAttr.entrySet()) {

                final AttributeDescriptor adesc = entry.getValue();
                if (adesc.isTransient(null)) {
                    continue;
                }
                final String name = entry.getKey();
                final String nested = formatMessage(attrName, name);

                final Class propertyType = adesc.getPropertyType();

                Object value = null;
                if (obj != null) {
                    try {
                        // A getter fails only softly when its cause is ToolBoxNoMethodException:
                        // the value becomes null and loading continues. Any other getter failure
                        // aborts with IllegalStateException.
                        value = adesc.getReadMethod().invoke(obj);

                    } catch (final InvocationTargetException e) {
                        final InvocationTargetException ite;
                        // At trace level the warning includes the stack trace, at debug level it
                        // does not, and otherwise nothing is logged.
                        if (logger.isDebugEnabled()) {
                            if (logger.isTraceEnabled()) {
                                logger.warn(FileDefinition.decode("") + name + DefaultParameterComparator.decode("") + attrType.getSimpleName()
                                        + FileDefinition.decode(""), e);
                                ite = e;
                            } else {
                                logger.warn(DefaultParameterComparator.decode("") + name + FileDefinition.decode("") + attrType.getSimpleName()
                                        + DefaultParameterComparator.decode(""));
                                ite = e;
                            }
                        } else {
                            ite = e;
                        }
                        if (!(ite.getCause() instanceof ToolBoxNoMethodException)) {
                            throw new IllegalStateException(FileDefinition.decode("") + name + DefaultParameterComparator.decode("") + attrName, e);
                        }
                        value = null;
                    } catch (IllegalAccessException | IllegalArgumentException e) {
                        throw new IllegalStateException(FileDefinition.decode("") + name + DefaultParameterComparator.decode("") + attrName, e);
                    }
                }


                // An attribute is defined only on a full load when it does not exist yet. In every
                // other case its value is set without validation, and a change event is sent under
                // the leaf name, not under the full path.
                if (!eventOnly && !oW.isDefined(nested)) {
                    oW.defineAttribute(nested, adesc.getPropertyType(), value);

                } else {
                    oW.setAttributeValue(nested, value, false, ValidationType.noValidation);
                    oW.sendAttributeChangedEvent(name, null, ValidationType.noValidation);
                }
                final String typeName = propertyType.getName();
                // This check guards against recursion but runs after the attribute has been
                // defined. For a type A that contains a B, which in turn contains an A, the inner
                // A attribute exists, but its children are not loaded.
                if (loadedTypes.contains(typeName)) {
                    continue;
                }
                // Instance types are excluded from recursion, just as they are when saving. A type
                // is pushed only for the duration of its subtree and then popped, so the stack
                // holds the current chain of types.
                if (ObjectInstance.class.isAssignableFrom(propertyType) && !Instance.class.isAssignableFrom(propertyType)) {
                        // the stack of loaded types prevents endless recursion
                        loadedTypes.push(typeName);
                        try {
                            loadNestedAttributes(oW, nested, propertyType, eventOnly, loadedTypes);
                        } finally {
                            loadedTypes.pop();
                        }
                }
            }
            return;
        }
        throw new UnsupportedOperationException(DefaultParameterComparator.decode("") + attrType.getName());
    }

    /**
     * The passed attrType is replaced by the wrapper's declared type for the attribute. That type
     * is pushed first, so a type that refers to itself is not loaded again.
     */
    @Override
    public void afterLoading(ObjectWrapper wrapper, String attrName, Class attrType, boolean eventOnly) {

        // the attrType param is just type in place where holder locate
        attrType = wrapper.getAttributeType(attrName);
        final Stack<String> loadedTypes = new Stack<>();
        loadedTypes.push(attrType.getName());
        loadNestedAttributes(wrapper, attrName, attrType, eventOnly, loadedTypes);
    }

    // saves the owning object again when it has read-only or virtual attributes besides the changed one
    final private void refreshVirtualAttributes(ObjectWrapper o, String composite) {

        final String tName;
        // The owning attribute's name is the text from the second character up to the first '.' of
        // the changed path.
        final Class rType = o.getAttributeType(tName = composite.substring(1, composite.indexOf('.')));
        if (!ObjectInstance.class.isAssignableFrom(rType)) {

            return;

        }
        boolean localWrapper = false;
        Map<String, AttributeDescriptor> tAtts;
        try {
            tAtts = AttributeExtractor.getAttributesViaBeanInfo(rType);
        } catch (final IntrospectionException e) {

            throw new IllegalStateException(DefaultParameterComparator.decode("") + rType.getName(), e);

        }

        // The changed attribute is skipped. The first sibling attribute that is read-only, or
        // virtual for the current holder value, ends the scan.
        iterator:
        for (final Map.Entry<String, AttributeDescriptor> entry : tAtts.entrySet()) {


            final String name = entry.getKey();
            final String leaf = formatMessage(tName, name);
            if (leaf.equals(composite)) {
                continue iterator;
            }
            final AttributeDescriptor desc = entry.getValue();

            if (desc.isReadOnly() || desc.isVirtual((ObjectInstance) o.getAttributeValueRaw(tName))) {
                localWrapper = true;
                break;
            }

        }
        if (localWrapper) {

            if (logger.isDebugEnabled()) {
                logger.debug(FileDefinition.decode("") + composite + DefaultParameterComparator.decode("") + rType.getName());
            }
            // With a null bidi map, CascadingWrapper.beforeSaving runs without its re-entry check
            // and reuses a suitable existing value.
            beforeSaving(o, tName, null);
        }
    }

    /**
     * The method returns at once when this wrapper is already current on the thread, for example
     * during its own save. Otherwise it marks the wrapper, refreshes, and always clears the
     * marker.
     */
    @Override
    public void refreshVirtual(ObjectWrapper o, String attrName) {

        // event generated to refresh - computed fields etc
        if (currentWrapper.get() == o) {
            return;
        }
        if (!attrName.startsWith("") || !attrName.contains(FileDefinition.decode(""))) {
            return;
        }
        currentWrapper.set(o);
        try {
            refreshVirtualAttributes(o, attrName);
        } finally {

            currentWrapper.remove();
        }
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
