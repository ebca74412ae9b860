/*
 * Assembles a document report for a steel part as a series of titled sections, most of them tables
 * of attributes of the part or of its features. The constructor sets the title and registers a
 * format pattern with one further setting for each model class and attribute pair. Among those
 * settings are the nested converters KeyValueExtractor and BBoxCalculator, which turn key-value
 * entries and curve geometries into text. Callers invoke the add methods in the order they want
 * the sections to appear, since each one calls appendSection.
 */
package org.bradetia.component.report.structure;

import static java.util.Arrays.asList;
import static org.bradetia.component.document.model.Section.Section;
import static org.bradetia.component.document.model.Text.Text;
import static org.bradetia.util.NumberHelper.asDouble;
import static org.bradetia.util.NumberHelper.round;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.measure.Measure;
import javax.media.j3d.BoundingBox;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.binding.erm.Feature;
import org.bradetia.binding.erm.GeometryDefinition;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.Marking;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.SteelFeature;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.component.document.model.Section;
import org.bradetia.component.document.model.SectionBody;
import org.bradetia.component.document.model.Table;
import org.bradetia.component.document.report.AbstractReport;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.converter.Converter;
import org.bradetia.util.converter.ConverterHelper;
import org.bradetia.util.converter.POIDFormatter;
import org.bradetia.util.geom.Contours;
import org.bradetia.util.geom.Polygon;
import org.bradetia.util.validation.ValidationReport;

public class PartReport extends AbstractReport {

    private static final Logger log = Logger.getLogger(PartReport.class);

    public PartReport(Part part) {
        this(part, null);
    }

    public PartReport(Part part, String reportTitle) {
        // Without a title the report is named after the part's POID type and name; a Plate named
        // P1, for example, gives "Report for Plate P1".
        super(reportTitle == null ? "Report for " + part.getPOID().getType().getSimpleName()
                + " " + part.getPOID().getName() : reportTitle);
        // The last argument is either a unit, a POIDFormatter mask expression or the class name of
        // one of the converters below, depending on the attribute.
        addFmtAndConv(Part.class, "aliases", "%s", KeyValueExtractor.class.getName());
        addFmtAndConv(ParameterSet.class, "parameters", "%s", KeyValueExtractor.class.getName());
        // Plate thickness uses the pattern #0.00 with the unit mm.
        addFmtAndConv(Plate.class, "materialThickness", "#0.00 °", "mm");
        addFmtAndConv(SteelPart.class, "boundary", "%s", BBoxCalculator.class.getName());
        addFmtAndConv(SteelPart.class, "manufacturingBoundary", "%s", BBoxCalculator.class.getName());
        addFmtAndConv(SteelFeature.class, "manufacturingShape", "%s", BBoxCalculator.class.getName());
        addFmtAndConv(Marking.class, "manufacturingShape", "%s", BBoxCalculator.class.getName());
        addFmtAndConv(Marking.class, "parameters.parameters", "%s", KeyValueExtractor.class.getName());
        // Marking identifiers and their forFeature references use the POID_ONLY_OBJECTNAME mask
        // with a further expression after the colon.
        addFmtAndConv(Marking.class, "poid", "%s",
                POIDFormatter.PoidMask.POID_ONLY_OBJECTNAME.name() + ":/\\./[-1]/ /"
        );
        addFmtAndConv(Marking.class, "forFeature", "%s",
                POIDFormatter.PoidMask.POID_ONLY_OBJECTNAME.name() + ":/\\./[-1]/ /"
        );
        addFmtAndConv(Marking.class, "poid", "%s",
                POIDFormatter.PoidMask.POID_ONLY_OBJECTNAME.name() + ":/\\./[-1]/ /"
        );
        addFmtAndConv(Marking.class, "forFeature", "%s",
                POIDFormatter.PoidMask.POID_ONLY_OBJECTNAME.name() + ":/\\./[-1]/ /"
        );
    }

    /**
     * Renders a KeyValue as "key: value": a Double is rounded to five decimals and a Measure
     * becomes its rounded value followed by its unit, so 12.3456789 with unit m gives "key:
     * 12.34568m".
     */
    public static class KeyValueExtractor implements Converter {

        @Override
        public String getAsString(Object value) {
            // Null renders as <null>; any other argument that is not a KeyValue fails with a
            // ClassCastException.
            if (value == null) return "<null>";
            String strValue;
            KeyValue kv = (KeyValue) value;
            Object typedValue = KeyValueHelper.getTypedValue(kv);
            if (typedValue instanceof Double)
                typedValue = round((Double)typedValue, 5);
            else if (typedValue instanceof Measure) {
                Measure m = (Measure)typedValue;
                typedValue = ""+round(asDouble(m.getValue()),5)+m.getUnit().toString();
            }
            strValue = kv.getKey() + ": " + typedValue;
            return strValue;
        }

        @Override
        public Object getAsObject(String value) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Renders a curve geometry as its bounding box: the geometry is turned into a contour, then a
     * polygon, whose box is formatted with four decimals.
     */
    public static class BBoxCalculator implements Converter {

        @Override
        public String getAsString(Object value) {
            if (value == null) return "<null>";
            if (value instanceof CurveGeometry) {
                Contour c = Contours.getGeometryAsContour((CurveGeometry)value);
                Polygon poly = Contours.ermContour2Polygon(c, null);
                BoundingBox boundingBox = poly.getBoundingBox();
                return ConverterHelper.objectToString(BoundingBox.class, boundingBox, "#0.0000", null);
            }
            // Any non-null value that is not a CurveGeometry gets this placeholder instead of a
            // box.
            return "<geom>";
        }

        @Override
        public Object getAsObject(String value) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Attribute names for the part detail table, in the order they are listed; the lists below
     * play the same role for their own sections.
     */
    private static final List<String> partDetailAttrs = Arrays.asList(
            "pathName", "commonName", "aliases",
            "description", "designation", "catalogueItemRef", "typeX",
            "block", "panel", "mass", "surfaceArea", "volume");

    private static final List<String> partProductionAttrs = Arrays.asList(
            "assembly", "positionNumber", "partType");

    private static final List<String> partGeometryAttrs = Arrays.asList(
            "position", "globalLower", "globalUpper", "dimensions",
            "materialOffset", "materialThickness", "boundary",
            "manufacturingBoundary"
    );

    private static final List<String> partMaterialAttrs = Arrays.asList(
            "materialType", "materialThickness", "surfaceTreatment", "corrosionAllowance", "coating"
    );

    /**
     * Every feature list starts with poid and designation; only bevels add reversed, chamfers and
     * text markings add forFeature, interior cutouts omit parameters.parameters and text markings
     * omit manufacturingShape.
     */
    private static final List<String> interiorCutoutAttrs = Arrays.asList(
            "poid", "designation", "parameters.description", "position", "manufacturingShape"
    );

    private static final List<String> bevelAttrs = Arrays.asList(
            "poid", "designation", "parameters.description", "reversed", "position", "manufacturingShape", "parameters.parameters"
    );

    private static final List<String> chamferAttrs = Arrays.asList(
            "poid", "designation", "parameters.description", "forFeature", "position", "manufacturingShape", "parameters.parameters"
    );

    private static final List<String> markingAttrs = Arrays.asList(
            "poid", "designation", "parameters.description", "position", "manufacturingShape", "parameters.parameters"
    );

    private static final List<String> textMarkingAttrs = Arrays.asList(
            "poid", "designation", "parameters.description", "forFeature", "position", "parameters.parameters"
    );

    /**
     * Formats the attributes in partDetailAttrs as a table and appends it under the heading "Part
     * Details"; the geometry, material and production methods below follow the same pattern with
     * their own lists.
     */
    public void addPartDetails(Part part) {

        SectionBody body = new SectionBody(formatObjectAttributes(Table.class, null,
                part, partDetailAttrs));
        Section partDetails = Section(null, Text("Part Details"), body, null, false);
        appendSection(partDetails);
    }

    public void addPartGeometry(Part part) {

        SectionBody body = new SectionBody(formatObjectAttributes(Table.class, null,
                part, partGeometryAttrs));
        Section partDetails = Section(null, Text("Geometry"), body, null, false);
        appendSection(partDetails);
    }

    public void addGeometryDetails(GeometryDefinition geom) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void addMaterialDetails(Part part) {

        SectionBody body = new SectionBody(formatObjectAttributes(Table.class, null,
                part, partMaterialAttrs));
        Section partDetails = Section(null, Text("Material Information"), body, null, false);
        appendSection(partDetails);
    }

    public void addProductionDetails(Part part) {
        SectionBody body = new SectionBody(formatObjectAttributes(Table.class, null,
                part, partProductionAttrs));
        Section partDetails = Section(null, Text("Production Information"), body, null, false);
        appendSection(partDetails);
    }

    /**
     * Builds a table from the given features and the matching attribute list, then appends it
     * under its heading; these list methods are package-private.
     */
    void addInteriourCutoutList(List<SteelFeature> interiorCutouts) {
        Table featureTable = generateObjectsAsTable(interiorCutouts, interiorCutoutAttrs);
        Section partDetails = Section(null, Text("Interiour Cutouts"), new SectionBody(featureTable), false);
        appendSection(partDetails);
    }

    void addBevelList(List<SteelFeature> bevels) {
        Table featureTable = generateObjectsAsTable(bevels, bevelAttrs);
        Section partDetails = Section(null, Text("Bevels"), new SectionBody(featureTable), false);
        appendSection(partDetails);
    }

    void addChamferList(List<SteelFeature> chamfers) {
        Table featureTable = generateObjectsAsTable(chamfers, chamferAttrs);
        Section partDetails = Section(null, Text("Chamfers"), new SectionBody(featureTable), false);
        appendSection(partDetails);
    }

    void addMarkingList(List<SteelFeature> markings) {
        // One number per attribute of markingAttrs: 1 for each of the first five and 3 for
        // parameters.parameters.
        Table featureTable = generateObjectsAsTable(markings, markingAttrs, asList(1, 1, 1, 1, 1, 3));
        Section partDetails = Section(null, Text("Markings"), new SectionBody(featureTable), false);
        appendSection(partDetails);
    }

    void addTextMarkingList(List<SteelFeature> textMarkings) {
        // Same six numbers; here too the last attribute of textMarkingAttrs is
        // parameters.parameters.
        Table featureTable = generateObjectsAsTable(textMarkings, textMarkingAttrs, asList(1, 1, 1, 1, 1, 3));
        Section partDetails = Section(null, Text("Text Markings"), new SectionBody(featureTable), false);
        appendSection(partDetails);
    }

    public void addFeatureDetails(Collection<Feature> features) {
        List<Section> subSections = new ArrayList<>();
        boolean first = true;
        for (Feature feature : features) {

        }
        // appends a section for the feature details
        Section actDetails = Section(null, Text("Feature Details"), new SectionBody(), subSections, true);
        appendSection(actDetails);
    }

    public void addParametersList(Set<Parameter> parameters, ValidationReport<String> vRpt) {

        // Replaces any anchors recorded under commonName by an earlier call, so only this call's
        // parameters keep their anchors.
        anchors.put("commonName", new HashMap<>());
        // Descriptions are changed in place on the Parameter objects: each bracketed "[#x|y]"
        // marker with no dot in either part is removed, and the change stays on the model after
        // the report is built.
        for (Parameter param : parameters) {
            if (param.getDescription() != null) {
                param.setDescription(param.getDescription().replaceAll("\\[#[^.]+?[\\|][^.]+?\\]", ""));
                }
            }
        // With warnings present, a parameter's messages are those whose item equals its common
        // name, written as "LEVEL: issue".
        if (vRpt != null && vRpt.hasWarnings()) {
            Collection data = new ArrayList<>();
            boolean existValidationMessages = false;
            for (Parameter parameter : parameters) {
                List<String> messages = StreamSupport.stream(vRpt.spliterator(), false)
                        .filter(v -> v.getItem().equals(parameter.getCommonName())).map(v -> v.getLevel() + ": " + v.getIssue())
                        .collect(Collectors.toList());

                if (messages.size() > 0) {
                    existValidationMessages = true;
                }
                // Every parameter gets a row, even one with no messages.
                data.add(new NamedItemInfo(parameter.getCommonName(), parameter.getDescription(), messages));

                // Each common name is registered as an anchor with the value flow.
                anchors.get("commonName").
                        put(parameter.getCommonName(), Optional.of("flow"));
            }

            // The validationMessages column appears only if at least one parameter matched a
            // message; otherwise the Parameter objects themselves fill a two-column table.
            if (existValidationMessages) {
                appendSection(generateOverviewSectionAsTable(
                        "Flows", data, asList("commonName", "description", "validationMessages"), true)
                );
            } else {
                appendSection(generateOverviewSectionAsTable(
                        "Flows", parameters, asList("commonName", "description"), true)
                );

            }
        } else {
            // In this branch the anchor keys pass through escapeRowSep first, whereas the warning
            // branch above keys on the raw common names.
            parameters.stream().map(Parameter::getCommonName).map(s -> escapeRowSep(s))
                    .forEach(s -> {
                        Optional optional = anchors.get("commonName").put(s, Optional.of("flow"));
                    });
            appendSection(generateOverviewSectionAsTable(
                    "Flows", parameters, asList("commonName", "description"), true)
            );
        }
    }
}
