/*
 * Runs the part report path on a copy of the example store. The command's main method is expected
 * to stop in the part toolbox's constructor before writing anything, and the other tests drive by
 * hand the steps that need no toolbox. These look up a plate by POID, load its geometry and
 * features, build a PartReport and render it as AsciiDoc at two line lengths. Further tests cover
 * the parameter list with validation messages, the thickness text conversion and directory lookup
 * failures.
 */
package org.bradetia.component.report.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.SteelFeature;
import org.bradetia.binding.erm.SteelFeatureType;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.component.document.DocumentBuilder;
import org.bradetia.component.document.Format;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.NoEntryFoundException;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.conv.FileNameMapper;
import org.bradetia.util.converter.ConverterHelper;
import org.bradetia.util.validation.ValidationRecord;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.wrapper.erm.toolbox.ErmObjectToolBox;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The part report command on the example store in examples/store (project P1 with the plates
 * B1—P1, which has a bevel, a marking and an interior cutout, and B1—P2).
 */
class PartReportGeneratorTest {

    @TempDir
    Path tmp;

    /**
     * Copies the example store into the test's temporary folder, so each test works on its own
     * copy and nothing it writes reaches examples/store.
     */
    private Path exampleStore() throws Exception {
        Path store = tmp.resolve("store");
        FileUtils.copyDirectory(Path.of("examples/store").toFile(), store.toFile());
        return store;
    }

    @Test
    void commandStopsAtTheLicenceCheck() throws Exception {
        String[] args = {"-i", exampleStore().toUri().toString(), "--embedded", "-p", "P1", "-o", tmp.toString(), "Plate:B1---P1"};
        // The class sets up its part toolbox first; the toolbox refuses to start past 2019.
        ExceptionInInitializerError thrown = assertThrows(ExceptionInInitializerError.class, () -> PartReportGenerator.main(args));
        // The cause's stack trace must pass through the ErmObjectToolBox constructor, which ties
        // the failure to that toolbox and not to argument handling.
        assertTrue(Arrays.stream(thrown.getCause().getStackTrace())
                .anyMatch(e -> e.getClassName().equals(ErmObjectToolBox.class.getName()) && e.getMethodName().equals("<init>")));
        // The output folder given with -o is tmp itself, so finding only the copied store there
        // shows no report file was written before the failure.
        try (Stream<Path> written = Files.list(tmp)) {
            assertEquals(List.of("store"), written.map(p -> p.getFileName().toString()).collect(Collectors.toList()));
        }
    }

    private static List<SteelFeature> ofType(List<SteelFeature> features, SteelFeatureType type) {
        // Compares feature types by identity with ==, so each call returns only the features of
        // the one constant it is given.
        return features.stream().filter(f -> f.getTypeX() == type).collect(Collectors.toList());
    }

    @Test
    void reportOfAStoredPlate() throws Exception {
        // what the command does for each part name once it runs: look the part up through the
        // embedded store and lay out the report sections that need no toolbox
        InformationDirectory directory = InformationDirectory.lookupBase(exampleStore().toUri());
        ObjectManager om = ObjectManager.getInstance(directory.getProjectByName("P1"));
        // The command line spells the name's dash as ---, while the POID carries the em dash the
        // store uses.
        POID<Part> poid = new POID<Part>("Plate:B1---P1".replace("---", "—"));
        // isA checks the POID's type part: a Plate counts as a Part, a Ship does not.
        assertTrue(poid.isA(Part.class));
        assertFalse(new POID<Part>("Ship:S1").isA(Part.class));
        Part part = om.getObjectById(poid);
        // Loads the part's related curve geometry into the working set ahead of the report steps
        // that lay out coordinates.
        om.getProjectWorkingSet().loadRelatedGeometry(part.getPOID(), CurveGeometry.class);
        List<SteelFeature> features = ((SteelPart) part).getFeatures().stream()
                .map(SteelFeature.class::cast).collect(Collectors.toList());
        // The three features are the bevel, the marking and the interior cutout named in the class
        // comment; each list below takes the features of one type.
        assertEquals(3, features.size());

        PartReport report = new PartReport(part);
        report.addPartGeometry(part);
        report.addInteriourCutoutList(ofType(features, SteelFeatureType.INTERIOR_CUTOUT));
        report.addBevelList(ofType(features, SteelFeatureType.BEVEL));
        report.addMarkingList(ofType(features, SteelFeatureType.MARKING));
        // A line length of 240 is wide enough for every table row checked here to stay on one
        // line.
        String asciidoc = DocumentBuilder.formatAsString(Format.ASCIIDOC, report.getDocument(),
                CollectionsHelper.newMap(Pair.of("lineLength", 240)));

        assertTrue(asciidoc.startsWith("= Report for Plate B1—P1\n"), asciidoc);
        assertTrue(asciidoc.contains("\n== Geometry\n"), asciidoc);
        assertTrue(asciidoc.contains("|materialThickness |12.00 mm\n"), asciidoc);
        assertTrue(asciidoc.contains("|SLOT | | |(0.9500, 0.3500, 0.0000) - (1.0500, 0.6500, 0.0000)\n"), asciidoc);
        assertTrue(asciidoc.contains("|X30 |"), asciidoc);
        assertTrue(asciidoc.contains("|01 |M1 | | |(0.1000, 0.1000, 0.0000) - (0.6000, 0.1000, 0.0000)"), asciidoc);

        // rows wider than the line length are laid out one cell a line
        String narrow = DocumentBuilder.formatAsString(Format.ASCIIDOC, report.getDocument(),
                CollectionsHelper.newMap(Pair.of("lineLength", 40)));
        // At 40 characters the slot row no longer fits, so SLOT stands alone on its line.
        assertTrue(narrow.contains("\n|SLOT\n"), narrow);

        // The report file name is the mapper's form of the part's path name followed by
        // .report.adoc.
        assertEquals("B1%E2%80%94P1.report.adoc", FileNameMapper.string2file(part.getPathName()) + ".report.adoc");
    }

    @Test
    void parameterListWithValidationMessages() throws Exception {
        ObjectManager om = ObjectManager.getInstance(InformationDirectory.lookupBase(exampleStore().toUri()).getProjectByName("P1"));
        Parameter flow = om.createInformationObject(Parameter.class, "FLOW");
        flow.setDescription("Flow rate");
        ValidationReport<String> validation = new ValidationReport<>();
        // The record names FLOW, the name the parameter was created with, and the row checked
        // below shows the record's level and text.
        validation.add(new ValidationRecord<>(Level.WARN, "too high", "FLOW", null));
        // Built without a part, since the parameter list needs none.
        PartReport report = new PartReport(null, "Parameters");
        report.addParametersList(Set.of(flow), validation);
        String asciidoc = DocumentBuilder.formatAsString(Format.ASCIIDOC, report.getDocument(),
                CollectionsHelper.newMap(Pair.of("lineLength", 240)));
        // The ]] closing the AsciiDoc anchor comes right before the parameter name, followed by
        // its description and the validation text.
        assertTrue(asciidoc.contains("]]FLOW |Flow rate |WARN: too high\n"), asciidoc);
    }

    @Test
    void thicknessTextReadsBack() {
        // the report's format and converter spec of the material thickness, written and read
        String text = ConverterHelper.objectToString(null, new LengthMeasure(0.012), "#0.00 \u00b0", "mm");
        // 0.012 is a length in metres; written in mm it becomes 12.00, with the two decimals from
        // the pattern.
        assertEquals("12.00 mm", text);
        // Reading back gives 12.0, the number in millimetres rather than 0.012 in metres; the
        // delta only absorbs rounding.
        assertEquals(12.0, ConverterHelper.stringToObject(Double.class, "#0.00 \u00b0", "mm", text), 1e-12);
    }

    @Test
    void directoryLookupFailures() throws Exception {
        DirectoryException remote = assertThrows(DirectoryException.class,
                () -> InformationServer.connect(new URI("ldap://localhost/o=Yard"), "user", null));
        // The message starts with the unreachable server's URI, so a failed connection can be
        // traced to the address it tried.
        assertTrue(remote.getMessage().startsWith("cannot reach information server ldap://localhost/o=Yard"), remote.getMessage());

        // A missing base folder throws NoEntryFoundException, but an unknown project name in an
        // existing store returns null, as the next lines show.
        assertThrows(NoEntryFoundException.class, () -> InformationDirectory.lookupBase(tmp.resolve("missing").toUri()));

        InformationDirectory directory = InformationDirectory.lookupBase(exampleStore().toUri());
        assertNull(directory.getProjectByName("P9"));
        assertEquals("Yard", directory.getOrganizationByName("Yard").getOrganizationName());
    }
}
