/*
 * Parses small text files with configurable parser definitions written to a temporary folder, then
 * checks which Plate objects reach the resulting extent. The definitions exercise ignored lines, a
 * header record, if/else blocks with a stopping error, nested sequences and an entry minimum. The
 * last test captures ERROR log output to show that a shortfall is reported, not thrown. The first
 * test also checks that ObjectSetLoader rejects the same definition at construction.
 */
package org.bradetia.component.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.tgeb.ErmFactoryTGEBImpl;
import org.bradetia.component.parser.configurable.ConfigurableParser;
import org.bradetia.component.parser.configurable.ParserState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A parser definition with a comment line, a header record, blank-separated fields and if/else
 * blocks, read by the configurable parser and by the first version, the ObjectSetLoader.
 */
class TextParserTest {

    /**
     * Each if tests whether the next line starts with 9; the data has no such line, so both else
     * branches run, and the stop in the second else decides how many plates are read.
     */
    private static final String DEFINITION = "<file><section id=\"plates\">"
            + "<ignored_line pattern=\"#.*\"/>"
            + "<header_record id=\"plate_header\" separator=\"\\s+\"/>"
            + "<data_record id=\"plate\"><field label=\"positionNumber\" type=\"string\"/>"
            + "<field label=\"deck\" type=\"string\"/></data_record>"
            + "<record_sequence><entry id=\"plate_header\" max=\"1\" ignore_lines_after=\"1\"/>"
            // no line starts with 9: the else reads one plate, then the next else stops at its error
            + "<if line_starts_with=\"9.*\"><entry id=\"plate\"/><else><entry id=\"plate\" max=\"1\"/></else></if>"
            + "<if line_starts_with=\"9.*\"><entry id=\"plate\"/>"
            + "<else><error msg=\"no plate 9\" stop=\"true\"/><entry id=\"plate\"/></else></if>"
            + "</record_sequence></section></file>";

    @TempDir
    Path tmp;

    @Test
    void readsPlatesPastCommentHeaderAndElse() throws Exception {
        // the debug trace of the parse stack formats only some of the items used here
        Logger.getLogger(ParserState.class).setLevel(Level.INFO);
        // Files.writeString returns the path it wrote, so each file is created and turned into a
        // File argument in one step.
        File definition = Files.writeString(tmp.resolve("plates.xml"), DEFINITION).toFile();
        File data = Files.writeString(tmp.resolve("plates.txt"), "# block B1\nNUMBER DECK\n101 D1\n102 D2\n").toFile();

        List<String> numbers = new ConfigurableParser(definition).parse(data, ErmFactoryTGEBImpl.INSTANCE)
                .getExtent(Plate.class).stream().map(Plate::getPositionNumber).collect(Collectors.toList());
        // Only 101 appears: the comment and header lines make no plates, the first else's max of
        // one takes 101, and the second else stops before 102.
        assertEquals(List.of("101"), numbers);

        // the first version reads the same definition as far as the licence check of its root
        Throwable expired = assertThrows(IllegalArgumentException.class, () -> new ObjectSetLoader(definition));
        // getRootCause unwraps the exception chain, so the assertion checks the innermost message
        // whatever wrapping the loader's construction adds.
        assertEquals("LICENSE HAS EXPIRED ON 2019/10/02!", ExceptionUtils.getRootCause(expired).getMessage());
    }

    @Test
    void sequenceWhoseNestedSequenceFindsNothing() throws Exception {
        // a plate is a ship line, then optionally a position line
        String definition = "<file><section id=\"plates\">"
                + "<data_record id=\"ship\" first_line=\"S.*\"><field label=\"name\" type=\"string\"/></data_record>"
                + "<data_record id=\"material\" first_line=\"P.*\"><field label=\"grade\" type=\"string\"/></data_record>"
                + "<sequence id=\"plate\"><entry id=\"ship\" max=\"1\"/>"
                + "<sequence id=\"position_number\"><entry id=\"material\" max=\"1\"/></sequence></sequence>"
                + "<record_sequence><entry id=\"plate\"/></record_sequence></section></file>";
        File config = Files.writeString(tmp.resolve("plates.xml"), definition).toFile();
        File data = Files.writeString(tmp.resolve("plates.txt"), "S1\n").toFile();

        // The nested sequence finds no line starting with P, yet the outer sequence still gives
        // one Plate from its ship line.
        assertEquals(1, new ConfigurableParser(config).parse(data, ErmFactoryTGEBImpl.INSTANCE).getExtent(Plate.class).size());
    }

    @Test
    void entryWithFewerRecordsThanItsMinimum() throws Exception {
        String definition = "<file><section id=\"plates\">"
                + "<data_record id=\"plate\" first_line=\"1.*\"><field label=\"positionNumber\" type=\"string\"/></data_record>"
                + "<record_sequence><entry id=\"plate\" min=\"2\"/></record_sequence></section></file>";
        File config = Files.writeString(tmp.resolve("plates.xml"), definition).toFile();
        // The second line does not match the plate's first_line pattern, so the entry ends after
        // one record, one short of its minimum of two.
        File data = Files.writeString(tmp.resolve("plates.txt"), "101\n# end\n").toFile();

        List<String> errors = new ArrayList<>();
        // Collects the rendered text of ERROR events only, so other log levels don't disturb the
        // exact list compared below; no layout is needed because the rendered message is used as
        // is.
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                if (event.getLevel() == Level.ERROR) {
                    errors.add(event.getRenderedMessage());
                }
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        Logger.getLogger(ConfigurableParser.class).addAppender(appender);
        try {
            assertEquals(1, new ConfigurableParser(config).parse(data, ErmFactoryTGEBImpl.INSTANCE).getExtent(Plate.class).size());
        } finally {
            // The logger is static and shared, so the appender is removed even when parsing fails,
            // keeping it from collecting messages in later tests.
            Logger.getLogger(ConfigurableParser.class).removeAppender(appender);
        }
        // The shortfall is logged, not thrown: the parse above still returned the single plate.
        assertEquals(List.of("2:0: fewer entries of plate than required minimum of 2 entries"), errors);
    }
}
