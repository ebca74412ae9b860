/*
 * Builds a CmdLine from three optional options that each require an argument. It then checks how
 * the long, attached short and separated forms set values, and which words remain as non-option
 * arguments.
 */
package org.bradetia.util.system;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bradetia.util.system.CmdLine.ArgType;
import org.bradetia.util.system.CmdLine.Opt;
import org.bradetia.util.system.CmdLine.OptType;
import org.junit.jupiter.api.Test;

/** Command-line parsing with the options ConfigurationCompiler.main declares. */
class CmdLineTest {

    private static Opt[] options() {
        // The tests read values by array index, so the order matters: 0 is columns, 1 is output
        // and 2 is suffix.
        return new Opt[] {
            new Opt("columns", '\u1e09', OptType.OPT_OPT, ArgType.REQ_ARG, "maximum number of columns", "maximum number of GUI display columns"),
            new Opt("output", 'o', OptType.OPT_OPT, ArgType.REQ_ARG, "output directory", "directory for generated config files"),
            new Opt("suffix", '\u1e0b', OptType.OPT_OPT, ArgType.REQ_ARG, "file name suffix", "suffix to be appended to generated file names")
        };
    }

    private static CmdLine parse(String... args) {
        return new CmdLine("Configuration Compiler", args, options(), "specification-input-dir", "purpose", "");
    }

    @Test
    void optionFormsAndArguments() {
        // Covers --name=value, a short option with its value attached, a long option with its
        // value in the next word, and '--', after which '-literal' is taken as an argument and not
        // as an option.
        CmdLine cmdLine = parse("--columns=3", "-oout", "--suffix", "auto", "defs", "--", "-literal");
        Opt[] opts = cmdLine.getMatchingOptGroup().getOptsAsArray();
        assertEquals("3", opts[0].getValue());
        assertEquals("out", opts[1].getValue());
        assertEquals("auto", opts[2].getValue());
        // Non-option words keep their order, and the '--' marker itself is not among them.
        assertArrayEquals(new String[] {"defs", "-literal"}, cmdLine.getNonOptArgv());

        // The short option and its value come as two separate words here.
        CmdLine separate = parse("-o", "out", "defs");
        assertTrue(separate.getMatchingOptGroup().getOptsAsArray()[1].isGiven());
        // columns does not appear on this command line, so it must report that it was not given.
        assertFalse(separate.getMatchingOptGroup().getOptsAsArray()[0].isGiven());
        assertArrayEquals(new String[] {"defs"}, separate.getNonOptArgv());

    }
}
