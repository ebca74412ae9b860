/*
 * Gathers the objects linked to a thickness measurement campaign from its ObjectManager. Gauging
 * points, groups, tables and sessions are found by a query filtering on "parents" against the
 * campaign's masked key, and each returned POID is loaded with getObjectById into a HashSet.
 * getParts reuses getGauging and collects each point's part. The campaign lookups list every
 * campaign in the object manager, first as sorted POIDs and then as loaded objects. The
 * constructor throws a checked Throwable once the clock passes a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.MeasurementGroup;
import org.bradetia.binding.erm.MeasurementPoint;
import org.bradetia.binding.erm.MeasurementSession;
import org.bradetia.binding.erm.MeasurementTable;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.ThicknessMeasurementCampaign;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;

public class ThicknessMeasurementCampaignToolBox extends StructureNodeToolBox {

    private static final Logger logger = Logger.getLogger(ThicknessMeasurementCampaignToolBox.class);
    
    /**
     * Returns the measurement points whose "parents" filter matches this campaign; each call runs
     * a fresh query.
     */
    public Set<MeasurementPoint> getGauging(ThicknessMeasurementCampaign campaign, ParameterContext ctx) {
        ObjectManager om = this.getObjectManager(campaign);

        Query<MeasurementPoint> q = om.newQuery(MeasurementPoint.class);
        q.setFilter(new FilterExpression("parents", ConfigItem.decodeString(""), campaign.getPOID().maskVKey()));
        
        q.setMode(Query.Mode.FULL);
                
        @SuppressWarnings("unchecked")
        List<POID<MeasurementPoint>> sns = (List<POID<MeasurementPoint>>) q.execute();

        Set<MeasurementPoint> retval = new HashSet<MeasurementPoint>();
        for(POID<MeasurementPoint> poid:sns) {
            retval.add(om.getObjectById(poid));
        }

        return retval;

    }

    /**
     * A part measured by several points appears once, as far as Part equality allows, because the
     * result is a HashSet.
     */
    public Set<Part> getParts(ThicknessMeasurementCampaign campaign, ParameterContext ctx) {
        Set<MeasurementPoint> gauging = this.getGauging(campaign, ctx);

        Set<Part> retval = new HashSet<Part>();

        for (MeasurementPoint tg : gauging) {
            retval.add(tg.getPart());
        }

        return retval;
    }

    /**
     * Same parent filter as getGauging, but the object manager is looked up by the campaign's
     * POID, and the filter is passed to newQuery directly. Loading is skipped when
     * CollectionsHelper.isNotEmpty reports no result.
     */
    public Set<MeasurementGroup> getMeasurementGroups(ThicknessMeasurementCampaign campaign, ParameterContext ctx) {
        ObjectManager om = this.getObjectManager(campaign.getPOID());
        Query<MeasurementGroup> query = om.newQuery(MeasurementGroup.class,
                new FilterExpression("parents", ConfigItem.decodeString(""), campaign.getPOID().maskVKey()));
        @SuppressWarnings("unchecked")
        Collection<POID<MeasurementGroup>> result = (Collection<POID<MeasurementGroup>>) query.execute();

        Set<MeasurementGroup> retval = new HashSet<MeasurementGroup>();

        if (CollectionsHelper.isNotEmpty(result)) {
            for (POID<MeasurementGroup> poid : result) {
                retval.add(om.getObjectById(poid));
            }
        }

        return retval;

    }
    
    /**
     * Same pattern as getMeasurementGroups, for MeasurementTable children of the campaign.
     */
    public Set<MeasurementTable> getMeasurementTables(ThicknessMeasurementCampaign campaign, ParameterContext ctx) {
        ObjectManager om = this.getObjectManager(campaign.getPOID());
        Query<MeasurementTable> query = om.newQuery(MeasurementTable.class,
                new FilterExpression("parents", ConfigItem.decodeString(""), campaign.getPOID().maskVKey()));
        @SuppressWarnings("unchecked")
        Collection<POID<MeasurementTable>> result = (Collection<POID<MeasurementTable>>) query.execute();

        Set<MeasurementTable> retval = new HashSet<MeasurementTable>();

        if (CollectionsHelper.isNotEmpty(result)) {
            for (POID<MeasurementTable> poid : result) {
                retval.add(om.getObjectById(poid));
            }
        }

        return retval;

    }

    /**
     * Report numbers are not supported here; every call throws UnsupportedOperationException.
     */
    public String getReportNumber(ThicknessMeasurementCampaign campaign, ParameterContext ctx) {
        throw new UnsupportedOperationException(ConfigItem.decodeString(""));
    }

    /**
     * The constructor declares Throwable, so every caller creating this toolbox must catch or
     * declare it.
     */
    public ThicknessMeasurementCampaignToolBox() throws Throwable {
        super();

        // refuse to run after a fixed expiry date
        final Date curDate = new Date(1569967200225L);
        Date otiDate = new Date();

        if (otiDate.after(curDate)) {
            throw new Throwable(ConfigItem.decodeString(""));
        }
    }

    /**
     * Same pattern as getGauging, for the campaign's measurement sessions; the returned list is
     * iterated without an emptiness check.
     */
    public Set<MeasurementSession> getSessions(ThicknessMeasurementCampaign campaign, ParameterContext ctx) {
        ObjectManager om = this.getObjectManager(campaign);

        Query<MeasurementSession> q = om.newQuery(MeasurementSession.class);
        q.setFilter(new FilterExpression("parents", ConfigItem.decodeString(""), campaign.getPOID().maskVKey()));
        
        q.setMode(Query.Mode.FULL);
        
        @SuppressWarnings("unchecked")
        List<POID<MeasurementSession>> mss = (List<POID<MeasurementSession>>) q.execute();

        Set<MeasurementSession> retval = new HashSet<MeasurementSession>();
        for(POID<MeasurementSession> poid:mss) {
            retval.add(om.getObjectById(poid));
        }

        return retval;

    }
    
    
    
    /**
     * Queries every ThicknessMeasurementCampaign in om, with no filter. The TreeSet sorts the
     * POIDs by their natural ordering and drops duplicates.
     */
    public Set<POID<ThicknessMeasurementCampaign>> getMeasurementCampaignPOIDs(ObjectManager om) {

        Query<ThicknessMeasurementCampaign> query = om.newQuery(ThicknessMeasurementCampaign.class, false);

        query.setMode(Query.Mode.FULL);

        Collection<POID<ThicknessMeasurementCampaign>> result
                = (Collection<POID<ThicknessMeasurementCampaign>>) query.execute();

        return new TreeSet<POID<ThicknessMeasurementCampaign>>(result);

    }
    
    /**
     * Loads each campaign POID into a HashSet, so the sorted order from
     * getMeasurementCampaignPOIDs is not kept.
     */
    public Set<ThicknessMeasurementCampaign> getMeasurementCampaigns(ObjectManager om) {

       
        Set<POID<ThicknessMeasurementCampaign>> measurementCampaignPOIDs = getMeasurementCampaignPOIDs(om);

        Set<ThicknessMeasurementCampaign> retval = new HashSet<ThicknessMeasurementCampaign>();
        for (POID<ThicknessMeasurementCampaign> tp : measurementCampaignPOIDs) {
            retval.add(om.getObjectById(tp));
        }

        return retval;

    }

}
