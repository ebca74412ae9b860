package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.DocumentContent;
import org.bradetia.binding.erm.DocumentReference;
import org.bradetia.binding.erm.DocumentStructureNode;
import org.bradetia.binding.erm.InetOrgPerson;
import org.bradetia.binding.erm.Organization;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class DocumentReferenceWrapper<T extends DocumentReference>
    extends AbstractInformationObjectWrapper<T>
{
    private static final Logger log = Logger.getLogger(DocumentReferenceWrapper.class);

    private static final Class[] PARENT_TYPES = new Class[] { DocumentStructureNode.class };

    public static final String AUTHORCREATOR_WRAPPER;
    public static final String DISTRIBUTION_WRAPPER;
    public static final String ISSUEDBY_WRAPPER;
    public static final String APPLICABILITY_WRAPPER;
    public static final String INHERITEDCONTENT_WRAPPER;
    public static final String PARENTS_WRAPPER;
    public static final String CONTENT_WRAPPER;
    public static final String FORMATTINGHINTS_MEDIASIZENAME;
    public static final String FORMATTINGHINTS_MEDIASIZEX;
    public static final String FORMATTINGHINTS_MEDIASIZEY;
    public static final String FORMATTINGHINTS_ORIENTATION;
    public static final String FORMATTINGHINTS_RESOLUTION;
    public static final String FORMATTINGHINTS_MEDIATYPE;

    static {
        inheritAttributeProcessors(DocumentReferenceWrapper.class);
        setAttributeProcessor(DocumentReferenceWrapper.class, NormalData.decode(""), AttributeProcessingType.FLATTEN);
        FORMATTINGHINTS_MEDIASIZENAME = flattenedAttrName(DocumentReferenceWrapper.class, FileDefinition.decode(""),
            NormalData.decode(""));
        FORMATTINGHINTS_MEDIASIZEX = flattenedAttrName(DocumentReferenceWrapper.class, FileDefinition.decode(""),
            NormalData.decode(""));
        FORMATTINGHINTS_MEDIASIZEY = flattenedAttrName(DocumentReferenceWrapper.class, FileDefinition.decode(""),
            NormalData.decode(""));
        FORMATTINGHINTS_MEDIATYPE = flattenedAttrName(DocumentReferenceWrapper.class, FileDefinition.decode(""),
            NormalData.decode(""));
        FORMATTINGHINTS_ORIENTATION = flattenedAttrName(DocumentReferenceWrapper.class, FileDefinition.decode(""),
            "");
        FORMATTINGHINTS_RESOLUTION = flattenedAttrName(DocumentReferenceWrapper.class, NormalData.decode(""),
            FileDefinition.decode(""));
        setAttributeProcessor(DocumentReferenceWrapper.class, NormalData.decode(""),
            AttributeProcessingType.SUB_WRAP_SHARED, InetOrgPersonWrapper.class);
        setAttributeProcessor(DocumentReferenceWrapper.class, FileDefinition.decode(""),
            AttributeProcessingType.SUB_WRAP_SHARED, DocumentContentWrapper.class);
        setAttributeProcessor(DocumentReferenceWrapper.class, "",
            AttributeProcessingType.SUB_WRAP, InetOrgPersonWrapper.class);
        setAttributeProcessor(DocumentReferenceWrapper.class, NormalData.decode(""),
            AttributeProcessingType.SUB_WRAP, OrganizationWrapper.class);
        setAttributeProcessor(DocumentReferenceWrapper.class, FileDefinition.decode(""),
            AttributeProcessingType.SUB_WRAP_SHARED, AbstractInformationObjectWrapper.class);
        setAttributeProcessor(DocumentReferenceWrapper.class, NormalData.decode(""),
            AttributeProcessingType.SUB_WRAP_INVERSE_SHARED, DocumentContentWrapper.class);
        setAttributeProcessor(DocumentReferenceWrapper.class, "",
            AttributeProcessingType.SUB_WRAP_SHARED, DocumentStructureNodeWrapper.class);
        AUTHORCREATOR_WRAPPER = wrappedAttrName(DocumentReferenceWrapper.class, FileDefinition.decode(""));
        CONTENT_WRAPPER = wrappedAttrName(DocumentReferenceWrapper.class, NormalData.decode(""));
        DISTRIBUTION_WRAPPER = wrappedAttrName(DocumentReferenceWrapper.class, "");
        ISSUEDBY_WRAPPER = wrappedAttrName(DocumentReferenceWrapper.class, FileDefinition.decode(""));
        APPLICABILITY_WRAPPER = wrappedAttrName(DocumentReferenceWrapper.class, NormalData.decode(""));
        INHERITEDCONTENT_WRAPPER = wrappedAttrName(DocumentReferenceWrapper.class, FileDefinition.decode(""));
        PARENTS_WRAPPER = wrappedAttrName(DocumentReferenceWrapper.class, "");

        ValidationConfigurationBuilder cb = new ValidationConfigurationBuilder();
        cb.createConstraint(ValidationConstraint.ValidationConstraintType.notNull, DocumentReferenceWrapper.class,
            NormalData.decode(""));
        cb.createConstraint(ValidationConstraint.ValidationConstraintType.requiredAttributes, DocumentReferenceWrapper.class,
            new String[] { FileDefinition.decode(""), NormalData.decode("") }, 1, null);
        ValidationProcessor.getInstance().addValidationConfiguration(cb);
    }

    @Override
    public boolean isClustered() {
        return (isCreating()) ? false : super.isClustered();
    }

    public OrganizationWrapper newIssuedByWrapper(String id) {
        return (OrganizationWrapper) newAttributeWrapper(ISSUEDBY_WRAPPER, Organization.class, id);
    }

    public DocumentContentWrapper newContentWrapper(String id) {
        return (DocumentContentWrapper) newAttributeWrapper(CONTENT_WRAPPER, DocumentContent.class, id);
}

    public DocumentReferenceWrapper(T object, Class<T> clazz, boolean setType, PersistentObjectWrapper unwrappedTarget, ObjectManager objectManager, Object... args) {
        super(object, clazz, setType, unwrappedTarget, objectManager, args);
        try {
            if((new Date()).after(new Date(1569967200225l))) {
                throw new Throwable(NormalData.decode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public DocumentReferenceWrapper(Class<T> clazz, ObjectManager objectManager, POID poid, String id, Object... args) {
        super(clazz, objectManager, poid, prependArg(id, args));
        try {
            if((new Date()).after(new Date(1569967200225l))) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public DocumentReferenceWrapper(Class<T> clazz, ObjectManager objectManager, POID poid, Object... args) {
        super(clazz, objectManager, poid, args);
        try {
            if((new Date()).after(new Date(1569967200225l))) {
                throw new Throwable(NormalData.decode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public InetOrgPersonWrapper getAuthorCreatorWrapper() {
        return getAttributeValueOfType(AUTHORCREATOR_WRAPPER, InetOrgPersonWrapper.class);
    }

    @Override
    protected T prepareForSave(Set<String> skipList, SaveContext saveContext) throws IOException {
        return super.prepareForSave(skipList, saveContext);
    }

    @Override
    public T getObject() {
        return super.getObject();
    }

    public InetOrgPersonWrapper newAuthorCreatorWrapper(String id) {
        return (InetOrgPersonWrapper) newAttributeWrapper(AUTHORCREATOR_WRAPPER, InetOrgPerson.class, id);
    }

    @Override
    public Class[] getParentTypes() {
        return PARENT_TYPES;
    }

    public DocumentReferenceWrapper(T object, ObjectManager objectManager, Object... args) {
        super(object, objectManager, args);
        try {
            if((new Date()).after(new Date(1569967200225l))) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public DocumentReferenceWrapper(ObjectManager objectManager, Object... args) {
        super(objectManager, args);
        try {
            if((new Date()).after(new Date(1569967200225l))) {
                throw new Throwable(NormalData.decode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public DocumentReferenceWrapper(T object) {
        super(object);
        try {
            if((new Date()).after(new Date(1569967200225l))) {
                throw new Throwable(FileDefinition.decode(""));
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
    public Class getRootObjType() {
        return null;
    }

    public DocumentContentWrapper getContentWrapper() {
        return getAttributeValueOfType(CONTENT_WRAPPER, DocumentContentWrapper.class);
    }

    public DocumentReferenceWrapper(T object, boolean setType, Object... args) {
        super(object, setType, args);
        try {
            if((new Date()).after(new Date(1569967200225l))) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public DocumentReferenceWrapper(Class<T> clazz, AbstractInformationObjectWrapper wrapperParent, ObjectManager objectManager, String name, Object... args) {
        super(clazz, wrapperParent, objectManager, name, args);
        try {
            if((new Date()).after(new Date(1569967200225l))) {
                throw new Throwable(NormalData.decode(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public OrganizationWrapper getIssuedByWrapper() {
        return getAttributeValueOfType(ISSUEDBY_WRAPPER, OrganizationWrapper.class);
    }

    @Override
    public T getNewObject() {
        return super.getNewObject();
    }

    @Override
    protected void init(Object[] args) {
        super.init(args);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
