/*
 * Sets up a one-project store in a temporary folder with a ship and a block, loads the standard
 * toolboxes, and then checks two things. DAO proxies from ToolBoxHandler must reach the toolbox
 * method behind each call, which here shows as the toolbox failing its licence check rather than
 * as a missing method. Static toolbox and helper methods are checked on worked values: masses,
 * dimensions, cross-section outlines, distances, table lookups and value texts that read back.
 */
package org.bradetia.component.toolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.UndeclaredThrowableException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.measure.Measure;
import javax.measure.quantity.Length;
import javax.measure.unit.SI;
import javax.vecmath.Point3d;

import org.bradetia.binding.erm.DensityMeasure;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.HullDesignStructureNode;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Material;
import org.bradetia.binding.erm.NestedKeyValue;
import org.bradetia.binding.erm.ParameterTable;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.PipePart;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.PlateType;
import org.bradetia.binding.erm.RawPlate;
import org.bradetia.binding.erm.RecordedDataItem;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.SimulationEvent;
import org.bradetia.binding.erm.SteelDesignStructureType;
import org.bradetia.binding.erm.TransportationNode;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.component.rules.DrlRuleProcessor;
import org.bradetia.component.rules.ErmDrlRuleProcessor;
import org.bradetia.component.rules.RuleProcessor;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.lang.DoubleMeasure;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.geom.Polygon;
import org.bradetia.wrapper.erm.dao.AssemblyNodeDAO;
import org.bradetia.wrapper.erm.dao.HullDesignStructureNodeDAO;
import org.bradetia.wrapper.erm.dao.PartDAO;
import org.bradetia.wrapper.erm.dao.PlateDAO;
import org.bradetia.wrapper.erm.dao.RuleSetDAO;
import org.bradetia.wrapper.erm.dao.ShrinkageRuleSetDAO;
import org.bradetia.wrapper.erm.dao.SteelPartDAO;
import org.bradetia.wrapper.erm.factory.ProductModelFactory;
import org.bradetia.wrapper.erm.toolbox.ParameterTableToolBox;
import org.bradetia.wrapper.erm.toolbox.ProfileCrossSectionToolBox;
import org.bradetia.wrapper.erm.toolbox.RawPlateToolBox;
import org.bradetia.wrapper.erm.toolbox.SimulationLogToolBox;
import org.bradetia.wrapper.erm.toolbox.TimeSeriesRecordToolBox;
import org.bradetia.wrapper.erm.toolbox.TransportationNodeToolBox;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Toolboxes compute on measures in their standard units, and DAO calls reach the toolbox method
 * that carries them: they stop at the toolbox's licence check (its constructor or class
 * initialization throws), not with a ToolBoxNoMethodException.
 */
class ToolBoxDispatchTest {

    @TempDir
    Path tmp;

    /**
     * Shared by every test and rebuilt before each one on a fresh folder.
     */
    private ObjectManager om;
    private Ship ship;
    private HullDesignStructureNode block;

    @BeforeEach
    void openStore() throws Exception {
        // The directory lookup reads its organization and project entries from these two folders;
        // the project refers to its organization by name.
        Files.createDirectories(tmp.resolve("organizations"));
        Files.createDirectories(tmp.resolve("projects"));
        Files.writeString(tmp.resolve("organizations/yard.xml"), "<organization name=\"Yard\" rcid=\"yard\"/>");
        Files.writeString(tmp.resolve("projects/m1.xml"), "<project name=\"M1\" rcid=\"m1\" organization=\"Yard\"/>");
        om = ObjectManager.getInstance(InformationDirectory.lookupBase(tmp.toUri()).getProjectByName("M1"));
        // Loads the toolboxes the DAO proxies dispatch to, before any test makes a proxy.
        ErmDrlRuleProcessor.loadStandardToolBoxes();
        ship = ProductModelFactory.createShip(om, "S1", "test ship");
        block = ProductModelFactory.createHullDesignStructureNode(ship, null, "B1", SteelDesignStructureType.BLOCK,
                null, null, null, null, null);
    }

    private static void assertStopsAtLicenceCheck(Executable daoCall) {
        // Any Throwable is caught here; the next line limits which kinds count.
        Throwable thrown = assertThrows(Throwable.class, daoCall);
        // A proxy wraps a checked exception its interface method does not declare in
        // UndeclaredThrowableException; a failing static initializer shows as
        // ExceptionInInitializerError on first use and NoClassDefFoundError afterwards, both
        // LinkageErrors.
        assertTrue(thrown instanceof UndeclaredThrowableException || thrown instanceof LinkageError, thrown::toString);
    }

    @Test
    void boxedAndListResultsAndDaoToolBoxes() {
        // Double from the toolbox's LengthMeasure, List from its Set
        assertStopsAtLicenceCheck(ToolBoxHandler.handleObject(block, HullDesignStructureNodeDAO.class)::getLength);
        RuleSet ruleSet = om.createInformationObject(RuleSet.class, "R1");
        // The same rule set is wrapped in two DAO interfaces, and each proxy dispatches to its own
        // toolbox.
        assertStopsAtLicenceCheck(ToolBoxHandler.handleObject(ruleSet, RuleSetDAO.class)::getParameterPOIDs);
        // carried by the toolbox named after the DAO, ShrinkageRuleSetToolBox
        assertStopsAtLicenceCheck(ToolBoxHandler.handleObject(ruleSet, ShrinkageRuleSetDAO.class)::createParameters);
    }

    @Test
    void ruleFactsGetTheDaoOfTheirNearestListedType() throws Exception {
        RuleProcessor processor = new DrlRuleProcessor("package test\n");
        // a plain part is no steel part, and a pipe part has no DAO of its own
        processor.guardedInsert(ObjectManager.createClusteredChildObject(Part.class, ship, "P1"));
        processor.guardedInsert(ObjectManager.createClusteredChildObject(PipePart.class, ship, "P2"));
        for (Object fact : processor.getObjects()) {
            assertTrue(fact instanceof PartDAO && !(fact instanceof SteelPartDAO), fact::toString);
        }
        // Two facts for two inserts: each part is inserted once, as a DAO.
        assertEquals(2, processor.getObjects().size());
    }

    @Test
    void simulationEventWithoutStateGetsARow() {
        SimulationEvent event = om.createInformationObject(SimulationEvent.class, "E1");
        // Column 3 of the event's row is null rather than failing, so an event without a state
        // still gets a row.
        assertNull(SimulationLogToolBox.getEventsAsTableModel(Set.of(event)).getValueAt(0, 3));
    }

    @Test
    void daoMethodsOfAnotherForm() {
        // generic return <P> P
        Plate plate = ProductModelFactory.createPlate(ship, block, "B1-P1", PlateType.STANDARD_PLATE, null, null, null,
                null, null, new LengthMeasure(2.0), new LengthMeasure(1.0), new LengthMeasure(0.012), null, null, "101");
        PlateDAO plateDAO = ToolBoxHandler.handleObject(plate, PlateDAO.class);
        // getParent finds the block by its class; comparing POIDs checks the stored object, not
        // the proxy.
        assertEquals(block.getPOID(), plateDAO.getParent(HullDesignStructureNode.class).getPOID());
        // With no parent of type Ship found for the plate, null comes back rather than an
        // exception.
        assertNull(plateDAO.getParent(Ship.class));
        // the toolbox method takes a further FabricationMethod, given null
        AssemblyNodeDAO assembly = ToolBoxHandler.handleObject(ProductModelFactory.createAssemblyNode(ship, null, "A1", null, null),
                AssemblyNodeDAO.class);
        assertStopsAtLicenceCheck(assembly::recomputeShrinkage);
    }

    @Test
    void toolBoxesAndFactoriesComputeInStandardUnits() {
        LengthMeasure thickness = new LengthMeasure(12.0, SI.MILLIMETER);
        Material steel = ProductModelFactory.createMaterial(ship, "S355", new DensityMeasure(7850.0), "S355", "S355");
        RawPlate raw = ProductModelFactory.createRawPlate(ship, null, "R1", steel, new LengthMeasure(2.0),
                new LengthMeasure(1.0), thickness, null, null, null);
        // Mass is volume times density: 2.0 * 1.0 * 0.012 m = 0.024 m³, and 0.024 * 7850 = 188.4
        // kg, which holds only once the 12 mm thickness is in metres.
        assertEquals(188.4, RawPlateToolBox.getMass(raw).doubleValue(SI.KILOGRAM), 1e-9);

        Plate plate = ProductModelFactory.createPlate(ship, null, "P1", null, null, null, null, null, steel,
                new LengthMeasure(2.0), new LengthMeasure(1.0), thickness, null, null, "1");
        // Index 5 of the dimensions array holds the thickness as 0.012 in metres, although it was
        // given in millimetres.
        assertEquals(0.012, plate.getDimensions().getValue()[5], 1e-12);
        // as the catalogue properties and the configuration compiler's parameters of unit values use it
        assertEquals(ValueType.T_MEASURE, KeyValueHelper.getValueTypeOfClass(Length.class));

        // a round bar's outline has evenly spaced points all around the circle
        Polygon circle = ProfileCrossSectionToolBox.getCylinderCrossSectionGeometry(0.05)[0];
        for (int i = 1; i < circle.size(); i++) {
            // Every side is compared with the first, so one uneven step anywhere fails.
            assertEquals(circle.get(1).distance(circle.get(0)), circle.get(i).distance(circle.get(i - 1)), 1e-9);
        }
        // a tube 0.2 high and 0.1 wide lies as a flat bar does: width along x, height along y
        Polygon tube = ProfileCrossSectionToolBox.getQuadTubeCrossSectionGeometry(0.2, 0.1, 0.01)[0];
        // 0.05 is half the 0.1 width, on x, and 0.1 on the next line is half the 0.2 height, on y.
        assertEquals(0.05, tube.get(0).x, 1e-12);
        assertEquals(0.1, tube.get(1).y, 1e-12);

        // a fast distance is taken in the plane: neither point's height counts
        TransportationNode node = om.createInformationObject(TransportationNode.class, "N1");
        // 5 equals the length of (3, 4), the point's x and y, with its height of 5 left out.
        assertEquals(5.0, TransportationNodeToolBox.getDistance(node, new Point3d(3, 4, 5), true), 1e-12);
    }

    @Test
    void parameterTableColumnsAreFoundByName() {
        // as createParameterTable builds a table: column parameters and cells are keyed by column name
        ParameterTable table = om.createInformationObject(ParameterTable.class, "T1");
        ObjectSet os = table.getObjectSet();
        List<KeyValue> columns = new ArrayList<>();
        List<KeyValue> cells = new ArrayList<>();
        for (String name : List.of("frame", "spacing")) {
            // Column parameters and row cells take the column name as their key, which is how the
            // lookups below find them.
            KeyValue column = ErmFactory.newKeyValue(os, os.getRCID(), "T1-" + name, null);
            column.setKey(name);
            columns.add(column);
            KeyValue cell = ErmFactory.newNestedKeyValue(os, os.getRCID(), "T1-0-" + name, null);
            cell.setKey(name);
            cell.setValue(name + "0");
            cells.add(cell);
        }
        NestedKeyValue row = ErmFactory.newNestedKeyValue(os, os.getRCID(), "T1-0", null);
        // The row's cells follow the column order, so index 1 reaches the spacing cell.
        row.setSubParams(cells);
        table.setParameters(columns);
        table.setRows(List.of(row));
        // spacing is the second column, index 1, counting from zero.
        assertEquals(Optional.of(1), ParameterTableToolBox.getColumnIndex(table, "spacing"));
        // Column data collects the cell keyed by that column from each row; the single row gives
        // spacing0.
        assertEquals("spacing0", ParameterTableToolBox.getColumnData(table, "spacing").iterator().next().getValue());
        assertEquals("spacing0", ParameterTableToolBox.getCell(row, 1).get().getValue());
    }

    @Test
    void timeSeriesItemsAreDistinctByTimeAndValue() {
        RecordedDataItem first = om.createInformationObject(RecordedDataItem.class, "I1");
        RecordedDataItem second = om.createInformationObject(RecordedDataItem.class, "I2");
        first.setRecordingTime("2026-01-01T10:00:00");
        second.setRecordingTime("2026-01-01T10:00:00");
        first.setValue("1");
        second.setValue("2");
        // The two items share a recording time but not a value, and both are kept.
        assertEquals(2, TimeSeriesRecordToolBox.getDistinctItems(Set.of(first, second)).size());
    }

    @Test
    void keyValueTextsReadBack() {
        // a unit that is written with parentheses
        DoubleMeasure viscosity = new DoubleMeasure(2.5, SI.KILOGRAM.divide(SI.METER.times(SI.SECOND)));
        // The unit is a quotient with a product below it, so its text needs parentheses to read
        // back as the same unit.
        String text = KeyValueHelper.getValue(viscosity);
        assertEquals("2.5 kg/(m\u00b7s)", text);
        assertEquals(2.5, ((Measure<?, ?>) KeyValueHelper.convertType(ValueType.T_MEASURE, text, null)).doubleValue(viscosity.getUnit()), 1e-12);
        // 9007199254740993 is 2^53 + 1, which a double cannot hold exactly, so the exact long
        // shows the text is parsed without passing through a double.
        assertEquals(9007199254740993L, (long) KeyValueHelper.convertType(ValueType.T_LONG, "9007199254740993", long.class));
        // Leading, inner and trailing spaces are all kept in a string value.
        assertEquals(" a b ", KeyValueHelper.convertType(ValueType.T_STRING, " a b ", null));
        assertEquals(' ', KeyValueHelper.convertType(ValueType.T_CHARACTER, " ", null));
        // An empty first element survives writing and reading back a string list.
        assertEquals(List.of("", "b"), KeyValueHelper.convertType(ValueType.T_STRING_LIST, KeyValueHelper.getValue(List.of("", "b")), null));
    }
}
