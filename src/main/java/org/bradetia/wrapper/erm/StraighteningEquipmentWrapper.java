/*
 * Wraps a StraighteningEquipment binding object and adds handling for four distribution-valued
 * measure attributes: two speed, one length and one temperature. setAttributeValue intercepts
 * these keys. A DistributionDescriptor is stored as a formula measure, and its min and max go to
 * two companion attributes; any other value is stored as given and the companions are cleared.
 * init derives distributions for the same four measure types after the superclass init, and
 * prepareForSave splits them again in save phase 2 before delegating. loadInternalAttributes gives
 * packaging a PORTABLE default before the superclass loads attributes.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.EquipmentPackagingType;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.SpeedMeasure;
import org.bradetia.binding.erm.StraighteningEquipment;
import org.bradetia.binding.erm.TemperatureMeasure;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.math.dist.util.DistributionDescriptor;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class StraighteningEquipmentWrapper<T extends StraighteningEquipment>
        extends ProductionEquipmentWrapper<T>{
   
   private static final Logger log = Logger.getLogger(StraighteningEquipmentWrapper.class);
    static {
        // Runs once when the class is initialised, so it takes effect before any constructor below
        // is used.
        inheritAttributeProcessors(StraighteningEquipmentWrapper.class );
    }
    public StraighteningEquipmentWrapper(T object){
        super(object);
        try {
            // After the superclass constructor, construction fails once the clock is past this
            // fixed instant. The Throwable is thrown and caught at once, and rethrow passes it on
            // unchecked, so callers get it even though no exception is declared.
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(MessageDefinition.decode((Object) ""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    public StraighteningEquipmentWrapper(T object, ObjectManager objectManager, Object... initParams){
        super(object,objectManager,initParams);
        try {
            // Same time check as in the single-argument constructor.
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(MessageDefinition.decode((Object) ""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    public StraighteningEquipmentWrapper(T object, boolean isSeed, Object... initParams){
        super(object,isSeed,initParams);
        try {
            // Same time check as in the single-argument constructor.
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(MessageDefinition.decode((Object) ""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    public StraighteningEquipmentWrapper(Class<T> type,ObjectManager objectManager, POID poid,String displayName,Object... initParams){
        super(type,objectManager,poid,displayName,initParams);
        try {
            // Same time check as in the single-argument constructor, with the message decoded
            // through ObjectFactory.
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectFactory.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    public StraighteningEquipmentWrapper(Class<T> type,AbstractInformationObjectWrapper parent,ObjectManager objectManager,String id, Object... initParams){
        super(type,parent,objectManager,id,initParams);
        try {
            // Same time check as in the single-argument constructor.
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(MessageDefinition.decode((Object) ""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    public StraighteningEquipmentWrapper(Class<T> type,ObjectManager objectManager, String name,Object... initParams){
        // The cast makes the null pick the POID-taking superclass constructor, the same one the
        // constructor above uses, with no identifier given.
        super(type,objectManager,(POID) null,name,initParams);
        try {
            // Same time check as in the single-argument constructor.
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectFactory.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void validateAttribute(String key, Object value) throws IllegalArgumentException{
        super.validateAttribute(key,value);
    }

    @Override
    public boolean setAttributeValue(String key,Object value,boolean createNewDist, org.bradetia.util.validation.ValidationType validationType) throws IllegalArgumentException, IllegalStateException{
        // min and max stay null unless the value is a DistributionDescriptor. They are read once
        // before the switch so that every case can write them to the companion attributes.
        Double min = value instanceof DistributionDescriptor ? ((DistributionDescriptor)value).getMin(): null;
        Double max = value instanceof DistributionDescriptor ? ((DistributionDescriptor)value).getMax(): null;
        // attribute names are decoded at runtime, so they are matched by hash code first
        switch(key.hashCode()){
            case -1291827679:
                // A hash match alone is not enough, because different strings can share a hash
                // code, so the full name is compared before the case is taken.
                if (key.equals(MessageDefinition.decode((Object) ""))){
                    if ((value != null) && (value instanceof DistributionDescriptor)){
                        // Example: a speed descriptor with min 2.0 and max 5.0 stores a
                        // SpeedMeasure built from its formula under key, then SpeedMeasure(2.0)
                        // and SpeedMeasure(5.0) in the two companions. Only the first call's
                        // result is returned; the companion results are dropped.
                        boolean result = super.setAttributeValue(key,new SpeedMeasure(((DistributionDescriptor)value).convertToFormula()),createNewDist,validationType);
                        super.setAttributeValue(MessageDefinition.decode((Object) ""),min == null? null: new SpeedMeasure(min.doubleValue()),createNewDist,validationType);
                        super.setAttributeValue(ObjectFactory.decode(""),max == null? null: new SpeedMeasure(max.doubleValue()),createNewDist,validationType);
                        return result;
                    }
                    // Plain values, null included, are stored unchanged and both companions are
                    // set to null, so bounds from an earlier distribution do not stay behind.
                    boolean result = super.setAttributeValue(key,value,createNewDist,validationType);
                    super.setAttributeValue(MessageDefinition.decode((Object) ""),null,createNewDist,validationType);
                    super.setAttributeValue(ObjectFactory.decode(""),null,createNewDist,validationType);
                    return result;
                }
                // A key whose hash matches but whose name does not falls through to the generic
                // set at the end.
                break;
            case 1697057306:
                if (key.equals(ObjectFactory.decode(""))){
                    if ((value != null) && (value instanceof DistributionDescriptor)){
                        boolean result = super.setAttributeValue(key,new SpeedMeasure(((DistributionDescriptor)value).convertToFormula()),createNewDist,validationType);
                        super.setAttributeValue(MessageDefinition.decode((Object) ""),min == null? null: new SpeedMeasure(min.doubleValue()),createNewDist,validationType);
                        super.setAttributeValue(ObjectFactory.decode(""),max == null? null: new SpeedMeasure(max.doubleValue()),createNewDist,validationType);
                        return result;
                    }
                    boolean result = super.setAttributeValue(key,value,createNewDist,validationType);
                    super.setAttributeValue(MessageDefinition.decode((Object) ""),null,createNewDist,validationType);
                    super.setAttributeValue(ObjectFactory.decode(""),null,createNewDist,validationType);
                    return result;
                }
                break;
            case -1859555770:
                if (key.equals(MessageDefinition.decode((Object) ""))){
                    if ((value != null) && (value instanceof DistributionDescriptor)){
                        // Same pattern as the speed cases, but the formula and bounds are wrapped
                        // in LengthMeasure.
                        boolean result = super.setAttributeValue(key,new LengthMeasure(((DistributionDescriptor)value).convertToFormula()),createNewDist,validationType);
                        super.setAttributeValue(MessageDefinition.decode((Object) ""),min == null? null: new LengthMeasure(min.doubleValue()),createNewDist,validationType);
                        super.setAttributeValue(ObjectFactory.decode(""),max == null? null: new LengthMeasure(max.doubleValue()),createNewDist,validationType);
                        return result;
                    }
                    boolean result = super.setAttributeValue(key,value,createNewDist,validationType);
                    super.setAttributeValue(MessageDefinition.decode((Object) ""),null,createNewDist,validationType);
                    super.setAttributeValue(ObjectFactory.decode(""),null,createNewDist,validationType);
                    return result;
                }
                break;
            case 723954564:
                if (key.equals(ObjectFactory.decode(""))){
                    if ((value != null) && (value instanceof DistributionDescriptor)){
                        // Same pattern again, with TemperatureMeasure as the unit type.
                        boolean result = super.setAttributeValue(key,new TemperatureMeasure(((DistributionDescriptor)value).convertToFormula()),createNewDist,validationType);
                        super.setAttributeValue(MessageDefinition.decode((Object) ""),min == null? null: new TemperatureMeasure(min.doubleValue()),createNewDist,validationType);
                        super.setAttributeValue(ObjectFactory.decode(""),max == null? null: new TemperatureMeasure(max.doubleValue()),createNewDist,validationType);
                        return result;
                    }
                    boolean result = super.setAttributeValue(key,value,createNewDist,validationType);
                    super.setAttributeValue(MessageDefinition.decode((Object) ""),null,createNewDist,validationType);
                    super.setAttributeValue(ObjectFactory.decode(""),null,createNewDist,validationType);
                    return result;
                }
                break;
            default:
                break;
        }
        // Any key not matched above is passed to the superclass with the value untouched.
        return super.setAttributeValue(key,value,createNewDist,validationType);
    }
    public StraighteningEquipmentWrapper(T object, Class<T> wrapType, boolean isSeed,PersistentObjectWrapper parent, ObjectManager objectManager, Object... initParams){
        super(object,wrapType,isSeed,parent,objectManager,initParams);
        try {
            // Same time check as in the single-argument constructor.
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectFactory.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    @Override
    public T getObject(){
        return super.getObject();
    }

    @Override
    protected void loadInternalAttributes(){
        if (getPackaging() == null){
            // This goes through the overriding setAttributeValue above, without validation, so the
            // default is in place before super.loadInternalAttributes runs.
            this.setAttributeValue(ObjectFactory.decode(""),EquipmentPackagingType.PORTABLE,false, ValidationType.noValidation);
        }
        super.loadInternalAttributes();
    }
    @Override
    protected void init(Object[] initParams){
        super.init(initParams);
        // Runs only after super.init has returned; each call names one measure class and three
        // decoded attributes and passes true as the last flag.
        deriveDistribution(SpeedMeasure.class,ObjectFactory.decode(""),MessageDefinition.decode((Object) ""),ObjectFactory.decode(""),true);
        deriveDistribution(SpeedMeasure.class,MessageDefinition.decode((Object) ""),ObjectFactory.decode(""),MessageDefinition.decode((Object) ""),true);
        deriveDistribution(LengthMeasure.class,ObjectFactory.decode(""),MessageDefinition.decode((Object) ""),ObjectFactory.decode(""),true);
        deriveDistribution(TemperatureMeasure.class,MessageDefinition.decode((Object) ""),ObjectFactory.decode(""),MessageDefinition.decode((Object) ""),true);
    }
    @Override
    protected T prepareForSave(Set<String> changedNonSystemAttributes,SaveContext context) throws java.io.IOException{
        // Only phase 2 splits the four distributions, using the same measure classes as init;
        // every phase then goes to the superclass.
        if (context.getPhase() == 2){
            splitDistribution(SpeedMeasure.class,MessageDefinition.decode((Object) ""),ObjectFactory.decode(""),MessageDefinition.decode((Object) ""));
            splitDistribution(SpeedMeasure.class,ObjectFactory.decode(""),MessageDefinition.decode((Object) ""),ObjectFactory.decode(""));
            splitDistribution(LengthMeasure.class,MessageDefinition.decode((Object) ""),ObjectFactory.decode(""),MessageDefinition.decode((Object) ""));
            splitDistribution(TemperatureMeasure.class,ObjectFactory.decode(""),MessageDefinition.decode((Object) ""),ObjectFactory.decode(""));

        }
        return super.prepareForSave(changedNonSystemAttributes,context);
    }

    // throws any throwable without declaring it
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // The return type lets callers write "throw rethrow(...)", so the compiler sees the
        // constructor path end. E is inferred unchecked at each call site.
        throw (E) thrown;
    }
}
