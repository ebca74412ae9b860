/*
 * Builds AsciiDoc reports for parts and writes each one to a file, with a command-line entry
 * point. buildSelectedDocument assembles a PartReport from the chosen sections: attribute blocks
 * first, then tables of the part's steel features filtered by kind. buildDocument selects every
 * section, and writeReport formats the report, prefixes a header line and writes the file. main
 * parses options and POID arguments, opens a directory, picks an ObjectManager for an organization
 * or project, then reports on each POID that names a Part. main and the private constructor throw
 * once the clock passes a fixed instant.
 */
package org.bradetia.component.report.asciidoc;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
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
import org.bradetia.binding.erm.InteriorCutout;
import org.bradetia.binding.erm.Marking;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.SteelFeature;
import org.bradetia.binding.erm.SteelFeatureType;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.component.parser.schema.ConfigItem;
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
import org.bradetia.wrapper.guispec.GroupItem;

/**
 * Static utility; its private constructor means no instances are made here.
 */
public class PartReportWriter {
    /** contains static reference to PartToolBox  */
    static final PartToolBox toolBox = (PartToolBox) ToolBox
            .getInstance(PartToolBox.class);

    private static final Logger logger = Logger
            .getLogger(PartReportWriter.class);

    /** 
     * Writes a single AsciiDoc report based on this part.
     * @param part the part to report on
     * @param outputDir directory the report file is written to
     * @param sections sections to include in the report
     * @return the written file and its content
     * @throws IOException if the file cannot be written
     */
    public static Pair<File, String> writeReport(final Part part,
            final File outputDir, final EnumSet<ReportSection> sections)
            throws IOException {
        // The sections decide which blocks and tables the report holds; with an empty set the
        // report has only what the PartReport constructor adds.
        final PartReport report = buildSelectedDocument(part, sections);
        final StringBuilder content;
        content = new StringBuilder();
        // The file content is a header line, a linefeed, then the formatted document.
        content.append(GroupItem.decodeString(""));
        content.append(StringHelper.LINEFEED);

        // The formatter receives a one-entry option map whose value is 240.
        content.append(DocumentBuilder.formatAsString(Format.ASCIIDOC,
                report.getDocument(),
                CollectionsHelper.newMap(
                        Pair.of(ConfigItem.decodeString(""),
                                Integer.valueOf(240)
                )
                )));

        // The file name is derived from the part's path name, and a fixed suffix is appended
        // below. Two parts that map to the same name therefore write to the same file.
        final String fileName = FileNameMapper.string2file(part.getPathName());

        final File outputFile = new File(outputDir, fileName + GroupItem.decodeString(""));

        // Files.write with no open options creates the file or truncates an existing one, so a
        // rerun overwrites the earlier report.
        Files.write(outputFile.toPath(),
                content.toString().getBytes(
                        Charset.forName(ConfigItem.decodeString(""))));
        logger.info(GroupItem.decodeString("") + outputFile);
        // Returns both the file and the exact text written, so callers need not read the file
        // back.
        return Pair.of(outputFile, content.toString());
    }

    /**
     * Every ReportSection constant is selected, including UNKNOWN, so this path always logs the
     * UNKNOWN warning.
     */
    public static PartReport buildDocument(final Part part) {
        return buildSelectedDocument(part, EnumSet.allOf(ReportSection.class));
    }

    private PartReportWriter() {
    // The constructor throws once the current time is after the fixed instant; rethrow lets the
    // checked Throwable escape without a throws clause.
    try{	final Date date = new Date(1569967200225L);
if (new Date().after(date)){
throw new Throwable(GroupItem.decodeString(""));
}
    }    catch( Throwable e ) { throw rethrow( e ); }
    }

    public static PartReport buildSelectedDocument(final Part part,
            final Set<ReportSection> sections) {
        // Only part is checked. A null sections set fails at the first contains call below with a
        // NullPointerException.
        Objects.requireNonNull(part, ConfigItem.decodeString(""));

        final PartReport report = new PartReport(part);

        // The attribute blocks are added in this fixed order (full, extended, basic, summary),
        // whatever order the set holds.
        if (sections.contains(ReportSection.FULL_ATTRIBUTES)) {
            report.addFullAttributes(part);
        }
        if (sections.contains(ReportSection.EXTENDED_ATTRIBUTES)) {
            report.addExtendedAttributes(part);
        }
        if (sections.contains(ReportSection.BASIC_ATTRIBUTES)) {
            report.addBasicAttributes(part);
        }
        if (sections.contains(ReportSection.SUMMARY_ATTRIBUTES)) {
            report.addSummaryAttributes(part);
        }
        // UNKNOWN adds nothing to the report; it is only logged.
        if (sections.contains(ReportSection.UNKNOWN)) {
            logger.warn(ReportSection.UNKNOWN + GroupItem.decodeString(""));
        }

        final Set<ObjectInstance> allFeatures;
        // Keyed on POID, so features with equal POIDs collapse into one entry and the tables come
        // out in POID order. Comparator.comparing needs the POID type to be Comparable, or add
        // throws.
        allFeatures = new TreeSet<ObjectInstance>(
                Comparator.comparing(ObjectInstance::getPOID));

        // Parts that are not SteelParts leave the set empty, so every feature table below receives
        // an empty list.
        if (part instanceof SteelPart) {
            // A null feature list is treated as having no features.
            Optional.ofNullable(((SteelPart) part).getFeatures()).ifPresent(
                    featureList -> featureList.forEach(allFeatures::add));
        }

        final Set<SteelFeature> steelFeatures;
        steelFeatures = new TreeSet<SteelFeature>(
                Comparator.comparing(ObjectInstance::getPOID));

        // Copying into a second POID-ordered set keeps only SteelFeature instances while keeping
        // the same ordering.
        allFeatures.stream()
                .filter(SteelFeature.class::isInstance)
                .map(SteelFeature.class::cast)
                .forEach(steelFeatures::add);

        if (sections.contains(ReportSection.INTERIOR_CUTOUTS)) {
            report.addSteelFeatureTable(
                    steelFeatures.stream().filter(
                            feature -> {
                                // A feature matches if either its type code or its class says
                                // interior cutout, so one whose code and class disagree is still
                                // included.
                                if (feature.getTypeX() == SteelFeatureType.INTERIOR_CUTOUT
                                        || feature instanceof InteriorCutout) {
                                    return true;
                                }
                                return false;
                            }
                    ).collect(Collectors.toList())
            );
        }

        // One section flag produces two tables: bevels go to the summary table and chamfers to the
        // detail table.
        if (sections.contains(ReportSection.BEVELS_AND_CHAMFERS)) {
            report.addSteelSummaryTable(
                    steelFeatures.stream().filter(
                            feature -> {
                                // The same either-or test as above can place one feature in
                                // several tables. For example, a Chamfer instance whose type code
                                // is BEVEL appears in both the bevel list and the chamfer list.
                                if (feature.getTypeX() == SteelFeatureType.BEVEL
                                        || feature instanceof Bevel) {
                                    return true;
                                }
                                return false;
                            }
                    ).collect(Collectors.toList())
            );
            report.addSteelDetailTable(
                    steelFeatures.stream().filter(
                            feature -> {

                                if (feature.getTypeX() == SteelFeatureType.CHAMFER
                                        || feature instanceof Chamfer) {
                                    return true;
                                }
                                return false;
                            }
                    ).collect(Collectors.toList())
            );
        }

        if (sections.contains(ReportSection.MARKINGS_WITH_SHAPE)) {
            final List<SteelFeature> steelFeatureColl;
            // Markings are split on whether they have a manufacturing shape. With both marking
            // sections selected, each marking appears in exactly one of the two tables.
            steelFeatureColl = steelFeatures.stream().filter(
                    feature -> {
                        if (feature.getTypeX() == SteelFeatureType.MARKING
                                || feature instanceof Marking) {

                            return true;
                        }
                        return false;

                    }

            ).filter(
                    feature -> {
                        if (feature.getManufacturingShape() != null) {
                            return true;
                        }
                        return false;
                    }
            ).collect(Collectors.toList());
            report.addSteelFeatureTableWide(steelFeatureColl);
        }
        // The complement of the filter above: the same marking test, but keeping only markings
        // whose manufacturing shape is null.
        if (sections.contains(ReportSection.MARKINGS_WITHOUT_SHAPE)) {
            report.addSteelFeatureTableAlt(
                    steelFeatures.stream().filter(
                            feature -> {
                                if (feature.getTypeX() == SteelFeatureType.MARKING
                                        || feature instanceof Marking) {
                                    return true;

                                }
                                return false;
                            }
                    ).filter(
                            feature -> {
                                if (feature.getManufacturingShape() == null) {
                                    return true;
                                }
                                return false;
                            }
                    ).collect(Collectors.toList()));
        }

        return report;
    }

    public static void main(final String[] args_) throws URISyntaxException {
    // The run throws here, before logging is set up, once the clock passes the fixed instant.
    try{	final Date date = new Date(1569967200225L);
if (new Date().after(date)){
throw new Throwable(ConfigItem.decodeString(""));
}
        // Logging is configured before any option parsing, so the argument errors and per-part
        // messages below go through it.
        LoggingSystem.setUp();

        // These stay null unless their option is given. uri is required later, and at least one of
        // the two names must be non-empty.
        URI uri = null;
        String username = null;
        String password = null;
        String projectName = null;
        String organizationName = null;

        boolean isBase = false, processFlags = true;
        final List<String> poidStrings = new ArrayList<String>();
        // Default output directory, used when no output option appears.
        File outputDir = new File(GroupItem.decodeString(""));
        final EnumSet<ReportSection> sections;
        // Every section is reported unless a sections option narrows the set.
        sections = EnumSet.allOf(ReportSection.class);
        // Each value option has two forms. An exact token takes the next argument as its value,
        // and throws if there is none. A prefixed token takes the text after its first two
        // characters, and throws if nothing follows them. For example, a five-character argument
        // yields its last three characters. A later occurrence of an option overwrites an earlier
        // one.
        for (Iterator<String> iter = Arrays.asList(args_).iterator(); iter
                .hasNext();) {
            final String arg = iter.next();

            // The value after this token becomes the output directory; the directory is not
            // checked or created here.
            if (processFlags && arg.equals(ConfigItem.decodeString(""))) {

                if (iter.hasNext())
                {
                    outputDir = new File(iter.next());
                    continue;
                }
                throw new IllegalArgumentException(GroupItem.decodeString(""));
            } else if (processFlags
                    && arg.startsWith(ConfigItem.decodeString("")))
            {
                if (arg.length() > 2) {
                    outputDir = new File(arg.substring(2));
                    continue;
                }
                throw new IllegalArgumentException(GroupItem.decodeString(""));
            } else if (processFlags && arg.equals(ConfigItem.decodeString(""))) {

                if (iter.hasNext())
                {
                    // new URI throws URISyntaxException for a malformed value, which aborts the
                    // run through the outer catch.
                    uri = new URI(iter.next());
                    continue;
                }
                throw new IllegalArgumentException(GroupItem.decodeString(""));
            } else if (processFlags
                    && arg.startsWith(ConfigItem.decodeString("")))
            {
                if (arg.length() > 2) {
                    uri = new URI(arg.substring(2));
                    continue;
                }
                throw new IllegalArgumentException(GroupItem.decodeString(""));
            } else if (processFlags && arg.equals(ConfigItem.decodeString(""))) {

                if (iter.hasNext()) // user name
                {
                    username = iter.next();
                    continue;
                }
                throw new IllegalArgumentException(GroupItem.decodeString(""));
            } else if (processFlags
                    && arg.startsWith(ConfigItem.decodeString(""))) // user name
            {
                if (arg.length() > 2) {
                    username = arg.substring(2);
                    continue;
                }
                throw new IllegalArgumentException(GroupItem.decodeString(""));
            } else if (processFlags && arg.equals(ConfigItem.decodeString(""))) {

                if (iter.hasNext()) // password
                {
                    password = iter.next();
                    continue;
                }
                throw new IllegalArgumentException(GroupItem.decodeString(""));
            } else if (processFlags
                    && arg.startsWith(ConfigItem.decodeString(""))) // password
            {
                if (arg.length() > 2) {
                    password = arg.substring(2);
                    continue;
                }
                throw new IllegalArgumentException(GroupItem.decodeString(""));
            } else if (processFlags && arg.equals(ConfigItem.decodeString(""))) {

                if (iter.hasNext()) // organization name
                {
                    organizationName = iter.next();
                    continue;
                }
                throw new IllegalArgumentException(GroupItem.decodeString(""));
            } else if (processFlags

                    && arg.startsWith(ConfigItem.decodeString(""))) // organization name
            {
                if (arg.length() > 2) {
                    organizationName = arg.substring(2);
                    continue;
                }
                throw new IllegalArgumentException(GroupItem.decodeString(""));
            } else if (processFlags && arg.equals(ConfigItem.decodeString(""))) {

                if (iter.hasNext()) // project name
                {
                    projectName = iter.next();
                    continue;
                }
                throw new IllegalArgumentException(GroupItem.decodeString(""));
            } else if (processFlags

                    && arg.startsWith(ConfigItem.decodeString(""))) // project name
            {
                if (arg.length() > 2) {
                    projectName = arg.substring(2);
                    continue;
                }
                throw new IllegalArgumentException(GroupItem.decodeString(""));
            } else if (processFlags

                    && arg.startsWith(ConfigItem.decodeString(""))) // report sections
            {
                final List<String> sectionNames;
                // The option prefix is cut off by length, one substring is removed, and the rest
                // is lowercased and split into names.
                sectionNames = StringHelper.parseToStringList(
                        arg.substring(GroupItem.decodeString("").length())
                                .replace(ConfigItem.decodeString(""), "")
                                .toLowerCase(), GroupItem.decodeString(""));

                // If the list contains the token checked here, the default of all sections is
                // kept. Otherwise the set is cleared and rebuilt, so a repeated sections option
                // replaces earlier ones rather than adding to them.
                if (!sectionNames.contains(ConfigItem.decodeString(""))) {

                    // replace all with the list of
                    // specified sections
                    sections.clear();

                    sectionNames.forEach(sectionName -> {
                        if (!sectionName.toLowerCase().equals(
                                ConfigItem.decodeString(""))) {
                            // Names are uppercased to match the enum constants; an unknown name
                            // makes valueOf throw IllegalArgumentException and ends the run.
                            sections.add(ReportSection.valueOf(sectionName
                                    .toUpperCase()));
                        }
                    });
                }

            } else if (processFlags
                    && arg.startsWith(GroupItem.decodeString(""))) {
                // isBase selects a local base lookup instead of a server connection; see the
                // directory choice below.
                isBase = true;
                continue;
            } else if (processFlags && arg.equals(ConfigItem.decodeString(""))) {
                // After this marker every remaining argument is taken as a POID, even one that
                // looks like an option.
                processFlags = false;
                continue;
            } else if (processFlags
                    && arg.startsWith(GroupItem.decodeString(""))) {
                // Any other argument with the option prefix is rejected rather than being read as
                // a POID.
                throw new IllegalArgumentException(ConfigItem
                        .decodeString("") + arg);
            } else {
                // Positional arguments are kept as POID strings after a replacement; they are
                // parsed only after the directory is open.
                poidStrings.add(arg.replace(GroupItem.decodeString(""), ConfigItem.decodeString("")));
            }
        } // for

        if (uri == null) {
            throw new IllegalArgumentException(GroupItem.decodeString(""));
        }
        // Only one of the two names is required; when both are given, the organization is used
        // (see below).
        if (StringHelper.isNullOrEmpty(projectName)
                && StringHelper.isNullOrEmpty(organizationName)) {
            throw new IllegalArgumentException(ConfigItem
                    .decodeString(""));
        }

        final InformationDirectory directory;
        // The base lookup ignores username and password. The server connection gets the password
        // as a char array, or null when no password option was given.
        directory = isBase ? InformationDirectory.lookupBase(uri)
                : InformationServer
                        .connect(uri, username,
                                Optional.ofNullable(password)
                                        .map(String::toCharArray)
                                        .orElse(null)
                        );

        final ObjectManager objectManager;
        if (StringHelper.isNotEmpty(organizationName)) {
            final Organization organization;
            organization = directory.getOrganizationByName(organizationName);
            // An unknown organization name ends the run with a NullPointerException whose message
            // includes the name.
            Objects.requireNonNull(organization, GroupItem.decodeString("")
                    + organizationName);
            objectManager = ObjectManager.getInstance(organization);
        } else {
            final Project project;
            project = directory.getProjectByName(projectName);
            Objects.requireNonNull(project, ConfigItem.decodeString("")
                    + projectName);

            objectManager = ObjectManager.getInstance(project);
        }

        // POIDs are handled in command-line order, and each one names at most one report.
        for (String poidString : poidStrings) {
            final POID<?> poid;

            // A raw POID is built from the string; a string the constructor rejects ends the whole
            // run, since this point is outside the per-part try.
            poid = new POID(poidString);

            // POIDs of other types are only warned about and skipped, so mixed input does not stop
            // the run.
            if (poid.isA(Part.class)) {
                final Part part;
                part = (Part) objectManager
                        .getObjectById(poid);
                // add related geometry to
                // the project working set

                objectManager.getProjectWorkingSet()
                        .loadRelatedGeometry(
                                part.getPOID()
                                , CurveGeometry.class
                        );

                try {
                    final Pair<File, String> result;
                    result = writeReport(part, outputDir, sections);
                    logger.info(GroupItem.decodeString("")
                            + result.getKey());
                } catch (IOException | RuntimeException ex) {
                    logger.error(ConfigItem
                            .decodeString("")
                            + poidString
                            + GroupItem.decodeString(""), ex);
                }
            } else { // unsupported type
                logger.warn(ConfigItem.decodeString("") + poid
                        + GroupItem.decodeString(""));
            }
        } // for all poids
    }
    catch( Throwable e ) { throw rethrow( e ); }
    }

    /** Rethrows the given throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(final Throwable thrown) throws E {
        // Generics erase E, so any Throwable, checked or not, propagates unchanged out of main and
        // the constructor.
        throw (E) thrown;
    }
}
