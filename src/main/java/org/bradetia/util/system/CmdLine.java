package org.bradetia.util.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bradetia.util.StringHelper;

/**
 * Parses the command line of a command: options {@code --long value}, {@code --long=value},
 * {@code -s value} or {@code -svalue}, and the other (non-option) arguments; {@code --} ends
 * the options. {@link #toString()} gives the usage text.
 */
public class CmdLine {

    /** Whether an option must be given. */
    public enum OptType {
        /** The option may be left out. */
        OPT_OPT,
        /** The option must be given. */
        REQ_OPT
    }

    /** Whether an option takes a value. */
    public enum ArgType {
        /** No value (a flag). */
        NO_ARG,
        /** A value must follow. */
        REQ_ARG
    }

    /** An option: its names, kind, description and, after parsing, whether given and its value. */
    public static class Opt {
        private final String longName;
        private final char shortName;
        private final OptType optType;
        private final ArgType argType;
        private final String argName;
        private final String description;
        private boolean given;
        private String value;

        public Opt(String longName, char shortName, OptType optType, ArgType argType, String argName, String description) {
            this.longName = longName;
            this.shortName = shortName;
            this.optType = optType;
            this.argType = argType;
            this.argName = argName;
            this.description = description;
        }

        public String getLongName() {
            return longName;
        }

        public char getShortName() {
            return shortName;
        }

        public boolean isGiven() {
            return given;
        }

        /** The value given (null for a flag or an option not given). */
        public String getValue() {
            return value;
        }

        void set(String v) {
            given = true;
            value = v;
        }

        String usage() {
            StringBuilder sb = new StringBuilder("  ");
            sb.append('-').append(shortName).append(", --").append(longName);
            if (argType == ArgType.REQ_ARG) {
                sb.append(" <").append(argName).append('>');
            }
            if (optType == OptType.REQ_OPT) {
                sb.append(" (required)");
            }
            return sb.append(StringHelper.LINEFEED).append("        ").append(description).toString();
        }

        @Override
        public String toString() {
            return "--" + longName + (given && value != null ? "=" + value : "");
        }
    }

    /** A set of options that are used together. */
    public static class OptGroup {
        private final List<Opt> opts;

        OptGroup(Opt[] opts) {
            this.opts = opts == null ? Collections.emptyList() : Arrays.asList(opts);
        }

        public Opt[] getOptsAsArray() {
            return opts.toArray(new Opt[0]);
        }

        Opt find(String longName) {
            return opts.stream().filter(o -> o.longName.equals(longName)).findFirst().orElse(null);
        }

        Opt find(char shortName) {
            return opts.stream().filter(o -> o.shortName == shortName).findFirst().orElse(null);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("options:");
            for (Opt o : opts) {
                sb.append(StringHelper.LINEFEED).append(o.usage());
            }
            return sb.toString();
        }
    }

    private final String appName;
    private final String nonOptArgName;
    private final String purpose;
    private final String addendum;
    private final OptGroup group;
    private final List<String> nonOptArgs = new ArrayList<>();

    /**
     * Parses the arguments.
     *
     * @throws IllegalArgumentException for an unknown option, a missing value or a missing
     *             required option (the message holds the usage text)
     */
    public CmdLine(String appName, String[] argv, Opt[] options, String nonOptArgName, String purpose, String addendum) {
        this.appName = appName;
        this.nonOptArgName = nonOptArgName;
        this.purpose = purpose;
        this.addendum = addendum;
        this.group = new OptGroup(options);
        parse(argv == null ? new String[0] : argv);
    }

    private void parse(String[] argv) {
        boolean optionsEnded = false;
        for (int i = 0; i < argv.length; i++) {
            String arg = argv[i];
            if (optionsEnded || !arg.startsWith("-") || arg.equals("-")) {
                nonOptArgs.add(arg);
            } else if (arg.equals("--")) {
                optionsEnded = true;
            } else if (arg.startsWith("--")) {
                String name = arg.substring(2);
                String inline = null;
                int eq = name.indexOf('=');
                if (eq >= 0) {
                    inline = name.substring(eq + 1);
                    name = name.substring(0, eq);
                }
                Opt opt = group.find(name);
                if (opt == null) {
                    throw usageError("unknown option --" + name);
                }
                i = take(opt, inline, argv, i);
            } else {
                Opt opt = group.find(arg.charAt(1));
                if (opt == null) {
                    throw usageError("unknown option " + arg);
                }
                i = take(opt, arg.length() > 2 ? arg.substring(2) : null, argv, i);
            }
        }
        for (Opt o : group.opts) {
            if (o.optType == OptType.REQ_OPT && !o.given) {
                throw usageError("missing option --" + o.longName);
            }
        }
    }

    private int take(Opt opt, String inline, String[] argv, int i) {
        if (opt.argType == ArgType.NO_ARG) {
            if (inline != null) {
                throw usageError("option --" + opt.longName + " takes no value");
            }
            opt.set(null);
            return i;
        }
        if (inline != null) {
            opt.set(inline);
            return i;
        }
        if (i + 1 >= argv.length) {
            throw usageError("option --" + opt.longName + " needs a value <" + opt.argName + ">");
        }
        opt.set(argv[i + 1]);
        return i + 1;
    }

    private IllegalArgumentException usageError(String message) {
        return new IllegalArgumentException(message + StringHelper.LINEFEED + this);
    }

    /** The options (there is one group). */
    public OptGroup getMatchingOptGroup() {
        return group;
    }

    /** The arguments that are no options, in their order. */
    public String[] getNonOptArgv() {
        return nonOptArgs.toArray(new String[0]);
    }

    /** The usage text. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(appName).append(": ").append(purpose).append(StringHelper.LINEFEED);
        sb.append("usage: ").append(appName).append(" [options] <").append(nonOptArgName).append('>').append(StringHelper.LINEFEED);
        sb.append(group);
        if (addendum != null && !addendum.isEmpty()) {
            sb.append(StringHelper.LINEFEED).append(addendum);
        }
        return sb.toString();
    }
}
