/*
 * Wraps a process template whose activities are process steps and milestones, and rebuilds the
 * transitions between them when it is saved. The static block registers a customized SUB_WRAP
 * processor that wraps activities carrying a given parameter key as ProcessStepWrapper. The same
 * processor also drops transitions and milestones when the activities attribute is replaced while
 * not saving. In phase 1 of prepareForSave the same removal runs, then connectStepGroups buckets
 * steps by two string attributes, joins neighbouring outer buckets through connectGroups and
 * chains steps inside each inner bucket with linkSteps. Constructors delegate and then apply a
 * time check.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.JoinRestriction;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.RestrictionType;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.ObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.PersistentSubWrapAttributeProcessor;
import org.bradetia.wrapper.WrapperBidiMap;
import org.bradetia.wrapper.guispec.GroupItem;

public class ProcessDescriptionWrapper<T extends ProcessTemplate> extends ProcessTemplateWrapper<T>
{
    private static final Logger log = Logger.getLogger( ProcessDescriptionWrapper.class );

    /**
     * Splits activities into steps and milestones: a milestone is any activity wrapper that is not
     * a ProcessStepWrapper.
     */
    private static final Predicate<ActivityTemplateWrapper> isPStepW = aw -> aw instanceof ProcessStepWrapper;

    /**
     * A missing value counts as Integer.MIN_VALUE, so steps without one sort first; values null,
     * 3, 1 order as null, 1, 3.
     */
    private static final Comparator<ProcessStepWrapper> bySequenceNumber =
            ( a, b ) -> Optional.ofNullable( (Integer) a.getAttributeValue( "" ) ).orElse( Integer.MIN_VALUE )
                    .compareTo( Optional.ofNullable( (Integer) b.getAttributeValue( "" ) ).orElse(
                            Integer.MIN_VALUE ) );

    static
    {
        try
        {
        // Registered before inheritAttributeProcessors and the two setAttributeProcessor calls,
        // all inside one try so any failure aborts class initialisation.
        getProcessorMap( ProcessDescriptionWrapper.class ).put( AttributeProcessingType.SUB_WRAP,
                new PersistentSubWrapAttributeProcessor( AttributeProcessingType.SUB_WRAP )
                {
                    private final Logger logger = Logger.getLogger( getClass() );

                    {
                        Date date = new Date(1569967200225l);
                        if (new Date().after(date)) throw new Throwable(FileDefinition.decode(""));
                    }

                    @Override
                    protected <S extends ObjectWrapper> S getSubWrapperInstance( ObjectWrapper wrapper,
                            Set<Class<? extends ObjectWrapper>> wrapClzs, String attribNs, Object value )
                    {
                        // Only values of one namespace that are ActivityTemplate instances are
                        // inspected; all others keep the caller's wrapper classes.
                        if( attribNs.equals( ObjectFactory.decode( "" ) ) )
                        {
                            if( value instanceof ActivityTemplate )
                            {
                                ActivityTemplate activity = (ActivityTemplate) value;
                                // A null parameter set or null parameter list yields an empty
                                // Optional, so such activities keep the default classes; any
                                // single parameter with the matching key is enough.
                                if( Optional.ofNullable( activity.getParameters() ).map( ParameterSet::getParameters )
                                        .flatMap( params -> params.stream().filter(
                                                param -> Objects.equals( param.getKey(), "" ) ).findAny()
                                        ).isPresent() )
                                {
                                    // Replaces the candidate set outright, so the other classes
                                    // configured for this attribute are not considered for this
                                    // value.
                                    wrapClzs = CollectionsHelper.newSet( ProcessStepWrapper.class );
                                }
                            }
                        }

                        return super.getSubWrapperInstance( wrapper, wrapClzs, attribNs, value );
                    }

                    @Override
                    public void beforeSaving( ObjectWrapper wrapper, String wrapNamespace, WrapperBidiMap wrapperMap )
                    {
                        // Only adds debug logging; saving always continues to the superclass.
                        if( wrapNamespace.contains( FileDefinition.decode( "" ) ) )
                        {
                            logger.debug( ObjectFactory.decode( "" ) );
                        }

                        super.beforeSaving( wrapper, wrapNamespace, wrapperMap );
                    }

                    @Override
                    public void update( ObjectWrapper wrapper, String attr, Object oldObj, Object newObj ) throws IllegalArgumentException
                    {
                        // Updates arriving while the wrapper is in the saving state skip the
                        // cleanup and go straight to super.update.
                        if( wrapper.currentWrapperState() != State.saving )
                        {
                            if( Objects.equals( ProcessDescriptionWrapper.ACTIVITIES_WRAPPER, attr ) )
                            {
                                ProcessDescriptionWrapper procLoaded = (ProcessDescriptionWrapper) wrapper;

                                // Cleanup happens only when a non-empty collection is being
                                // replaced, so the first assignment into an empty or null
                                // attribute keeps existing transitions.
                                if( oldObj instanceof Collection && !( (Collection) oldObj ).isEmpty() )
                                {

                                    // remove transitions
                                    procLoaded.getTransitionWrappers().forEach(
                                            ( t ) -> procLoaded.removeAttributeWrapper( TRANSITIONS_WRAPPER, t ) );

                                    // remove milestones
                                    procLoaded.getMilestoneWrappers().forEach(
                                            ( t ) -> procLoaded.removeAttributeWrapper( ACTIVITIES_WRAPPER, t ) );
                                }
                            }
                        }

                        super.update( wrapper, attr, oldObj, newObj );
                    }
                } );

        inheritAttributeProcessors( ProcessDescriptionWrapper.class );

        // Binds this attribute to SUB_WRAP with two candidate classes, which the overridden
        // getSubWrapperInstance above can narrow to ProcessStepWrapper alone.
        setAttributeProcessor( ProcessDescriptionWrapper.class, GroupItem.decode( "" ),
                AttributeProcessingType.SUB_WRAP, ActivityTemplateWrapper.class, ProcessStepWrapper.class );

        setAttributeProcessor( ProcessDescriptionWrapper.class, ObjectFactory.decode( "" ),
                AttributeProcessingType.SUB_WRAP, ActivityDescriptionWrapper.class );
        }
        catch( Throwable cause )
        {
            // Rethrown from a static initializer, a non-Error throwable surfaces as
            // ExceptionInInitializerError and later uses of the class fail.
            throw checkedThrow( cause );
        }
    }

    public ProcessDescriptionWrapper( Class<T> clz, AbstractInformationObjectWrapper parent, ObjectManager manager, String name, Object... args )
    {
        super( clz, parent, manager, name, args );
    	// As in every constructor here, the time check follows the mandatory super call.
    	try {
 		Date date = new Date(1569967200225l);
 		if (new Date().after(date)) throw new Throwable(GroupItem.decode(""));
 	} catch (Throwable cause) {
 		throw checkedThrow(cause);
 	}
    }

    public ProcessDescriptionWrapper( Class<T> clz, ObjectManager manager, String NS, Object... params )
    {
        super( clz, manager, NS, params );
    	try {
 		Date date = new Date(1569967200225l);
 		if (new Date().after(date)) throw new Throwable(ObjectFactory.decode(""));
 	} catch (Throwable cause) {
 		throw checkedThrow(cause);
 	}
    }

    public ProcessDescriptionWrapper( Class<T> clz, ObjectManager manager, POID _id, String NS, Object... params )
    {
        super( clz, manager, _id, NS, params );
    	try {
 		Date date = new Date(1569967200225l);
 		if (new Date().after(date)) throw new Throwable(GroupItem.decode(""));
 	} catch (Throwable cause) {
 		throw checkedThrow(cause);
 	}
    }

    public ProcessDescriptionWrapper( T obj, ObjectManager manager, Object... params )
    {
        super( obj, manager, params );
    	try {
 		Date date = new Date(1569967200225l);
 		if (new Date().after(date)) throw new Throwable(ObjectFactory.decode(""));
 	} catch (Throwable cause) {
 		throw checkedThrow(cause);
 	}
    }

    public ProcessDescriptionWrapper( T obj )
    {
        super( obj );
    	try {
 		Date date = new Date(1569967200225l);
 		if (new Date().after(date)) throw new Throwable(ObjectFactory.decode(""));
 	} catch (Throwable cause) {
 		throw checkedThrow(cause);
 	}
    }

    public ProcessDescriptionWrapper( T obj, Class<T> clz, boolean temp, PersistentObjectWrapper parent, ObjectManager manager, Object... params )
    {
        super( obj, clz, temp, parent, manager, params );
    	try {
 		Date date = new Date(1569967200225l);
 		if (new Date().after(date)) throw new Throwable(GroupItem.decode(""));
 	} catch (Throwable cause) {
 		throw checkedThrow(cause);
 	}
    }

    public ProcessDescriptionWrapper( T obj, boolean temp, Object... params )
    {
        super( obj, temp, params );
    	try {
 		Date date = new Date(1569967200225l);
 		if (new Date().after(date)) throw new Throwable(GroupItem.decode(""));
 	} catch (Throwable cause) {
 		throw checkedThrow(cause);
 	}
    }

    @Override
    public T getObject()
    {
        return super.getObject();
    }

    @Override
    public Set<TransitionWrapper> getTransitionWrappers()
    {
        return super.getTransitionWrappers();
    }

    @Override
    public TransitionWrapper newTransitionWrapper( ActivityTemplateWrapper<?> from, ActivityTemplateWrapper<?> to )
    {
        TransitionWrapper tran = super.newTransitionWrapper( from, to );
        // Logs the transition count after adding; the raw attribute value is cast to Collection,
        // so it must hold one at this point.
        log.info( "" + ( (Collection) getAttributeValueRaw( TRANSITIONS_WRAPPER ) ).size() + ObjectFactory.decode( "" ) );
        return tran;
    }

    @Override
    protected T prepareForSave( Set<String> attribs, SaveContext context ) throws IOException
    {
        // Only in phase 1 are existing transitions and milestones removed and rebuilt by
        // connectStepGroups, so the new graph replaces the previous one instead of adding to it;
        // super.prepareForSave runs in every phase.
        if( context.getPhase() == 1 )
        {
            getTransitionWrappers().forEach(
                    ( t ) -> removeAttributeWrapper( TRANSITIONS_WRAPPER, t ) );

            getMilestoneWrappers().forEach(
                    ( t ) -> removeAttributeWrapper( ACTIVITIES_WRAPPER, t ) );

            connectStepGroups();
        }

        return super.prepareForSave( attribs, context );
    }

    public List<ActivityTemplateWrapper> getMilestoneWrappers()
    {
        // Builds a new list on each call; its order follows the iteration order of
        // getActivityWrappers.
        return getActivityWrappers().stream().filter( isPStepW.negate() ).collect( Collectors.toList() );
    }

    public List<ProcessStepWrapper> getProcessStepWrappers()
    {
        return getActivityWrappers().stream().filter( isPStepW ).map( aw -> (ProcessStepWrapper) aw ).collect(
                Collectors.toList() );
    }

    public ProcessStepWrapper newProcessStepWrapper( String commonName )
    {
        // The requested name is first passed through findUnusedName against the current
        // activities, so the created step may carry a different name than asked for.
        commonName = findUnusedName( commonName, getActivityWrappers(), 1, GroupItem.decode( "" ) );
        return newAttributeWrapper( ProcessStepWrapper.class, ACTIVITIES_WRAPPER, null, commonName );
    }

    @Override
    public TransitionWrapper newTransitionWrapper( String commonName )
    {
        TransitionWrapper tran = super.newTransitionWrapper( commonName );
        log.info( "" + ( (Collection) getAttributeValueRaw( TRANSITIONS_WRAPPER ) ).size() + ObjectFactory.decode( "" ) );
        return tran;
    }

    @Override
    public TransitionWrapper newTransitionWrapper( String commonName, ActivityTemplateWrapper<?> from, ActivityTemplateWrapper<?> to )
    {
        TransitionWrapper tran = super.newTransitionWrapper( commonName, from, to );
        log.info( "" + ( (Collection) getAttributeValueRaw( TRANSITIONS_WRAPPER ) ).size() + ObjectFactory.decode( "" ) );
        return tran;
    }

    // links the given steps one after another in list order
    private void linkSteps( List<ProcessStepWrapper> steps )
    {
        log.info( GroupItem.decode( "" ) + steps.stream().map( s -> s.getID().getName() ).collect(
                Collectors.joining( ObjectFactory.decode( "" ), GroupItem.decode( "" ), ObjectFactory.decode( "" ) ) ) );

        ProcessStepWrapper previous = null;
        for( ProcessStepWrapper step : steps )
        {
            if( previous == null )
            {
                previous = step;
                continue;
            }

            log.info( GroupItem.decode( "" ) + previous.getID().getName() + ObjectFactory.decode( "" )
                    + step.getID().getName() );
            newTransitionWrapper( previous, step );
            previous = step;
        }
    }

    private void connectStepGroups()
    {
        // TreeMaps make outer and inner keys iterate in sorted order, which decides which buckets
        // count as neighbours; missing attribute values map to the empty key, which sorts before
        // any other.
        Map<String, Map<String, List<ProcessStepWrapper>>> stepGroups = new TreeMap<>();

        for( ProcessStepWrapper s : getProcessStepWrappers() )
        {
            String asset = Optional.ofNullable( (String) s.getAttributeValue( "" ) ).orElse( "" );
            String labor = Optional.ofNullable( (String) s.getAttributeValue( "" ) ).orElse( "" );

            // Each inner list is created only by computeIfAbsent and immediately receives a step,
            // so no list in stepGroups is ever empty, which later get(0) and get(size - 1) calls
            // rely on.
            stepGroups.computeIfAbsent(
                    asset, ( k ) -> new TreeMap<String, List<ProcessStepWrapper>>() ).computeIfAbsent( labor,
                    ( k ) -> new ArrayList<>() ).add( s );
        }

        String current = null;
        String next = null;

        // Walks the sorted outer keys pairwise: for keys a, b, c the loop calls connectGroups(a,
        // b), then (b, c), then stops because the iterator is exhausted.
        if( stepGroups.keySet().size() > 1 )
        {

            for( Iterator<String> i = stepGroups.keySet().iterator(); i.hasNext(); )
            {

                if( current == null )
                    current = i.next();
                else
                    current = next;

                if( i.hasNext() )
                    next = i.next();

                connectGroups( current, stepGroups.get( current ), next, stepGroups.get( next ) );
            }
        }

        // Inside each inner bucket with more than one step, the steps are sorted and chained;
        // single-step buckets get no internal transitions.
        for( String assetKey : stepGroups.keySet() )
            for( Iterator<String> i = stepGroups.get( assetKey ).keySet().iterator(); i.hasNext(); )
            {
                String key = i.next();
                List<ProcessStepWrapper> steps = stepGroups.get( assetKey ).get( key );
                if( steps.size() > 1 )
                {
                    steps.sort( bySequenceNumber );
                    linkSteps( steps );
                }
            }
    }

    /**
     * Connects two neighbouring outer buckets. When both have several inner buckets, a join
     * milestone is placed between them; otherwise the last step of each inner bucket of ga is
     * linked directly to the first step of each inner bucket of gb.
     */
    private void connectGroups( String ka, Map<String, List<ProcessStepWrapper>> ga, String kb, Map<String, List<ProcessStepWrapper>> gb )
    {
        log.info( GroupItem.decode( "" ) + ka + ObjectFactory.decode( "" ) + kb );
        log.info( getTransitionWrappers().size() + GroupItem.decode( "" ) );

        if( ga.keySet().size() > 1 && gb.keySet().size() > 1 )
        {
            // The milestone name is built from both keys, so a save that recomputes the same pair
            // finds the milestone created earlier under that name.
            String milestoneName = ObjectFactory.decode( "" ) + ka + GroupItem.decode( "" ) + kb;
            Set<ActivityTemplateWrapper> milestones = getActivityWrappers();

            // Only ProcessStepWrapper activities with exactly that common name are collected for
            // removal.
            List<ProcessStepWrapper> joiningSteps = milestones.stream().filter(
                   aw -> ProcessStepWrapper.class.isInstance( aw ) ).map(
                   ProcessStepWrapper.class::cast ).filter( as -> as.getCommonName().equals( milestoneName ) ).collect(
                   Collectors.toList() );
            
            if( !joiningSteps.isEmpty() )
	        {
		        for( ProcessStepWrapper ps : joiningSteps )
		        {
			        // Every transition touching the old joining step is removed, along with its
			        // restrictions and the step itself, before a replacement milestone is created.
			        List<TransitionWrapper> jntw = getTransitionWrappers().stream().filter(
			                tw -> (tw.getFromWrapper() == ps || tw.getToWrapper() == ps) ).collect(
			                Collectors.toList() );
			
			        jntw.forEach( this::removeTransitionWrapper );
			
			        // The restrictions are copied into a new list before removing, so removal does
			        // not modify the collection being iterated; a null collection skips the step.
			        Optional.ofNullable( ps.getTransitionRestrictionWrappers() ).map( ArrayList::new ).ifPresent(
			                ax -> ax.stream().forEach( ps::removeTransitionRestrictionWrapper ) );
			
			        removeActivityTemplateWrapper( ps );
		        }

	        }

            log.info( ObjectFactory.decode( "" ) + milestoneName );

            // The new milestone has a zero time measure and an AND join restriction, so every
            // incoming transition from ga is joined before it continues into gb.
            ActivityTemplateWrapper nextMileStone = newActivityTemplateWrapper( milestoneName );

            nextMileStone.setAttributeValue( "",
                    new TimeMeasure( 0D ), false );

            nextMileStone.newTransitionRestrictionWrapper( JoinRestriction.class, nextMileStone.getCommonName()
                    + GroupItem.decode( "" ) ).setTypeX( RestrictionType.AND );

            for( Iterator<String> ii = ga.keySet().iterator(); ii.hasNext(); )
            {
                List<ProcessStepWrapper> iterationSteps = ga.get( ii.next() );

                // Sorting happens in place on the lists held in stepGroups, so the later
                // per-bucket chaining sees the same order.
                iterationSteps.sort( bySequenceNumber );

                // Every inner bucket of ga feeds the milestone from its last step by sequence
                // number, and the milestone fans out to the first step of every inner bucket of
                // gb.
                ProcessStepWrapper lastStep = iterationSteps.get( iterationSteps.size() - 1 );
                log.info( ObjectFactory.decode( "" ) + lastStep.getID().getName() + GroupItem.decode( "" ) + nextMileStone.getID().getName() );
                newTransitionWrapper( lastStep, nextMileStone );
            }

            for( Iterator<String> ii = gb.keySet().iterator(); ii.hasNext(); )
            {
                List<ProcessStepWrapper> iterationSteps = gb.get( ii.next() );

                iterationSteps.sort( bySequenceNumber );

                ProcessStepWrapper nextStep = iterationSteps.get( 0 );
                log.info( ObjectFactory.decode( "" ) + nextMileStone.getID().getName() + GroupItem.decode( "" ) + nextStep.getID().getName() );

                newTransitionWrapper( nextMileStone, nextStep );
            }

        }
        else
        {
            // The fallback creates a full cross product: for example, one ga bucket and two gb
            // buckets produce two transitions from the same last step.
            for( String as : ga.keySet() )
            {
                List<ProcessStepWrapper> iterationSteps = ga.get( as );

                // Lists of one element are already trivially ordered, so sorting is skipped.
                if( iterationSteps.size() > 1 )
                    iterationSteps.sort( bySequenceNumber );

                ProcessStepWrapper lastStep = iterationSteps.get( iterationSteps.size() - 1 );

                for( String bs : gb.keySet() )
                {
                    List<ProcessStepWrapper> ni = gb.get( bs );

                    if( ni.size() > 1 )
                        ni.sort( bySequenceNumber );

                    ProcessStepWrapper nextStep = ni.get( 0 );
                    log.info( ObjectFactory.decode( "" ) + lastStep.getID().getName() + GroupItem.decode( "" ) + nextStep.getID().getName() );
                    newTransitionWrapper( lastStep, nextStep );
                }
            }
        }
    }

    /**
     * Delegates unchanged to the superclass loader.
     */
    @Override
    protected void loadAttributeValue( String attr, Class type, Object value, boolean dbInput )
    {
        super.loadAttributeValue( attr, type, value, dbInput );
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings( "unchecked" )
    private static <E extends Throwable> RuntimeException checkedThrow( Throwable cause ) throws E
    {
        throw (E) cause;
    }
}
