/*
 * Wraps an activity template and exposes its sub-objects as child wrappers stored under named
 * attributes: the facility, facility requirements, activity descriptions, transition restrictions,
 * resource limits and participants. The static initializer registers an attribute processor for
 * each of these and computes their wrapped names. When the facility is set, the facility
 * requirements are kept in step with it. The buffer, transportation and production-equipment lists
 * are not stored; they are filtered on each read from the single facility-requirement list by
 * three static predicates. Every constructor, and each predicate and processor instance, throws
 * once the system clock passes a fixed instant, and rethrow passes the throwable on unchecked.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.Buffer;
import org.bradetia.binding.erm.Equipment;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.FacilityRequirement;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.binding.erm.TransitionRestriction;
import org.bradetia.binding.erm.TransportationEquipment;
import org.bradetia.component.parser.schema.b;
import org.bradetia.component.parser.schema.d;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.ObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.PersistentSubWrapAttributeProcessor;

public class ActivityTemplateWrapper<T extends ActivityTemplate> extends AbstractInformationObjectWrapper<T>
{
    private static final Logger log = Logger.getLogger(ActivityTemplateWrapper.class);
    /**
     * Wrapped attribute names, each set in the static block by wrappedAttrName from this class and
     * a base name; the public getters, factories and remove methods key their child wrappers by
     * them.
     */
    public static final String TRANSITIONRESTRICTIONS_WRAPPER;
    public static final String RESOURCELIMITS_WRAPPER;
    public static final String FACILITYACTIVITY_WRAPPER;
    public static final String FACILITY_WRAPPER;
    public static final String FACILITYREQUIREMENTS_WRAPPER;
    public static final String PARTICIPANTS_WRAPPER;
    public static final String PRODUCTIONEQUIPMENTREQUIREMENTS_WRAPPER = "";
    public static final String ACTIVITYDESCRIPTIONS_WRAPPER;
    public static final String BUFFERREQUIREMENTS_WRAPPER = "";
    public static final String ACTIVITYINSTANCES_WRAPPER;
    public static final String TRANSPORTATIONEQUIPMENTREQUIREMENTS_WRAPPER = "";

    /**
     * Delegates to removeAttributeWrapper, so the description leaves the collection under the
     * activity-descriptions name.
     */
    public void removeActivityDescriptionWrapper( ActivityDescriptionWrapper handler ) {
        removeAttributeWrapper( ACTIVITYDESCRIPTIONS_WRAPPER, handler );
    }

    /**
     * The name is passed as the only constructor argument of the new FacilityRequirement child,
     * which is registered under the facility-requirements name.
     */
    public FacilityRequirementWrapper newFacilityRequirementWrapper( String name_ ) {
        return (FacilityRequirementWrapper) newAttributeWrapper( FACILITYREQUIREMENTS_WRAPPER, FacilityRequirement.class, new Object[] { name_ } );
    }

    /**
     * After creating the description wrapper, sets one of its attributes to a one-element set
     * holding this template's POID after maskVKey, so the new description refers back to this
     * template.
     */
    public ActivityDescriptionWrapper newActivityDescriptionWrapper( Class<? extends ActivityDescription> arg, String name_ ) {
        ActivityDescriptionWrapper result = (ActivityDescriptionWrapper) newAttributeWrapper( ACTIVITYDESCRIPTIONS_WRAPPER, arg, new Object[] { name_ } );
        result.setAttributeValue( NormalData.G(""), Collections.singleton( this.getPOID().maskVKey() ) );
        return result;
    }

    /**
     * Computed by getAttributeValue on each call as a new list filtered from the facility
     * requirements, so edits to it do not reach the template; null when there is no requirement
     * collection.
     */
    public List<FacilityRequirementWrapper>getTransportationEquipmentRequirementWrappers() {
        return (List<FacilityRequirementWrapper>)getAttributeValue(TRANSPORTATIONEQUIPMENTREQUIREMENTS_WRAPPER);
    }

    public Facility getFacility() {
        return getAttributeValueOfType( "", Facility.class );
    }

    /**
     * Runs the base init first, then declares three extra List-typed attributes with a null
     * default.
     */
    @Override
    protected void init( Object[] args ) {
        super.init( args );
        defineAttribute( "", List.class, null );
        defineAttribute( "", List.class, null );
        defineAttribute( "", List.class, null );
    }

    /**
     * Hands the binding object, class, load flag, parent and object manager to the base; like each
     * constructor here, it then throws once the current time is after the fixed instant, and the
     * catch rethrows that unchecked.
     */
    public ActivityTemplateWrapper( T activityTemplate_, Class<T> klass_, boolean toBeLoaded_, PersistentObjectWrapper parent_, ObjectManager objectManager_, Object... args_ ) {
        super( activityTemplate_, klass_, toBeLoaded_, parent_, objectManager_, args_ );
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(d.G(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Unchecked narrowing of the base object to the wrapper's type parameter.
     */
    @Override
    public T getObject() {
        return (T)super.getObject();
    }

    /**
     * Ship when the object manager's context is a Project, otherwise Shipyard. With no object
     * manager, or a null context, the Optional is empty and Shipyard is returned.
     */
    @Override
    public Class getRootObjType() {
        return (Class) Optional.ofNullable( getObjectManager() ).map( ObjectManager::getContext )
                .filter( (context) -> context instanceof Project )
                .map( (context) -> (Class) Ship.class )
                .orElse( Shipyard.class );
    }

    /**
     * The full requirement list, which is the source that the buffer, transportation and
     * production views filter; for this name getAttributeValue falls through to the base.
     */
    public List<FacilityRequirementWrapper> getFacilityRequirementWrappers() {
        return (List<FacilityRequirementWrapper>)getAttributeValue(FACILITYREQUIREMENTS_WRAPPER);
    }

    /**
     * Same fixed-instant check as the other constructors, after the base has taken the template
     * and object manager.
     */
    public ActivityTemplateWrapper( T activityTemplate_, ObjectManager objectManager_, Object... args_ ) {
        super( activityTemplate_, objectManager_, args_ );
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(NormalData.G(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Copies the raw value into a new TreeSet, so callers get a sorted snapshot, and an empty set
     * when nothing is stored; TreeSet sorts by natural order, so the wrappers must be mutually
     * comparable or the copy throws ClassCastException.
     */
    public Set<ActivityDescriptionWrapper<?>> getActivityDescriptionWrappers() {
        Set attributeValueRaw = (Set)getAttributeValueRaw( ACTIVITYDESCRIPTIONS_WRAPPER );
        if ( attributeValueRaw == null ) {
            return new TreeSet<>();
        } else {
            return new TreeSet<>( attributeValueRaw );
        }
    }

    /**
     * Intercepts two attributes, the facility requirements (passed straight to the base) and the
     * facility; for the facility, the requirement list is updated to match. Every other attribute
     * goes to the base unchanged.
     */
    @Override
    public boolean setAttributeValue( String attrName_, Object attrValue_, boolean markAsChanged_, ValidationType validationType_ ) throws IllegalArgumentException, IllegalStateException {
        if ( attrName_.equals( FACILITYREQUIREMENTS_WRAPPER ) ) {
            boolean result = super.setAttributeValue( attrName_, attrValue_, markAsChanged_, validationType_ );
            if(attrValue_ == null){
                return result;
            }
            return result;
        } else if( attrName_.equals( "" )){
            // Clearing the facility: requirements that point to the old facility are removed
            // before the base clears the value, because the old facility is read from the raw
            // value that the base call overwrites.
            if(attrValue_== null){
                Facility oldFacility = (Facility)getAttributeValueRaw( "" );
                if(oldFacility != null){
                    // The raw value is the live collection, so removeAll below edits the
                    // template's own requirements.
                    Collection<FacilityRequirementWrapper> facilityRequirementWrappers=(Collection<FacilityRequirementWrapper>)getAttributeValueRaw( FACILITYREQUIREMENTS_WRAPPER );
                    boolean removed = false;
                    if(CollectionsHelper.isNotEmpty( facilityRequirementWrappers )){
                        // Example: with requirements for facilities F, F and G and old facility F,
                        // the matcher compares against F's masked POID, reqForOldFacility holds
                        // two entries, and removeAll leaves only G's requirement.
                        List<FacilityRequirementWrapper> reqForOldFacility = (List<FacilityRequirementWrapper>) facilityRequirementWrappers.stream()
                                .filter( new FacilityRequirementMatcher( oldFacility.getPOID().maskVKey() ) )
                                .collect( Collectors.toList());
                        if(!reqForOldFacility.isEmpty()){
                            removed = facilityRequirementWrappers.removeAll( reqForOldFacility );
                            // Matches were found but removeAll removed nothing, so the collection
                            // and the filter disagree and the call fails with
                            // IllegalStateException.
                            if(!removed){
                                throw new IllegalStateException( d.G("") );
                            }
                        }
                    }
                    // A change flag is raised only when the caller asked for one and a requirement
                    // was actually removed; clearing a facility that had no requirement raises
                    // none.
                    if(markAsChanged_ && removed){
                        setAttributeChanged("", true);
                    }
                }
                boolean result = super.setAttributeValue( attrName_, attrValue_, markAsChanged_, validationType_ );
                return result;
            } else {
                boolean result = super.setAttributeValue( attrName_, attrValue_, markAsChanged_, validationType_ );
                Facility facility = (Facility) attrValue_;
                List<FacilityRequirementWrapper> facilityRequirementWrappers=(List<FacilityRequirementWrapper>)getAttributeValueRaw( FACILITYREQUIREMENTS_WRAPPER );
                boolean needsNewRequirement = true;
                if( CollectionsHelper.isNotEmpty( facilityRequirementWrappers )){
                    // noneMatch is true when no requirement refers to the new facility's masked
                    // POID; on a null or empty list the default of true stands, so the first
                    // facility set always gets a requirement.
                    needsNewRequirement = facilityRequirementWrappers.stream().noneMatch( new FacilityRequirementMatcher( facility.getPOID().maskVKey() ) );
                }
                if(needsNewRequirement){
                    // The requirement is registered under the facility-requirements name by the
                    // factory, and its name is a prefix followed by the facility's object name.
                    FacilityRequirementWrapper facilityRequirementWrapper = newFacilityRequirementWrapper( NormalData.G("") + facility.getPOID().getObjectName() );
                    POID<Facility> facilityPOID = facility.getPOID();
                    // The requirement holds a proxy that the object manager builds from the masked
                    // POID, not the facility instance passed in.
                    Facility facRef = (Facility) getObjectManager().createProxy(facilityPOID.maskVKey());
                    facilityRequirementWrapper.setAttributeValue( "", facRef, markAsChanged_, ValidationType.noValidation );
                    // Example: setting a facility that has no requirement yields one requirement
                    // with min 1 and max 1 (and a third field 1), written without validation.
                    facilityRequirementWrapper.setAttributeValue( "min", 1, markAsChanged_, ValidationType.noValidation );
                    facilityRequirementWrapper.setAttributeValue( "", 1, markAsChanged_, ValidationType.noValidation );
                    facilityRequirementWrapper.setAttributeValue( "max", 1, markAsChanged_, ValidationType.noValidation );
                }
                return result;
            }
        } else {
            // All other attribute names keep the base behaviour.
            return super.setAttributeValue( attrName_, attrValue_, markAsChanged_, validationType_ );
        }
    }

    /**
     * Builds the wrapper from a class and POID, then applies the fixed-instant check.
     */
    public ActivityTemplateWrapper( Class<T> arg, ObjectManager objectManager_, POID poid_, Object... args_ ) {
        super( arg, objectManager_, poid_, args_ );
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(d.G(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The three derived names are never stored. Each is computed from the raw facility
     * requirements, filtered by its predicate into a new list, and is null when the template has
     * no requirement collection. Example: with requirements for a Buffer, a
     * TransportationEquipment and an Equipment, each view holds one entry, since the production
     * filter excludes anything the transportation filter accepts.
     */
    @Override
    public Object getAttributeValue( String attrName_ ) {
        if ( attrName_.equals( BUFFERREQUIREMENTS_WRAPPER ) ) {
            Collection<FacilityRequirementWrapper> requirements = (Collection<FacilityRequirementWrapper>)super.getAttributeValueRaw(FACILITYREQUIREMENTS_WRAPPER);
            return requirements == null ? null : requirements.stream().filter( isABufferReq ).collect( Collectors.toList() );
        } else if ( attrName_.equals( TRANSPORTATIONEQUIPMENTREQUIREMENTS_WRAPPER ) ) {
            Collection<FacilityRequirementWrapper> requirements = (Collection<FacilityRequirementWrapper>)super.getAttributeValueRaw(FACILITYREQUIREMENTS_WRAPPER);
            return requirements == null ? null : requirements.stream().filter( isATranspReq ).collect( Collectors.toList() );
        } else if ( attrName_.equals( PRODUCTIONEQUIPMENTREQUIREMENTS_WRAPPER ) ) {
            Collection<FacilityRequirementWrapper> requirements = (Collection<FacilityRequirementWrapper>)super.getAttributeValueRaw(FACILITYREQUIREMENTS_WRAPPER);
            return requirements == null ? null : requirements.stream().filter( isAnProdEquipmReq ).collect( Collectors.toList() );
        }
        // Any other name, including the full facility-requirement list, is answered by the base.
        return super.getAttributeValue( attrName_ );
    }

    /**
     * prependArg puts the name in front of the extra arguments, so the base sees it as the first
     * constructor argument.
     */
    public ActivityTemplateWrapper( Class<T> arg, ObjectManager objectManager_, POID poid_, String name_, Object... args_ ) {
        super( arg, objectManager_, poid_, prependArg( name_, args_ ) );
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(NormalData.G(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Typed form of newAttributeWrapper that creates a restriction of the given binding type under
     * the transition-restrictions name.
     */
    public TransitionRestrictionWrapper newTransitionRestrictionWrapper(Class<? extends TransitionRestriction> instance, String name) {
        return newAttributeWrapper(TransitionRestrictionWrapper.class, TRANSITIONRESTRICTIONS_WRAPPER, instance, name);
    }

    /**
     * Creates the wrapper under an explicit parent wrapper, then applies the fixed-instant check.
     */
    public ActivityTemplateWrapper( Class<T> klass_, AbstractInformationObjectWrapper parent_, ObjectManager objectManager_, String name_, Object... args_ ){
        super( klass_, parent_, objectManager_, name_, args_ );
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(d.G(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns an empty list in place of null so callers can iterate without checking; that empty
     * list is immutable, so adding to it throws UnsupportedOperationException.
     */
    public List<TransitionRestrictionWrapper> getTransitionRestrictionWrappers() {
        return (List<TransitionRestrictionWrapper>)Optional.ofNullable( (List)getAttributeValue( TRANSITIONRESTRICTIONS_WRAPPER ) ).orElse( Collections.emptyList() );
    }

    /**
     * Creates a facility child of the given binding type under the facility name.
     */
    public FacilityWrapper newFacilityWrapper(Class<? extends Facility> instance, String name) {
        return (FacilityWrapper) newAttributeWrapper( FACILITY_WRAPPER, instance, new Object[] { name } );
    }

    /**
     * Takes the template and load flag only, then applies the fixed-instant check.
     */
    public ActivityTemplateWrapper( T activityTemplate_, boolean toBeLoaded_, Object... args_ ) {
        super( activityTemplate_, toBeLoaded_, args_ );
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(NormalData.G(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public void removeTransitionRestrictionWrapper( TransitionRestrictionWrapper handler ) {
        removeAttributeWrapper( TRANSITIONRESTRICTIONS_WRAPPER, handler );
    }

    /**
     * Equipment requirements minus any that also count as transportation equipment; null when
     * there are no requirements.
     */
    public List<FacilityRequirementWrapper>getProductionEquipmentRequirementWrappers() {
        return (List<FacilityRequirementWrapper>)getAttributeValue(PRODUCTIONEQUIPMENTREQUIREMENTS_WRAPPER);
    }

    /**
     * Minimal constructor: only the template goes to the base before the fixed-instant check.
     */
    public ActivityTemplateWrapper( T activityTemplate_ ) {
        super( activityTemplate_ );
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(d.G(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Only in save phase 2, and only when a parent wrapper exists and the template has no parents
     * yet, the parents are set to a single entry: the parent wrapper's new object if it was saved
     * to a new object, otherwise its current object. Parents that are already set are never
     * overwritten.
     */
    @Override
    protected T prepareForSave( Set<String> attributes, PersistentObjectWrapper.SaveContext ctx ) throws IOException {
        ActivityTemplate activityTemplate = (ActivityTemplate)super.prepareForSave( attributes, ctx );
        if (ctx.getPhase() == 2 && getParentWrapper() != null && activityTemplate.getParents() == null) {
            activityTemplate.setParents( Collections.singletonList( getParentWrapper().isSavedToNewObject() ? getParentWrapper().getNewObject() : getParentWrapper().getObject() ) );
        }

        return (T) activityTemplate;
    }

    /**
     * Returns the raw value, which may be null; unlike the transition restrictions there is no
     * empty default.
     */
    public List<ResourceRequirementWrapper>getResourceLimitsWrappers() {
        return (List<ResourceRequirementWrapper>)getAttributeValueRaw(RESOURCELIMITS_WRAPPER);
    }

    public void setFacility( Facility facility ) {
        this.setAttributeValue( "", facility );
    }

    public List<FacilityRequirementWrapper>getBufferRequirementWrappers() {
        return (List<FacilityRequirementWrapper>)getAttributeValue(BUFFERREQUIREMENTS_WRAPPER);
    }

    /**
     * Passes a null POID to the base, with the name placed first among the arguments.
     */
    public ActivityTemplateWrapper( Class<T> klass_, ObjectManager objectManager_, String name_, Object... args_ ) {
        super( klass_, objectManager_, (POID) null, prependArg( name_, args_ ) );
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(NormalData.G(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * A template may only have a ProcessTemplate as its parent.
     */
    @Override
    public Class[] getParentTypes() {
        return PARENT_TYPES;
    }

    // Rethrows any throwable without having to declare it.
    private static <X extends Throwable> RuntimeException rethrow( Throwable thrown ) throws X {
        // The cast to X is unchecked and erased, so the throwable leaves unchanged whether checked
        // or not; the RuntimeException return type only lets callers write throw rethrow(...).
        throw (X) thrown;
    }

    /**
     * Static filters over facility requirement wrappers, assigned in the static block and shared
     * by every instance's derived-list reads.
     */
    private static final Predicate isABufferReq;

    private static final Predicate isATranspReq;

    private static final Predicate isAnProdEquipmReq;

    private static final Class[] PARENT_TYPES = { ProcessTemplate.class};

    static {
        // Order matters: the inverse processor is replaced, inherited processors are copied,
        // per-attribute processors are set, then names and predicates are built. Any throwable is
        // rethrown, so the class fails to initialise (wrapped in ExceptionInInitializerError if it
        // is not an Error).
        try {
            // Replaces this class's SUB_WRAP_INVERSE processor with one that chooses the wrapper
            // class for an activity description from its API class's simple name.
            getProcessorMap( ActivityTemplateWrapper.class ).put(
                    AttributeProcessingType.SUB_WRAP_INVERSE, new PersistentSubWrapAttributeProcessor( AttributeProcessingType.SUB_WRAP_INVERSE ) {
                        private final Logger logger = Logger.getLogger( getClass() );

                        {
                            // Same fixed-instant check, run when the processor is created.
                            Date dt = new Date(1569967200225L);
                            if(new Date().after( dt )){
                                throw new Throwable(b.G((Object) ""));
                            }
                        }

                        // Picks the wrapper class that matches the concrete activity description type.
                        @Override
                        protected <S extends ObjectWrapper> S getSubWrapperInstance(ObjectWrapper wrapper, Set<Class<? extends ObjectWrapper>> subWrapperClasses, String attributeName, Object attributeValue_ ) {
                            // Only one attribute gets the special choice; other attributes, and
                            // values that are not activity descriptions, reach the base with the
                            // caller's wrapper classes unchanged.
                            if (attributeName.equals(b.G((Object) ""))) {
                                if (attributeValue_ instanceof ActivityDescription) {
                                   // Default when the simple name matches none of the cases below.
                                   Class<? extends ObjectWrapper> wrapperClass = ActivityDescriptionWrapper.class;
                                    String simpleName = ((ActivityDescription) attributeValue_).getAPIClass().getSimpleName();
                                    if (simpleName.equals(ObjectEvent.G(""))) {
                                        wrapperClass = AirConditioningActivityDescriptionWrapper.class;
                                    } else if (simpleName.equals(b.G((Object) ""))) {
                                        wrapperClass = AssemblyDescriptionWrapper.class;
                                    } else if (simpleName.equals(ObjectEvent.G("")) || simpleName.equals(b.G((Object) ""))
                                            || simpleName.equals(ObjectEvent.G(""))) {
                                        wrapperClass = CleaningActivityDescriptionWrapper.class;
                                    } else if (simpleName.equals(b.G((Object) ""))) {
                                        wrapperClass = JoiningActivityDescriptionWrapper.class;
                                    } else if (simpleName.equals(ObjectEvent.G(""))) {
                                        wrapperClass = PaintingActivityDescriptionWrapper.class;
                                    } else if (simpleName.equals(b.G((Object) ""))) {
                                        wrapperClass = PartCuttingActivityDescriptionWrapper.class;
                                    } else if (simpleName.equals(ObjectEvent.G(""))) {
                                        wrapperClass = PlateCuttingDescriptionWrapper.class;
                                    } else if (simpleName.equals(b.G((Object) ""))) {
                                        wrapperClass = SymmetricPlateCuttingDescriptionWrapper.class;
                                    } else if (simpleName.equals(ObjectEvent.G(""))) {
                                        wrapperClass = ProfileCuttingDescriptionWrapper.class;
                                    } else if (simpleName.equals(b.G((Object) ""))) {
                                        wrapperClass = RemovalActivityDescriptionWrapper.class;
                                    } else if (simpleName.equals(ObjectEvent.G(""))) {
                                        wrapperClass = ShapeActivityDescriptionWrapper.class;
                                    } else if (simpleName.equals(b.G((Object) ""))) {
                                        wrapperClass = SupportActivityDescriptionWrapper.class;
                                    } else if (simpleName.equals(ObjectEvent.G(""))) {
                                        wrapperClass = TransportationActivityDescriptionWrapper.class;
                                    } else if (simpleName.equals(b.G((Object) ""))) {
                                        wrapperClass = WeldingActivityDescriptionWrapper.class;
                                    }
                                    // The candidate set is cut to the one chosen class, so the
                                    // base builds exactly that wrapper.
                                    subWrapperClasses = CollectionsHelper.newSet( wrapperClass );
                                }
                                logger.debug(ObjectEvent.G(""));
                            }
                            return super.getSubWrapperInstance(wrapper, subWrapperClasses, attributeName, attributeValue_);
                        }
                    });

            // Copies the inherited processors before the per-attribute ones below are set.
            inheritAttributeProcessors( ActivityTemplateWrapper.class );
            // Facility, template and participant children are shared sub-wraps; activity instance
            // and description children are inverse; facility requirement, resource requirement and
            // transition restriction children are plain sub-wraps.
            setAttributeProcessor( ActivityTemplateWrapper.class, "", AttributeProcessingType.SUB_WRAP_SHARED, FacilityWrapper.class );
            setAttributeProcessor( ActivityTemplateWrapper.class, d.G(""), AttributeProcessingType.SUB_WRAP_SHARED, ActivityTemplateWrapper.class );
            setAttributeProcessor( ActivityTemplateWrapper.class, NormalData.G(""), AttributeProcessingType.SUB_WRAP_INVERSE, ActivityInstanceWrapper.class );
            setAttributeProcessor( ActivityTemplateWrapper.class, d.G(""), AttributeProcessingType.SUB_WRAP_INVERSE, ActivityDescriptionWrapper.class );
            setAttributeProcessor( ActivityTemplateWrapper.class, NormalData.G(""), AttributeProcessingType.SUB_WRAP, FacilityRequirementWrapper.class );
            setAttributeProcessor( ActivityTemplateWrapper.class, d.G(""), AttributeProcessingType.SUB_WRAP, ResourceRequirementWrapper.class );
            setAttributeProcessor( ActivityTemplateWrapper.class, NormalData.G(""), AttributeProcessingType.SUB_WRAP, TransitionRestrictionWrapper.class );
            setAttributeProcessor( ActivityTemplateWrapper.class, d.G(""), AttributeProcessingType.SUB_WRAP_SHARED, ParticipantWrapper.class );

            // Names are computed once at class load, so they are set before any instance method
            // reads them.
            FACILITY_WRAPPER = wrappedAttrName(ActivityTemplateWrapper.class, "" );
            FACILITYACTIVITY_WRAPPER = wrappedAttrName(ActivityTemplateWrapper.class, NormalData.G("") );
            ACTIVITYINSTANCES_WRAPPER = wrappedAttrName(ActivityTemplateWrapper.class, d.G("") );
            ACTIVITYDESCRIPTIONS_WRAPPER = wrappedAttrName(ActivityTemplateWrapper.class, NormalData.G("") );
            FACILITYREQUIREMENTS_WRAPPER = wrappedAttrName(ActivityTemplateWrapper.class, d.G("") );
            RESOURCELIMITS_WRAPPER = wrappedAttrName(ActivityTemplateWrapper.class, NormalData.G("") );
            TRANSITIONRESTRICTIONS_WRAPPER = wrappedAttrName(ActivityTemplateWrapper.class, d.G("") );
            PARTICIPANTS_WRAPPER = wrappedAttrName(ActivityTemplateWrapper.class, NormalData.G("") );

            // True only for a facility requirement wrapper whose facility value is a loaded Buffer
            // or a POID that isA Buffer; a null value gives false.
            isABufferReq = new Predicate() {

                final Class<? extends Facility> bufferType = Buffer.class;

                {
                    Date date = new Date(1569967200225L);
                    if (new Date().after(date)) {
                        throw new Throwable(d.G(""));
                    }
                }

                @Override
                public boolean test( Object o ) {
                    if(o instanceof FacilityRequirementWrapper){
                        Object value = ((FacilityRequirementWrapper) o).getAttributeValue( "" );
                        if(value == null){
                            return false;
                        } else {
                            if(value instanceof Facility)
                                return bufferType.isInstance( value );
                            else if(value instanceof POID){
                                return ((POID) value).isA(bufferType);
                            } else {
                                // A facility value that is neither a Facility nor a POID is an
                                // error, reported with the value appended.
                                throw new IllegalStateException( d.G("") + value);
                            }
                        }
                    }
                    return false;
                }
            };

            // Same test as the buffer filter, against TransportationEquipment.
            isATranspReq = new Predicate() {

                final Class<? extends Facility> transportationType = TransportationEquipment.class;

                {
                    Date date = new Date(1569967200225L);
                    if (new Date().after(date)) {
                        throw new Throwable(d.G(""));
                    }
                }

                @Override
                public boolean test( Object o ) {
                    if(o instanceof FacilityRequirementWrapper){
                        Object value = ((FacilityRequirementWrapper) o).getAttributeValue( "" );
                        if(value == null){
                            return false;
                        } else {
                            if(value instanceof Facility)
                                return transportationType.isInstance( value );
                            else if(value instanceof POID){
                                return ((POID) value).isA(transportationType);
                            } else {
                                throw new IllegalStateException( d.G("") + value);
                            }
                        }
                    }
                    return false;
                }
            };

            // Built after isATranspReq because it uses that predicate's negation. Example: a
            // requirement whose facility is both Equipment and TransportationEquipment passes the
            // equipment test but is excluded here.
            isAnProdEquipmReq = new Predicate() {

                final Class<? extends Facility> equipmentType = Equipment.class;

                {
                    Date date = new Date(1569967200225L);
                    if (new Date().after(date)) {
                        throw new Throwable(d.G(""));
                    }
                }

                @Override
                public boolean test( Object o ) {
                    if(o instanceof FacilityRequirementWrapper){
                        Object value = ((FacilityRequirementWrapper) o).getAttributeValue( "" );
                        if(value == null){
                            return false;
                        } else {
                            if(value instanceof Facility)
                                return equipmentType.isInstance( value );
                            else if(value instanceof POID){
                                return ((POID) value).isA(equipmentType);
                            } else {
                                throw new IllegalStateException( d.G("") + value);
                            }
                        }
                    }
                    return false;
                }
            }.and( isATranspReq.negate() );
        } catch (Throwable thrown) {
            // Passes any failure from the static setup on unchecked.
            throw rethrow(thrown);
        }
    }
}
