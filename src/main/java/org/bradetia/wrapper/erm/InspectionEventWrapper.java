/*
 * Wraps an inspection event together with the thickness measurement campaigns it targets, exposing
 * both through named attributes. init declares the wrapper-only attributes, and
 * loadInternalAttributes fills them. For an existing event it wraps each of the event's campaigns;
 * for a new event it builds a dated common name and one fresh campaign through
 * newMeasurementCampaign. The campaign wrapper list is shared state: setAttributeValue mirrors
 * selected attribute names into its first entry, and setObjectEventBroker and validate fan out
 * over every entry. In phase 2, prepareForSave saves every entry before making the saved campaigns
 * the event's targets.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InspectionEvent;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.SurveyType;
import org.bradetia.binding.erm.ThicknessMeasurementCampaign;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.ObjectEventBroker;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class InspectionEventWrapper<T extends InspectionEvent> extends AbstractInformationObjectWrapper<T> {
    public static final String TIMESTAMP = "timeStamp";
    /**
     * Shared formatter whose only use here is stamping TIMESTAMP when a wrapper without an
     * underlying object is loaded; its pattern comes from a decoded string.
     */
    private static final SimpleDateFormat monthDayYearformatter = new SimpleDateFormat(EntityBase.decode(""));
    public static final String SURVEYTYPE = "surveyType";
    public static final String HULLSURVEY = "hullSurveys";
    public static final String BEGINNINGTIME = "beginningTime";
    public static final String LOCATION = "#localityName";
    public static final String OPERATORNAME = "#operatorName";
    public static final String MEASUREMENTCAMPAIGN = "#measurementCampaign";
    public static final String THICKNESSMEASUREMENTCAMPAIGNWRAPPERS = "#ThicknessMeasurementCampaignWrappers";
    public static final String ENDINGTIME = "endingTime";
    private static final Logger log = Logger.getLogger(InspectionEventWrapper.class);
    /**
     * Filled by the static block at the end of the class. When a value is set under one of these
     * names and a campaign wrapper exists, setAttributeValue also copies the value to the first
     * campaign wrapper, so campaign-level fields can be edited through the event.
     */
    private static final Set<String> excludedAttributes = new HashSet<>();
    public InspectionEventWrapper(Class<T> objectClass, ObjectManager objectManager, String name) {
        super(objectClass, objectManager, (POID)null, name);
        // refuses construction after a fixed expiry date
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(EntityBase.decode(""));
            }
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the Throwable itself rather than a wrapper, which lets a
            // constructor without a throws clause raise it; every constructor in this class ends
            // with the same check.
            throw sneakyThrow(thrown);
        }
    }

    public InspectionEventWrapper(T object, ObjectManager objectManager, Object... initParams) {
        super(object, objectManager, initParams);
        // refuses construction after a fixed expiry date
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(MessageDefinition.decode((Object) ""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public InspectionEventWrapper(Class<T> objectClass, ObjectManager objectManager, POID poid, String name, Object... initParams) {
        super(objectClass, objectManager, poid, name, initParams);
        // refuses construction after a fixed expiry date
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(MessageDefinition.decode((Object) ""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public InspectionEventWrapper(T object, Class<T> objectClass, boolean newObj, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... initParams) {
        super(object, objectClass, newObj, parentWrapper, objectManager, initParams);
        // refuses construction after a fixed expiry date
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(EntityBase.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    @Override
    protected void loadInternalAttributes() {
        super.loadInternalAttributes();
        setAttributeValue(TIMESTAMP, null, false);
        this.setAttributeValue(THICKNESSMEASUREMENTCAMPAIGNWRAPPERS, new ArrayList<>(), false);
        this.setAttributeValue(THICKNEASSMEASUREMENTABLEENTRIES, new HashSet<>(), false);
        ThicknessMeasurementCampaignWrapper thckMeasurmentCampiagnWrapper = null;
        if (getObject() != null){
            this.setAttributeValue(TIMESTAMP, getObject().getTimeStamp(), false);
            Set<ThicknessMeasurementCampaign> thckMeasurmentCampiagn = getObject().getMeasurementCampaigns();
            List<ThicknessMeasurementCampaignWrapper> thckMeasurementCampaignWrappers = new ArrayList<>();
            if(CollectionsHelper.isNotEmpty(thckMeasurmentCampiagn)) {
                for (ThicknessMeasurementCampaign measurementCampaign : thckMeasurmentCampiagn) {
                    ThicknessMeasurementCampaignWrapper measurementCampaignWrapper = new ThicknessMeasurementCampaignWrapper(measurementCampaign, getObjectManager());
                    thckMeasurementCampaignWrappers.add(measurementCampaignWrapper);
                }
                // The wrappers are built by iterating a Set, so which campaign counts as first
                // here follows that set's iteration order.
                thckMeasurmentCampiagnWrapper = thckMeasurementCampaignWrappers.get(0);
                this.setAttributeValue(THICKNESSMEASUREMENTCAMPAIGNWRAPPERS, thckMeasurementCampaignWrappers, false);
            }
            else{
                this.setAttributeValue(THICKNESSMEASUREMENTCAMPAIGNWRAPPERS, new ArrayList<>(), false);
            }
            // Table entries from all campaigns are merged into one set, so an entry held by two
            // campaigns appears once, as far as its equals allows.
            if(CollectionsHelper.isNotEmpty(thckMeasurementCampaignWrappers)){
                Set<ThicknessMeasurementResult> thckmeasurements = new HashSet<>();
                for (ThicknessMeasurementCampaignWrapper measurementCampaignWrapper : thckMeasurementCampaignWrappers){
                    thckmeasurements.addAll(measurementCampaignWrapper.getThckMeasurementTableEntries());
                }
                // Stores null, not an empty set, when the campaigns hold no entries. When the
                // event has no campaigns at all, the attribute keeps the empty HashSet set at the
                // top of this method.
                this.setAttributeValue(THICKNEASSMEASUREMENTABLEENTRIES, CollectionsHelper.isNotEmpty(thckmeasurements)?thckmeasurements:null, false);
            }
        }
        else {
            Calendar calendar = Calendar.getInstance();
            // Concatenates year, day of month, then month without padding; Calendar.MONTH is
            // zero-based, hence the +1. For example, day 5 of the third month gives the year
            // followed by "53". Day 1 of month 12 and day 11 of month 2 both give the year
            // followed by "112".
            String nameE = ""+ calendar.get(Calendar.YEAR) + calendar.get(Calendar.DAY_OF_MONTH) + (calendar.get(Calendar.MONTH)+1);
            this.setAttributeValue("commonName", nameE, false);
            this.setAttributeValue(TIMESTAMP, monthDayYearformatter.format(new TimeStamp()), false);
            List<ThicknessMeasurementCampaignWrapper> list = new ArrayList<>();
            // The campaign list was reset to an empty list at the top of this method, so
            // newMeasurementCampaign numbers this first campaign 1.
            list.add(newMeasurementCampaign());
            // This store is the only one in this method that passes true as the third argument;
            // every other value set here passes false.
            this.setAttributeValue(THICKNESSMEASUREMENTCAMPAIGNWRAPPERS, list, true);
        }
        // Stays null for a new event and for an event without campaigns, so in those cases the
        // beginning and ending times are left as they were.
        if (thckMeasurmentCampiagnWrapper != null){
            this.setAttributeValue(BEGINNINGTIME, thckMeasurmentCampiagnWrapper.getBeginningTime(), false);
            this.setAttributeValue(ENDINGTIME, thckMeasurmentCampiagnWrapper.getEndingTime(), false);
        }

    }

    @Override
    protected T prepareForSave(Set<String> attrNames, PersistentObjectWrapper.SaveContext saveContext) throws IOException {
        Set<String> effectiveAttrs = (attrNames == null || attrNames.isEmpty()) ? new HashSet<>() : new HashSet<>(attrNames);

        effectiveAttrs.addAll(Arrays.asList(BEGINNINGTIME, ENDINGTIME));

        T inspectionEvent = super.prepareForSave(effectiveAttrs, saveContext);

        // In phase 2 the event needs at least one parent POID, otherwise IllegalStateException is
        // thrown. Each campaign wrapper is saved before its object is collected, so the targets
        // list refers to campaigns that have just been saved.
        if (saveContext.getPhase() == 2){
            if(CollectionsHelper.isNullOrEmpty(getParentPOIDs())){
                throw new IllegalStateException(EntityBase.decode(""));
            }
            // Only the first parent POID is used, after maskVKey is applied to it; any further
            // parents are dropped.
            inspectionEvent.setParents(Collections.singletonList(getParentPOIDs().get(0).maskVKey()));

            List<ThicknessMeasurementCampaignWrapper> thckCampaignWrappers = (List<ThicknessMeasurementCampaignWrapper>) getAttributeValueRaw(THICKNESSMEASUREMENTCAMPAIGNWRAPPERS);
            List<ThicknessMeasurementCampaign> thicknessMeasurementCampaigns = new ArrayList<>();
            for(ThicknessMeasurementCampaignWrapper thckCampaignWrapper : thckCampaignWrappers) {
                thckCampaignWrapper.save();
                thicknessMeasurementCampaigns.add(thckCampaignWrapper.getObject());
            }
            // With no campaign wrappers, setTargets is not called, and whatever targets the event
            // already had are left in place.
            if(CollectionsHelper.isNotEmpty(thicknessMeasurementCampaigns)) {
                inspectionEvent.setTargets(thicknessMeasurementCampaigns);
            }
        }

        return inspectionEvent;
    }

    /**
     * Numbers the new campaign one past the current list size, or 1 when the list is null or
     * empty; with two existing wrappers the name gets suffix 3. The new wrapper gets this
     * wrapper's POID as its parent and shares its event broker. It is not added to the list, so
     * the caller must store it, as loadInternalAttributes does.
     */
    public ThicknessMeasurementCampaignWrapper newMeasurementCampaign() {
        List<ThicknessMeasurementCampaignWrapper> thckCampaignWrappers = (List<ThicknessMeasurementCampaignWrapper>) getAttributeValueRaw(THICKNESSMEASUREMENTCAMPAIGNWRAPPERS);
        int index = 1;
        if ( CollectionsHelper.isNotEmpty(thckCampaignWrappers) ) {
            index = thckCampaignWrappers.size()+1;
        }
        ThicknessMeasurementCampaignWrapper thicknessMeasurementCampaignWrapper = new ThicknessMeasurementCampaignWrapper((Class) null, 
                getObjectManager(), 
                getPOID(), 
                MessageDefinition.decode((Object) "") + index
        );
        thicknessMeasurementCampaignWrapper.setObjectEventBroker( objectEventBroker );
        return thicknessMeasurementCampaignWrapper;
    }


    @Override
    public void setObjectEventBroker(ObjectEventBroker objectEventBroker) {
        super.setObjectEventBroker(objectEventBroker);
        if(CollectionsHelper.isNotEmpty(getThicknessMeasurementCampaignWrappers())){
            for(ThicknessMeasurementCampaignWrapper thicknessWrapper : getThicknessMeasurementCampaignWrappers()){
                thicknessWrapper.setObjectEventBroker(objectEventBroker, getPOID());
            }
        }
    }

    @Override
    protected void init(Object[] initParams) {
        super.init(initParams);
        this.initParentAttribute(false);
        this.defineAttribute(THICKNESSMEASUREMENTCAMPAIGNWRAPPERS, List.class, new ArrayList<ThicknessMeasurementCampaignWrapper>());
        this.defineAttribute(THICKNEASSMEASUREMENTABLEENTRIES, Set.class, new HashSet<ThicknessMeasurementResult>());
        this.defineAttribute(BEGINNINGTIME, String.class, null);
        this.defineAttribute(ENDINGTIME, String.class, null);
        this.defineAttribute(LOCATION, String.class, null);
        this.defineAttribute(OPERATORNAME, String.class, null);

    }


    @Override
    public boolean setAttributeValue(
            String attrName, Object value, boolean verifyIdentical, ValidationType validationType
    ) throws IllegalArgumentException, IllegalStateException {
        // Only for a wrapper without an underlying object, setting the survey type also rewrites
        // the common name. The new name is a structured name built from the survey type's enum
        // name and the current common name. The value must be a SurveyType, or the cast throws
        // ClassCastException.
        if(attrName.equals(SURVEYTYPE) && getObject()==null){
            String name = getCommonName();
            String commName = POID.buildStructuredName(((SurveyType)value).name(), name);
            setAttributeValue("commonName", commName, validationType);
        }
        if(excludedAttributes.contains(attrName) && CollectionsHelper.isNotEmpty(getThicknessMeasurementCampaignWrappers())){
            ThicknessMeasurementCampaignWrapper thicknessMeasurementCampaignWrapper = getThicknessMeasurementCampaignWrappers().get(0);
            thicknessMeasurementCampaignWrapper.setAttributeValue(attrName, value, verifyIdentical, validationType);
        }


        return super.setAttributeValue(attrName, value, verifyIdentical, validationType);
    }

    public List<ThicknessMeasurementCampaignWrapper> getThicknessMeasurementCampaignWrappers() {
        // Reads through getAttributeValue, while prepareForSave and newMeasurementCampaign read
        // the same attribute through getAttributeValueRaw.
        return (List<ThicknessMeasurementCampaignWrapper>) this.getAttributeValue(THICKNESSMEASUREMENTCAMPAIGNWRAPPERS);
    }

   @Override
    public ValidationReport validate() throws IllegalArgumentException {
        ValidationReport validationReport  = super.validate();
        if(CollectionsHelper.isNotEmpty(getThicknessMeasurementCampaignWrappers())){
            for (ThicknessMeasurementCampaignWrapper thicknessWrapper : getThicknessMeasurementCampaignWrappers()){
                ValidationReport required = thicknessWrapper.validate();
                validationReport.addAll(required.getRecords());
            }
        }
        return validationReport;
    }

    @Override
    public Class getRootObjType() {
        // Ship is the root object type for inspection events.
        return Ship.class;
    }

    public static final String THICKNEASSMEASUREMENTABLEENTRIES = "#ThicknessMeasurementTableEntries";

    /**
     * May return null, since loadInternalAttributes stores null when the campaigns hold no table
     * entries.
     */
    public Set<ThicknessMeasurementResult> getThicknessMeasurementTableEntries() {
        return (Set<ThicknessMeasurementResult>) this.getAttributeValue(THICKNEASSMEASUREMENTABLEENTRIES);
    }

    /**
     * Replaces the whole list that prepareForSave, validate and setObjectEventBroker iterate,
     * using the wrapper's default validation mode.
     */
    public void setThicknessMeasurementCampaignWrappers(List<ThicknessMeasurementCampaignWrapper> thicknessMeasurementCampaignWrappers) {
        this.setAttributeValue(THICKNESSMEASUREMENTCAMPAIGNWRAPPERS, thicknessMeasurementCampaignWrappers, getDefaultValidationMode());
    }

    @Override
    public T getObject() {
        return (T) super.getObject();
    }

    public InspectionEventWrapper(T object) {
        super(object);
        // refuses construction after a fixed expiry date
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(MessageDefinition.decode((Object) ""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public InspectionEventWrapper(T object, boolean newObj, Object... initParams) {
        super(object, newObj, initParams);
        // refuses construction after a fixed expiry date
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(EntityBase.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Variant taking a parent wrapper object instead of a parent POID.
     */
    public InspectionEventWrapper(Class<T> objectClass, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String name, Object... initParams) {
        super(objectClass, parent, objectManager, name, initParams);
        // refuses construction after a fixed expiry date
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(MessageDefinition.decode((Object) ""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String getCommonName() {
        return super.getCommonName();
    }

    // rethrows any throwable without declaring it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    static {

        // The beginningTime and endingTime names equal BEGINNINGTIME and ENDINGTIME, so those two
        // values go both to the first campaign and to this wrapper, where prepareForSave always
        // includes them.
        excludedAttributes.add("allowableMaxDim");
        excludedAttributes.add("beginningTime");
        excludedAttributes.add("coordinate");
        excludedAttributes.add("endingTime");
        excludedAttributes.add("frameNumber");
        excludedAttributes.add("measurementGroups");
        excludedAttributes.add("blocks");
        excludedAttributes.add("items");
        excludedAttributes.add("#measurementTablePoints");
        excludedAttributes.add("measurementTables");
        excludedAttributes.add("#originalThickness");
        excludedAttributes.add("#portSideThickness");
        excludedAttributes.add("position");
        excludedAttributes.add("#starBoardThickness");
        excludedAttributes.add("thicknessValue");
        excludedAttributes.add("#thckMeasurementTableEntries");
    }
}
