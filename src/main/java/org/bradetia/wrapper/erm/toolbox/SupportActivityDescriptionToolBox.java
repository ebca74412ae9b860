/*
 * Adds support-activity rules to the activity description checks. The required capabilities are
 * just the job's type of work. Compatibility first runs the base check, then requires the site's
 * API class to be a supporting facility type and the site to offer every required capability. The
 * site's capabilities are gathered from its process state model and, for a workplace, from its
 * type and additional capabilities. Support jobs on workplaces get a dedicated times calculator.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.SupportActivityDescription;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.binding.erm.Workplace;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class SupportActivityDescriptionToolBox extends ActivityDescriptionToolBox {
    private static final Logger logger = Logger.getLogger(SupportActivityDescriptionToolBox.class);

    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(SupportActivityDescription job, ParameterContext ctx)  {
        // An unset type of work yields an empty set, which lets the capability check below pass
        // with nothing missing; ctx is not read.
        if (job.getTypeOfWork() == null)
            return EnumSet.noneOf(ResourceCapabilityType.class);
        return EnumSet.of(job.getTypeOfWork());
    }

    /**
     * @param job
     * @param site
     * @return the report of the base check, extended by an error if the site type does not
     *         support the job or lacks a required capability
     */
    @Override
    public ValidationReport checkCompatibilityWith(ActivityDescription job, Facility site)  {

        ValidationReport config = super.checkCompatibilityWith(job, site);
        // Any error from the base check is returned as is, so support-specific errors are only
        // reported once the base check passes.
        if (!config.isEmpty())
            return config;
        SupportActivityDescription castComponent = (SupportActivityDescription) job;
        Set<Class<? extends Facility>> supportingTypes = getSupportingFacilityTypes(job);
        // The site's exact API class must be in the set; a subclass of a listed type passes only
        // if it is listed itself.
        if (!supportingTypes.contains(site.getAPIClass())){
            config.addError(site.getAPIClassName() + DefaultParameterComparator.xorDecode("") + site.getPathName() +
                    FileDefinition.decodeText("") + job.getPathName());
            return config;
        }
        // Collect the capabilities the site offers and look for a required one it lacks
        Set<ResourceCapabilityType> requiredCapabilityTypes = getRequiredCapabilityTypes(castComponent, null);
        Workplace workplaceSite = null;
        ProcessTemplate siteProcess = null;
        siteProcess = site.getProcessStateModel();
        ProcessTemplateToolBox ptToolBox = ToolBox.getInstance(ProcessTemplateToolBox.class);
        Map capabilitiesBySavejobState = ptToolBox.getAllStatesAsStrings(siteProcess, null);
        Set<ResourceCapabilityType> siteCapabilities = EnumSet.noneOf(ResourceCapabilityType.class);
        // The map's values are treated as lists of capabilities, and every non-empty list is
        // merged into the site's capabilities.
        for (List<ResourceCapabilityType> eachs :
                (Collection<List<ResourceCapabilityType>>) capabilitiesBySavejobState.values()) {
            if (CollectionsHelper.isNotEmpty(eachs))
                siteCapabilities.addAll(eachs);
        }
        if (site instanceof Workplace) {
            workplaceSite = (Workplace)site;
            workplaceSite.getIsTemporary();
            // EnumSet rejects null, so a workplace whose getTypeX is null makes this add throw
            // NullPointerException.
            siteCapabilities.add(workplaceSite.getTypeX());
            Set<ResourceCapabilityType> extraCapabilities = workplaceSite.getAdditionalCapabilities();
            if (extraCapabilities != null)
                siteCapabilities.addAll(extraCapabilities);
        }
        ResourceCapabilityType missingType = null;
        // Only the first required type the site lacks is reported. For example, if the job needs
        // one type the site does not list, exactly one error names that type, the site class and
        // the site path.
        for (ResourceCapabilityType eachRequired : requiredCapabilityTypes) {
            boolean found = false;
            for (ResourceCapabilityType eachGiven : siteCapabilities) {
                if (eachGiven == eachRequired) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                missingType = eachRequired;
                break;
            }
        }
        if (missingType != null) {
            config.addError(FileDefinition.decodeText("") + missingType + DefaultParameterComparator.xorDecode("")
                    + site.getAPIClassName() + FileDefinition.decodeText("") + site.getPathName());
        }

        return config;
    }

    /**
     * The constructor declares Throwable, so every caller must handle or declare it.
     */
    public SupportActivityDescriptionToolBox() throws Throwable {
        // Refuses construction once the licence period has ended
        Date licenseDate = new Date(1569967200225L);
        Date today = new Date();
        if (today.after(licenseDate))
            throw new Throwable(DefaultParameterComparator.xorDecode(""));
    }

    @Override
    protected ActivityDescriptionToolBox.ProcessingTimesCalculator getProcessingTimesCalculator(
            ActivityDescription activityDescription, Facility facility) {
        // The dedicated calculator is chosen only when both the job is a support activity and the
        // facility is a workplace; every other pairing uses the base calculator.
        if (activityDescription instanceof SupportActivityDescription && facility instanceof Workplace)
            return new SupportTimesCalculator();
        return super.getProcessingTimesCalculator(activityDescription, facility);
    }

    @Override
    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(ActivityDescription job, ParameterContext ctx)
             {
        // Casts the job, so a job that is not a support activity throws ClassCastException; the
        // given ctx is replaced by null.
        return getRequiredCapabilityTypes((SupportActivityDescription) job, null);
    }

    private static class SupportTimesCalculator
            extends ActivityDescriptionToolBox.ProcessingTimesCalculator<SupportActivityDescription, Workplace> {

        public SupportTimesCalculator() {
            // Refuses construction once the licence period has ended
            try {
                Date licenseDate = new Date(1569967200225L);
                Date today = new Date();
                if (today.after(licenseDate))
                    throw new Throwable("");
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        @Override
        Map<ResourceCapabilityType,TimeMeasure> calculateTimes(
                SupportActivityDescription activityDescription, Workplace space, ParameterContext ctx) {
            // The returned EnumMap is empty, so no capability gets a processing time for a support
            // job at a workplace.
            Map<ResourceCapabilityType, TimeMeasure> timesMap = new EnumMap<>(ResourceCapabilityType.class);
            return timesMap;
        }

        // Rethrows any throwable without declaring it
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The Throwable leaves the constructor unchecked and unchanged.
            throw (T) thrown;
        }
    }
}
