/*
 * Runs the configuration compiler's main method on the example definition, on bad command lines
 * and on directories without a usable workbook. It also runs the output and cross-tab sheet
 * processors directly on small in-memory workbooks with faulty headers or units. Each case asserts
 * the exception type and part of its message.
 */
package org.bradetia.component.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration compiler command, run as its users run it, on the example definition in
 * examples/config and on broken input.
 */
class ConfigurationCompilerTest {

    @TempDir
    Path tmp;

    /**
     * Cells for empty strings are not created, so the processors see missing cells rather than
     * blank ones.
     */
    private static Sheet sheet(Workbook wb, String name, String[][] rows) {
        Sheet sheet = wb.createSheet(name);
        for (int i = 0; i < rows.length; i++) {
            Row row = sheet.createRow(i);
            for (int j = 0; j < rows[i].length; j++) {
                if (!rows[i][j].isEmpty()) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
        }
        return sheet;
    }

    /**
     * Calls main directly, so any exception reaches assertThrows instead of ending the process.
     */
    private static void run(String... args) throws Exception {
        ConfigurationCompiler.main(args);
    }

    @Test
    void exampleDefinitionIsReadUpToTheLicenceCheck() {
        // The workbook is found and opened; its input sheet processor refuses to run past 2019.
        Throwable thrown = assertThrows(Throwable.class, () -> run("-o", tmp.toString(), "examples/config"));
        // The top stack frame shows the failure comes from the input sheet processor itself, after
        // the options were parsed and the workbook opened.
        assertEquals("LICENSE HAS EXPIRED ON 2019/10/02!", thrown.getMessage());
        assertEquals(InputSheetProcessor.class.getName(), thrown.getStackTrace()[0].getClassName());
    }

    @Test
    void commandLineErrors() throws Exception {
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
                () -> run("--bogus", "examples/config"));
        assertTrue(unknown.getMessage().startsWith("unknown option --bogus"), unknown.getMessage());

        IllegalArgumentException noValue = assertThrows(IllegalArgumentException.class, () -> run("-o"));
        assertTrue(noValue.getMessage().startsWith("option --output needs a value"), noValue.getMessage());

        IllegalArgumentException columns = assertThrows(IllegalArgumentException.class,
                () -> run("--columns", "99", "examples/config"));
        // 99 exceeds the allowed column count; only the prefix is checked because the message goes
        // on to state the limit.
        assertTrue(columns.getMessage().startsWith("columns must have a value <="), columns.getMessage());

        // A readable text file is rejected because of its extension.
        Path text = Files.writeString(tmp.resolve("definition.txt"), "not a workbook");
        IllegalArgumentException extension = assertThrows(IllegalArgumentException.class, () -> run(text.toString()));
        assertTrue(extension.getMessage().contains("does not have the expected extension"), extension.getMessage());
    }

    @Test
    void definitionsWithoutInputSheetAreRejected() throws Exception {
        // A directory with no workbook at all is rejected.
        Path empty = Files.createDirectory(tmp.resolve("empty"));
        assertThrows(IllegalArgumentException.class, () -> run("-o", tmp.resolve("out").toString(), empty.toString()));

        Path definition = Files.createDirectory(tmp.resolve("definition"));
        // A valid workbook whose only sheet is "Notes" still has no input sheet to compile.
        try (Workbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(definition.resolve("Notes.xlsx"))) {
            sheet(wb, "Notes", new String[][] {{"nothing to compile"}});
            wb.write(out);
        }
        assertThrows(IllegalArgumentException.class, () -> run("-o", tmp.resolve("out").toString(), definition.toString()));
    }

    @Test
    void valueSpecificationSheetErrors() throws Exception {
        try (Workbook wb = new XSSFWorkbook()) {
            // The header has name and unit but no group column.
            Sheet noGroupColumn = sheet(wb, "A", new String[][] {{"name", "unit"}, {"area", "[m^2]"}});
            IllegalArgumentException header = assertThrows(IllegalArgumentException.class,
                    () -> new OutputSheetProcessor(noGroupColumn).parse());
            assertTrue(header.getMessage().contains("missing columns name and/or group"), header.getMessage());

            // The second row starts the group "Results"; the third row's unit, written in
            // brackets, is not a known unit.
            Sheet badUnit = sheet(wb, "B", new String[][] {{"name", "group", "unit"}, {"", "Results", ""}, {"area", "", "[furlong]"}});
            IllegalArgumentException unit = assertThrows(IllegalArgumentException.class,
                    () -> new OutputSheetProcessor(badUnit).parse());
            assertTrue(unit.getMessage().contains("unknown unit designation furlong for attribute area"), unit.getMessage());

            // Same layout, but the attribute row's unit cell is left empty.
            Sheet noUnit = sheet(wb, "C", new String[][] {{"name", "group", "unit"}, {"", "Results", ""}, {"area", "", ""}});
            IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                    () -> new OutputSheetProcessor(noUnit).parse());
            assertTrue(missing.getMessage().endsWith("missing unit spec field in row"), missing.getMessage());

            // A sheet with no rows at all has no header row for either processor.
            Sheet emptyCrossTab = wb.createSheet("D");
            IllegalArgumentException noCrossTabHeader = assertThrows(IllegalArgumentException.class,
                    () -> new CrossTabSheetProcessor(emptyCrossTab).parse());
            assertTrue(noCrossTabHeader.getMessage().contains("no header row"), noCrossTabHeader.getMessage());

            Sheet emptyOutput = wb.createSheet("E");
            IllegalArgumentException noHeader = assertThrows(IllegalArgumentException.class,
                    () -> new OutputSheetProcessor(emptyOutput).parse());
            assertTrue(noHeader.getMessage().contains("no header row"), noHeader.getMessage());
        }
    }
}
