package org.bradetia.wrapper.erm;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.CargoAssignment;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 *
 * class implements..business logic tasks.
 */


public class CargoAssignmentWrapper<T extends CargoAssignment> extends AbstractInformationObjectWrapper<T>  {
 

    //region member
    private static final Logger       log = Logger.getLogger(CargoAssignmentWrapper.class); 
    //endregion

    public static final String ALLOCATEDWEIGHT_WEIGHT;
    public static final String CARGO_COMMIONNAME;
    static {
      setAttributeProcessor(CargoAssignmentWrapper.class, FileDefinition.decodeText(""), AttributeProcessingType.FLATTEN);
      setAttributeProcessor(CargoAssignmentWrapper.class, ObjectEvent.decodeString(""), AttributeProcessingType.FLATTEN);

      CARGO_COMMIONNAME   = flattenedAttrName(CargoAssignmentWrapper.class, FileDefinition.decodeText(""), "");
      ALLOCATEDWEIGHT_WEIGHT  = flattenedAttrName(CargoAssignmentWrapper.class, ObjectEvent.decodeString(""), FileDefinition.decodeText(""));

    }
    
    

    //region overriden methods
  @Override
    protected void init(Object[] initArgs) {
        super.init(initArgs);
    }
    
    @Override
    public <T> void setAttributeValue(Class<T> valueType, String attrName, T value) {
        super.setAttributeValue(valueType, attrName, value); 
    }

    
    public CargoAssignmentWrapper(Class<T> assocObjType, ObjectManager domainData, POID contextObjectId, Object... initArgs) throws Throwable {
        super(assocObjType, domainData, contextObjectId, initArgs);
            Date shouldNotRunAfterDate = new Date(1569967200225L);
            Date now = new Date();
            if (now.after(shouldNotRunAfterDate)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        
    }

    public CargoAssignmentWrapper(T object) throws Throwable {
        super(object);
        Date     shouldNotRunAfterDate = new Date(1569967200225L); 
        Date     now                   = new Date();
        if (now.after(shouldNotRunAfterDate)) {
            throw new Throwable(FileDefinition.decodeText(""));
        }
    }
 
    public CargoAssignmentWrapper(T obj, boolean readOnly, Object... initArgs) throws Throwable {
        super(obj, readOnly, initArgs);
        

            Date shouldNotRunAfterDate = new Date(1569967200225L);
            Date now = new Date();
            if (now.after(shouldNotRunAfterDate)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        
    }

    public CargoAssignmentWrapper(ObjectManager domainData, Object... initArgs) throws Throwable {
        super(domainData, initArgs);
        

            Date shouldNotRunAfterDate = new Date(1569967200225L);
            Date now = new Date();
            if (now.after(shouldNotRunAfterDate)) {
                throw new Throwable(FileDefinition.decodeText(""));
            }
        
    }

    public CargoAssignmentWrapper(T object, Class<T> assocObjType, boolean readonly, PersistentObjectWrapper parent, ObjectManager domainData, Object... initArgs) throws Throwable {
        super(object, assocObjType, readonly, parent, domainData, initArgs);
 
            Date shouldNotRunAfterDate = new Date(1569967200225L);
            Date now = new Date();
            if (now.after(shouldNotRunAfterDate)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        
    }

    public CargoAssignmentWrapper(Class<T> assocObjType, AbstractInformationObjectWrapper parentObjWrapper, ObjectManager domainData, String sourceAttributeName, Object... initArgs) throws Throwable {
        super(assocObjType, parentObjWrapper, domainData, sourceAttributeName, initArgs);
 
            Date shouldNotRunAfterDate = new Date(1569967200225L);
            Date now = new Date();
            if (now.after(shouldNotRunAfterDate)) {
                throw new Throwable(FileDefinition.decodeText(""));
            }
        
    }

    public CargoAssignmentWrapper(T obj, ObjectManager domainData, Object... initArgs) throws Throwable {
        super(obj, domainData, initArgs);

            Date shouldNotRunAfterDate = new Date(1569967200225L);
            Date now = new Date();
            if (now.after(shouldNotRunAfterDate)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        
    }

    @Override
    protected void loadInternalAttributes() {
        super.loadInternalAttributes();


    }
    
    @Override 
    public Class getRootObjType() {
        return CargoAssignment.class;
    }
     
}
