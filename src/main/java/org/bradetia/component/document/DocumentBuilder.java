package org.bradetia.component.document;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bradetia.component.document.model.Image;
import org.bradetia.component.document.model.Section;
import org.bradetia.component.document.model.SectionBodyItem;
import org.bradetia.component.document.model.Table;
import org.bradetia.component.document.model.Text;
import org.bradetia.component.document.model.TextLink;

/**
 * Writes a document (its root {@link Section}) in an output {@link Format}.
 * <p>
 * Options: "lineLength" (Integer, default 80): the longest line the text is laid out to. A table
 * row that does not fit on one line gets one line per cell, and a cell text longer than the line
 * is wrapped at blanks (a link or anchor is never split). Titles are written on one line.
 * <p>
 * AsciiDoc: the root title is the document title ("= Title"), each deeper section level gets one
 * more "="; a section that starts a new page is preceded by the page break "<<<"; a section id or
 * text anchor becomes "[[id]]", a link "<<id,text>>"; tables are "|===" blocks with the column
 * widths in the "cols" attribute and the header row marked with options="header"; images are
 * "image::path[...]" blocks.
 */
public final class DocumentBuilder {

    /** name of the option giving the longest line */
    private static final String LINE_LENGTH = "lineLength";
    private static final int DEFAULT_LINE_LENGTH = 80;
    /** deepest section level of AsciiDoc (a level-5 section has 6 "=") */
    private static final int MAX_LEVEL = 5;

    private DocumentBuilder() {
    }

    public static String formatAsString(Format format, Section document, Map<String, ?> options) {
        Objects.requireNonNull(format, "format");
        Objects.requireNonNull(document, "document");
        int lineLength = DEFAULT_LINE_LENGTH;
        Object option = options == null ? null : options.get(LINE_LENGTH);
        if (option instanceof Number) {
            lineLength = ((Number) option).intValue();
        } else if (option != null) {
            lineLength = Integer.parseInt(option.toString().trim());
        }
        if (lineLength < 20) {
            throw new IllegalArgumentException("line length too small: " + lineLength);
        }
        switch (format) {
            case ASCIIDOC:
                AsciiDocWriter writer = new AsciiDocWriter(lineLength);
                writer.writeSection(document, 0);
                return writer.toString();
            default:
                throw new IllegalArgumentException("unsupported format " + format);
        }
    }

    /**
     * @return the formatted document, encoded in UTF-8
     */
    public static byte[] formatAsBytes(Format format, Section document, Map<String, ?> options) {
        return formatAsString(format, document, options).getBytes(StandardCharsets.UTF_8);
    }

    private static final class AsciiDocWriter {

        private final int lineLength;
        private final StringBuilder out = new StringBuilder();

        AsciiDocWriter(int lineLength) {
            this.lineLength = lineLength;
        }

        void writeSection(Section section, int level) {
            if (level > 0) {
                if (section.isPageBreak()) {
                    out.append("<<<\n\n");
                }
                if (section.getId() != null) {
                    out.append("[[").append(section.getId()).append("]]\n");
                }
            }
            if (section.getTitle() != null) {
                out.append(repeat('=', Math.min(level, MAX_LEVEL) + 1)).append(' ')
                        .append(singleLine(text(section.getTitle()))).append("\n\n");
            }
            for (SectionBodyItem item : section.getBody().bodyItems) {
                if (item instanceof Table) {
                    writeTable((Table) item);
                } else if (item instanceof Image) {
                    writeImage((Image) item);
                } else {
                    throw new IllegalArgumentException("unsupported body item " + item.getClass().getName());
                }
            }
            for (Section sub : section.getSubSections()) {
                writeSection(sub, level + 1);
            }
        }

        private void writeTable(Table table) {
            if (table.getTitle() != null) {
                out.append('.').append(singleLine(table.getTitle())).append('\n');
            }
            out.append("[cols=\"");
            if (table.getColumnWidths() != null) {
                for (int i = 0; i < table.getColumnCount(); i++) {
                    out.append(i > 0 ? "," : "").append(table.getColumnWidths().get(i));
                }
            } else {
                out.append(table.getColumnCount()).append('*');
            }
            out.append('"');
            if (table.getHeader() != null) {
                out.append(",options=\"header\"");
            }
            out.append("]\n|===\n");
            if (table.getHeader() != null) {
                List<String> header = new ArrayList<>();
                for (String h : table.getHeader()) {
                    header.add(h == null ? "" : h);
                }
                writeRow(header);
                out.append('\n');
            }
            for (List<Text> row : table.getRows()) {
                List<String> cells = new ArrayList<>();
                for (Text cell : row) {
                    cells.add(cell == null ? "" : text(cell));
                }
                writeRow(cells);
            }
            out.append("|===\n\n");
        }

        /** one line for the row if it fits, else one (wrapped) cell after the other */
        private void writeRow(List<String> cells) {
            StringBuilder line = new StringBuilder();
            for (String cell : cells) {
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append('|').append(singleLine(cell));
            }
            if (line.length() <= lineLength && !hasLineBreak(cells)) {
                out.append(line).append('\n');
                return;
            }
            for (String cell : cells) {
                List<String> lines = wrap("|" + cell);
                for (String l : lines) {
                    out.append(l).append('\n');
                }
            }
        }

        private static boolean hasLineBreak(List<String> cells) {
            for (String cell : cells) {
                if (cell.indexOf('\n') >= 0) {
                    return true;
                }
            }
            return false;
        }

        private void writeImage(Image image) {
            if (image.getTitle() != null && image.getTitlePosition() == Image.TITLE_POSITION.TOP_LEFT) {
                out.append("[.text-left]\n*").append(singleLine(image.getTitle())).append("*\n\n");
            } else if (image.getTitle() != null) {
                out.append('.').append(singleLine(image.getTitle())).append('\n');
            }
            String path = image.getPath().toString().replace('\\', '/');
            out.append("image::").append(path).append('[');
            String alt = image.getAlternativeText();
            out.append(alt == null ? "" : "\"" + singleLine(alt).replace("\"", "'") + "\"");
            out.append(",align=\"").append(image.getImagePosition().name().toLowerCase()).append('"');
            out.append(",scaledwidth=\"").append(Math.round(image.getScaleWidth() * 100)).append("%\"");
            out.append("]\n\n");
        }

        /** AsciiDoc of a text: anchors [[id]], references <<id,text>> */
        private static String text(Text text) {
            StringBuilder sb = new StringBuilder();
            List<Object> items = text.getItems();
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (item instanceof TextLink) {
                    TextLink link = (TextLink) item;
                    if (link.getAnchor() != null) {
                        sb.append("[[").append(link.getAnchor()).append("]]");
                    }
                    if (link.getTarget() != null) {
                        if (i + 1 < items.size() && items.get(i + 1) instanceof String) {
                            sb.append("<<").append(link.getTarget()).append(',')
                                    .append(singleLine((String) items.get(++i))).append(">>");
                        } else {
                            sb.append("<<").append(link.getTarget()).append(">>");
                        }
                    }
                } else {
                    sb.append(item);
                }
            }
            return sb.toString();
        }

        /**
         * Splits a text into lines of at most the line length, at blanks; links, anchors and
         * longer words stay whole. Line breaks of the text are kept.
         */
        private List<String> wrap(String content) {
            List<String> lines = new ArrayList<>();
            for (String paragraph : content.split("\n", -1)) {
                StringBuilder line = new StringBuilder();
                for (String word : words(paragraph)) {
                    if (line.length() > 0 && line.length() + 1 + word.length() > lineLength) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    if (line.length() > 0) {
                        line.append(' ');
                    }
                    line.append(word);
                }
                lines.add(line.toString());
            }
            return lines;
        }

        /** the blank separated words of a line, a "<<...>>" reference counting as one word */
        private static List<String> words(String line) {
            List<String> words = new ArrayList<>();
            StringBuilder word = new StringBuilder();
            int depth = 0;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (line.startsWith("<<", i)) {
                    depth++;
                } else if (line.startsWith(">>", i) && depth > 0) {
                    depth--;
                }
                if (c == ' ' && depth == 0) {
                    if (word.length() > 0) {
                        words.add(word.toString());
                        word.setLength(0);
                    }
                } else {
                    word.append(c);
                }
            }
            if (word.length() > 0) {
                words.add(word.toString());
            }
            return words;
        }

        private static String singleLine(String s) {
            return s.replace("\r", "").replace('\n', ' ');
        }

        private static String repeat(char c, int n) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < n; i++) {
                sb.append(c);
            }
            return sb.toString();
        }

        @Override
        public String toString() {
            return out.toString();
        }
    }
}
