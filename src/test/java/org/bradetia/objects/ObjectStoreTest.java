/*
 * Builds an information directory on an empty temporary folder, adds an organization and a
 * project, and drives the ObjectManager through one sequence. It creates and persists plates and a
 * child profile, reloads an evicted plate from the folder, queries by type, attribute and parent,
 * and then deletes. Each step relies on the ones before it, since the queries and the deletion
 * work on what was persisted.
 */
package org.bradetia.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.Profile;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.schema.Project;
import org.bradetia.jeb.ObjectNotFoundException;
import org.bradetia.util.logical.LogicalOperator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The object store stand-in on a folder the test makes: what the load, save, search and delete
 * tasks of the wrappers ask of the ObjectManager.
 */
class ObjectStoreTest {

    @TempDir
    Path tmp;

    @Test
    void storesFindsFiltersAndDeletes() throws Exception {
        InformationDirectory directory = InformationDirectory.lookupBase(Files.createDirectories(tmp.resolve("is")).toUri());
        directory.getEntryFactory().newOrganization(directory.getBaseEntry(), "Yard", "test yard");
        Project project = directory.getEntryFactory().newProject(directory.getBaseEntry(), "S1", "test project");
        ObjectManager om = ObjectManager.getInstance(project);

        Plate deck = om.createInformationObject(Plate.class, "B1—DECK");
        deck.setPositionNumber("101");
        Plate web = om.createInformationObject(Plate.class, "B1—WEB");
        web.setPositionNumber("102");
        Profile stiffener = om.createChildInformationObject(Profile.class, deck, "L1", true);
        om.makePersistent(deck);
        om.makePersistent(web);
        om.makePersistent(stiffener);
        assertTrue(deck.isCommitted());
        // A child's POID name is the parent's name and its own joined by a dash: B1—DECK plus L1.
        assertEquals("B1—DECK—L1", stiffener.getPOID().getName());

        // what is stored is found again from the folder, by a POID string without version
        try (var stored = Files.walk(tmp.resolve("is/store"))) {
            // One file for each persisted object: the two plates and the profile.
            assertEquals(3, stored.filter(Files::isRegularFile).count());
        }
        // Evicting drops web from memory, so the lookup below has to read it back from the folder.
        om.evict(web);
        Plate found = om.getObjectById("Plate:B1—WEB");
        assertEquals("102", found.getPositionNumber());
        assertEquals(web.getPOID(), found.getPOID());

        // search: by type, by attribute value, by parent
        List<POID<Plate>> plates = om.executeQuery(Plate.class, Query.Mode.PERSISTENT, null);
        // The list is compared in order, so the query must return DECK before WEB.
        assertEquals(List.of("B1—DECK", "B1—WEB"), plates.stream().map(POID::getName).collect(Collectors.toList()));
        Set<Plate> byNumber = om.queryAndLoad(Plate.class, Query.Mode.FULL,
                new FilterExpression("positionNumber", LogicalOperator.EQUALS, "101"));
        assertEquals(Set.of(deck.getPOID()), byNumber.stream().map(Plate::getPOID).collect(Collectors.toSet()));
        Set<Profile> children = om.queryAndLoad(Profile.class, Query.Mode.FULL,
                new FilterExpression("parents", LogicalOperator.CONTAINS, deck.getPOID().maskVKey()));
        // Only the stiffener has deck among its parents.
        assertEquals(1, children.size());
        // A filter parsed from its text form equals one built from field, operator and value.
        assertEquals(FilterExpression.valueOf("(positionNumber=101)"),
                new FilterExpression("positionNumber", LogicalOperator.EQUALS, "101"));

        // delete: gone from the store and from the searches
        om.deletePersistent(web.getPOID());
        assertEquals(1, om.executeQuery(Plate.class, Query.Mode.PERSISTENT, null).size());
        // A second delete of the same POID finds nothing and throws.
        assertThrows(ObjectNotFoundException.class, () -> om.deletePersistent(web.getPOID()));
        // The deletion also removes the object from those loaded in memory.
        assertFalse(om.isLoaded(web.getPOID()));
    }
}
