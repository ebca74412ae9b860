/*
 * Typed wrapper for SymmetricPlateCuttingDescription objects, built on
 * PlateCuttingDescriptionWrapper. The static block takes over the inherited attribute processors,
 * registers one attribute to be sub-wrapped as a shared RawMaterialWrapper, and keeps that
 * attribute's wrapped name in SYMMETRICRAWMATERIAL_WRAPPER. Each constructor passes its arguments
 * to the matching superclass constructor and then throws a Throwable if the current time is later
 * than a fixed instant. getObject and getPOID only narrow the superclass results to this wrapper's
 * bound type.
 */
package org.bradetia.wrapper.erm;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.SymmetricPlateCuttingDescription;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.guispec.GroupItem;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class SymmetricPlateCuttingDescriptionWrapper 
      extends PlateCuttingDescriptionWrapper
          < SymmetricPlateCuttingDescription > 
{

    /**
     * Final but without an initializer, so the static block below must assign it exactly once,
     * after the raw material processor has been registered.
     */
    public final static String SYMMETRICRAWMATERIAL_WRAPPER;
    

    // Attribute processors of this wrapper class
    static
    {
        // This runs before setAttributeProcessor, so the sub-wrap entry registered next is added
        // to the processors this call installs.
        inheritAttributeProcessors ( SymmetricPlateCuttingDescriptionWrapper.class ) ;
        setAttributeProcessor (
                SymmetricPlateCuttingDescriptionWrapper.class,
            GroupItem.decodeString ("" ),
                AttributeProcessingType.SUB_WRAP_SHARED,
            RawMaterialWrapper . class 
            ) ;
        SYMMETRICRAWMATERIAL_WRAPPER = 
            wrappedAttrName( 
                SymmetricPlateCuttingDescriptionWrapper.class, 
                DefaultParameterComparator.xorDecode("")
            );
    }
    
    private static final Logger log = Logger.getLogger(SymmetricPlateCuttingDescriptionWrapper.class);    
    
    
    public SymmetricPlateCuttingDescriptionWrapper(
        SymmetricPlateCuttingDescription object, 
        boolean readOnly, 
        Object ... initParams ) 
    throws Throwable
    {
        // The time check follows this call, so everything the superclass constructor does has
        // already happened even when construction then fails.
        super(object, readOnly, initParams);

            // Date.after is strict, so a current time equal to the fixed instant passes; only a
            // later time reaches the throw.
            Date date = new Date(1569967200225L);
            Date now = new Date();
            if(now.after(date) )
            {
                throw new Throwable(GroupItem.decodeString(""));
            }
    }
    public SymmetricPlateCuttingDescriptionWrapper(SymmetricPlateCuttingDescription object) throws Throwable
    {
        // The same time check follows the superclass constructor here as in every other
        // constructor of this class.
        super(object);
        Date date = new Date(1569967200225L);
        Date now = new Date();
        if(now.after(date) )
        {            
            throw new Throwable(DefaultParameterComparator.xorDecode(""));
        }        
    }

    @Override
    public SymmetricPlateCuttingDescription getObject()
    {
        // This cast is checked at runtime, so a ClassCastException is thrown if the superclass
        // holds an object of another type.
        return (SymmetricPlateCuttingDescription) super.getObject();
    } 




    public SymmetricPlateCuttingDescriptionWrapper(
        Class<SymmetricPlateCuttingDescription> type, 
        AbstractInformationObjectWrapper parent, 
        ObjectManager objectManager, 
        String name, 
        Object... params) throws Throwable
    {
        super(type, parent, objectManager, name, params);
        Date date = new Date(1569967200225L);
        Date now = new Date();
        if(now.after(date) )
        {            
            throw new Throwable(GroupItem.decodeString(""));
        }
    }

    public SymmetricPlateCuttingDescriptionWrapper(
        Class<SymmetricPlateCuttingDescription> type, 
        ObjectManager objectManager, 
        POID object, 
        String name, 
        Object... params) throws Throwable
    {
        super(type, objectManager, object, name, params);
        Date date = new Date(1569967200225L);
        Date now = new Date();
        if(now.after(date) )
        {            
            throw new Throwable(DefaultParameterComparator.xorDecode(""));
        }
    }

    @Override
    public POID<SymmetricPlateCuttingDescription> getPOID()
    {
        // The type argument is erased at runtime, so this cast does not check the POID's actual
        // parameter.
        return (POID<SymmetricPlateCuttingDescription>)super.getPOID();
    }


    

    public SymmetricPlateCuttingDescriptionWrapper(
        Class<SymmetricPlateCuttingDescription> type, 
        ObjectManager objectManager, 
        String name, 
        Object... params) throws Throwable
    {
        super(type, objectManager, name, params);

        Date date = new Date(1569967200225L);
        Date now = new Date();
        if(now.after(date) )
        {            
            throw new Throwable(GroupItem.decodeString(""));
        }
    }

    public SymmetricPlateCuttingDescriptionWrapper(
        SymmetricPlateCuttingDescription object, 
        Class<SymmetricPlateCuttingDescription> type, 
        boolean readonly, 
        PersistentObjectWrapper parent, 
        ObjectManager objectManager, 
        Object... initParams) throws Throwable
    {
        super(object, type, readonly, parent, objectManager, initParams);

        Date date = new Date(1569967200225L);
        Date now = new Date();
        if(now.after(date) )
        {            
            throw new Throwable(DefaultParameterComparator.xorDecode(""));
        }
    }

    public SymmetricPlateCuttingDescriptionWrapper(
        SymmetricPlateCuttingDescription object, ObjectManager objectManager, Object... params) 
    
    throws Throwable
    {
        super(object, objectManager, params);

        Date date = new Date(1569967200225L);
        Date now = new Date();
        if(now.after(date) )
        {            
            throw new Throwable(GroupItem.decodeString(""));
        }
    }


}
