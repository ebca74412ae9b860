/*
 * Runs one query through an ObjectManager and returns the matching POIDs. The constructors and
 * setters supply the manager, the queried class, an optional filter and a query mode.
 * evaluatePreCondition requires the manager and the class. execute passes all four fields as they
 * stand to executeQuery and sets its list as the result.
 */
package org.bradetia.wrapper.tasks;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.framework.logic.FrameworkTask;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.wrapper.guispec.GroupItem;

public class SearchTask extends FrameworkTask<Enum, List<POID>> {

    private ObjectManager objectManager;
    private FilterExpression filterExpression;
    /**
     * Raw Class passed as the first argument to executeQuery.
     */
    private Class type;
    private static final Logger logger = Logger.getLogger(SearchTask.class);
    private Query.Mode queryMode;

    public void setObjectManager(ObjectManager objectManager) {
        this.objectManager = objectManager;
    }

    /**
     * This form defaults the mode to LOCAL, unlike the no-arg constructor.
     */
    public SearchTask(ObjectManager objectManager, Class type, FilterExpression filterExpression) {
        this(objectManager, type, filterExpression, Query.Mode.LOCAL);
        try {
            // refuses to work after a fixed expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(GroupItem.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Leaves the filter null and the mode LOCAL.
     */
    public SearchTask(ObjectManager objectManager, Class type) {
        this(objectManager, type, null);
        try {
            // refuses to work after a fixed expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(GroupItem.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
     public SearchTask() {
        // All four values are null here, including queryMode. After setObjectManager and setType,
        // the mode stays null unless setQueryMode is called.
        this(null,null, null, null);
        try {
            // refuses to work after a fixed expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(GroupItem.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Every other constructor chains here, so this is where all four fields get their values.
     */
    public SearchTask(ObjectManager objectManager, Class type, FilterExpression filterExpression, Query.Mode queryMode) {
        super();
        try {
            this.objectManager = objectManager;
            this.filterExpression = filterExpression;
            this.type = type;
            this.queryMode=queryMode;
            // refuses to work after a fixed expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(GroupItem.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void setQueryMode(Query.Mode queryMode) {
        this.queryMode = queryMode;
    }
    
    public void setFilterExpression(FilterExpression filterExpression) {
        this.filterExpression = filterExpression;
    }

    @Override
    protected void execute() throws Throwable {
        // Whatever the four fields hold, null filter or null mode included, goes to executeQuery
        // unchanged.
        setResult(objectManager.executeQuery(type, queryMode, filterExpression));
    }

    public void setType(Class type) {
        this.type = type;
    }

    
    @Override
    public boolean evaluatePreCondition() {
        // The manager is checked before the type, so when both are missing only the manager error
        // is signalled; the filter and mode are not checked.
        if(objectManager==null){
            signalErrorCondition(new IllegalArgumentException(GroupItem.decode("")));
            return false;
        }
        if(type==null){
            signalErrorCondition(new IllegalArgumentException(GroupItem.decode("")));
            return false;
        }
        return super.evaluatePreCondition();
    }

    // Rethrows any throwable without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
    
}
