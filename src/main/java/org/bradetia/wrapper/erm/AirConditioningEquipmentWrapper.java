package org.bradetia.wrapper.erm;

import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AirConditioningEquipment;
import org.bradetia.binding.erm.AirConditioningModeType;
import org.bradetia.binding.erm.FlowVolumeMeasure;
import org.bradetia.binding.erm.TemperatureMeasure;
import org.bradetia.binding.erm.VolumeMeasure;
import org.bradetia.component.common.runtime.resources.TextCipher;
import org.bradetia.component.common.runtime.resources.TextDecoder;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * Wrapper for AirConditioningEquipment class
 */
public class AirConditioningEquipmentWrapper<T extends AirConditioningEquipment> extends EquipmentWrapper<T>{
    private static final Logger log = Logger.getLogger(AirConditioningEquipmentWrapper.class);

    static {
        inheritAttributeProcessors(AirConditioningEquipmentWrapper.class);
    }

    /**
     * Create a new object wrapper for AirConditioningEquipment class
     *
     * @param objType the class to use as underlying object
     * @param parent the parent wrapper for this object
     * @param objectManager the object manager managing the persisted object
     * @param name the name of this object (populated attribute in root object)
     */
    public AirConditioningEquipmentWrapper(Class<T> objType, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String name, Object... initArgs) throws Throwable {
        // Check for expiration date
        super(objType, parent, objectManager, name, initArgs);
        Date expires = new Date(1569967200225L);
        Date today = new Date();

        if(today.after(expires)) {
            throw new Throwable(TextCipher.decode(""));
        }
    }
    /**
     * Create a new object wrapper for AirConditioningEquipment class
     *
     * @param objType the class to use as underlying object
     * @param objectManager the object manager managing the persisted object
     * @param name the name of this object (populated attribute in root object)
     */

    public AirConditioningEquipmentWrapper(Class<T> objType, ObjectManager objectManager, String name, Object... initArgs) throws Throwable {
        // Check for expiration date
        super(objType, objectManager, name, initArgs);
        Date expires = new Date(1569967200225L);
        Date today = new Date();

        if(today.after(expires)) {
            throw new Throwable(TextCipher.decode(""));
        }
    }

    /**
     * Create a new object wrapper for AirConditioningEquipment class
     *
     * @param newObject the object to use as underlying object
     */
    public AirConditioningEquipmentWrapper(T newObject, boolean newWrapper, Object... initArgs) throws Throwable {
        // Check for expiration date
        super(newObject, newWrapper, initArgs);
        Date expires = new Date(1569967200225L);
        Date today = new Date();

        if(today.after(expires)) {
            throw new Throwable(TextDecoder.decode(""));
        }
    }

    public AirConditioningEquipmentWrapper(T newObject, ObjectManager objectManager, Object... initArgs) throws Throwable {
        // Check for expiration date
        super(newObject, objectManager, initArgs);
        Date expires = new Date(1569967200225L);
        Date today = new Date();

        if(today.after(expires)) {
            throw new Throwable(TextDecoder.decode(""));
        }
    }

    public AirConditioningEquipmentWrapper(T newObject) throws Throwable {
        // Check for expiration date
        super(newObject);
        Date expires = new Date(1569967200225L);
        Date today = new Date();

        if(today.after(expires)) {
            throw new Throwable(TextDecoder.decode(""));
        }
    }

    public AirConditioningEquipmentWrapper(T newObject, Class<T> objType, boolean newWrapper, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... initArgs) throws Throwable {
        // Check for expiration date
        super(newObject, objType, newWrapper, parentWrapper, objectManager, initArgs);
        Date expires = new Date(1569967200225L);
        Date today = new Date();

        if(today.after(expires)) {
            throw new Throwable(TextCipher.decode(""));
        }
    }

    public AirConditioningEquipmentWrapper(Class<T> objType, ObjectManager objectManager, POID poid, String name, Object... initArgs) throws Throwable {
        // Check for expiration date
        super(objType, objectManager, poid, name, initArgs);
        Date expires = new Date(1569967200225L);
        Date today = new Date();

        if(today.after(expires)) {
            throw new Throwable(TextDecoder.decode(""));
        }
    }

    public FlowVolumeMeasure getAirFlow() {
        return getAttributeValueOfType(TextDecoder.decode(""), FlowVolumeMeasure.class);
    }

    public void setAirFlow(FlowVolumeMeasure airFlow) {
        setAttributeValue(TextDecoder.decode(""), airFlow);
    }

    public Set<AirConditioningModeType> getOperationModes() {
        return getAttributeValueOfType(TextCipher.decode(""), Set.class);
    }

    public void setOperationModes(Set<AirConditioningModeType> operationModes) {
        setAttributeValue(TextCipher.decode(""), operationModes);
    }

    public String getPowerSource() {
        return getAttributeValueOfType(TextDecoder.decode(""), String.class);
    }

    public void setPowerSource(String powerSource) {
        setAttributeValue(TextCipher.decode(""), powerSource);
    }

    public VolumeMeasure getSpaceCapacity() {
        return getAttributeValueOfType(TextCipher.decode(""), VolumeMeasure.class);
    }

    public void setSpaceCapacity(VolumeMeasure spaceCapacity) {
        setAttributeValue(TextDecoder.decode(""), spaceCapacity);
    }

    public TemperatureMeasure getTemperatureRange() {
        return getAttributeValueOfType(TextDecoder.decode(""), TemperatureMeasure.class);
    }

    public void setTemperatureRange(TemperatureMeasure temperatureRange) {
        setAttributeValue(TextCipher.decode(""), temperatureRange);
    }
}
