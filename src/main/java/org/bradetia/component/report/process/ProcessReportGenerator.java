/*
 * Builds a process report for an activity template and writes it to disk in a chosen document
 * format. The constructor wraps the template's POID in a data source, and generateReport resolves
 * it, asks the static generateReport for a ProcessReport covering all five sections, renders that
 * with DocumentBuilder and writes the bytes to a file. The static method collects the template
 * and, for a ProcessTemplate, its sub-activities, then derives sorted, de-duplicated sets of
 * transitions, parameters and participants from them. It adds only the selected sections to the
 * report, always in one fixed order.
 */
package org.bradetia.component.report.process;

import static java.util.Collections.emptyList;
import static java.util.Comparator.comparing;
import static java.util.Optional.ofNullable;
import static org.bradetia.wrapper.erm.toolbox.ProcessTemplateToolBox.getAllSubActivities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.Participant;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.Transition;
import org.bradetia.component.document.DocumentBuilder;
import org.bradetia.component.document.Format;
import org.bradetia.component.report.AbstractReportGenerator;
import org.bradetia.component.report.BoundObjectInstanceDataSource;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.conv.FileNameMapper;
import org.bradetia.util.validation.ValidationReport;

public class ProcessReportGenerator extends AbstractReportGenerator {

    private static final Logger log = Logger.getLogger(ProcessReportGenerator.class);
    private final BoundObjectInstanceDataSource<ActivityTemplate> dataSource;
    /**
     * Target of the written report: a directory receives a file with a generated name, while any
     * other path is used as the output file itself.
     */
    private final File outputDir;
    private final Format format;

    /**
     * Create a document generator for the given activityTemplate and attributes.
     */
    public ProcessReportGenerator(POID<ActivityTemplate> poid, File outputDir, Format reportFormat) {
        this.dataSource = new BoundObjectInstanceDataSource<>(poid);
        this.outputDir = outputDir;
        // A null format falls back to AsciiDoc, so generateReport never renders with a null
        // format.
        this.format = reportFormat==null ? Format.ASCIIDOC : reportFormat;
    }

    /**
     * Generate the document at the output path.
     */
    @Override
    public void generateReport()
        throws IOException {

        File outputPath = outputDir;
        Format outputFormat = format;

        if (dataSource instanceof BoundObjectInstanceDataSource) {
            BoundObjectInstanceDataSource oids = (BoundObjectInstanceDataSource) dataSource;
            if (oids.getPOID().isA(ActivityTemplate.class)) {
                ActivityTemplate activityTemplate = (ActivityTemplate) oids.getObjectInstance();
                // Null for the validation report means no validation messages are shown; all five
                // Sections are requested.
                ProcessReport pReport = generateReport(activityTemplate, null, EnumSet.of(
                        Sections.LIST_OF_ACTIVITIES,
                        Sections.LIST_OF_TRANSITIONS,
                        Sections.LIST_OF_PARAMETERS,
                        Sections.LIST_OF_PARTICIPANTS,
                        Sections.ACTIVITY_DETAILS
                ));
                Map<String, Object> props = new HashMap<>();
                // Rendering option handed to DocumentBuilder that sets the text line length to
                // 180.
                props.put("lineLength", 180);
                byte[] bytes = DocumentBuilder.formatAsBytes(outputFormat, pReport.getDocument(), props);
                File outputFile;
                // For a directory the file name is the template's path name converted by
                // FileNameMapper, a dash, the current date in ISO form and the format's extension,
                // so two runs for one template on the same day write to the same file.
                if (outputPath.isDirectory()) {
                    outputFile = new File(outputPath,
                            FileNameMapper.string2file(activityTemplate.getPathName())
                            + "-" + LocalDateTime.now().format(DateTimeFormatter.ISO_DATE)
                            + "." + outputFormat.getExt()
                    );
                } else {
                    outputFile = outputPath;
                }
                // Files.write with no options creates the file or truncates an existing one; a
                // missing parent directory raises an IOException.
                Files.write(outputFile.toPath(), bytes);
            } else {
                throw new IllegalArgumentException("wrong type of input object (an ActivityTemplate is required): " + oids.getPOID().getTypeName());
            }

        } else {
            throw new UnsupportedOperationException("cannot work with this type of ReportDataSource: " + dataSource.getClass());
        }
    }

    public enum Sections {
        ACTIVITY_DETAILS,
        LIST_OF_ACTIVITIES,
        LIST_OF_TRANSITIONS,
        LIST_OF_PARAMETERS,
        LIST_OF_PARTICIPANTS
    };

    /**
     * Convenience overload that selects every section and passes no validation report.
     */
    static ProcessReport generateReport(ActivityTemplate activityTemplate) {
        return generateReport(activityTemplate, null, EnumSet.allOf(Sections.class));
    }

    public static ProcessReport generateReport(ActivityTemplate activityTemplate, ValidationReport vRpt,
            Set<Sections> sectionSelection) {

        // A null template fails at once with a NullPointerException carrying this message.
        Objects.requireNonNull(activityTemplate, "ProcessTemplate must be specified");

        // Ordered by path name; activities with equal path names count as one and the first one
        // added is kept, so the root template always stays in the set.
        Set<ActivityTemplate> activities = new TreeSet<>(comparing(InformationObject::getPathName));
        activities.add(activityTemplate);
        if (activityTemplate instanceof ProcessTemplate) {
            ProcessTemplate pt = (ProcessTemplate) activityTemplate;
            // A plain ActivityTemplate contributes only itself; a ProcessTemplate also contributes
            // every activity returned by getAllSubActivities.
            activities.addAll(getAllSubActivities(pt));
        }

        ProcessReport pReport = new ProcessReport("Process " + activityTemplate.getPathName());

        // Sections go into the report in the order of this code (activities, details, transitions,
        // parameters, participants), whatever the iteration order of sectionSelection.
        if (sectionSelection.contains(Sections.LIST_OF_ACTIVITIES)) {
            pReport.addActivitiesList(activities, vRpt);
        }

        if (sectionSelection.contains(Sections.ACTIVITY_DETAILS)) {
            pReport.addActivityDetails(activities);
        }

        // Transitions are sorted by the common name of their source and then of their target, so
        // two transitions linking activities with the same pair of names collapse into one entry.
        Set<Transition> allTransitions = new TreeSet<>(comparing((Transition t) -> t.getFrom().getCommonName())
                .thenComparing(t -> t.getTo().getCommonName()));
        // Only ProcessTemplate activities carry transitions; a null transition list is treated as
        // empty.
        activities.stream().filter(ProcessTemplate.class::isInstance).map(ProcessTemplate.class::cast)
                .flatMap(p -> Optional.ofNullable(p.getTransitions()).orElseGet(Collections::emptyList).stream())
                .forEach(allTransitions::add);
        if (sectionSelection.contains(Sections.LIST_OF_TRANSITIONS)) {
            pReport.addTransitionsList(allTransitions, vRpt);
        }

        // Parameters are keyed by common name, so one referenced from several activities, or from
        // inputs and outputs alike, is listed once.
        Set<Parameter> allParameters = new TreeSet<>(comparing(InformationObject::getCommonName));
        // Each input entry is a KeyValue whose typed value is a POID, resolved to its Parameter
        // through the registry of the root template's object set; a lookup that returns null fails
        // with a NullPointerException when the comparator reads its name.
        activities.stream().map(p -> ofNullable(p.getInputs())).filter(ops -> ops.isPresent()).map(Optional::get)
                .flatMap(ps -> ofNullable(ps.getParameters()).orElse(emptyList()).stream())
                .map(KeyValueHelper::getTypedValue).map(POID.class::cast)
                .map(poid -> (Parameter) activityTemplate.getObjectSet().getRegistry().lookup(poid))
                .map(Parameter.class::cast)
                .forEach(allParameters::add);
        // Same resolution for each activity's own parameter set.
        activities.stream().map(p -> ofNullable(p.getParameters())).filter(ops -> ops.isPresent()).map(Optional::get)
                .flatMap(ps -> ofNullable(ps.getParameters()).orElse(emptyList()).stream())
                .map(KeyValueHelper::getTypedValue).map(POID.class::cast)
                .map(poid -> (Parameter) activityTemplate.getObjectSet().getRegistry().lookup(poid))
                .map(Parameter.class::cast)
                .forEach(allParameters::add);
        // Same again for outputs; a missing inputs, parameters or outputs set, or a null list
        // inside one, is skipped.
        activities.stream().map(p -> ofNullable(p.getOutputs())).filter(ops -> ops.isPresent()).map(Optional::get)
                .flatMap(ps -> ofNullable(ps.getParameters()).orElse(emptyList()).stream())
                .map(KeyValueHelper::getTypedValue).map(POID.class::cast)
                .map(poid -> (Parameter) activityTemplate.getObjectSet().getRegistry().lookup(poid))
                .map(Parameter.class::cast)
                .forEach(allParameters::add);
        if (sectionSelection.contains(Sections.LIST_OF_PARAMETERS)) {
            pReport.addParametersList(allParameters, vRpt);
        }

        // Participants are keyed by common name as parameters are; a null participant collection
        // is skipped.
        Set<Participant> allParticipants = new TreeSet<>(comparing(InformationObject::getCommonName));
        activities.stream().map(p -> ofNullable(p.getParticipants())).filter(ops -> ops.isPresent()).map(Optional::get)
                .flatMap(Collection::stream)
                .map(Participant.class::cast)
                .forEach(allParticipants::add);
        if (sectionSelection.contains(Sections.LIST_OF_PARTICIPANTS)) {
            pReport.addParticipantList(allParticipants, vRpt);
        }

        return pReport;
    }

}
