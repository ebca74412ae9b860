/*
 * Builds a plate with a bevel, a marking and a hole in a fresh file-based project. It then checks
 * the plate's POID parts, the feature types and where the features live. It also reads and writes
 * attributes by name. Finally, after committing everything, it saves the object set as XML and
 * loads it into a separate registry, comparing the copy with the original.
 */
package org.bradetia.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import javax.measure.unit.SI;
import javax.vecmath.Point3d;

import org.bradetia.binding.erm.AngleMeasure;
import org.bradetia.binding.erm.AreaMeasure;
import org.bradetia.binding.erm.Bevel;
import org.bradetia.binding.erm.Feature;
import org.bradetia.binding.erm.InteriorCutout;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.PlateType;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.SteelFeatureType;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.jeb.AttributeDescriptor;
import org.bradetia.jeb.AttributeExtractor;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectCommittedException;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.geom.Line3D;
import org.bradetia.wrapper.erm.factory.ProductModelFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The entity model as the product model factory builds it: a steel part with features, its POID
 * and its attributes by name, and its XML form.
 */
class EntityModelTest {

    /**
     * JUnit supplies a new directory per test, so each test builds its own organization and
     * project tree and no object data is shared between the two tests.
     */
    @TempDir
    Path tmp;

    /**
     * Writes the minimal directory layout (one organization file, one project file referring to it
     * by name), opens the project's object manager and creates the ship, the plate and three
     * features on it.
     */
    private Plate plateWithFeatures() throws Exception {
        Files.createDirectories(tmp.resolve("organizations"));
        Files.createDirectories(tmp.resolve("projects"));
        Files.writeString(tmp.resolve("organizations/yard.xml"), "<organization name=\"Yard\" rcid=\"yard\"/>");
        Files.writeString(tmp.resolve("projects/m1.xml"), "<project name=\"M1\" rcid=\"m1\" organization=\"Yard\"/>");
        // The project is found by its name "M1"; its rcid "m1" is what the plate's POID reports as
        // RCID.
        ObjectManager om = ObjectManager.getInstance(InformationDirectory.lookupBase(tmp.toUri()).getProjectByName("M1"));
        Ship ship = ProductModelFactory.createShip(om, "S1", "test ship");
        // Thickness is given as 12 mm, later read back as 0.012 m; the last argument "101" is the
        // position number checked after the XML round trip.
        Plate plate = ProductModelFactory.createPlate(ship, null, "B1—P1", PlateType.STANDARD_PLATE, null, null, null,
                new MassMeasure(188.4), null, new LengthMeasure(2.0), new LengthMeasure(1.0), new LengthMeasure(12.0, SI.MILLIMETER),
                new AreaMeasure(2.0), null, "101");
        ProductModelFactory.createBevel(plate, "X30", "X30", null, null, null, null, null, null);
        ProductModelFactory.createMarking(plate, "M1", new Line3D(new Point3d(0.1, 0.1, 0), new Point3d(0.6, 0.1, 0)));
        // The hole becomes an InteriorCutout whose designation is "SLOT", which the round-trip
        // test looks up.
        ProductModelFactory.createHole(plate, "SLOT", new LengthMeasure(1.0), new LengthMeasure(0.5), new AngleMeasure(0.0), 0.3, 0.1);
        return plate;
    }

    @Test
    void steelPartWithFeaturesCarriesItsAttributesByName() throws Exception {
        Plate plate = plateWithFeatures();

        POID<Plate> poid = plate.getPOID();
        assertEquals("m1", poid.getRCID());
        assertEquals("B1—P1", poid.getName());
        assertEquals(Plate.class, plate.getAPIClass());
        assertTrue(poid.isA(SteelPart.class));
        assertFalse(poid.isA(Profile.class));
        // A POID rebuilt from its string form must equal the original.
        assertEquals(poid, new POID<Plate>(poid.toString()));

        // Collected into a set so the check does not depend on feature order: one bevel, one
        // marking and one interior cutout give exactly these three types.
        Set<SteelFeatureType> types = plate.getFeatures().stream()
                .map(f -> ((org.bradetia.binding.erm.SteelFeature) f).getTypeX()).collect(Collectors.toSet());
        assertEquals(Set.of(SteelFeatureType.BEVEL, SteelFeatureType.MARKING, SteelFeatureType.INTERIOR_CUTOUT), types);
        for (Feature feature : plate.getFeatures()) {
            // features live in the part's object set, named below it
            assertEquals(plate.getObjectSet(), feature.getObjectSet());
            assertEquals("B1—P1", feature.getPOID().getParentName());
        }

        // the wrappers and the report read attributes by name through these
        AttributeAccessor accessor = (AttributeAccessor) plate;
        // 12 mm converted to metres is 0.012; the tolerance only absorbs floating-point rounding.
        assertEquals(0.012, ((LengthMeasure) accessor.getAttributeValue("materialThickness")).doubleValue(SI.METER), 1e-12);
        assertEquals(plate.getFeatures(), accessor.getAttributeValue("features"));
        AttributeDescriptor thickness = AttributeExtractor.getAttributesViaBeanInfo(Plate.class).get("materialThickness");
        assertEquals(LengthMeasure.class, thickness.getPropertyType());
        // Writes through the bean descriptor's setter rather than the typed setter, then reads the
        // new 15 mm back through the getter.
        thickness.getWriteMethod().invoke(plate, new LengthMeasure(15.0, SI.MILLIMETER));
        assertEquals(15.0, plate.getMaterialThickness().doubleValue(SI.MILLIMETER), 1e-9);
        // An attribute the plate has but that was never set reads as null, while a name the plate
        // does not have throws.
        assertNull(accessor.getAttributeValue("corrosionAllowance"));
        assertThrows(IllegalArgumentException.class, () -> accessor.getAttributeValue("coating"));
    }

    @Test
    void objectSetXmlRoundTrip() throws Exception {
        Plate plate = plateWithFeatures();
        ObjectSet set = plate.getObjectSet();
        // Every object in the set is committed before saving, and afterwards setters on the plate
        // throw.
        for (EarlyBoundObject object : set.getContent()) {
            object.commit();
        }
        assertThrows(ObjectCommittedException.class, () -> plate.setPositionNumber("102"));

        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        set.save(xml);
        // Loading into a separately named registry yields new instances, so the loaded plate is
        // not the same object as the original.
        ObjectSet copy = ObjectSet.load(ObjectSetRegistry.getInstance("EntityModelTest copy"), new ByteArrayInputStream(xml.toByteArray()));
        assertEquals(set.getContent().size(), copy.getContent().size());

        Plate loaded = (Plate) copy.getObject(plate.getPOID());
        assertNotSame(plate, loaded);
        assertEquals("101", loaded.getPositionNumber());
        assertEquals(plate.getMaterialThickness().doubleValue(SI.METER), loaded.getMaterialThickness().doubleValue(SI.METER), 1e-12);
        // Features are compared by POID because the loaded features are different instances.
        assertEquals(plate.getFeatures().stream().map(ObjectInstance::getPOID).collect(Collectors.toSet()),
                loaded.getFeatures().stream().map(ObjectInstance::getPOID).collect(Collectors.toSet()));
        InteriorCutout cutout = loaded.getFeatures().stream().filter(InteriorCutout.class::isInstance)
                .map(InteriorCutout.class::cast).findFirst().orElseThrow();
        assertEquals("SLOT", cutout.getDesignation());
        assertTrue(loaded.getFeatures().stream().anyMatch(Bevel.class::isInstance));
    }
}
