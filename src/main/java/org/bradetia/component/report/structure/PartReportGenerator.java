/*
 * Builds a structured report for one part from a chosen set of sections, renders it as AsciiDoc
 * and writes it to a file, and offers a command-line entry point for batch runs. generateReport
 * fills a PartReport section by section and sorts the part's steel features into lists by kind.
 * generateReportFor calls generateReport, renders the result and writes it out. main parses
 * options and opens an information directory, then picks an object manager from the named
 * organization or project. It then calls generateReportFor once per part name.
 */
package org.bradetia.component.report.structure;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Bevel;
import org.bradetia.binding.erm.Chamfer;
import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.binding.erm.Feature;
import org.bradetia.binding.erm.InteriorCutout;
import org.bradetia.binding.erm.Marking;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.SteelFeature;
import org.bradetia.binding.erm.SteelFeatureType;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.component.document.DocumentBuilder;
import org.bradetia.component.document.Format;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.conv.FileNameMapper;
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.wrapper.erm.toolbox.PartToolBox;

/**
 * utility class to produce a report information structure
 */
public class PartReportGenerator {
    private static final Logger log = Logger.getLogger(PartReportGenerator.class);

    /**
     * Report sections a caller can select; generateReport tests each one by set membership, and
     * main maps --sections names onto them by upper-casing, so "list_of_markings" selects
     * LIST_OF_MARKINGS.
     */
    public static enum Sections {
        PART_DETAILS,
        MATERIAL_DETAILS,
        PART_GEOMETRY,
        PART_GEOMETRY_DETAILS,
        LIST_OF_INTERIOR_CUTOUTS,
        LIST_OF_BEVELS_AND_CHAMFERS,
        LIST_OF_MARKINGS,
        LIST_OF_TEXTMARKINGS,
        PRODUCTION_DETAILS
    }

    static final PartToolBox ptb = ToolBox.getInstance(PartToolBox.class);

    /**
     * Only static members are used, so no instances are created.
     */
    private PartReportGenerator() {
    }

    /**
     * Builds the report with every section selected.
     */
    public static PartReport generateReport(Part part) {
        return generateReport(part, EnumSet.allOf(Sections.class));
    }

    /**
     * The part must not be null, and sectionSelection must not be null either because contains is
     * called on it. Sections are always added in this fixed order, whatever order the set has.
     * PART_GEOMETRY_DETAILS only logs a warning.
     */
    public static PartReport generateReport(Part part, Set<Sections> sectionSelection) {
        Objects.requireNonNull(part, "Part must be specified");

        PartReport pReport = new PartReport(part);

        if (sectionSelection.contains(Sections.PART_DETAILS)) {
            pReport.addPartDetails(part);
        }

        if (sectionSelection.contains(Sections.PART_GEOMETRY)) {
            pReport.addPartGeometry(part);
        }

        if (sectionSelection.contains(Sections.MATERIAL_DETAILS)) {
            pReport.addMaterialDetails(part);
        }

        if (sectionSelection.contains(Sections.PRODUCTION_DETAILS)) {
            pReport.addProductionDetails(part);
        }

        if (sectionSelection.contains(Sections.PART_GEOMETRY_DETAILS)) {
            log.warn(Sections.PART_GEOMETRY_DETAILS+" are not supported.");
        }

        // Ordering by POID makes the feature lists deterministic and drops any second feature with
        // an equal POID. A part that is not a SteelPart leaves this set empty, so any selected
        // feature-list sections are still added, but with empty lists.
        Set<Feature> features = new TreeSet<Feature>(Comparator.comparing(ObjectInstance::getPOID));
        if (part instanceof SteelPart) {
            // A null feature collection is treated like an empty one.
            Optional.ofNullable(((SteelPart) part).getFeatures()).ifPresent(fSet -> fSet.forEach(features::add));
        }

        // Only SteelFeature instances go on; the lists below need getTypeX and
        // getManufacturingShape.
        Set<SteelFeature> steelfeatures = new TreeSet<SteelFeature>(Comparator.comparing(ObjectInstance::getPOID));
        features.stream()
                .filter(SteelFeature.class::isInstance)
                .map(SteelFeature.class::cast)
                .forEach(steelfeatures::add);

        if (sectionSelection.contains(Sections.LIST_OF_INTERIOR_CUTOUTS)) {
            // A feature qualifies either by its type code or by its class, so one that carries
            // only one of the two is still listed.
            List<SteelFeature> interiorCutouts = steelfeatures.stream()
                    .filter(f -> f.getTypeX() == SteelFeatureType.INTERIOR_CUTOUT || f instanceof InteriorCutout)
                    .collect(Collectors.toList());
            pReport.addInteriourCutoutList(interiorCutouts);
        }

        if (sectionSelection.contains(Sections.LIST_OF_BEVELS_AND_CHAMFERS)) {
            List<SteelFeature> bevels = steelfeatures.stream()
                    .filter(f -> f.getTypeX() == SteelFeatureType.BEVEL || f instanceof Bevel)
                    .collect(Collectors.toList());
            pReport.addBevelList(bevels);

            List<SteelFeature> chamfers = steelfeatures.stream()
                    .filter(f -> f.getTypeX() == SteelFeatureType.CHAMFER || f instanceof Chamfer)
                    .collect(Collectors.toList());
            pReport.addChamferList(chamfers);
        }

        if (sectionSelection.contains(Sections.LIST_OF_MARKINGS)) {
            // marking features with a manufacturing shape; those without one are text markings
            List<SteelFeature> markings = steelfeatures.stream()
                    .filter(f -> f.getTypeX() == SteelFeatureType.MARKING || f instanceof Marking)
                    .filter(f -> f.getManufacturingShape() != null)
                    .collect(Collectors.toList());
            pReport.addMarkingList(markings);
        }

        if (sectionSelection.contains(Sections.LIST_OF_TEXTMARKINGS)) {
            // marking features without a manufacturing shape
            List<SteelFeature> textMarkings = steelfeatures.stream()
                    .filter(f -> f.getTypeX() == SteelFeatureType.MARKING || f instanceof Marking)
                    .filter(f -> f.getManufacturingShape() == null)
                    .collect(Collectors.toList());
            pReport.addTextMarkingList(textMarkings);
        }

        return pReport;
    }

    /**
     * The first line of the output sets landscape page layout, and the rendered body uses a line
     * length of 240. The file name is the part's path name mapped by FileNameMapper plus
     * ".report.adoc", placed in outputDir, which must already exist or Files.write throws
     * IOException. An existing file of that name is overwritten. The file and the full AsciiDoc
     * text are returned together.
     */
    public static Pair<File, String> generateReportFor(Part part, File outputDir, EnumSet<Sections> sections) throws IOException {
        PartReport plateReport = generateReport(part, sections);
        String asciidoc = ":pdf-page-layout: landscape" + StringHelper.LINEFEED
                + DocumentBuilder.formatAsString(Format.ASCIIDOC, plateReport.getDocument(),
                CollectionsHelper.newMap(Pair.of("lineLength", 240))
        );
        File partReportFile = new File(outputDir, FileNameMapper.string2file(part.getPathName()) + ".report.adoc");
        // The text is encoded explicitly as UTF-8 rather than in the platform default charset.
        Files.write(partReportFile.toPath(), asciidoc.getBytes(Charset.forName("UTF8")));
        log.info("output written to " + partReportFile);
        return Pair.of(partReportFile, asciidoc);
    }

    /**
     * Command-line entry point. Options are -o output directory (default "."), -i directory URI
     * (required), -u user, -w password, -O organization, -p project, --sections=list, --embedded,
     * and -- to end options. All other arguments are part identifiers.
     */
    public static void main(String[] args) throws URISyntaxException {
        LoggingSystem.setUp();
        URI isURI = null;
        String userName = null;
        String password = null;
        String projectName = null;
        String organizationName = null;
        boolean embedded = false;
        boolean processOpts = true;
        List<String> partNames = new ArrayList<String>();
        File outputDir = new File(".");

        EnumSet<Sections> sections = EnumSet.allOf(Sections.class);

        Iterator<String> it = Arrays.asList(args).iterator();

        while (it.hasNext()) {
            String arg = it.next();
            // Each one-letter option takes its value either from the next argument or attached, so
            // "-o out" and "-oout" both set outputDir to "out". The equals test must come before
            // the startsWith test, or a bare "-o" would take the attached branch and fail.
            if (processOpts && (arg.equals("-o"))) {
                if (it.hasNext()) {
                    outputDir = new File(it.next());
                } else {
                    throw new IllegalArgumentException("missing value for -o option");
                }
            } else if (processOpts && (arg.startsWith("-o"))) {
                if (arg.length() > 2) {
                    outputDir = new File(arg.substring(2));
                } else {
                    throw new IllegalArgumentException("missing value for -o option");
                }
            } else if (processOpts && (arg.equals("-i"))) {
                if (it.hasNext()) {
                    isURI = new URI(it.next());
                } else {
                    throw new IllegalArgumentException("missing value for -i option");
                }
            } else if (processOpts && (arg.startsWith("-i"))) {
                if (arg.length() > 2) {
                    isURI = new URI(arg.substring(2));
                } else {
                    throw new IllegalArgumentException("missing value for -i option");
                }
            } else if (processOpts && (arg.equals("-u"))) {
                if (it.hasNext()) {
                    userName = it.next();
                } else {
                    throw new IllegalArgumentException("missing value for -u option");
                }
            } else if (processOpts && (arg.startsWith("-u"))) {
                if (arg.length() > 2) {
                    userName = arg.substring(2);
                } else {
                    throw new IllegalArgumentException("missing value for -u option");
                }
            } else if (processOpts && (arg.equals("-w"))) {
                if (it.hasNext()) {
                    password = it.next();
                } else {
                    throw new IllegalArgumentException("missing value for -w option");
                }
            } else if (processOpts && (arg.startsWith("-w"))) {
                if (arg.length() > 2) {
                    password = arg.substring(2);
                } else {
                    throw new IllegalArgumentException("missing value for -w option");
                }
            } else if (processOpts && (arg.equals("-O"))) {
                if (it.hasNext()) {
                    organizationName = it.next();
                } else {
                    throw new IllegalArgumentException("missing value for -O option");
                }
            } else if (processOpts && (arg.startsWith("-O"))) {
                if (arg.length() > 2) {
                    organizationName = arg.substring(2);
                } else {
                    throw new IllegalArgumentException("missing value for -O option");
                }
            } else if (processOpts && (arg.equals("-p"))) {
                if (it.hasNext()) {
                    projectName = it.next();
                } else {
                    throw new IllegalArgumentException("missing value for -p option");
                }
            } else if (processOpts && (arg.startsWith("-p"))) {
                if (arg.length() > 2) {
                    projectName = arg.substring(2);
                } else {
                    throw new IllegalArgumentException("missing value for -p option");
                }
            } else if (processOpts && (arg.startsWith("--sections="))) {
                // Spaces are removed and the value is lower-cased, then split into names, so
                // "--sections=Part_Details, LIST_OF_MARKINGS" gives part_details and
                // list_of_markings. Each name is upper-cased and passed to valueOf, so an unknown
                // name throws IllegalArgumentException. If "all" appears anywhere, the default of
                // every section is kept. Otherwise the set is cleared and holds only the listed
                // sections.
                List<String> sectionNames = StringHelper.parseToStringList(arg.substring("--sections=".length()).replace(" ", "").toLowerCase(), ",");
                if (!sectionNames.contains("all")) {
                    sections.clear();
                    sectionNames.forEach(s -> {
                        if (!s.toLowerCase().equals("all")) {
                            sections.add(Sections.valueOf(s.toUpperCase()));
                        }
                    });
                }
            } else if (processOpts && (arg.startsWith("--embedded"))) {
                // Embedded mode looks up the directory locally from the URI instead of connecting
                // with credentials.
                embedded = true;
            } else if (processOpts && arg.equals("--")) {
                // After "--", every remaining argument is taken as a part name, even one that
                // starts with "-".
                processOpts = false;
            } else if (processOpts && arg.startsWith("-")) {
                // Any other argument starting with "-" before "--" is rejected.
                throw new IllegalArgumentException("unknown option " + arg);
            } else {
                partNames.add(arg.replace("---", "—")); // '---' in a part name stands for an em dash
            }
        }

        if (isURI == null) {
            throw new IllegalArgumentException("missing -i option");
        }

        // At least one scope is required; if both -O and -p are given, the organization is used
        // and the project name is ignored.
        if (StringHelper.isNullOrEmpty(projectName) && StringHelper.isNullOrEmpty(organizationName)) {
            throw new IllegalArgumentException("one of -p or -O options must be provided");
        }

        // In server mode the password is handed over as a char array; when -w is absent, null is
        // passed.
        InformationDirectory infoDir = embedded ? InformationDirectory.lookupBase(isURI)
                : InformationServer.connect(isURI, userName, Optional.ofNullable(password).map(String::toCharArray).orElse(null));

        ObjectManager om;
        if (StringHelper.isNotEmpty(organizationName)) {
            Organization organization = infoDir.getOrganizationByName(organizationName);
            Objects.requireNonNull(organization, "cannot open Organization " + organizationName);
            om = ObjectManager.getInstance(organization);
        } else {
            Project project = infoDir.getProjectByName(projectName);
            Objects.requireNonNull(project, "cannot open Project " + projectName);
            om = ObjectManager.getInstance(project);
        }

        // Each name is parsed as a POID, and identifiers that are not Parts are logged and
        // skipped. The part's related curve geometry is loaded into the working set before its
        // report is built. Errors while writing one report are logged and the loop goes on to the
        // next part. Errors from getObjectById or the geometry load are outside the try block and
        // end main.
        for (String partName : partNames) {
            POID<Part> partPOID = new POID<Part>(partName);
            if (partPOID.isA(Part.class)) {
                Part part = om.getObjectById(partPOID);
                om.getProjectWorkingSet().loadRelatedGeometry(part.getPOID(), CurveGeometry.class);
                try {
                    Pair<File, String> reportResult = generateReportFor(part, outputDir, sections);
                    log.info("report was written to " + reportResult.getKey());
                } catch (IOException | RuntimeException ex) {
                    log.error("report generation for " + partName + " failed", ex);
                }
            } else {
                log.warn("item "+partPOID+" is not a Part and will be ignored (no report generated)");
            }
        }
    }

}
