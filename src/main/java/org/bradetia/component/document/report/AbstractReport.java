package org.bradetia.component.document.report;

import static org.bradetia.component.document.model.Section.Section;
import static org.bradetia.component.document.model.Text.Text;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.component.document.model.Section;
import org.bradetia.component.document.model.SectionBody;
import org.bradetia.component.document.model.SectionBodyItem;
import org.bradetia.component.document.model.Table;
import org.bradetia.component.document.model.Text;
import org.bradetia.component.document.model.TextLink;
import org.bradetia.util.converter.ConverterHelper;

/**
 * Base of the reports: builds a document (a root {@link Section} with the report title) section by
 * section from the attributes of objects.
 * <p>
 * How an attribute value is written is registered per class and attribute name: a format and a
 * converter spec ({@link #addFmtAndConv}, handed to {@link ConverterHelper#objectToString}) and
 * regular expression replacements ({@link #addReplace}). An attribute name may be a path
 * ("parameters.description"). The value of a collection is written element by element, one per
 * line.
 * <p>
 * Cross references: {@link #anchors} and {@link #links} map an attribute (column) name to the cell
 * texts that get an anchor, or a link to the anchor, of that text. The optional value is a kind
 * put in front of the text for the id, so that equal texts of different kinds get different ids.
 * Cell texts are escaped for tables ({@link #escapeRowSep}), so the keys are escaped texts.
 */
public abstract class AbstractReport {

    private static final Logger log = Logger.getLogger(AbstractReport.class);

    /** text between the elements of a collection value: an AsciiDoc hard line break */
    private static final String ELEMENT_SEPARATOR = " +\n";

    protected final Map<String, Map<String, Optional<String>>> anchors = new HashMap<>();
    protected final Map<String, Map<String, Optional<String>>> links = new HashMap<>();

    private final Section document;
    private final Map<Class<?>, Map<String, String[]>> fmtAndConv = new HashMap<>();
    private final List<Replacement> replacements = new ArrayList<>();
    private final Set<String> issuedIds = new HashSet<>();

    private static final class Replacement {
        final Class<?> type;
        final String attribute;
        final String regex;
        final String replacement;

        Replacement(Class<?> type, String attribute, String regex, String replacement) {
            this.type = type;
            this.attribute = attribute;
            this.regex = regex;
            this.replacement = replacement;
        }
    }

    /** a row of a list of named objects: common name and description, with the validation messages on it */
    public static class NamedItemInfo {
        public final String commonName;
        public final String description;
        public final List<String> validationMessages;

        public NamedItemInfo(String commonName, String description, List<String> validationMessages) {
            this.commonName = commonName;
            this.description = description;
            this.validationMessages = validationMessages;
        }
    }

    protected AbstractReport(String title) {
        document = Section(null, Text(title), new SectionBody(), (List<Section>) null, false);
    }

    /** @return the document: the root section with the title and the appended sections */
    public Section getDocument() {
        return document;
    }

    public void appendSection(Section section) {
        document.add(section);
    }

    /**
     * Registers how an attribute of the objects of a class (or interface) is written.
     *
     * @param format the format (for instance "%s" or "#0.00")
     * @param converter the converter spec: a Converter class name, a unit, or a POID mask spec
     */
    public void addFmtAndConv(Class<?> type, String attribute, String format, String converter) {
        fmtAndConv.computeIfAbsent(type, t -> new HashMap<>()).put(attribute, new String[] { format, converter });
    }

    /**
     * Registers a replacement (String.replaceAll) applied to the written value of an attribute of
     * the objects of a class.
     */
    public void addReplace(Class<?> type, String attribute, String regex, String replacement) {
        replacements.add(new Replacement(type, attribute, regex, replacement));
    }

    /** @return the format registered for the attribute of the object (most specific class), or null */
    public String getFmtSpec(Object object, String attribute) {
        String[] spec = lookupSpec(object, attribute);
        return spec == null ? null : spec[0];
    }

    /**
     * @return the converter spec registered for the attribute of the object (most specific
     *         class), or null
     */
    public String getConvSpec(Object value, Object object, String attribute) {
        String[] spec = lookupSpec(object, attribute);
        return spec == null ? null : spec[1];
    }

    private String[] lookupSpec(Object object, String attribute) {
        if (object == null) {
            return null;
        }
        Class<?> best = null;
        String[] spec = null;
        for (Map.Entry<Class<?>, Map<String, String[]>> e : fmtAndConv.entrySet()) {
            if (e.getKey().isInstance(object) && e.getValue().containsKey(attribute)
                    && (best == null || best.isAssignableFrom(e.getKey()))) {
                best = e.getKey();
                spec = e.getValue().get(attribute);
            }
        }
        return spec;
    }

    /**
     * Escapes the table cell separator "|" of the text of a value.
     */
    public String escapeRowSep(Object value) {
        if (value == null) {
            return "";
        }
        String text = value.toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '|' && (i == 0 || text.charAt(i - 1) != '\\')) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Derives an anchor id from a text: "_" followed by the letters and digits of the text in
     * lower case, other characters as "_".
     *
     * @param unique if true, an id issued before gets a number appended ("_2", "_3", ...)
     */
    public String getId(String text, boolean unique) {
        StringBuilder sb = new StringBuilder("_");
        String plain = text == null ? "" : text.replace("\\", "");
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            sb.append(Character.isLetterOrDigit(c) && c < 128 ? Character.toLowerCase(c) : '_');
        }
        String id = sb.toString();
        if (unique) {
            String candidate = id;
            for (int n = 2; issuedIds.contains(candidate); n++) {
                candidate = id + "_" + n;
            }
            id = candidate;
        }
        issuedIds.add(id);
        return id;
    }

    /** @return a link to the anchor of the text */
    public TextLink getLink(String text) {
        TextLink link = new TextLink();
        link.setTarget(getId(text, false));
        return link;
    }

    /** @return an anchor for the text */
    public TextLink getAnchor(String text) {
        TextLink link = new TextLink();
        link.setAnchor(getId(text, false));
        return link;
    }

    /**
     * A table of the attributes of one object: one row per attribute (name, value).
     *
     * @param type the kind of body item wanted; only Table is supported
     * @param title the table title, or null
     */
    public <T extends SectionBodyItem> T formatObjectAttributes(Class<T> type, String title, Object object,
            List<String> attributes) {
        if (type != Table.class) {
            throw new IllegalArgumentException("cannot format attributes as " + type.getName());
        }
        List<Integer> widths = new ArrayList<>();
        widths.add(1);
        widths.add(3);
        Table table = new Table(title, 2, null, widths);
        for (String attribute : attributes) {
            List<Text> row = new ArrayList<>();
            row.add(Text(escapeRowSep(attribute)));
            row.add(cell(attribute, object, attributeValue(object, attribute)));
            table.addRow(row);
        }
        return type.cast(table);
    }

    /**
     * The value of one attribute as a text (a title for instance), with its link or anchor.
     *
     * @param prefix text put in front of the value (may be empty)
     * @param escape true if the value goes into a table cell
     */
    public Text formatObjectAttributeAsText(Object object, String attribute, Object value, String prefix, boolean escape) {
        Text text = Text();
        if (prefix != null && !prefix.isEmpty()) {
            text.add(0, prefix);
        }
        for (String element : formatValue(object, attribute, value)) {
            String shown = escape ? escapeRowSep(element) : element;
            addLinked(text, attribute, shown);
        }
        return text;
    }

    /** a table with one row per object and one column per attribute */
    public Table generateObjectsAsTable(List<?> objects, List<String> attributes) {
        return generateObjectsAsTable(objects, attributes, null);
    }

    /**
     * @param widths the relative column widths, or null for equal widths
     */
    public Table generateObjectsAsTable(List<?> objects, List<String> attributes, List<Integer> widths) {
        return objectsTable(objects, attributes, widths, true);
    }

    /**
     * A section with the title and a table of the objects (one row per object, one column per
     * attribute).
     *
     * @param withHeader true for a header row with the attribute names
     */
    public Section generateOverviewSectionAsTable(String title, Collection<?> objects, List<String> attributes,
            boolean withHeader) {
        Table table = objectsTable(objects, attributes, null, withHeader);
        return Section(null, Text(title), new SectionBody(table), false);
    }

    private Table objectsTable(Collection<?> objects, List<String> attributes, List<Integer> widths, boolean withHeader) {
        List<String> header = null;
        if (withHeader) {
            header = new ArrayList<>();
            for (String attribute : attributes) {
                header.add(escapeRowSep(attribute));
            }
        }
        Table table = new Table(null, attributes.size(), header, widths);
        for (Object object : objects) {
            List<Text> row = new ArrayList<>();
            for (String attribute : attributes) {
                row.add(cell(attribute, object, attributeValue(object, attribute)));
            }
            table.addRow(row);
        }
        return table;
    }

    /** a table cell: a Text value as it is, else the escaped written value with links/anchors */
    private Text cell(String attribute, Object object, Object value) {
        if (value instanceof Text) {
            return (Text) value;
        }
        Text text = Text();
        for (String element : formatValue(object, attribute, value)) {
            addLinked(text, attribute, escapeRowSep(element));
        }
        return text;
    }

    /** appends a text element, with the anchor and the link registered for it */
    private void addLinked(Text text, String attribute, String element) {
        if (!text.getItems().isEmpty()) {
            text.add(text.getItems().size(), ELEMENT_SEPARATOR);
        }
        Optional<String> anchorKind = registered(anchors, attribute, element);
        Optional<String> linkKind = registered(links, attribute, element);
        if (anchorKind != null || linkKind != null) {
            TextLink link = new TextLink();
            if (anchorKind != null) {
                link.setAnchor(getId(kindPrefix(anchorKind) + element, false));
            }
            if (linkKind != null) {
                link.setTarget(getId(kindPrefix(linkKind) + element, false));
            }
            text.add(text.getItems().size(), link);
        }
        text.add(text.getItems().size(), element);
    }

    private static String kindPrefix(Optional<String> kind) {
        return kind.filter(k -> !k.isEmpty()).map(k -> k + "_").orElse("");
    }

    /** @return the kind registered for the text (also looked up unescaped), or null if none */
    private static Optional<String> registered(Map<String, Map<String, Optional<String>>> registry, String attribute,
            String element) {
        Map<String, Optional<String>> texts = registry.get(attribute);
        if (texts == null) {
            return null;
        }
        Optional<String> kind = texts.get(element);
        if (kind == null) {
            kind = texts.get(element.replace("\\|", "|"));
        }
        return kind;
    }

    /**
     * Writes a value with the format, converter and replacements registered for the attribute of
     * the object; a collection gives one text per element.
     */
    private List<String> formatValue(Object object, String attribute, Object value) {
        if (value == null) {
            return Collections.singletonList("");
        }
        Collection<?> elements = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        String format = getFmtSpec(object, attribute);
        String converter = getConvSpec(value, object, attribute);
        List<String> texts = new ArrayList<>();
        for (Object element : elements) {
            String text;
            if (element == null) {
                text = "";
            } else if (element instanceof Text || (format == null && converter == null && element instanceof String)) {
                text = element.toString();
            } else {
                text = ConverterHelper.objectToString(element.getClass(), element, format, converter);
            }
            for (Replacement r : replacements) {
                if (r.attribute.equals(attribute) && r.type.isInstance(object) && text != null) {
                    text = text.replaceAll(r.regex, r.replacement);
                }
            }
            texts.add(text == null ? "" : text);
        }
        return texts.isEmpty() ? Collections.singletonList("") : texts;
    }

    /**
     * Reads an attribute (or a path "a.b") of an object: through AttributeAccessor, else a public
     * getter (get/is, case-insensitive), else a public field.
     */
    private Object attributeValue(Object object, String path) {
        Object current = object;
        for (String name : path.split("\\.")) {
            if (current == null) {
                return null;
            }
            current = readAttribute(current, name);
        }
        return current;
    }

    private static Object readAttribute(Object object, String name) {
        if (object instanceof AttributeAccessor) {
            try {
                return ((AttributeAccessor) object).getAttributeValue(name);
            } catch (IllegalArgumentException noSuchAttribute) {
                // fall back to the getters
            }
        }
        for (Method method : object.getClass().getMethods()) {
            if (method.getParameterCount() == 0 && !Modifier.isStatic(method.getModifiers())
                    && (method.getName().equalsIgnoreCase("get" + name) || method.getName().equalsIgnoreCase("is" + name))) {
                try {
                    method.setAccessible(true);
                    return method.invoke(object);
                } catch (IllegalAccessException | InvocationTargetException ex) {
                    throw new IllegalStateException("cannot read " + name + " of " + object, ex);
                }
            }
        }
        try {
            Field field = object.getClass().getField(name);
            return field.get(object);
        } catch (NoSuchFieldException ex) {
            log.warn("no attribute " + name + " in " + object.getClass().getName());
            return null;
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("cannot read " + name + " of " + object, ex);
        }
    }
}
