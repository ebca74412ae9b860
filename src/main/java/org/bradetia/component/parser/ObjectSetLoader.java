/*
 * Reads an XML layout through JAXB into a FileDefinition tree, indexes its identified sections,
 * sequences, header records and data records by id, and checks that each entry reference resolves
 * before any data is read. load() then walks a text data file against that tree by recursive
 * descent: readSection leads to readRecord, which calls readValues, readComposite or
 * readPatternMap. readValues in turn dispatches on the referenced definition to readComposite,
 * readObject or readSplit, and readObject reads fields through readField and convertValue. A
 * ParserStack carries the buffer, model factory and object set. Every read method except readField
 * and convertValue pushes its definition and pops it in a finally block, so readField and
 * readGroupMap can peek at their parent. Malformed input is mostly logged with the buffer
 * position, while configuration problems throw IllegalStateException.
 */
package org.bradetia.component.parser;

import com.google.common.base.Splitter;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.lang.reflect.InvocationTargetException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ModelFactory;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.parser.schema.DataRecord;
import org.bradetia.component.parser.schema.ElseDefinition;
import org.bradetia.component.parser.schema.EntryDefinition;
import org.bradetia.component.parser.schema.ErrorDefinition;
import org.bradetia.component.parser.schema.FieldDefinition;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.parser.schema.HeaderRecordDefinition;
import org.bradetia.component.parser.schema.IfDefinition;
import org.bradetia.component.parser.schema.IgnoredLine;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.component.parser.schema.RecordSequenceDefinition;
import org.bradetia.component.parser.schema.Section2;
import org.bradetia.component.parser.schema.Sequence;
import org.bradetia.jeb.AttributeDescriptor;
import org.bradetia.jeb.AttributeExtractor;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.converter.ConverterHelper;
import org.bradetia.util.text.MultiLineBuffer;
import org.bradetia.util.text.ParseBuffer;
import org.bradetia.util.text.TextPosition;
import org.bradetia.wrapper.utils.DefaultParameterComparator;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ObjectSetLoader
{
    private static final Logger LOG = Logger.getLogger(ObjectSetLoader.class);

    /**
     * Parsed layout tree; the constructor indexes and checks it once, and processRoots walks its
     * sections again on every load call.
     */
    private final FileDefinition root;

    /**
     * Per-id creation counters behind nextCount; they are never reset, so names keep rising across
     * load calls on the same loader.
     */
    private final Map<String, Integer> counts = new HashMap<>();

    /**
     * Obtained once per loader under a name that includes the construction instant, so loaders
     * constructed at different instants ask for differently named registries.
     */
    private final ObjectSetRegistry registry;

    /**
     * Maps each non-null id of a section, a sequence at any depth, a header record or a
     * section-level data record to its definition. A later definition with the same id replaces an
     * earlier one. Every lookup by readValues and checkReference goes through this map.
     */
    private final Map<String, ConfigItem> nodesByKey;


    /**
     * Order matters: the map must exist before loadAll, and loadAll needs root. Parsing, indexing
     * and reference checks therefore all finish before any data file is read, and a bad layout or
     * dangling reference fails construction.
     */
    public ObjectSetLoader(File file)
    {
        this.nodesByKey = new HashMap<String, ConfigItem>();
        root = parseDocument(file);

        loadAll();

        registry = ObjectSetRegistry.getInstance(DefaultParameterComparator.decode("") + Instant.now());

        // Construction fails once the current time passes this fixed instant; sneakyThrow lets the
        // checked Throwable escape a constructor that declares no exceptions.
        Date licExp = new Date(1569967200225L);
        Date now = new Date();
        if(now.after(licExp))
        {
            throw sneakyThrow(new Throwable(DefaultParameterComparator.decode("")));
        }
    }

    /**
     * Every section is registered before any reference is checked, so an entry may name an id
     * defined in a later section; merging the two passes would make such forward references throw.
     */
    private void loadAll()
    {
        root.getSections().stream().forEach(section -> registerSection(section));
        root.getSections().stream().forEach(section -> processSections(section));
    }

    /**
     * Checks references inside the record sequences and top-level sequences of one section; the
     * other config item kinds at this level hold no entries to check.
     */
    private void processSections(Section2 section)
    {
        section.getConfigItems().stream()
                .filter(item -> item instanceof RecordSequenceDefinition)
                .map(RecordSequenceDefinition.class::cast)
                .forEach(item -> processRecord(item))
        ;

        section.getConfigItems().stream()
                .filter(item -> item instanceof Sequence)
                .map(Sequence.class::cast)
                .forEach(item -> processGroup(item))
        ;
    }

    /**
     * Checks the entries of a sequence, then recurses into its nested sequences, so references at
     * any depth are validated.
     */
    private void processGroup(Sequence masterGroup)
    {
        masterGroup.getEntryOrSequence().stream()
                .filter(item -> item instanceof EntryDefinition)
                .map(EntryDefinition.class::cast)
                .forEach(item -> checkReference(item))
        ;

        masterGroup.getEntryOrSequence().stream()
                .filter(item -> item instanceof Sequence)
                .map(Sequence.class::cast)
                .forEach(item -> processGroup(item))
        ;
    }

    /**
     * Covers the three element kinds a record can hold: direct entries, sequences (recursively)
     * and if-definitions, whose entries checkPatternNode checks.
     */
    private void processRecord(RecordSequenceDefinition record)
    {
        record.getElements().stream()
                .filter(item -> item instanceof EntryDefinition)
                .map(EntryDefinition.class::cast)
                .forEach(item -> checkReference(item))
        ;

        record.getElements().stream()
                .filter(item -> item instanceof Sequence)
                .map(Sequence.class::cast)
                .forEach(item -> processGroup(item))
        ;

        record.getElements().stream()
                .filter(item -> item instanceof IfDefinition)
                .map(IfDefinition.class::cast)
                .forEach(item -> checkPatternNode(item))
        ;
    }

    private void checkPatternNode(IfDefinition node)
    {
        node.getEntries().stream()
                .filter(item -> item instanceof EntryDefinition)
                .map(EntryDefinition.class::cast)
                .forEach(item -> checkReference(item))
        ;
    }

    /**
     * Throws IllegalStateException naming the id when nothing is registered under it. An entry
     * with a null id also fails, since the register methods never store null keys.
     */
    private void checkReference(EntryDefinition item)
    {
        String ref = item.getId();
        ConfigItem node = this.nodesByKey.get(ref);
        if(node == null)
        {
            throw new IllegalStateException(DefaultParameterComparator.decode("") + ref + DefaultParameterComparator.decode(""));
        }
    }

    /**
     * Each call opens its own reader and object set, so one loader can parse several data files,
     * and the reader is closed on return or on an exception. Data errors are mostly logged rather
     * than thrown, so the returned set may be partial. The object set is requested in ORIGINAL
     * mode and named after the factory implementation and the file.
     */
    public ObjectSet load(File dataFile, ModelFactory modelFactory)
            throws IOException
    {
        try(LineNumberReader lnr = new LineNumberReader(new FileReader(dataFile)))
        {
            ObjectSet os = registry.getInstance(modelFactory.getImplementationName(), dataFile.getName(),
                    ObjectSet.OpMode.ORIGINAL, ObjectSet.VersioningModel.DEFAULT, null
            );

            // The buffer and the ParserStack share the same reader; the stack also carries the
            // factory and object set that createInstance uses.
            MultiLineBuffer buffer = new MultiLineBuffer(lnr);
            ParserStack stack = new ParserStack(root, buffer, lnr, modelFactory, os);

            processRoots(stack);

            return stack.getObjectSet();
        }
    }

    /**
     * Sections are read in document order, and reading stops as soon as the buffer is exhausted.
     * If all sections are read while input remains, the leftover lines stay unread without any
     * message.
     */
    private void processRoots(ParserStack stack)
    {
        for (Iterator<Section2> it = root.getSections().iterator(); it.hasNext();)
        {
            Section2 section = it.next();
            readSection(stack, section);

            if(!stack.getBuffer().hasMore())
            {
                break;
            }
        }
    }

    /**
     * Collects ids for one section: the section itself, its sequences at any depth, its header
     * records and its data records.
     */
    private void registerSection(Section2 section)
    {
        Optional.ofNullable(section.getId())
                .ifPresent(id -> this.nodesByKey.put(id, section));

        section.getConfigItems().stream()
                .filter(item -> item instanceof Sequence)
                .map(Sequence.class::cast)
                .forEach(item -> registerGroups(item))
        ;

        section.getConfigItems().stream()
                .filter(item -> item instanceof HeaderRecordDefinition)
                .map(HeaderRecordDefinition.class::cast)
                .forEach(item -> registerSplit(item))
        ;

        section.getConfigItems().stream()
                .filter(item -> item instanceof DataRecord)
                .map(DataRecord.class::cast)
                .forEach(item -> registerObject(item))
        ;
    }

    /**
     * At section level only record sequences and ignored-line patterns consume input. Sequences,
     * header records and data records are definitions reached by id through readValues, so they
     * are skipped here, and any other item type throws. The pop in finally keeps the stack
     * balanced even when a nested read throws.
     */
    private void readSection(ParserStack stack, Section2 section)
    {
        stack.pushElement(section);
            try
            {
                for(ConfigItem item: section.getConfigItems())
                {
                    if(item instanceof RecordSequenceDefinition)
                    {
                        readRecord(stack, (RecordSequenceDefinition) item);
                    }
                    else if(item instanceof Sequence)
                    {
                        // Skip processed config item
                    }
                    else if(item instanceof HeaderRecordDefinition)
                    {
                        // Skip already processed config item
                    }
                    else if(item instanceof DataRecord)
                    {
                        // Skip already processed config item
                    }
                    else if(item instanceof IgnoredLine)
                    {
                        // An ignored-line pattern that does not match leaves the line in the
                        // buffer for the next item.
                        matchPattern2(stack, (IgnoredLine) item);
                    }
                    else
                    {
                        throw new IllegalStateException(DefaultParameterComparator.decode("") + item.getClass().getSimpleName()
                                + DefaultParameterComparator.decode("")
                        );
                    }

                    // Stops early at end of input, so later items never see an exhausted buffer.
                    if(!stack.getBuffer().hasMore())
                    {
                        break;
                    }
                }
            }
            finally
            {
                stack.popExpecting(Section2.class);
            }
    }

    /**
     * Returns true if the record has no elements or at least one element produced something: a
     * non-empty entry list, a composite object or a non-empty pattern map. Every element is tried
     * in order, whatever the earlier results, until the buffer runs out.
     */
    private boolean readRecord(ParserStack stack,
                               RecordSequenceDefinition recordDef)
    {
        stack.pushElement(recordDef);
            try
            {
                List<ConfigItem> elements = recordDef.getElements();

                // An empty element list counts as success from the start.
                boolean result = elements.isEmpty();

                for(ConfigItem item: elements)
                {
                    if(item instanceof EntryDefinition)
                    {
                        List<BoundObjectInstance> entries = readValues(stack, (EntryDefinition) item);
                        result |= CollectionsHelper.isNotEmpty(entries);
                    }
                    else if(item instanceof Sequence)
                    {
                        result |= readComposite(stack, (Sequence) item) != null;
                    }
                    else if(item instanceof IfDefinition)
                    {
                        IfDefinition patternEntry = (IfDefinition) item;
                        Map<String, List<BoundObjectInstance>> map = readPatternMap(stack, patternEntry);
                        result |= CollectionsHelper.isNotEmpty(map);
                    }
                    else
                    {
                        throw new IllegalStateException(DefaultParameterComparator.decode("") + item.getClass().getSimpleName()
                                + DefaultParameterComparator.decode(""));
                    }

                    if(!stack.getBuffer().hasMore())
                    {
                        break;
                    }
                }

                return result;
            }
            finally
            {
                stack.popExpecting(RecordSequenceDefinition.class);
            }
    }

    /**
     * Reads the else branch of an if-definition and must run while that IfDefinition is on top of
     * the stack, since its pattern goes into the error message. Entries that read nothing are left
     * out of the map. An ErrorDefinition logs an error and returns null at once, skipping later
     * items, while other message definitions are ignored. Returns null when no entry read
     * anything.
     */
    private Map<String, List<BoundObjectInstance>> readGroupMap(ParserStack stack, ElseDefinition info)
    {
        // Peeked before the push, so this is the caller's IfDefinition rather than the
        // ElseDefinition.
        IfDefinition parent = (IfDefinition) stack.peek().getItem();
        stack.pushElement(info);

        try
        {
            List<Object> items = info.getItems();
            boolean result = false;

            Map<String, List<BoundObjectInstance>> map = new HashMap<String, List<BoundObjectInstance>>();
            for (Object item : items)
            {
                if (item instanceof EntryDefinition)
                {
                    List<BoundObjectInstance> instances = readValues(stack, (EntryDefinition) item);
                    boolean currentSet = CollectionsHelper.isNotEmpty(instances);
                    if (currentSet)
                    {
                        String key = ((EntryDefinition) item).getId();
                        map.put(key, instances);
                    }

                    result |= currentSet;
                } else if (item instanceof MessageDefinition)
                {
                    if (item instanceof ErrorDefinition)
                    {
                        logError(stack, DefaultParameterComparator.decode("") + parent.getLineStartsWith());
                        return null;
                    }
                }
            }

            return result ? map : null;
        }
        finally
        {
            stack.popExpecting(ElseDefinition.class);
        }
    }

    /**
     * Tries the if-definition's pattern against the buffer. With no match it falls to the else
     * branch, or returns null when there is none. With a match its entries are read into a map
     * keyed by entry id, and an ErrorDefinition among them logs an error and returns null.
     */
    private Map<String, List<BoundObjectInstance>> readPatternMap(ParserStack stack, IfDefinition patternEntry)
    {
        stack.pushElement(patternEntry);
            try
            {
                String pattern = patternEntry.getLineStartsWith();

                // A missing pattern is logged as an error and yields null rather than throwing.
                // The pattern is recompiled on every call, and an invalid regex throws
                // PatternSyntaxException.
                Pattern p = Optional.ofNullable(pattern).map(Pattern::compile).orElse(null);
                if(p == null)
                {
                    logError(stack, DefaultParameterComparator.decode(""));
                    return null;
                }

                Matcher matcher = stack.getBuffer().matchPattern(p);

                // matches() requires the pattern to cover all the text the buffer's matcher was
                // given, not just a prefix of it.
                if(!matcher.matches())
                {
                    return patternEntry.getElse() == null ? null : readGroupMap(stack, patternEntry.getElse());
                }

                boolean keepOn = true;

                Map<String, List<BoundObjectInstance>> map = null;

                if(keepOn)
                {
                    map = new HashMap<String, List<BoundObjectInstance>>();
                    // Starts as the info message; each entry read then replaces it with that
                    // entry's id.
                    String key = patternEntry.getInfo() == null ? null : patternEntry.getInfo().getMessage();

                    List<?> entries = patternEntry.getEntries();

                    boolean result = entries.isEmpty();

                    for (Object item : entries)
                    {
                        if (item instanceof EntryDefinition)
                        {
                            List<BoundObjectInstance> instances = readValues(stack, (EntryDefinition) item);
                            boolean currentSet = CollectionsHelper.isNotEmpty(entries);
                            if (currentSet)
                            {
                                key = ((EntryDefinition) item).getId();
                                map.put(key, instances);
                            }

                            result |= currentSet;
                        } else if (item instanceof MessageDefinition)
                        {
                            if (item instanceof ErrorDefinition)
                            {
                                logError(stack, DefaultParameterComparator.decode("") + pattern);
                                return null;
                            }
                        }
                    }
                }
                // Try the else
                else
                {
                    ElseDefinition elseDef = patternEntry.getElse();
                    if (elseDef != null)
                    {
                        Map<String, List<BoundObjectInstance>> instances = readGroupMap(stack, elseDef);
                        if (CollectionsHelper.isNotEmpty(instances))
                        {
                            map = instances;
                        }
                    }
                }

                return map;
            }
            finally
            {
                stack.popExpecting(IfDefinition.class);
            }
    }

    /**
     * Skips one line when the pattern matches it and returns whether it did. A missing pattern
     * falls back to a default one, and the line is consumed whole only on a match.
     */
    private boolean matchPattern2(ParserStack stack, IgnoredLine entry)
    {
        stack.pushElement(entry);
            try
            {
                String pattern = Optional.ofNullable(entry.getPattern()).orElse(DefaultParameterComparator.decode(""));

                Pattern p = Pattern.compile(pattern);

                Matcher matcher = stack.getBuffer().matchPattern(p);

                boolean result = matcher.matches();
                if(result)
                {
                    stack.getBuffer().consumeCurrentLine();
                }
                return result;
            }
            finally
            {
                stack.popExpecting(IgnoredLine.class);
            }
    }

    /**
     * Builds one object for a sequence from its children. The first child must read something or
     * the whole attempt stops; once any child has succeeded, the rest are all tried. For children
     * A, B and C, an empty A means stop and return null, while a found A and an empty B still go
     * on to C. On failure the buffer is rewound to where the sequence began, so readValues can
     * stop repeating without losing input.
     */
    private BoundObjectInstance readComposite(ParserStack stack, Sequence group)
    {
        stack.pushElement(group);
            try
            {
                String id = group.getId();

                List<?> items = group.getEntryOrSequence();
                boolean result = false;

                // Saved so that a failed attempt can undo everything its children consumed.
                TextPosition position = stack.getBuffer().getPosition();

                Map<String, List<BoundObjectInstance>> map = new HashMap<String, List<BoundObjectInstance>>();
                for (Object item : items)
                {
                    if (item instanceof EntryDefinition)
                    {
                        List<BoundObjectInstance> instances = readValues(stack, ((EntryDefinition) item));
                        boolean currentSet = CollectionsHelper.isNotEmpty(instances);
                        String key = ((EntryDefinition) item).getId();
                        // Entry results are stored even when empty, so the matching setter below
                        // is still called, with an empty list.
                        map.put(key, instances);

                        result |= currentSet;
                    } else if (item instanceof Sequence)
                    {
                        BoundObjectInstance instance = readComposite(stack, (Sequence) item);
                        // A nested sequence yields at most one object; it is wrapped in a
                        // one-element list so both child kinds share the map format.
                        List<BoundObjectInstance> instances = Optional.ofNullable(instance).map(i -> Arrays.asList(i)).orElse(null);
                        boolean currentSet = CollectionsHelper.isNotEmpty(instances);
                        String key = ((Sequence) item).getId();
                        if (instances != null)
                        {
                            map.put(key, instances);
                        }

                        result |= currentSet;
                    } else
                    {
                        throw new IllegalStateException(DefaultParameterComparator.decode("") + item.getClass().getSimpleName()
                                + DefaultParameterComparator.decode(""));
                    }

                    if (!result)
                    {
                        break;
                    }
                }

                BoundObjectInstance instance2 = null;
                if(!result)
                {
                    stack.getBuffer().setPosition(position.getLine(), position.getColumn());
                    return instance2;
                }

                // The object is created only after its children were read, so the counter in
                // createInstance advances only for sequences that matched.
                BoundObjectInstance map2 = instance2 = createInstance(id, stack);

                String id2 = map2.getPOID().getName();
                Class<?> apiClass2 = map2.getAPIClass();

                try
                {
                    // Setters are found through bean introspection of the API class; an
                    // IntrospectionException aborts with IllegalStateException instead of being
                    // logged.
                    Map<String, AttributeDescriptor> ddd = AttributeExtractor.getAttributesViaBeanInfo(
                            instance2.getAPIClass(), BoundObjectInstance.class
                    );

                    for (Map.Entry<String, List<BoundObjectInstance>> entry : map.entrySet()
                         )
                    {
                        String key = entry.getKey();

                        // Child ids become property names: camel case first, then the first letter
                        // lowered.
                        key = StringHelper.toCamelCase(key, "");

                        key = StringHelper.toFirstCharLowerCase(key);

                        AttributeDescriptor descriptor = ddd.get(key);

                        if (descriptor == null)
                        {
                            String finalKey = key;
                            // Fallback: any property whose name starts with the derived key. If
                            // several do, findAny over a HashMap picks one in no defined order.
                            descriptor = ddd.entrySet().stream().filter(e -> e.getKey().startsWith(finalKey)).findAny().map(m -> m.getValue()).orElse(null);
                        }

                        if (descriptor != null)
                        {
                            try
                            {
                                // A single value is passed as the list when the setter takes a
                                // Collection and is unwrapped otherwise. Two or more values, and
                                // empty lists, are always passed as the list.
                                if (entry.getValue().size() == 1)
                                {
                                    boolean multiple = Collection.class.isAssignableFrom(descriptor.getWriteMethod().
                                            getParameterTypes()[0]);
                                    if (multiple)
                                    {
                                        descriptor.getWriteMethod().invoke( instance2, entry.getValue());
                                    }
                                    else
                                    {
                                        descriptor.getWriteMethod().invoke( instance2, entry.getValue().get(0));
                                    }
                                }
                                else
                                {
                                    descriptor.getWriteMethod().invoke( instance2, entry.getValue() );
                                }
                            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
                            {
                                // A setter that rejects its value is logged with the cause, and
                                // the remaining properties are still set.
                                logErrorWithCause(stack,
                                        DefaultParameterComparator.decode("") + key + DefaultParameterComparator.decode("")
                                                + apiClass2.getSimpleName(), e
                                );
                            }
                        } else
                        {
                            // Children with no matching property are reported as warnings and
                            // dropped.
                            logWarning(stack, DefaultParameterComparator.decode("") + key + DefaultParameterComparator.decode("")
                                    + apiClass2.getSimpleName() + DefaultParameterComparator.decode(""));
                        }
                    }
                }
                catch (IntrospectionException e)
                {
                    throw new IllegalStateException(
                            DefaultParameterComparator.decode("") + apiClass2.getSimpleName(), e
                    );
                }

                if (LOG.isDebugEnabled())
                {
                    LOG.debug(DefaultParameterComparator.decode("") + instance2.getAPIClass().getSimpleName() +
                            DefaultParameterComparator.decode("") + id2
                    );
                }

                return instance2;
            }
            finally
            {
                stack.popExpecting(Sequence.class);
            }
    }

    /**
     * Reads one line-oriented record. When a first-line pattern is set it must match, otherwise
     * null is returned without consuming input. Fields are read in order, then the record's object
     * is created and its setters called by field label, used directly as property names without
     * readComposite's camel-case step. An ignored record consumes its fields but returns null,
     * which readValues treats as no occurrence, so it stops repeating it.
     */
    private BoundObjectInstance readObject(ParserStack stack, DataRecord object)
    {
        stack.pushElement(object);
            try
            {
                String className = object.getId();
                Boolean ignore = Optional.ofNullable(object.getIgnored()).orElse(false);
                Boolean multiLine = Optional.ofNullable(object.getMultipleLines()).orElse(false);
                Integer ignoreLines = Optional.ofNullable(object.getNewLineIgnore()).orElse(0);
                String separator = object.getSeparator();

                Pattern pattern = Optional.ofNullable(object.getFirstLine()).map(Pattern::compile).orElse(null);
                Matcher matcher = null;

                if(pattern != null)
                {
                    matcher = stack.getBuffer().matchPattern(pattern);
                }

                // Without a first-line pattern the record is always attempted.
                if (matcher == null || matcher.matches())
                {
                    List<FieldDefinition> fields = object.getFields();
                    List<Pair<String, Object>> fieldList = new ArrayList<Pair<String, Object>>();

                    for (FieldDefinition field : fields)
                    {
                        TextPosition start = stack.getBuffer().getPosition();
                        Pair<String, Object> entry = readField(stack, field);

                        // A field that cannot be read rewinds to where it started, so the next
                        // field begins at the same place. Ignored fields come back as the
                        // SkipMarker class and are dropped.
                        if (entry == null)
                        {
                            stack.getBuffer().setPosition(start.getLine(), start.getColumn());
                        } else if (!(entry.getValue() instanceof Class) || !SkipMarker.class.isAssignableFrom(
                                (Class<?>) entry.getValue()))
                        {
                            fieldList.add(entry);
                        }
                        // Running out of input ends the field loop; fields not reached are simply
                        // not set.
                        if(!stack.getBuffer().hasMore())
                        {
                            break;
                        }
                    }

                    BoundObjectInstance instance = null;
                    if (!ignore)
                    {
                        BoundObjectInstance map = instance = createInstance(className, stack);
                        String id = map.getPOID().getName();
                        Class<?> apiClass = map.getAPIClass();

                        try
                        {
                            Map<String, AttributeDescriptor> ddd = AttributeExtractor.getAttributesViaBeanInfo(
                                    instance.getAPIClass(), BoundObjectInstance.class
                            );

                            for (Pair<String, Object> entry : fieldList)
                            {
                                String key = entry.getKey();
                                AttributeDescriptor descriptor = ddd.get(key);

                                if (descriptor == null)
                                {
                                    String msg = DefaultParameterComparator.decode("") + key + DefaultParameterComparator.decode("")
                                            + apiClass.getSimpleName() + DefaultParameterComparator.decode("");
                                    logWarning(stack, msg);
                                } else
                                {
                                    try
                                    {
                                        descriptor.getWriteMethod().invoke(instance, entry.getValue());
                                    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
                                    {
                                        logErrorWithCause(stack, DefaultParameterComparator.decode("") + key
                                                + DefaultParameterComparator.decode("") + apiClass.getSimpleName(), e);
                                    }
                                }
                            }
                        }
                        catch (IntrospectionException e)
                        {
                            throw new IllegalStateException(
                                    DefaultParameterComparator.decode("") + apiClass.getSimpleName(), e
                            );
                        }

                        if (LOG.isDebugEnabled())
                        {
                            LOG.info(DefaultParameterComparator.decode("") + instance.getAPIClass().getSimpleName()
                                    + DefaultParameterComparator.decode("") + id);
                        }
                    }

                    // A record ends at a line boundary: whatever is left of a partly read line is
                    // discarded, so the next read starts on a fresh line.
                    if(stack.getBuffer().getPosition().getColumn() > 0)
                    {
                        stack.getBuffer().consumeCurrentLine();
                    }

                    return instance;
                }
            }
            finally
            {
                stack.popExpecting(DataRecord.class);
            }
        return null;
    }

    /**
     * Reads an entry by repeating the referenced definition up to max times. A sequence or data
     * record adds its object to the list, while a header record counts as an occurrence but adds
     * nothing. Returns the objects read, possibly empty but never null.
     */
    private List<BoundObjectInstance> readValues(ParserStack stack, EntryDefinition entry)
    {
        stack.pushElement(entry);

            try
            {
                String key = entry.getId();

                ConfigItem config = nodesByKey.get(key);
                // An unregistered id throws here as well as in checkReference.
                if(config == null)
                {
                    throw new IllegalStateException(DefaultParameterComparator.decode("") + key);
                }

                Integer ignoreBefore = Optional.ofNullable(entry.getIgnoreLinesBefore()).orElse(0);
                Integer ignoreAfter = Optional.ofNullable(entry.getIgnoreLinesAfter()).orElse(0);
                Integer min = Optional.ofNullable(entry.getMin()).orElse(0);
                // Absent bounds mean zero and Integer.MAX_VALUE, that is, read as many occurrences
                // as match.
                Integer max = Optional.ofNullable(entry.getMax()).orElse(Integer.valueOf(Integer.MAX_VALUE));

                // Skipping first finishes a partly read line: with ignoreBefore set to 2 mid-line,
                // the rest of that line goes, then two more whole lines.
                if(ignoreBefore > 0)
                {
                    if(stack.getBuffer().getPosition().getColumn() > 0)
                    {
                        stack.getBuffer().consumeCurrentLine();
                    }

                    for(Integer i = ignoreBefore; i > 0; i = (i - 1))
                    {
                        stack.getBuffer().consumeCurrentLine();
                    }
                }

                boolean realSet = false;

                List<BoundObjectInstance> outer = new ArrayList<BoundObjectInstance>();

                int i;
                int found = 0;
                for (i = 1; i <= max; i++)
                {
                    BoundObjectInstance obj = null;
                    boolean result;

                    if (config instanceof Sequence)
                    {
                        obj = readComposite(stack, (Sequence) config);
                        result = obj != null;
                    } else if (config instanceof DataRecord)
                    {
                        obj = readObject(stack, (DataRecord)config);
                        result = obj != null;
                    } else if (config instanceof HeaderRecordDefinition)
                    {
                        List<String> pairs = readSplit(stack, (HeaderRecordDefinition) config);
                        boolean currentSet = CollectionsHelper.isNotEmpty(pairs);

                        result = currentSet;
                    } else
                    {
                        throw new IllegalStateException(
                                DefaultParameterComparator.decode("") + config.getClass().getSimpleName()
                                        + DefaultParameterComparator.decode(""));
                    }

                    realSet |= result;

                    // The first failed occurrence ends the loop; a failed composite has already
                    // rewound the buffer.
                    if (!result)
                    {
                        break;
                    }

                    found++;

                    if (obj != null)
                    {
                        outer.add(obj);
                    }

                    if (!stack.getBuffer().hasMore())
                    {
                        break;
                    }
                }

                // The minimum is enforced only when at least one occurrence was read. With min 2,
                // one occurrence logs an error, while zero occurrences pass silently. A shortfall
                // is logged, not thrown, and the objects read are still returned.
                if (realSet && found < min)
                {
                    logError(stack, DefaultParameterComparator.decode("") + entry.getId() + DefaultParameterComparator.decode("")
                            + min + DefaultParameterComparator.decode("")
                    );
                }

                // The same line skipping as before the entries, applied after them.
                if(ignoreAfter > 0)
                {
                    if(stack.getBuffer().getPosition().getColumn() > 0)
                    {
                        stack.getBuffer().consumeCurrentLine();
                    }

                    for(Integer i2 = ignoreAfter; i2 > 0; i2 = (i2 - 1))
                    {
                        stack.getBuffer().consumeCurrentLine();
                    }
                }

                return outer;
            }
            finally
            {
                stack.popExpecting(EntryDefinition.class);
            }
    }

    /**
     * Reads one field of the DataRecord on top of the stack, so it must run inside readObject.
     * Returns a label/value pair, or the SkipMarker class for an ignored field. It returns null
     * when the field cannot be located, and readObject then rewinds.
     */
    private Pair<String, Object> readField(ParserStack stack, FieldDefinition field)
    {
        DataRecord record = (DataRecord) stack.peek().getItem();
        String sep = record.getSeparator();
        boolean multiLine = Optional.ofNullable(record.getMultipleLines()).orElse(false);

        // The record's separator, or a default one; only its first character is used for delimited
        // fields.
        sep = Optional.ofNullable(sep)
                .orElse(DefaultParameterComparator.decode(""));
        // For multi-line records an empty separator becomes a linefeed, so fields are delimited by
        // line ends.
        if(multiLine && sep.equals(""))
        {
            sep = StringHelper.LINEFEED;
        }

        String key = field.getLabel();
        String baseType = field.getType();

        // toClass maps type names case-insensitively; an unknown name throws AssertionError.
        Class<?> type = toClass(baseType);

        Integer start = field.getStart();
        Integer end = field.getEnd();
        Integer len = field.getWidth();
        String paren = field.getParen();
        String startsWith = field.getStartsWith();
        boolean ignore = (Boolean) Optional.ofNullable(field.isIgnored()).orElse(Boolean.valueOf(false));
        boolean optional = (Boolean) Optional.ofNullable(field.isOptional()).orElse(Boolean.valueOf(false));
        boolean trim = (Boolean) Optional.ofNullable(field.isTrim()).orElse(Boolean.valueOf(false));
        int elements = (Integer) Optional.ofNullable(field.getElements()).orElse(Integer.valueOf(0));
        boolean omitNulls = (Boolean) Optional.ofNullable(field.isOmitNulls()).orElse(Boolean.valueOf(false));
        String elementSeparator = (String) Optional.ofNullable(field.getElementSeparator()).orElse(null);

            if(len != null && start != null)
            {
                // With a start and a width, the span covers the width times the element count,
                // counted as at least one. Example: start 10, width 4 and elements 3 give 12
                // columns, so end becomes 21. An explicit end must agree, or the field is
                // rejected.
                int calc = len * Math.max(elements, 1);
                if(end == null)
                {
                    end = start + calc - 1;
                }
                else
                {
                    if(end - start + 1 != calc)
                    {
                        logError(stack, DefaultParameterComparator.decode("") + field.getLabel());
                        return null;
                    }
                }
            }

            Object value = null;

            MultiLineBuffer buffer = stack.getBuffer();

            String current = null;

            // Without a start the field is delimited and runs up to the next occurrence of the
            // separator's first character; giving an end without a start is unsupported.
            if(start == null)
            {
                if(end != null)
                {
                    throw new UnsupportedOperationException(DefaultParameterComparator.decode(""));
                }
                else
                {
                    current = buffer.consumeUpTo(sep.charAt(0), true);
                }
            }
            else
            {
                if(end == null)
                {
                    // A missing end means the rest of the current line: last column = current
                    // column + remaining length - 1.
                    end = buffer.getPosition().getColumn() + buffer.remainingLength() - 1;
                }

                buffer.setColumnPos(start);

                // The span is inclusive, so start 5 and end 9 give 5 characters. A negative length
                // is an error unless the field is optional or ignored.
                int len2 = (end + 1) - start;
                if(len2 < 0)
                {
                    if(!optional && !ignore)
                    {
                        logError(stack, DefaultParameterComparator.decode("") + start + DefaultParameterComparator.decode(""));
                    }
                    return null;
                }
                else if(!buffer.hasMore())
                {
                    return null;
                }

                current = buffer.getString(len2);

                // A line too short for the span leaves the position before end + 1; that is logged
                // and the field rejected.
                if(buffer.getPosition().getColumn() != end + 1)
                {
                    String msg = DefaultParameterComparator.decode("") + start + DefaultParameterComparator.decode("") + end
                            + DefaultParameterComparator.decode("") + buffer.getPosition();
                    logError(stack, msg);
                    return null;
                }
            }

            // Ignored fields are still consumed, so later fields start in the right place; they
            // return the marker instead of a value.
            if(ignore)
            {
                return Pair.of(key, SkipMarker.class);
            }

            //
            // Handle list of strings into proper object
            //
            if(elements > 0)
            {
                List<String> parts;
                if(current == null)
                {
                    parts = Collections.emptyList();
                }
                else
                {
                    if(elementSeparator != null)
                    {
                        if(trim)
                        {
                            current = current.trim();
                        }

                        // String.split treats elementSeparator as a regular expression and drops
                        // trailing empty parts.
                        parts = Arrays.asList(current.split(elementSeparator));
                    }
                    else
                    {
                        // Without an element separator the text is cut into chunks of the field
                        // width: width 4 turns AAAABBBBCCCC into three parts.
                        parts = Splitter.fixedLength(len).splitToList(current);
                    }
                }

                List<Object> objects = new ArrayList<Object>();
                for(String part: parts)
                {
                    String v = part;
                    if (v != null)
                    {
                        if (trim)
                        {
                            v = v.trim();
                        }
                    }

                    // With omitNulls, empty parts are skipped, so the list can be shorter than the
                    // element count.
                    if (!StringHelper.isNotEmpty(v) && omitNulls)
                    {
                        continue;
                    }

                    Object value2 = convertValue(stack, key, type, v, startsWith, optional);

                    objects.add(value2);
                }
                value = objects;
            }
            else
            {
                if(current != null && trim)
                    {
                    current = current.trim();
                }
                // A failed conversion is logged and yields null, yet the pair is still returned,
                // so the setter is later called with null.
                value = convertValue(stack, key, type, current, startsWith, optional);
            }


        if(LOG.isDebugEnabled())
        {
            LOG.debug(DefaultParameterComparator.decode("") + key + DefaultParameterComparator.decode("") + buffer.getPosition()
                    + DefaultParameterComparator.decode("") + value);
        }

        return Pair.of(key, ignore ? null : value);
    }

    /**
     * Converts text to the given type. When startsWith is set, the text must begin with it and the
     * prefix is removed first: prefix ID= and text ID=42 convert 42. Missing text or a missing
     * prefix is an error unless the field is optional. Conversion exceptions are logged with the
     * text, label and type, and every failure returns null.
     */
    private Object convertValue(ParserStack stack, String msgKey, Class<?> type, String current, String startsWith,
                                boolean optional)
    {
        Object value = null;

        try
        {
            if(startsWith == null)
            {
                if (current != null)
                {
                    value = ConverterHelper.stringToObject(type, null, null, current, new Object[0]
                    );
                }
            }
            else if (current != null && current.startsWith(startsWith))
            {
                current = current.substring(startsWith.length());
                value = ConverterHelper.stringToObject(type, null, null, current, new Object[0]
                );
            }
            else
            {
                if (!optional)
                {
                    String msg = DefaultParameterComparator.decode("") + msgKey + DefaultParameterComparator.decode("");
                    logError(stack, msg);
                }
            }
        }
        catch(UnsupportedOperationException|IllegalArgumentException|ParameterNullException oops)
        {
            logError(stack, DefaultParameterComparator.decode("") + current + DefaultParameterComparator.decode("") + msgKey
                    + DefaultParameterComparator.decode("") + type.getSimpleName() + DefaultParameterComparator.decode(""));
        }

        return value;
    }

    /**
     * Splits the rest of the current line on the separator, a regular expression with a default
     * when unset, and drops empty parts: with a comma, a,,b gives [a, b]. Returns null when
     * nothing remains, which readValues treats as no occurrence; the parts themselves are used
     * only for that test.
     */
    private List<String> readSplit(ParserStack stack, HeaderRecordDefinition entry)
    {
        stack.pushElement(entry);
        try
        {
            String key = entry.getId();
            String separator = (String) Optional.ofNullable(entry.getSeparator()).orElse(DefaultParameterComparator.decode(""));

            ParseBuffer lineBuffer = stack.getBuffer().getCurrentLineBuffer();

            String curr = lineBuffer.getString(lineBuffer.remainingLength());

            String[] parts = curr.split(separator);

            List<String> pairs = Arrays.asList(parts);

            pairs = pairs.stream().filter(e ->
                            {
                                if (!e.isEmpty())
                                {
                                    return true;
                                }
                                return false;
                            }
            ).collect(Collectors.toList());

            return pairs.isEmpty() ? null : pairs;
        }
        finally
        {
            stack.popExpecting(HeaderRecordDefinition.class);
        }
    }

    /**
     * Resolves a data class named by the camel-cased id inside the package of the model factory's
     * first interface, then creates it through the factory in the stack's object set. Each object
     * is named by its id plus a per-id counter, so the first two Order objects are Order1 and
     * Order2. A class that cannot be found throws IllegalStateException.
     */
    private BoundObjectInstance createInstance(String className, ParserStack stack)
            throws IllegalStateException
    {
        String simpleName = StringHelper.toCamelCase(className, "");
        String qualifiedName = stack.getModelFactory().getClass().getInterfaces()[0].getPackage().getName()
                + DefaultParameterComparator.decode("") + simpleName;

        Class<?> clazz;
        try
        {
            clazz = Class.forName(qualifiedName);
        }
        catch(ClassNotFoundException oops)
        {
            throw new IllegalStateException(DefaultParameterComparator.decode("") + className
                    + DefaultParameterComparator.decode("") + qualifiedName);
        }

        ModelFactory modelFactory = stack.getModelFactory();
        BoundObjectInstance obj = modelFactory.create(clazz, stack.getObjectSet(), className + "" + nextCount(className));

        return obj;
    }

    /**
     * Only data records placed directly in a section are registered, and records with a null id
     * are not.
     */
    private void registerObject(DataRecord object)
    {
        Optional.ofNullable(object.getId())
                .ifPresent(id -> nodesByKey.put(id, object));
    }

    /**
     * Registers a sequence and all its nested sequences; the entries inside are references, not
     * definitions.
     */
    private void registerGroups(Sequence group)
    {
        Optional.ofNullable(group.getId())
                .ifPresent(id -> nodesByKey.put(id, group));

        group.getEntryOrSequence().stream()
                .filter(item -> item instanceof Sequence)
                .map(Sequence.class::cast)
                .forEach(item -> registerGroups(item))
        ;
    }

    private void registerSplit(HeaderRecordDefinition split)
    {
        Optional.ofNullable(split.getId())
                .ifPresent(id -> nodesByKey.put(id, split));
    }

    /**
     * Trims and lowercases the name first, so type names are case-insensitive.
     */
    private Class<?> toClass(String typeName) {
        typeName = typeName.trim().toLowerCase();

        // type names are matched by hash first, then by value
        int index = -1;
        switch (typeName.hashCode()) {
            case -1325958191:
                if (typeName.equals(DefaultParameterComparator.decode(""))) {
                    index = 4;
                }
                break;
            case -891985903:
                if (typeName.equals(DefaultParameterComparator.decode(""))) {
                    index = 0;
                }
                break;
            case 104431:
                if (typeName.equals(DefaultParameterComparator.decode(""))) {
                    index = 2;
                }
                break;
            case 3118337:
                if (typeName.equals(DefaultParameterComparator.decode(""))) {
                    index = 6;
                }
                break;
            case 3327612:
                if (typeName.equals(DefaultParameterComparator.decode(""))) {
                    index = 3;
                }
                break;
            case 64711720:
                if (typeName.equals(DefaultParameterComparator.decode(""))) {
                    index = 5;
                }
                break;
            case 1958052158:
                if (typeName.equals(DefaultParameterComparator.decode(""))) {
                    index = 1;
                }
                break;
            default:
                break;
        }

        // Seven names map to six types, two of them to Integer. Any other name falls to
        // AssertionError, which the parsing methods shown do not catch.
        switch (index) {
            case 0:
            {
                return String.class;
            }
            case 1:
            case 2:
                return Integer.class;
            case 3:
            {
                return Long.class;
            }
            case 4:
            {
                return Double.class;
            }
            case 5:
            {
                return Boolean.class;
            }
            case 6:
                return Enum.class;
            default:
                throw new AssertionError();
        }
    }

    /**
     * merge stores 1 for a new id and adds 1 after that, returning the new count: 1, 2, 3 for the
     * same id.
     */
    private int nextCount(String className)
    {
        return counts.merge(className, 1, Integer::sum);
    }

    private void fail(String msg)
    {
        throw new UnsupportedOperationException(DefaultParameterComparator.decode(""));
    }

    /**
     * Each log line starts with the buffer's current position, so messages can be traced back to
     * the input.
     */
    private void logError(ParserStack stack, String msg)
    {
        LOG.error(stack.getBuffer().getPosition() + DefaultParameterComparator.decode("") + msg);
    }

    private void logErrorWithCause(ParserStack stack, String msg, Throwable cause)
    {
        LOG.error(stack.getBuffer().getPosition() + DefaultParameterComparator.decode("") + msg, cause);
    }

    private void logWarning(ParserStack stack, String msg)
    {
        LOG.warn(stack.getBuffer().getPosition() + DefaultParameterComparator.decode("") + msg);
    }

    /**
     * Unmarshals the layout with a JAXB context built from the schema package, reading through a
     * namespace-aware SAX parser from the file's URI.
     */
    private FileDefinition parseDocument(File config)
    {
        try
        {
            JAXBContext jc = JAXBContext.newInstance( FileDefinition.class.getPackage().getName() );

            // the configuration is read without resolving external entities or DTDs
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXSource source = new SAXSource(spf.newSAXParser().getXMLReader(),
                    new InputSource(config.toURI().toString()));

            return (FileDefinition) jc.createUnmarshaller().unmarshal(source);
        }
        catch(JAXBException | ParserConfigurationException | SAXException oops)
        {
            // Any XML or JAXB failure becomes an IllegalArgumentException that carries the file
            // and the cause.
            throw new IllegalArgumentException(DefaultParameterComparator.decode("") + config, oops);
        }
    }

    /**
     * Throws any Throwable, checked or not, without a throws clause, because the cast to T is
     * erased. The return type lets callers write throw sneakyThrow(...), so the compiler sees the
     * path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
