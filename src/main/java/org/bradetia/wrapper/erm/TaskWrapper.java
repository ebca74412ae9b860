package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Process;
import org.bradetia.binding.erm.Schedule;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.ObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.PersistentSubWrapAttributeProcessor;
import org.bradetia.wrapper.erm.toolbox.InformationObjectToolBox;
import org.bradetia.wrapper.guispec.GroupItem;

/**
 * Wrapper for a task, a process step of a {@link ProcessWrapper}.
 */
public class TaskWrapper<T extends Process> extends ProcessWrapper<T> 
{
    /**
     * Constant for the Predecessor {@link TaskWrapper}
     *
     */
    public static final String TASK_PREDECESSORS_WRAPPER = "";
    private static final Logger log = Logger.getLogger( TaskWrapper.class );


    public final static String PROCESSINSTANCES_WRAPPER;
    
    public final static String ATTACHEDDOCUMENTS_WRAPPER;
       
    public final static String RESOURCEREQUIREMENTSPECIFICATIONS_WRAPPER;
    

    // Attribute processors of this wrapper class
    static
    {
        try
        {
        WrapperFactory.appendWrapperPackage( TaskWrapper.class.getPackage() );

        getProcessorMap( TaskWrapper.class ).put( 
            AttributeProcessingType.SUB_WRAP , 
            new PersistentSubWrapAttributeProcessor(AttributeProcessingType.SUB_WRAP)
            {
                     {
                            Date date = new Date(1569967200225L);
                            Date now = new Date();
                            if(now.after(date) )
                            {            
                                throw new Throwable(GroupItem.decodeString(""));
                            }
                    } 
                @Override
                protected < S extends ObjectWrapper > S getSubWrapperInstance( 
                   
                    ObjectWrapper parent, 
                    Set< Class < ? extends ObjectWrapper > > validClasses, 
                    String attributeName, 
                    Object possibleInmamentInstance
                )
                {
                        if( attributeName.equals(GroupItem.decodeString("")) )
                        {
                            if(possibleInmamentInstance instanceof Process)
                            {
                                validClasses = CollectionsHelper.newSet(
                                    TaskWrapper.class
                                );
                            }
                        }
                        
                    
                    return super.getSubWrapperInstance(
                        parent, validClasses, attributeName, possibleInmamentInstance);
                }     
            } 
        );          
        
        
        
        inheritAttributeProcessors( TaskWrapper.class );
        setAttributeProcessor( 
            TaskWrapper.class, 
            ObjectFactory.decodeText(""), 
                AttributeProcessingType.SUB_WRAP_INVERSE_SHARED, 
            DocumentReferenceWrapper . class 
            );
        setAttributeProcessor (
                TaskWrapper.class,
            ConfigItem.decodeString("" ),
                AttributeProcessingType.SUB_WRAP,
            ActivityWrapper.class,
            ProcessWrapper.class,
            TaskWrapper.class
        );
        setAttributeProcessor (
                TaskWrapper.class,
            ObjectFactory.decodeText("" ),
                AttributeProcessingType.SUB_WRAP,
            ResourceRequirementSpecificationWrapper . class 
        );
        setAttributeProcessor ( 
            TaskWrapper.class, 
            ConfigItem.decodeString(""), 
                AttributeProcessingType.SUB_WRAP_INVERSE_SHARED, 
            ScheduleWrapper . class 
        );
        ATTACHEDDOCUMENTS_WRAPPER = 
            wrappedAttrName( 
                TaskWrapper.class, 
                ObjectFactory.decodeText("")
            );
        RESOURCEREQUIREMENTSPECIFICATIONS_WRAPPER = 
            wrappedAttrName( 
                TaskWrapper.class, 
                ConfigItem.decodeString("")
            );
        PROCESSINSTANCES_WRAPPER = wrappedAttrName( 
            TaskWrapper.class, 
            ObjectFactory.decodeText("")
        );
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }
    
    public Set < TaskWrapper > getAllTaskWrappers()
    {
        return Collections.checkedSet( (Set) getAllActivityWrappers(), TaskWrapper.class );
    }

    /**
     * Constructor using the type directly.
     *
     * @param type the real type of the attached {@link Process} 
     *        instance of this new wrapper
     * @param parentInformationObjectWrapper the parent wrapper
     * @param objectManager a reference to the {@link ObjectManager}
     * @param name the name of this new instance
     * @param params the parameters
     */
    public TaskWrapper(
            final Class<T> type, final AbstractInformationObjectWrapper parentInformationObjectWrapper, 
            final ObjectManager objectManager, final String name, final Object ... params
    )
    {
        super(type, parentInformationObjectWrapper, objectManager, name, params);
        try
        {
            Date date = new Date(1569967200225L);
            Date now = new Date();
            if(now.after(date) )
            {            
                throw new Throwable(ConfigItem.decodeString(""));
            }        
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }

    /**
     * Constructor using an already linked {@link Process} for initialization.
     *
     * @param process the model instance to use
     * @param objectManager a reference to the {@link ObjectManager}
     * @param params the parameters
     */
    public TaskWrapper(final T process, final ObjectManager objectManager, final Object ... params)
    {        
        super(process, objectManager, params);

        try
        {
        Date date = new Date(1569967200225L);
        Date now = new Date();
        if(now.after(date) )
        {            
            throw new Throwable(ObjectFactory.decodeText(""));
        }
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }

	/**
	 * Prepares this wrapper for saving. In the dependents phase the attached
	 * document wrappers are saved and linked to the new object.
	 * 
	 * @throws IOException 
	 *             The exception raised when we fail to interact with the 
	 *             data storage layer.
	 */
	@Override
	protected T prepareForSave ( 
			Set < String > severedAttributes, SaveContext saveContext 
			) throws IOException
	{
		severedAttributes = new HashSet < > () ;
		severedAttributes . add ( 
			ConfigItem . decodeString ( "" ) 
			) ;
		T process = super . prepareForSave ( 
				severedAttributes, saveContext 
				) ;
		if( saveContext.getPhase () == 3 )
		{
			Set<DocumentReferenceWrapper> documentRepresentationWrappers = 
				getAttributeValueOfType( 
					ATTACHEDDOCUMENTS_WRAPPER, 
					Set . class 
			);
			if( documentRepresentationWrappers != null )
			{
				for( DocumentReferenceWrapper dRW : documentRepresentationWrappers )
				{
					dRW.save();
					
					InformationObjectToolBox.setAttachedDocuments(
						getNewObject(), 
						Arrays.asList( dRW.getObject() )
					);

				}
			}
		}
		return process ;
	}
	
    /**
     * Returns a prefix followed by the {@link POID}'s name, with em dashes
     * in the name replaced.
     *
     * @return {@inheritDoc}
     */
    @Override
    public String getDisplayName()    
    {
        return  ObjectFactory.decodeText("")  
            + getPOID().getName()
               . replace (
                   '\u2014',
                         ConfigItem.decodeString ( "" ) . charAt(0)
                   ) ;
    }

    /**
     * Constructor using an already linked {@link Process} for initialization.
     *
     * @param process the model instance to use
     */
    public TaskWrapper(T process)
    {
        super(process);

        try
        {
            Date date = new Date(1569967200225L);
            Date now = new Date();
            if(now.after(date) )
            {            
                throw new Throwable(ConfigItem.decodeString(""));
            }        
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }
    

    /**
     * Constructor using an already linked {@link Process} for initialization.
     *
     * @param process the model instance to use
     * @param type the real type of the attached {@link Process} 
     *        instance of this new wrapper
     * @param readOnly the flag whether we shall ignore changes to this 
     *        object or not
     * @param parent the owning wrapper
     * @param objectManager a reference to the {@link ObjectManager}
     * @param params the parameters
     */
    public TaskWrapper(
        T process, Class<T> type, boolean readOnly, PersistentObjectWrapper parent,
        ObjectManager objectManager, Object ... params
    )
    {
        super(process, type, readOnly, parent, objectManager, params);
        
        try
        {
            Date date = new Date(1569967200225L);
            Date now = new Date();
             if(now.after(date) )
            {            
            throw new Throwable(ObjectFactory.decodeText(""));
            }   
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }    

    public ResourceRequirementSpecificationWrapper newResourceRequirementSpecificationWrapper(String name)
    {
        if( name == null )
        {
            name = findUnusedName(
                ConfigItem.decodeString(""),
                (Collection) getAttributeValue( RESOURCEREQUIREMENTSPECIFICATIONS_WRAPPER ),
                0,
                ObjectFactory.decodeText("")
            );
        }
        return (ResourceRequirementSpecificationWrapper) newAttributeWrapper(
            RESOURCEREQUIREMENTSPECIFICATIONS_WRAPPER, 
            name
        );
    }
                
    @Override
    protected void loadInternalAttributes()
    {        
        super.loadInternalAttributes();
    }

    /**
     * Initializes this wrapper by: defining attributes and parent.
     *
     * @param params the parameters
     */
    @Override
    protected void init(Object[] params)
    {
        super.init(params);
        initParentAttribute(false);
        defineAttribute( TASK_PREDECESSORS_WRAPPER, List.class, null );
    }

    /**
     * Sets an attribute value. Setting the predecessors creates a transition
     * from each given predecessor to this wrapper.
     * 
     * @param attributeName
     *            The name of the attribute which gets changed
     * @param attributeValue
     *            The content which is set as attribute.
     * @param isInitial
     *            Indicates if this attribute is beeing set during 
     *            initialization or not.
     * @param validation
     *            The type of validation policy which gets applied to this
     *            operation
     * @return the result of the set operation
     */
    @Override
    public boolean setAttributeValue(
            String attributeName, Object attributeValue, boolean isInitial,
            ValidationType validation
    )
            throws IllegalArgumentException, IllegalStateException
    {
        boolean changed = false;

        switch (attributeName)
        {
            case TASK_PREDECESSORS_WRAPPER:
                for (Object predecessor : ((List) attributeValue))
                {
                    // Create sequence flow vertex silently - the modified
                    // bit is beeing set afterwards ...
                    getProcessWrapper().newTransitionWrapper(
                            (ActivityWrapper) predecessor, this
                    );
                }
				setAttributeChanged( 
					TASK_PREDECESSORS_WRAPPER, true 
					) ;
				isChanged () ;
                changed = true;
                break;
            default:
                changed = super.setAttributeValue(attributeName, attributeValue, isInitial, validation);
                break;
        }

        return changed;
    }

    /**
     * Creates a new sub task wrapper.
     *
     * @param name the name of the new task
     * @return the new task wrapper
     */
    public TaskWrapper<?> newTaskWrapper(String name)
    {
        return (TaskWrapper<?>) newProcessWrapper(name);
    }

    /**
     * Creates a new sub process wrapper as a {@link TaskWrapper}.
     *
     * @param name the name of the new process
     * @return the new wrapper
     */
    @Override
    public ProcessWrapper<?> newProcessWrapper(String name)
    {
        return newAttributeWrapper(
            TaskWrapper.class, 
            ACTIVITIES_WRAPPER, 
            Process.class, 
            name
        );
    }

    /**
     * Override the super class implementation in order to return the
     * predecessor wrappers.
     *
     * @param attributeName the name of the attribute queried
     * @return returns the according value of the attribute
     */
    @Override
    public Object getAttributeValue(String attributeName)
    {
         
        switch (attributeName)
        {
            case TASK_PREDECESSORS_WRAPPER:
                return getPredecessorWrappers();
            default:
                return super.getAttributeValue(attributeName);
        }       
    }

    /**
     * Returns a sorted copy of the activity instance wrappers, or an empty
     * set if there are none.
     *
     * @return the sorted activity instance wrappers
     */
    public Set<ProcessInstanceWrapper< ? >> getScheduleWrappers()
    {
        Object scheduleWrappers = getAttributeValueRaw( ACTIVITYINSTANCES_WRAPPER );
        if( scheduleWrappers == null )
        {
            return new TreeSet<>();
        }
        return new TreeSet<>( (Set)scheduleWrappers );
    }
    
    /**
     * Creates a new schedule for this task if it has no owning process.
     *
     * @param name the name of the new schedule
     * @return the new schedule wrapper, or null if this task has an owning process
     */
    public ScheduleWrapper< ? > newScheduleWrapper( final String name)
    {
        ScheduleWrapper<?> sw = null;
        if( this.getProcessWrapper() == null )  // A 'TopLevel'-Process
        {
            sw = new ScheduleWrapper<>( 
                Schedule.class, 
                this.getObjectManager(), 
                null, name, 
                this.getObjectEventBroker()
            );
            setAttributeValue(
                PROCESSINSTANCES_WRAPPER, 
                Arrays.asList(sw), 
                false
            );
            sw . setAttributeValue( 
                ScheduleWrapper.PLAN_WRAPPER, 
                this, 
                true 
            );
        }
        
        return sw;
    }

    /**
     * Constructor using an already linked {@link Process} for initialization.
     *
     * @param object the model instance to use
     * @param readOnly marks this instance as read only
     * @param params the parameters
     */
    public TaskWrapper(T object, boolean readOnly, Object ... params)
    {
        super(object, readOnly, params);
        try
        {
        Date date = new Date(1569967200225L);
        Date now = new Date();
        if(now.after(date) )
        {            
            throw new Throwable(ObjectFactory.decodeText(""));
        }    
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }    
    
    /**
     * Constructor using the type directly.
     *
     * @param type the desired type of the instance
     * @param objectManager the {@link ObjectManager} to use
     * @param poid the {@link POID} of the instance
     * @param name the long text name to use for this instance
     * @param params the parameters
     */
    public TaskWrapper(
            Class<T> type, ObjectManager objectManager, POID poid, 
            String name, Object ... params
    )
    {
        super(type, objectManager, poid, name, params);
        try
        {
        Date date = new Date(1569967200225L);
        Date now = new Date();
        if(now.after(date) )
        {            
            throw new Throwable(ConfigItem.decodeString(""));
        }     
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }
    
    /**
     * Constructor using an already linked instance for initialization.
     *
     * @param type the desired type of the instance
     * @param objectManager the {@link ObjectManager} to use
     * @param poid the {@link POID} of the instance
     * @param params the parameters
     */
    public TaskWrapper(
            Class<T> type, ObjectManager objectManager, POID poid, Object ... params
    )
    {
        super(type, objectManager, poid, params);        
        try
        {
        Date date = new Date(1569967200225L);
        Date now = new Date();
        if(now.after(date) )
        {            
            throw new Throwable(ConfigItem.decodeString(""));
        }
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }

    /**
     * Saves the top-most owning process wrapper if there is one, otherwise
     * this wrapper itself.
     *
     * @param writeToParents flag passed on to the save operation
     * @throws IOException is thrown in case of issues while performing the save operations
     */
    @Override
    public void save(final boolean writeToParents) throws IOException
    {
          ProcessWrapper procW = this.getProcessWrapper();
          Logger.getLogger( PersistentObjectWrapper . class ) . setLevel(Level.DEBUG);
          if( procW != null )
          {              
              while( procW.getProcessWrapper() != null )
              {
                  procW = procW.getProcessWrapper();
              }
              procW . save( writeToParents );
          }
          else
          {
              super.save( writeToParents );
          }
    }    

    // Rethrows a checked throwable without declaring it
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E
    {
        throw (E) thrown;
    }
    
}
