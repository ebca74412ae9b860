/*
 * Sets up a directory folder with an organization and a project, and persists one plate through
 * the project's ObjectManager. It then runs three object state tasks on the plate: one activates
 * it at a first date, one deletes it at a later date, and one reads its state at a date in
 * between.
 */
package org.bradetia.wrapper.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.bradetia.binding.erm.Plate;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.event.TG$ObjectState;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.ObjectManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The object state task on the object store stand-in: state events are written at the date the
 * task is asked for.
 */
class ObjectStateTaskTest {

    /**
     * JUnit supplies a fresh temporary folder for each test, so the directory starts empty.
     */
    @TempDir
    Path tmp;

    @Test
    void deleteWritesTheInvertedStateAtTheRequestDate() throws Exception {
        // lookupBase fails unless the folder already exists, hence createDirectories first.
        InformationDirectory directory = InformationDirectory.lookupBase(Files.createDirectories(tmp.resolve("is")).toUri());
        directory.getEntryFactory().newOrganization(directory.getBaseEntry(), "Yard", "test yard");
        Project project = directory.getEntryFactory().newProject(directory.getBaseEntry(), "S1", "test project");
        ObjectManager om = ObjectManager.getInstance(project);
        Plate plate = om.createInformationObject(Plate.class, "B1—P1");
        om.makePersistent(plate);

        // The dates are ordered activation < check < delete: 1.60e12, 1.65e12 and 1.70e12 ms since
        // the epoch.
        Date activated = new Date(1_600_000_000_000L);
        new ObjectStateTask(plate.getPOID(), om, activated, TG$ObjectState.active).run();
        om.currentTransaction().begin(); // the activation was made in an earlier transaction

        Date deleted = new Date(1_700_000_000_000L);
        // Built without a state; with the delete sub-command the test expects an inactive event
        // stamped with this date.
        ObjectStateTask delete = new ObjectStateTask(plate.getPOID(), om, deleted);
        delete.setSubCommand(ObjectStateTask.SubCommand.delete);
        delete.run();

        assertEquals(TG$ObjectState.inactive.toString(), delete.getEvent().getState().getName());
        // The event carries the requested date, not the time the task actually ran.
        assertEquals(deleted.getTime(), delete.getEvent().getTimeStamp().getTime());
        // before the delete date the object is still active
        ObjectStateTask check = new ObjectStateTask(plate.getPOID(), om, new Date(1_650_000_000_000L));
        // Reading at 1.65e12, between activation and deletion, must still yield active, so the
        // later delete event must not hide the earlier state.
        check.run();
        assertEquals(TG$ObjectState.active, check.getObjectState());
    }
}
