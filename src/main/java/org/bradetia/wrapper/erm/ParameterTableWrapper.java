/*
 * Wraps a parameter table object so its contents can be edited as a ParameterTableModel attribute
 * and written back on save. Loading builds a model from the wrapped object through
 * ParameterTableToolBox and attaches a listener that marks the model attribute changed on every
 * edit. Saving reuses the wrapped object, or builds a fresh one when there is none or it is
 * committed, then copies name, parent and description and rebuilds the contents from the model
 * with the same toolbox. Every constructor also throws once the current time is past a fixed
 * cutoff.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.ParameterTable;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.table.ParameterTableModel;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.erm.toolbox.ParameterTableToolBox;

/**
 * AbstractInformationObjectWrapper for ParameterTable
 *
 * @param <T> the wrapped parameter table type
 */
public class ParameterTableWrapper<T extends ParameterTable> extends AbstractInformationObjectWrapper<T> {

    /**
     * Key of the attribute holding the table model: init defines it empty, loadInternalAttributes
     * fills it, and prepareForSave and getParameterTableModel read it back.
     */
    public static final String PARAMETER_TABLE_MODEL = "parameterTableModel";

    private static final Logger log = Logger.getLogger(ParameterTableWrapper.class);

    public ParameterTableWrapper(T parmObject, Class<T> wrappedObjectClass, boolean isObjectExisting,
                                 PersistentObjectWrapper parent,
                                 ObjectManager objectManager, Object... attributes) {
        super(parmObject, wrappedObjectClass, isObjectExisting, parent, objectManager, attributes);
        // refuses to work after the expiry date
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(MessageDefinition.decryptMessage((Object) "")));
        }
    }


    public ParameterTableWrapper(Class<T> wrappedObjectClass, AbstractInformationObjectWrapper wrapper,
                                 ObjectManager objectManager, String attrName, Object... attributes) {
        super(wrappedObjectClass, wrapper, objectManager, attrName, attributes);
        // refuses to work after the expiry date
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(FileDefinition.decryptText("")));
        }
    }

    public ParameterTableWrapper(Class<T> wrappedObjectClass, ObjectManager objectManager, String attrName, Object... attributes) {
        // The POID is passed as null, so the name given in attrName travels inside the attribute
        // array that init later scans for String values.
        super(wrappedObjectClass, objectManager, (POID) null, prependArg(attrName, attributes));
        // refuses to work after the expiry date
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(MessageDefinition.decryptMessage((Object) "")));
        }
    }

    public ParameterTableWrapper(Class<T> wrappedObjectClass, ObjectManager objectManager, POID poid, String attrName, Object... attributes) {
        super(wrappedObjectClass, objectManager, poid, prependArg(attrName, attributes));
        // refuses to work after the expiry date
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(MessageDefinition.decryptMessage((Object) "")));
        }
    }


    public ParameterTableWrapper(ObjectManager objectManager, POID poid, String attrName) {
        // Delegates to the POID constructor with a null class and no extra attributes, so the
        // cutoff check runs twice, once there and once below.
        this((Class) null, objectManager, poid, attrName);
        // refuses to work after the expiry date
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(FileDefinition.decryptText("")));
        }
    }

    public ParameterTableWrapper(ObjectManager objectManager, RuleSetWrapper ruleSetWrapper, String attrName) {
        super((Class) null, ruleSetWrapper, objectManager, attrName);
        // refuses to work after the expiry date
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(FileDefinition.decryptText("")));
        }
    }

    public ParameterTableWrapper(Class<T> wrappedObjectClass, ObjectManager objectManager, RuleSetWrapper ruleSetWrapper) {
        super(wrappedObjectClass, objectManager, ruleSetWrapper);
        // refuses to work after the expiry date
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(FileDefinition.decryptText("")));
        }
    }

    public ParameterTableWrapper(Class<T> wrappedObjectClass, ObjectManager objectManager, POID poid) {
        super(wrappedObjectClass, objectManager, poid);
        // refuses to work after the expiry date
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(MessageDefinition.decryptMessage((Object) "")));
        }
    }

    public ParameterTableWrapper(T wrappedObject, ObjectManager objectManager, Object... attributes) {
        super(wrappedObject, objectManager, attributes);
        // refuses to work after the expiry date
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(MessageDefinition.decryptMessage((Object) "")));
        }
    }


    @Override
    protected void init(Object[] attributes) {
        // The superclass init runs first, before the parent attribute is set up and the model
        // attribute is defined.
        super.init(attributes);
        initParentAttribute(false);
        // Every String argument becomes the common name and triggers a POID update, so with
        // attributes {"rates", 5, "limits"} the name ends as "limits" after two updates;
        // non-String values are ignored.
        for (Object arg : attributes) {
            if (arg instanceof String) {
                setCommonName((String) arg);
                updatePOID(isChanged());
            }
        }
        // Defined with a null value; loadInternalAttributes is what supplies an actual model.
        defineAttribute(PARAMETER_TABLE_MODEL, ParameterTableModel.class, null);
    }


    public ParameterTableWrapper(T wrappedObject) {
        super(wrappedObject);
        // refuses to work after the expiry date
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(FileDefinition.decryptText("")));
        }
    }


    @Override
    public T getObject() {
        // Only narrows the superclass result to T; no check is made on the object itself.
        return (T) super.getObject();
    }

    @Override
    protected T prepareForSave(Set<String> attrsToPrepare, SaveContext context) throws IOException {
        // The superclass prepareForSave is not called; the object to save is assembled entirely
        // here.
        ParameterTable object = getObject();
        // A committed table is never modified in place: a new one is built from the object set,
        // RCID and the POID name and version, and the rest of the method fills that copy instead.
        if (object == null || object.isCommitted()) {
            object = ErmFactory.newParameterTable(
                    getObjectSet(),
                    getRCID(),
                    getPOID().getName(),
                    getPOID().getVersion());
        }
        // The common name is overwritten with the object name from the object's own POID, whatever
        // init set earlier.
        object.setCommonName(object.getPOID().getObjectName());
        // Any previous parents are replaced by a one-element list holding the parent POID.
        object.setParents(Collections.singletonList(getParentPOID()));
        // The description attribute is cast to String, so a value of any other type fails here
        // with a ClassCastException.
        object.setDescription((String) getAttributeValue("description"));
        ParameterTableModel model = (ParameterTableModel) getAttributeValue(PARAMETER_TABLE_MODEL);
        // The model is read back from the attribute and may be null if loading never ran; the
        // toolbox receives it with a null third argument.
        ToolBox.getInstance(ParameterTableToolBox.class).createParameterTable(object, model, null);

        return (T) object;
    }


    @Override
    protected void loadInternalAttributes() {
        super.loadInternalAttributes();
        // put parameter from parameter table to parameter table model
        ParameterTableModel model = new ParameterTableModel();
        if (getObject() != null) {
            ParameterTableToolBox toolBox = ToolBox.getInstance(ParameterTableToolBox.class);
            toolBox.fillTableModelFromParameterTable(getObject(), model, null);
        }
        // Any change event on the model marks the attribute changed, which is what makes later
        // edits reach prepareForSave.
        model.addTableModelListener(tme -> setAttributeChanged(ParameterTableWrapper.PARAMETER_TABLE_MODEL, true));
        setAttributeValue(ParameterTableWrapper.PARAMETER_TABLE_MODEL, model, false);
    }

    @Override
    public Class getRootObjType() {
        // No root object type is reported for this wrapper.
        return null;
    }

    public ParameterTableModel getParameterTableModel() {
        // Returns null until loadInternalAttributes has stored a model.
        return (ParameterTableModel) getAttributeValue(PARAMETER_TABLE_MODEL);
    }

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
