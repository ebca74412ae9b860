/*
 * Wrapper for RawMaterial objects on top of StockOrRawMaterialWrapper. It declares two attributes
 * as shared sub-wrappers, one handled by MaterialStockWrapper and one by MaterialWrapper, and
 * publishes their wrapped attribute names as constants. Each constructor delegates and then runs
 * the expiry check. It throws the Throwable directly, so every constructor declares throws
 * Throwable.
 */
package org.bradetia.wrapper.erm;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.RawMaterial;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class RawMaterialWrapper<T extends RawMaterial> extends StockOrRawMaterialWrapper<T> {

    static {
        // Inherited processors are set up first, so the two registrations below come after them.
        inheritAttributeProcessors(RawMaterialWrapper.class);

        // SUB_WRAP_SHARED with MaterialStockWrapper.class gives the wrapper type for this
        // attribute. The same decryptString call supplies the name behind STOCK_WRAPPER.
        setAttributeProcessor(RawMaterialWrapper.class, NormalData.decryptString(""), AttributeProcessingType.SUB_WRAP_SHARED, MaterialStockWrapper.class);
        setAttributeProcessor(RawMaterialWrapper.class, MessageDefinition.decodeText((Object) ""), AttributeProcessingType.SUB_WRAP_SHARED, MaterialWrapper.class);
    }

    /**
     * Java runs static blocks and static field initialisers in textual order, so the processors
     * above are registered before these names are computed.
     */
    public static final String STOCK_WRAPPER = RawMaterialWrapper.wrappedAttrName(RawMaterialWrapper.class, NormalData.decryptString(""));
    public static final String MATERIAL_WRAPPER = RawMaterialWrapper.wrappedAttrName(RawMaterialWrapper.class, MessageDefinition.decodeText((Object) ""));

    /** Log4j logger */
    private final static Logger log = Logger.getLogger(RawMaterialWrapper.class);

    /**
     * There is no sneakyThrow here: the Throwable is thrown directly, so callers of every
     * constructor must catch or declare Throwable.
     */
    public RawMaterialWrapper(Class<T> entityClass, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String externalName, Object... settings) throws Throwable {
        super(entityClass, parent, objectManager, externalName, settings);
        // Refuse to run once the licence has expired
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable(NormalData.decryptString(""));
        }
    }

    public RawMaterialWrapper(Class<T> entityClass, ObjectManager objectManager, POID poid, Object... settings) throws Throwable {
        super(entityClass, objectManager, poid, settings);
        // Refuse to run once the licence has expired
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable(NormalData.decryptString(""));
        }
    }

    /**
     * The check runs after the superclass constructor, so that constructor's work is already done
     * when this throws.
     */
    public RawMaterialWrapper(T obj, Class<T> entityClass, boolean isWrapperRoot, PersistentObjectWrapper parent, ObjectManager objectManager, Object... settings) throws Throwable {
        super(obj, entityClass, isWrapperRoot, parent, objectManager, settings);
        // Refuse to run once the licence has expired
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable(MessageDefinition.decodeText((Object) ""));
        }
    }

    public RawMaterialWrapper(T obj, ObjectManager objectManager, Object... settings) throws Throwable {
        super(obj, objectManager, settings);
        // Refuse to run once the licence has expired
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable(MessageDefinition.decodeText((Object) ""));
        }
    }

    public RawMaterialWrapper(T obj, boolean isWrapperRoot, Object... settings) throws Throwable {
        super(obj, isWrapperRoot, settings);
        // Refuse to run once the licence has expired
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable(NormalData.decryptString(""));
        }
    }

    /**
     * Built from the ObjectManager alone. The constructors differ only in which decoder supplies
     * the failure message.
     */
    public RawMaterialWrapper(ObjectManager objectManager, Object... settings) throws Throwable {
        super(objectManager, settings);
        // Refuse to run once the licence has expired
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable(MessageDefinition.decodeText((Object) ""));
        }
    }

    public RawMaterialWrapper(T obj) throws Throwable {
        super(obj);
        // Refuse to run once the licence has expired
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable(NormalData.decryptString(""));
        }
    }

    /**
     * No cast is needed because super.getObject already returns T here.
     */
    @Override
	public T getObject() {
        return super.getObject();
    }

    @Override
	public POID<T> getPOID() {
        return super.getPOID();
    }
}
