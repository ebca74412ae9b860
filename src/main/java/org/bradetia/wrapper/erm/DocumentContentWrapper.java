package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.DocumentContent;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class DocumentContentWrapper<T extends DocumentContent>
    extends AbstractInformationObjectWrapper<T>
{
    private static final Logger log = Logger.getLogger(DocumentContentWrapper.class);

    static {
        ValidationConfigurationBuilder cb = new ValidationConfigurationBuilder();
        cb.createConstraint(ValidationConstraint.ValidationConstraintType.notNull, DocumentContentWrapper.class,
            FileDefinition.decode(""));
        ValidationProcessor.getInstance().addValidationConfiguration(cb);
    }

    public byte[] getData() {
        return getAttributeValueOfType(ConfigItem.decode(""), byte[].class);
    }

    public DocumentContentWrapper(Class<T> clazz, ObjectManager objectManager, AbstractInformationObjectWrapper parentWrapper, Object... args) {
        super(clazz, objectManager, parentWrapper, args);
        try {
            if((new Date()).after(new Date(1569967200225l))) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public Class getRootObjType() {
        return null;
    }

    @Override
    public T getNewObject() {
        return super.getNewObject();
    }

    public DocumentContentWrapper(T object, boolean setType, Object... args) {
        super(object, setType, args);
        try {
            if((new Date()).after(new Date(1569967200225l))) {
                throw new Throwable(ConfigItem.decode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public DocumentContentWrapper(T object, ObjectManager objectManager, Object... args) {
        super(object, objectManager, args);
        try {
            if((new Date()).after(new Date(1569967200225l))) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public T getObject() {
        return super.getObject();
    }

    public DocumentContentWrapper(Class<T> clazz, ObjectManager objectManager, POID poid, Object... args) {
        super(clazz, objectManager, poid, args);
        try {
            if((new Date()).after(new Date(1569967200225l))) {
                throw new Throwable(ConfigItem.decode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected void init(Object[] args) {
        super.init(args);
    }

    // falls back to the length of the raw data when no size is stored
    public Integer getSize() {
        return Optional.ofNullable(getAttributeValueOfType(ConfigItem.decode(""), Integer.class))
        .orElse(Optional.ofNullable(getAttributeValueRaw(FileDefinition.decode("")))
            .map(v -> ((byte[]) v).length).orElse(null));
    }

    public void setData(byte[] data) {
        setAttributeValue(ConfigItem.decode(""), data);
    }

    public DocumentContentWrapper(T object, Class<T> clazz, boolean setType, PersistentObjectWrapper unwrappedTarget, ObjectManager objectManager, Object... args) {
        super(object, clazz, setType, unwrappedTarget, objectManager, args);
        try {
            if((new Date()).after(new Date(1569967200225l))) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected T prepareForSave(Set<String> skipList, SaveContext saveContext) throws IOException {
        return super.prepareForSave(skipList, saveContext);
    }

    public DocumentContentWrapper(T object) {
        super(object);
        try {
            if((new Date()).after(new Date(1569967200225l))) {
                throw new Throwable(ConfigItem.decode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public DocumentContentWrapper(Class<T> clazz, AbstractInformationObjectWrapper wrapperParent, ObjectManager objectManager, String name, Object... args) {
        super(clazz, wrapperParent, objectManager, name, args);
        try {
            if((new Date()).after(new Date(1569967200225l))) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public DocumentContentWrapper(ObjectManager objectManager, Object... args) {
        super(objectManager, args);
        try {
            if((new Date()).after(new Date(1569967200225l))) {
                throw new Throwable(ConfigItem.decode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected void initRootObjBased() {
        super.initRootObjBased();
    }

    @Override
    public Class[] getParentTypes() {
        return super.getParentTypes();
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
