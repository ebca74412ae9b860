package org.bradetia.component.report.asciidoc;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.bradetia.wrapper.erm.toolbox.ErmObjectToolBox;
import org.junit.jupiter.api.Test;

/** The second version of the part report command refuses to run past 2019, as the first one does. */
class PartReportWriterTest {

    @Test
    void commandStopsAtTheLicenceCheck() {
        // the part toolbox the class sets up first refuses to start
        ExceptionInInitializerError thrown = assertThrows(ExceptionInInitializerError.class,
                () -> PartReportWriter.main(new String[] {"-i", "file:examples/store", "-p", "P1", "Plate:B1---P1"}));
        assertTrue(Arrays.stream(thrown.getCause().getStackTrace())
                .anyMatch(e -> e.getClassName().equals(ErmObjectToolBox.class.getName()) && e.getMethodName().equals("<init>")));
    }
}
