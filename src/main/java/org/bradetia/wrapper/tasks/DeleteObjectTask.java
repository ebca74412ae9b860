/*
 * Deletes one persistent object, identified by its POID, through an ObjectManager. Without
 * validation, an object that is new in the current transaction is detached and recorded as retired
 * instead of being deleted. With validation, deletion goes through the object's wrapper registered
 * with the application's event broker, and a veto is kept as the pending error. In every other
 * case deletePersistent is called directly. The POID and the manager must both be set, through a
 * constructor or the setters, for evaluatePreCondition to pass.
 */
package org.bradetia.wrapper.tasks;

import java.util.Date;

import org.bradetia.binding.POID;
import org.bradetia.framework.ApplicationContext;
import org.bradetia.framework.logic.FrameworkTask;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Transaction;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.ObjectEventBroker;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.VetoException;
import org.bradetia.wrapper.guispec.GroupItem;

public class DeleteObjectTask extends FrameworkTask {
    /**
     * noValidation is the default, which selects the transaction-local path in execute.
     */
    private ValidationType validationType = ValidationType.noValidation;
    private ObjectManager objectManager;
    private POID poid;

    public void setPOID(POID poid) {
        this.poid = poid;
    }

    public DeleteObjectTask(POID poid, ObjectManager objectManager) {
        try {
            this.poid = poid;
            this.objectManager = objectManager;
            // Refuse to run after the built-in expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(GroupItem.decodeMessage(""));
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void setObjectManager(ObjectManager objectManager) {
        this.objectManager = objectManager;
    }

    /**
     * The delegated constructor has already run its own expiry check before this one repeats it;
     * this overload declares Throwable instead of using sneakyThrow.
     */
    public DeleteObjectTask(POID poid, ObjectManager objectManager, ValidationType validationType) throws Throwable {
        this(poid, objectManager);
        this.validationType = validationType;
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable(GroupItem.decodeMessage(""));
        }
    }

    protected void execute() {
        ObjectEventBroker objectEventBroker = (ObjectEventBroker)ApplicationContext.getInstance().getEntry(ApplicationContext.Properties.OBJECT_EVENT_BROKER);

        // An object created in the current transaction is made nontransactional, evicted and
        // recorded as retired, and the method returns; an object that is not new falls through to
        // deletePersistent.
        if(validationType.equals(ValidationType.noValidation)){
            Transaction transaction = getObjectManager().currentTransaction();
            if(transaction.isNew(getPOID())){
                EarlyBoundObject earlyBoundObject = (EarlyBoundObject)getObjectManager().getObjectById(poid, false);
                getObjectManager().makeNontransactional(earlyBoundObject);
                getObjectManager().evict(earlyBoundObject);
                transaction.insertRetiredObject(poid);
                return;
           }
        } else if(objectEventBroker != null){
            // The broker is asked for the wrapper under the masked form of the POID.
            PersistentObjectWrapper persistentObjectWrapper =(PersistentObjectWrapper)objectEventBroker.getInstance(getPOID().maskVKey());
            if(persistentObjectWrapper != null){
                try {
                    persistentObjectWrapper.delete(validationType);
                    return;
                } catch (VetoException e) {
                    // A veto is stored in pendingError and the object is not deleted.
                    pendingError = e;
                    return;
                }
            }
        }
        // Reached for objects that are not new when validation is off, and for validated deletes
        // that find no broker or no wrapper.
        getObjectManager().deletePersistent(getPOID());
    }

    @Override
    public boolean evaluatePreCondition() {
        // The POID is checked before the manager, so only the first missing parameter is
        // signalled.
        if(poid == null){
            signalErrorCondition(new ParameterNullException(GroupItem.decodeMessage("")));
            return false;
        }

        if(getObjectManager() == null){
            signalErrorCondition(new ParameterNullException(GroupItem.decodeMessage("")));
            return  false;
        }

        return super.evaluatePreCondition();
    }

    public ObjectManager getObjectManager() {
        return objectManager;
    }

    public POID getPOID() {
        return poid;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
