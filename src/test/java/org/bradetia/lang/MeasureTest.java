package org.bradetia.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.measure.quantity.Length;
import javax.measure.unit.SI;

import org.bradetia.binding.erm.DensityMeasure;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Material;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.RawPlate;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.wrapper.erm.factory.ProductModelFactory;
import org.bradetia.wrapper.erm.toolbox.RawPlateToolBox;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Measures as the model reads them: plain double values in the standard unit of the measure.
 */
class MeasureTest {

    @TempDir
    Path tmp;

    @Test
    void factoriesAndToolBoxesComputeInStandardUnits() throws Exception {
        Files.createDirectories(tmp.resolve("organizations"));
        Files.createDirectories(tmp.resolve("projects"));
        Files.writeString(tmp.resolve("organizations/yard.xml"), "<organization name=\"Yard\" rcid=\"yard\"/>");
        Files.writeString(tmp.resolve("projects/m1.xml"), "<project name=\"M1\" rcid=\"m1\" organization=\"Yard\"/>");
        ObjectManager om = ObjectManager.getInstance(InformationDirectory.lookupBase(tmp.toUri()).getProjectByName("M1"));
        Ship ship = ProductModelFactory.createShip(om, "S1", "test ship");
        LengthMeasure thickness = new LengthMeasure(12.0, SI.MILLIMETER);

        Material steel = ProductModelFactory.createMaterial(ship, "S355", new DensityMeasure(7850.0), "S355", "S355");
        RawPlate raw = ProductModelFactory.createRawPlate(ship, null, "R1", steel, new LengthMeasure(2.0),
                new LengthMeasure(1.0), thickness, null, null, null);
        assertEquals(188.4, RawPlateToolBox.getMass(raw).doubleValue(SI.KILOGRAM), 1e-9);

        Plate plate = ProductModelFactory.createPlate(ship, null, "P1", null, null, null, null, null, steel,
                new LengthMeasure(2.0), new LengthMeasure(1.0), thickness, null, null, "1");
        assertEquals(0.012, plate.getDimensions().getValue()[5], 1e-12);
    }

    @Test
    void quantityClassesAreMeasureValues() {
        // as the catalogue properties and the configuration compiler's parameters of unit values use it
        assertEquals(ValueType.T_MEASURE, KeyValueHelper.getValueTypeOfClass(Length.class));
    }
}
