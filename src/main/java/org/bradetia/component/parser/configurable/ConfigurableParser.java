/*
 * Reads a line-oriented text file into model objects, following an XML parser configuration that
 * JAXB loads at construction. The constructor registers the ids of sections and of the sequences,
 * header records and data records they define, then checks that every Entry reachable from a
 * record sequence or sequence names a registered id. parse walks the sections in order: record
 * sequences run their entries, sequences and if-conditions; entries repeat a referenced sequence,
 * data record or header record. Data records cut lines into fields, convert them to typed values
 * and set them on objects created through the ModelFactory. Every element is pushed onto a shared
 * ParserState stack and popped in a finally block, so nested methods can peek at their enclosing
 * element. A sequence with no data restores the saved buffer position, and a field that yields no
 * value does the same. Bad input data is logged, while configuration faults throw
 * IllegalStateException.
 */
package org.bradetia.component.parser.configurable;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ModelFactory;
import org.bradetia.component.parser.configurable.model.ConfigItem;
import org.bradetia.component.parser.configurable.model.DataRecord;
import org.bradetia.component.parser.configurable.model.Else;
import org.bradetia.component.parser.configurable.model.Entry;
import org.bradetia.component.parser.configurable.model.Error;
import org.bradetia.component.parser.configurable.model.Field;
import org.bradetia.component.parser.configurable.model.FileParserConfig;
import org.bradetia.component.parser.configurable.model.HeaderRecord;
import org.bradetia.component.parser.configurable.model.If;
import org.bradetia.component.parser.configurable.model.IgnoredLine;
import org.bradetia.component.parser.configurable.model.Message;
import org.bradetia.component.parser.configurable.model.RecordSequence;
import org.bradetia.component.parser.configurable.model.Section;
import org.bradetia.component.parser.configurable.model.Sequence;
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

public class ConfigurableParser {

	private static final Logger log = Logger.getLogger(ConfigurableParser.class);
	private final FileParserConfig config;
	/**
	 * Maps configuration ids to their definitions for entry lookup. Items without an id are never
	 * stored, so an Entry with a null id fails to resolve.
	 */
	private final Map<String, ConfigItem> configIdTable = new HashMap<>();
	/**
	 * Registry named with the construction instant; parse asks it for one ObjectSet per input
	 * file.
	 */
	private final ObjectSetRegistry osr;

	/**
	 * Loading must come before validation, which reads the loaded sections. Unreadable XML raises
	 * IllegalArgumentException, and an unresolvable entry reference raises IllegalStateException.
	 */
	public ConfigurableParser(File configFile) {
		this.config = initConfig(configFile);
		validateConfig();
		this.osr = ObjectSetRegistry.getInstance("ConfigurableParser " + Instant.now());
	}

	private FileParserConfig initConfig(File configFile) {
		try {
			// The JAXB context is built from the package that holds FileParserConfig, so all model
			// classes in that package can be unmarshalled.
			JAXBContext ctx = JAXBContext.newInstance(FileParserConfig.class.getPackage().getName());
			Unmarshaller unmarshaller = ctx.createUnmarshaller();
			return (FileParserConfig) unmarshaller.unmarshal(configFile);
		} catch (JAXBException ex) {
			throw new IllegalArgumentException("cannot parse parser configuration from " + configFile, ex);
		}
	}

	/**
	 * Two passes are needed: every id is registered before any reference is checked, so an entry
	 * may refer to a definition that appears later in the same or a later section.
	 */
	private void validateConfig() {
		config.getSections().stream().forEach(s -> addSection(s));
		config.getSections().stream().forEach(s -> verifySection(s));
	}

	private void addSection(Section s) {
		Optional.ofNullable(s.getId()).ifPresent(id -> {
			// put returns the displaced item, which is not checked, so with a duplicate id only
			// the item registered last stays in the table.
			ConfigItem item = configIdTable.put(id, s);
		});
		// Only items placed directly in the section are registered here; nested sequences are
		// reached through addSequence's recursion.
		s.getConfigItems().stream()
 				.filter(ci -> (ci instanceof Sequence)).map(Sequence.class::cast)
				.forEach(seq -> addSequence(seq));
		s.getConfigItems().stream()
				.filter(ci -> (ci instanceof HeaderRecord)).map(HeaderRecord.class::cast)
				.forEach(hr -> addHeaderRecord(hr));
		s.getConfigItems().stream()
				.filter(ci -> (ci instanceof DataRecord)).map(DataRecord.class::cast)
				.forEach(dr -> addDataRecord(dr));
	}

	private void addSequence(Sequence s) {
		Optional.ofNullable(s.getId()).ifPresent(id -> {
			ConfigItem item = configIdTable.put(id, s);
		});
		// Sequences nested at any depth are registered recursively, so entries can reference them
		// by id.
		s.getEntryOrSequence().stream()
				.filter(ci -> (ci instanceof Sequence)).map(Sequence.class::cast)
				.forEach(seq -> addSequence(seq));
	}

	private void addHeaderRecord(HeaderRecord hr) {
		Optional.ofNullable(hr.getId()).ifPresent(id -> {
			ConfigItem item = configIdTable.put(id, hr);
		});
	}

	private void addDataRecord(DataRecord dr) {
		Optional.ofNullable(dr.getId()).ifPresent(id -> {
			ConfigItem item = configIdTable.put(id, dr);
		});
	}

	private void verifySection(Section s) {
		s.getConfigItems().stream()
				.filter(ci -> (ci instanceof RecordSequence)).map(RecordSequence.class::cast)
				.forEach(rs -> verifyRecordSequence(rs));
		s.getConfigItems().stream()
				.filter(ci -> (ci instanceof Sequence)).map(Sequence.class::cast)
				.forEach(seq -> verifySequence(seq));
	}

	private void verifyRecordSequence(RecordSequence rs) {
		rs.getEntryOrSequenceOrIf().stream()
				.filter(ci -> (ci instanceof Entry)).map(Entry.class::cast)
				.forEach(e -> verifyEntry(e));
		rs.getEntryOrSequenceOrIf().stream()
				.filter(ci -> (ci instanceof Sequence)).map(Sequence.class::cast)
				.forEach(seq -> verifySequence(seq));
		rs.getEntryOrSequenceOrIf().stream()
				.filter(ci -> (ci instanceof If)).map(If.class::cast)
				.forEach(anIf -> verifySequence(anIf));
	}

	private void verifySequence(Sequence seq) {
		seq.getEntryOrSequence().stream()
				.filter(ci -> (ci instanceof Entry)).map(Entry.class::cast)
				.forEach(e -> verifyEntry(e));
		seq.getEntryOrSequence().stream()
				.filter(ci -> (ci instanceof Sequence)).map(Sequence.class::cast)
				.forEach(subseq -> verifySequence(subseq));
	}
	
	private void verifySequence(If anIf) {
		anIf.getEntry().stream()
				.filter(ci -> (ci instanceof Entry)).map(Entry.class::cast)
				.forEach(e -> verifyEntry(e));
	}

	/**
	 * HashMap.get returns null for an absent key, which turns any dangling reference into an
	 * IllegalStateException at construction rather than during parsing.
	 */
	private void verifyEntry(Entry e) {
		String id = e.getId();
		ConfigItem target = configIdTable.get(id);
		if (target == null) {
			throw new IllegalStateException("entry reference to " + id + " cannot be resolved");
		}
	}

	public ObjectSet parse(File inputFile, ModelFactory modelFactory) throws IOException {
		// try-with-resources closes the reader even when parsing throws. FileReader decodes with
		// the platform default charset.
		try (LineNumberReader reader = new LineNumberReader(new FileReader(inputFile))) {
			// The object set is keyed by the model implementation name and the input file name, so
			// parsing the same file twice asks the registry for the same key.
			ObjectSet os = osr.getInstance(modelFactory.getImplementationName(), inputFile.getName(),
				ObjectSet.OpMode.ORIGINAL, ObjectSet.VersioningModel.DEFAULT, null);
			MultiLineBuffer buffer = new MultiLineBuffer(reader);
			// The state bundles the buffer, factory and object set with the element stack that
			// push, pop and peek use below.
			ParserState state = new ParserState(config, buffer, reader, modelFactory, os);
			parseSections(state);
			// post-parsing verfication if mandatory elements are missing?
			return state.getObjectSet();
		}
	}

	private void parseSections(ParserState state) {
		List<Section> sections = config.getSections();
		// Sections run in configured order; once the buffer reports no more input, the remaining
		// sections are not visited at all.
		for (Section section : sections) {
			parseSection(state, section);
			// check if we are at the end of the input data, that is, the last line was read and the
			// cursor position is still equal or larger than the text length of that line?
			// most efficient way: cursor position read-ahead
			if (!state.getBuffer().hasMore()) {
				break;
			}
		}
	}

	private void parseSection(ParserState state, Section section) {
		// push and pop are paired through try/finally, so the stack stays balanced when a
		// configuration exception escapes from a nested call.
		state.push(section);
		try {
			List<ConfigItem> configItems = section.getConfigItems();
			// Items run in configured order. Sequence, header and data record definitions are
			// skipped here and parsed only through entries, and any other item type is a
			// configuration fault.
			for (ConfigItem configItem : configItems) {
				// if no match -> skip to next line and continue?
				// if no more lines -> break?
				// if -> check all expected elements are present???
				if (configItem instanceof RecordSequence) {
					// there is no definition for "list of record sequence", therefore the assumption
					// is now that the section contains a single definition of a record sequence
					parseRecordSequence(state, (RecordSequence) configItem);
				} else if (configItem instanceof Sequence
						|| configItem instanceof HeaderRecord
						|| configItem instanceof DataRecord) {
					// definitions only, parsed when referenced by an entry
				} else if (configItem instanceof IgnoredLine) {
					// in case the line does not match, should it be an error?
					parseIgnoredLine(state, (IgnoredLine) configItem);
				} else {
					throw new IllegalStateException("invalid configuration: encountered a "
							+ configItem.getClass().getSimpleName() + " in a Section");
				}
				if (!state.getBuffer().hasMore()) {
					break;
				}
			}
		} finally {
			state.pop(Section.class);
		}
	}

	/**
	 * Parses each child in order and reports whether any child produced data. With an empty child
	 * list the result is true, because anyDataFound starts as isEmpty().
	 */
	private boolean parseRecordSequence(ParserState state, RecordSequence recordSequence) {
		state.push(recordSequence);
		try {
			List<ConfigItem> entryOrSequenceOrIfs = recordSequence.getEntryOrSequenceOrIf();
			boolean anyDataFound = entryOrSequenceOrIfs.isEmpty();
			for (ConfigItem entryOrSequenceOrIf : entryOrSequenceOrIfs) {
				if (entryOrSequenceOrIf instanceof Entry) {
					List<BoundObjectInstance> items = parseEntry(state, (Entry) entryOrSequenceOrIf);
					anyDataFound |= CollectionsHelper.isNotEmpty(items);
				} else if (entryOrSequenceOrIf instanceof Sequence) {
					BoundObjectInstance result = parseSequence(state, (Sequence) entryOrSequenceOrIf);
					anyDataFound |= result != null;
				} else if (entryOrSequenceOrIf instanceof If) {
					// might contain either sequences as results, or a sequence-like if itself
					// pass in sub objectSet from to ensure scoping is correct?
					Map<String, List<BoundObjectInstance>> resultMap = parseIf(state, (If) entryOrSequenceOrIf);
					anyDataFound |= CollectionsHelper.isNotEmpty(resultMap);
				} else {
					throw new IllegalStateException("invalid configuration: encountered a "
							+ entryOrSequenceOrIf.getClass().getSimpleName()
							+ " in a RecordSequence");
				}
				// Stops as soon as input is exhausted, leaving later children unparsed.
				if (!state.getBuffer().hasMore()) {
					break;
				}
			}
			return anyDataFound;
		} finally {
			state.pop(RecordSequence.class);
		}
	}

	/**
	 * Builds one object for the sequence id from its children's results, or returns null and
	 * rewinds the buffer. The first child acts as a gate: if it finds nothing, the loop breaks
	 * with nothing found. Once something has been found, later children that find nothing do not
	 * stop the loop. For children A, B, C: if A is empty, the sequence yields null; if A has data
	 * and B does not, C is still parsed.
	 */
	private BoundObjectInstance parseSequence(ParserState state, Sequence sequence) {
		state.push(sequence);
		try {
			String id = sequence.getId();
			List<ConfigItem> entryOrSequences = sequence.getEntryOrSequence();
			boolean anyDataFound = false;
			// Saved so that a sequence that finds nothing consumes no input (see the restore at
			// the end).
			TextPosition savedPosition = state.getBuffer().getPosition();
			Map<String, List<BoundObjectInstance>> resultMap = new HashMap<>();
			for (ConfigItem entryOrSequence : entryOrSequences) {
				boolean thisTimeAnyDataFound = false;
				if (entryOrSequence instanceof Entry) {
					List<BoundObjectInstance> subItems = parseEntry(state, (Entry) entryOrSequence);
					thisTimeAnyDataFound = CollectionsHelper.isNotEmpty(subItems);
					// The entry's list is stored even when empty; with size 0 it goes to the
					// setter as an empty list in the assignment loop below.
					resultMap.put(((Entry) entryOrSequence).getId(), subItems);
				} else if (entryOrSequence instanceof Sequence) {					
					// A nested sequence gives at most one object, so it is wrapped in a
					// one-element list to share the map's shape. A null result leaves no map
					// entry.
					List<BoundObjectInstance> subItems
							= Optional.ofNullable(parseSequence(state, (Sequence) entryOrSequence))
									.map(r -> Arrays.asList(r))
									.orElse(null);
					thisTimeAnyDataFound = CollectionsHelper.isNotEmpty(subItems);
					if (subItems != null) {
						resultMap.put(((Sequence) entryOrSequence).getId(), subItems);
					}
				}  else {
					throw new IllegalStateException("invalid configuration: encountered a "
							+ entryOrSequence.getClass().getSimpleName()
							+ " in a Sequence");
				}
				anyDataFound |= thisTimeAnyDataFound;
				if (!anyDataFound) {
					break;
				}
			}
			BoundObjectInstance seqBO = null;
			if (anyDataFound) {
				// The object's type is derived from the sequence id by createDataObject, which
				// throws IllegalStateException if no such class exists.
				seqBO = createDataObject(id, state);	
				String instanceId = seqBO.getPOID().getName();
				Class apiClass = seqBO.getAPIClass();
				try {
					Map<String, AttributeDescriptor> attrDescrs
							= AttributeExtractor.getAttributesViaBeanInfo(seqBO.getAPIClass(), BoundObjectInstance.class);
					for (Map.Entry<String, List<BoundObjectInstance>> resultEntry : resultMap.entrySet()) {
						String fieldId = resultEntry.getKey();
						// The child id is turned into a bean property key with
						// StringHelper.toCamelCase on "_" followed by toFirstCharLowerCase.
						String classKey = StringHelper.toCamelCase(fieldId, "_");
						String propertyKey = StringHelper.toFirstCharLowerCase(classKey);
						AttributeDescriptor attrDesc = attrDescrs.get(propertyKey);
						// Fallback to a property whose name starts with the key, for example key
						// "item" matching "items". If several properties share the prefix, this
						// code does not define which one findAny picks.
						if (attrDesc == null) {
							attrDesc = attrDescrs.entrySet().stream()
									.filter(e -> e.getKey().startsWith(propertyKey))
									.findAny().map(Map.Entry::getValue).orElse(null);
						}
						if (attrDesc == null) {
							warn(state, "cannot assign field " + propertyKey + " to instance of "
									+ apiClass.getSimpleName() + ": no matching property");
							continue;
						}
						try {
							// A single result goes in as the list when the setter's parameter is a
							// Collection, otherwise as the bare object. Zero or several results
							// are always passed as the list.
							if (resultEntry.getValue().size() == 1) {
								if (Collection.class.isAssignableFrom(attrDesc.getWriteMethod().getParameterTypes()[0])) {
									attrDesc.getWriteMethod().invoke(seqBO, resultEntry.getValue());
								} else {
									attrDesc.getWriteMethod().invoke(seqBO, resultEntry.getValue().get(0));
								}
							} else {
								attrDesc.getWriteMethod().invoke(seqBO, resultEntry.getValue());
							}
						} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
							error(state, "cannot assign value of field " + propertyKey + " to instance of "
									+ apiClass.getSimpleName(), ex);
						}
					}
				} catch (IntrospectionException ex) {
					throw new IllegalStateException("cannot analyse type " + apiClass.getSimpleName(), ex);
				}				
				if (log.isDebugEnabled()) {
					log.debug("data stored to instance "
							+ seqBO.getAPIClass().getSimpleName() + " " + instanceId);
				}				
				return seqBO;
			}
			// Nothing found: the rewind lets the caller try another alternative from the same
			// place, and the returned value is null.
			state.getBuffer().setPosition(savedPosition.getLine(), savedPosition.getColumn());
			return seqBO;
		} finally {
			state.pop(Sequence.class);
		}
	}

	/**
	 * Reads one record: an optional first-line pattern gates it, then fields are read left to
	 * right and, unless the record is ignored, set on a new object under their labels. Unlike
	 * sequences, labels are used as property names without any case conversion.
	 */
	private BoundObjectInstance parseDataRecord(ParserState state, DataRecord dataRecord) {
		state.push(dataRecord);
		try {
			String id = dataRecord.getId();
			// Null Boolean and Integer attributes from the XML default to false or 0 here.
			boolean ignored = Optional.ofNullable(dataRecord.isIgnored()).orElse(false);
			boolean multipleLines = Optional.ofNullable(dataRecord.isMultipleLines()).orElse(false);
			Integer newLineIgnore = Optional.ofNullable(dataRecord.getNewLineIgnore()).orElse(0);
			String separator = dataRecord.getSeparator();
			Pattern firstLinePattern // whitespace UNclear how to indicate that pattern is not needed 
					= Optional.ofNullable(dataRecord.getFirstLine()).map(Pattern::compile).orElse(null);
			if (firstLinePattern == null) {
				// not an error In file containing an optional record
			} else {
				// The whole matched input must fit the pattern (Matcher.matches). On a miss the
				// record counts as absent and null is returned before any field is read.
				Matcher matcher = state.getBuffer().matchPattern(firstLinePattern);
				if (!matcher.matches()) {
					// no data in here, but this is OK for an optional record
					return null;
				}
			}
			List<Field> fields = dataRecord.getFields();
			List<Pair<String, Object>> values = new ArrayList<>();
			for (Field field : fields) {
				TextPosition savedPosition = state.getBuffer().getPosition();
				// A null result means the field could not be read, so the buffer is put back to
				// where that field started and the next field reads from there.
				Pair<String, Object> result = parseField(state, field);
				if (result == null) { // field could not be converted to value or ignored
					state.getBuffer().setPosition(savedPosition.getLine(), savedPosition.getColumn());
				} else if (!(result.getValue() instanceof Class && IgnoredFieldMarker.class.isAssignableFrom((Class) result.getValue()))) {
					values.add(result);
				}
				if (!state.getBuffer().hasMore()) {
					break;
				}
			}
			// An ignored record still consumes its fields but returns null. parseEntry treats null
			// as no data, so repetition of that entry stops after one ignored record.
			BoundObjectInstance bo = null;
			if (!ignored) {
				bo = createDataObject(id, state);	
				String instanceId = bo.getPOID().getName();
				Class apiClass = bo.getAPIClass();
				try {
					Map<String, AttributeDescriptor> attrDescrs
							= AttributeExtractor.getAttributesViaBeanInfo(bo.getAPIClass(), BoundObjectInstance.class);
					for (Pair<String, Object> value : values) {
						String propertyKey = value.getKey();
						AttributeDescriptor attrDesc = attrDescrs.get(propertyKey);
						if (attrDesc == null) {
							warn(state, "cannot assign field " + propertyKey + " to instance of "
									+ apiClass.getSimpleName() + ": no matching property");
							continue;
						}
						try {
							attrDesc.getWriteMethod().invoke(bo, value.getValue());
						} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
							error(state, "cannot assign value of field " + propertyKey + " to instance of "
									+ apiClass.getSimpleName(), ex);
						}						
					}
				} catch (IntrospectionException ex) {
					throw new IllegalStateException("cannot analyse type " + apiClass.getSimpleName(), ex);
				}				
				if (log.isDebugEnabled()) {
					log.info("data stored to instance "
							+ bo.getAPIClass().getSimpleName() + " " + instanceId);
				}
			}
			// A partly read line is finished so the next record starts at column 0. A position
			// already at column 0 is left alone, so no line is skipped.
			if (state.getBuffer().getPosition().getColumn() > 0) {
				state.getBuffer().consumeCurrentLine();
			}
			return bo;
		} finally {
			state.pop(DataRecord.class);
		}
	}

	/**
	 * Needs the factory's class to implement at least one interface; getInterfaces()[0] throws on
	 * an empty array. The type name is the camel-cased id placed in that interface's package.
	 * Instances are named id plus "#" plus a per-id counter, for example "rec#1", then "rec#2".
	 */
	private BoundObjectInstance createDataObject(String id, ParserState state) throws IllegalStateException {
		// use normalized camel case naming convention or replace by explicit name in configuration?
		String mappedTypeName = StringHelper.toCamelCase(id, "_");  // normalized name of configuration element
		String fqClassName = state.getModelFactory().getClass().getInterfaces()[0].getPackage().getName()
				+ "." + mappedTypeName;
		Class targetClass;
		try {
			targetClass = Class.forName(fqClassName);
		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException("cannot find definition of type for data_record " + id
					+ " as " + fqClassName);
		}
		BoundObjectInstance bo
				= state.getModelFactory().create(targetClass, state.getObjectSet(),
						id + "#" + getNextCount(id));
		return bo;
	}

	private List<String> parseHeaderRecord(ParserState state, HeaderRecord headerRecord) {
		// should be a peephole access, otherwise if the entry is optional, but missing
		// parsing the next entry may proceed incorrectly
		state.push(headerRecord);
		try {
			String id = headerRecord.getId();
			// The separator is a regular expression; by default it splits on runs of whitespace.
			String separator = Optional.ofNullable(headerRecord.getSeparator()).orElse("\\s+");
			ParseBuffer currentLineBuffer = state.getBuffer().getCurrentLineBuffer();
			String line = currentLineBuffer.getString(currentLineBuffer.remainingLength());
			// String.split keeps a leading empty string, so "  A  B" gives "", "A", "B"; the
			// filter leaves A and B.
			List<String> headers = Arrays.asList(line.split(separator)).stream()
					.filter(s -> !s.isEmpty()).collect(Collectors.toList());
			// null rather than an empty list, so parseEntry sees no data and stops repeating.
			return headers.isEmpty() ? null : headers;
		} finally {
			state.pop(HeaderRecord.class);
		}
	}

	private boolean parseIgnoredLine(ParserState state, IgnoredLine ignoredLine) {
		state.push(ignoredLine);
		try {
			// A missing pattern defaults to optional whitespace, which matches blank lines. A
			// non-matching line is not consumed and is left for the next item.
			Pattern pattern = Pattern.compile(Optional.ofNullable(ignoredLine.getPattern()).orElse("\\s*"));
			Matcher matcher = state.getBuffer().matchPattern(pattern);
			boolean matches = matcher.matches();
			if (matches) {
				state.getBuffer().consumeCurrentLine();
			}
			return matches;
		} finally {
			state.pop(IgnoredLine.class);
		}
	}

	/**
	 * Resolves the referenced definition and parses it repeatedly, from one up to max times,
	 * stopping at the first attempt that finds nothing or when input runs out. It returns the
	 * objects collected, which may be empty but is never null.
	 */
	private List<BoundObjectInstance> parseEntry(ParserState state, Entry entry) {
		state.push(entry);
		try {
			// should be a peephole access, otherwise if the entry is optional, but missing
			// parsing the next entry may proceed incorrectly
			String reference = entry.getId();
			ConfigItem target = configIdTable.get(reference);
			if (target == null) {
				throw new IllegalStateException("no valid definition for entry " + reference);
			}
			Integer ignoreLinesBefore = Optional.ofNullable(entry.getIgnoreLinesBefore()).orElse(0);
			Integer ignoreLinesAfter = Optional.ofNullable(entry.getIgnoreLinesAfter()).orElse(0);
			Integer min = Optional.ofNullable(entry.getMin()).orElse(0);
			Integer max = Optional.ofNullable(entry.getMax()).orElse(Integer.MAX_VALUE);
			// process the rules...
			if (ignoreLinesBefore > 0) { // code to skip lines
				if (state.getBuffer().getPosition().getColumn() > 0) {
					state.getBuffer().consumeCurrentLine();
				}
				while (ignoreLinesBefore > 0) {
					state.getBuffer().consumeCurrentLine();
					ignoreLinesBefore--;
				}
			}
			BoundObjectInstance result;
			int count = 1;
			int found = 0;
			boolean anyDataFound = false;
			List<BoundObjectInstance> subItems = new ArrayList<>();
			// With max 3, count runs 1, 2, 3 and the loop ends when count reaches 4, so at most
			// three results are gathered. A missing max means no upper bound.
			while (count <= max) {
				result = null;
				boolean thisTimeAnyDataFound = false;
				if (target instanceof Sequence) {
					result = parseSequence(state, (Sequence) target);
					thisTimeAnyDataFound = result != null;
				} else if (target instanceof DataRecord) {
					result = parseDataRecord(state, (DataRecord) target);
					thisTimeAnyDataFound = result != null;
				} else if (target instanceof HeaderRecord) {
					// Header names are used only to decide whether data was found; result stays
					// null, so a header adds to found but nothing to subItems.
					List<String> currentHeaders = parseHeaderRecord(state, (HeaderRecord) target);
					// If the result list is empty, the header record is allowed to have zero
					// entries if a blank line occurs before the end of the data stream.
					thisTimeAnyDataFound |= CollectionsHelper.isNotEmpty(currentHeaders);
				} else {
					// looks like the configuration is erroneous
					throw new IllegalStateException("invalid syntax element "
							+ target.getClass().getSimpleName() + " for entry");
				}
				anyDataFound |= thisTimeAnyDataFound;
				if (!thisTimeAnyDataFound) {
					break; // discontinue processing (loop)
				}
				found++;
				if (result != null) {
					subItems.add(result);
				}
				if (!state.getBuffer().hasMore()) {
					break; // could not read any additional lines
				}
				count++;
			}
			// found counts the attempts that found data. The check only logs, and the collected
			// items are still returned. A wholly absent entry never triggers it, even with min > 0.
			if (anyDataFound && found < min) {
				// generate an error due to missing element since there WAS data, but not enough
				// in order to avoid an error, discontinue and return just how far we've gotten
				// but only do this if any data was actually found
				error(state, "fewer entries of " + entry.getId() + " than required minimum of " + min + " entries");
				// need an object describing the error?
			}
			// Lines after the entry are skipped whether or not any data was found, using the same
			// finish-the-line-then-drop rule as before.
			if (ignoreLinesAfter > 0) {
				if (state.getBuffer().getPosition().getColumn() > 0) {
					state.getBuffer().consumeCurrentLine();
				}
				while (ignoreLinesAfter > 0) {
					state.getBuffer().consumeCurrentLine();
					ignoreLinesAfter--;
				}
			}
			return subItems;
		} finally {
			state.pop(Entry.class);
		}
	}

	/**
	 * Supports only the lineStartsWith condition. On a match it parses the If's entries and
	 * returns the non-empty results keyed by entry id, possibly an empty map. On a miss it
	 * delegates to the else branch, or returns null when there is none.
	 */
	private Map<String, List<BoundObjectInstance>> parseIf(ParserState state, If anIf) {
		state.push(anIf);
		try {
			Pattern lineStartsWith = Optional.ofNullable(anIf.getLineStartsWith()).map(t -> Pattern.compile(t)).orElse(null);
			if (lineStartsWith == null) {
				// sorry, this subelement has not been implemented
				error(state, "if with an condition");
				return null;
			}
			Matcher matcher = state.getBuffer().matchPattern(lineStartsWith);
			if (!matcher.matches()) {
				// parseElse reads the enclosing If from the top of the state stack, so it must be
				// called here while the If is still pushed.
				return anIf.getElse() == null ? null : parseElse(state, anIf.getElse());
			}
			// Todo: parse out info attribute and return it in the results?
			boolean ok = true; // is there a test action in the if? return false to abort
			boolean anyDataFound = false;
			Map<String, List<BoundObjectInstance>> resultMap;
			if (!ok) {
				// check if there is an Else?
				// due to complexity, we'd like to output finer grained warnings here...
				Else anElse = anIf.getElse();
				if (anElse != null) {
					resultMap = parseElse(state, anElse);
					anyDataFound = CollectionsHelper.isNotEmpty(resultMap);
					return resultMap;
				}
				return null;
			} else {
				resultMap = new HashMap<>();
				anIf.getInfo();
				// Widened to List<Object> so that Message items in the list can be tested
				// alongside entries.
				List<Object> items = (List<Object>) (List) anIf.getEntry();
				anyDataFound = items.isEmpty();
				for (Object item : items) {
					boolean thisTimeAnyDataFound = false;
					if (item instanceof Entry) {
						List<BoundObjectInstance> subItems = parseEntry(state, (Entry) item);
						thisTimeAnyDataFound = CollectionsHelper.isNotEmpty(subItems);
						if (thisTimeAnyDataFound) {
							resultMap.put(((Entry) item).getId(), subItems);
						}
						anyDataFound |= thisTimeAnyDataFound;
					} else if (item instanceof Message) {
						// info: optional and allowed to be missing, in case of missing, all done here
						// error (or warn): either required, but missing -> optional and present -> all done
						// TODO: generate info object, for now, just log
						if (item instanceof Error) {
							// An Error item ends the If with null, discarding results gathered
							// from earlier entries. Message items that are not errors are passed
							// over.
							error(state, "parsing stopped due to matching if condition " + anIf.getLineStartsWith());
							return null;
						}
					}
				}
			}
			return resultMap;
		} finally {
			state.pop(If.class);
		}
	}

	/**
	 * Unlike parseIf on a match, this returns null when no entry found data, not an empty map. The
	 * If is fetched before Else is pushed, while it is still on top, and serves only the log
	 * message.
	 */
	private Map<String, List<BoundObjectInstance>> parseElse(ParserState state, Else anElse) {
		If anIf = (If) state.peek().getConfigItem();
		state.push(anElse);
		try {
			List<Object> warnOrEntryOrError = anElse.getWarnOrEntryOrError();
			boolean anyDataFound = false;
			Map<String, List<BoundObjectInstance>> resultMap = new HashMap<>();
			for (Object item : warnOrEntryOrError) {
				boolean thisTimeAnyDataFound = false;
				if (item instanceof Entry) {
					List<BoundObjectInstance> subItems = parseEntry(state, (Entry) item);
					thisTimeAnyDataFound = CollectionsHelper.isNotEmpty(subItems);
					if (thisTimeAnyDataFound) {
						resultMap.put(((Entry) item).getId(), subItems);
					}
					anyDataFound |= thisTimeAnyDataFound;
				} else if (item instanceof Message) {
					// info: optional and allowed to be missing, in case of missing, all done here
					// error (or warn): either required, but missing -> optional and present -> all done
					// TODO: generate info object, for now, just log
					if (item instanceof Error) {
						error(state, "parsing stopped due to unmatched if condition " + anIf.getLineStartsWith());
						return null;
					}
				}
			}
			// Todo: parse out info attribute and return it in the results?
			return anyDataFound ? resultMap : null;
		} finally {
			state.pop(Else.class);
		}
	}

	private Pair<String, Object> parseField(ParserState state, Field field) {
		// The enclosing DataRecord is taken from the stack top, so this must be called only from
		// parseDataRecord, which pushed it.
		DataRecord dataRecord = (DataRecord) state.peek().getConfigItem();
		// Only the first character of the separator is used later. The literal "\s", which is also
		// the default, is turned into a blank, so "," gives ',' and "\s" gives ' '.
		String separator = Optional.ofNullable(dataRecord.getSeparator()).orElse("\\s").replace("\\s", " ");
		Boolean multipleLines = Optional.ofNullable(dataRecord.isMultipleLines()).orElse(false);
		// The separator is one character: "\s" (the default) stands for a blank. In multi-line
		// records a "$" separator means the field ends at the line feed.
		if (multipleLines && separator.equals("$")) {
			separator = StringHelper.LINEFEED;
		}
		String label = field.getLabel();
		Class type = convertType(field.getType());
		Integer start = field.getStart();
		Integer end = field.getEnd();
		Integer width = field.getWidth();
		field.getParen();
		String startsWith = field.getStartsWith();
		boolean ignored = Optional.ofNullable(field.isIgnored()).orElse(false);
		boolean optional = Optional.ofNullable(field.isOptional()).orElse(false);
		boolean trim = Optional.ofNullable(field.isTrim()).orElse(false);
		int elements = Optional.ofNullable(field.getElements()).orElse(0);
		boolean omitNulls = Optional.ofNullable(field.isOmitNulls()).orElse(false);
		String elementSeparator = Optional.ofNullable(field.getElementSeparator()).orElse(null);
		// The full width covers all elements: start 10, width 4 and elements 3 give 12 columns, so
		// end becomes 21. A given end that disagrees, such as 20, logs an error and the field
		// yields null.
		if (width != null && start != null) {
			int fullWidth = width * Math.max(elements, 1);
			if (end == null) {
				end = start + fullWidth - 1;
			} else if ((end - start + 1) != fullWidth) {
				error(state, "invalid combination of start, end and width specification for field " + field.getLabel());
				return null;
			}
		}
		String valueStr = null;
		MultiLineBuffer buffer = state.getBuffer();
		if (start == null) { // free-form syntax
			if (end != null) {
				// free-form syntax with specified end spos
				throw new UnsupportedOperationException("not implemented");
			}
			// Free-form field: the text is read up to the separator character.
			valueStr = buffer.consumeUpTo(separator.charAt(0), true);
		} else {
			if (end == null) {
				// With no end, the field runs to the last column of the current line: at column 0
				// with 30 characters remaining, end is 29.
				end = buffer.getPosition().getColumn() + buffer.remainingLength() - 1;
			}
			buffer.setColumnPos(start);
			// Start 10 and end 21 give length 12. The length is negative when the line ends before
			// start, for example end 7 and start 10 give -2.
			int fieldLength = end + 1 - start;
			if (fieldLength < 0) {
				if (optional || ignored) {
					return null;
				} else {
					// inefficient, let getString throw an exception?
					error(state, "fixed-formatted field starting at " + start + " cannot be read, no more data in line");
					return null;
				}
			} else {
				if (!buffer.hasMore()) {
					// TODO: if fieldlength == 0, the return null is wrong
					return null;
				}
				valueStr = buffer.getString(fieldLength);
				// After reading, the column must sit just past end. Anything else, such as a line
				// ending early, counts as an error and the field yields null.
				if (buffer.getPosition().getColumn() != (end + 1)) {
					// inefficient, what if no more data???
					error(state, "fixed-formatted field should be read between [" + start + "," + end
							+ "], buffer pos is now at " + buffer.getPosition());
					return null;
				}
			}
		}
		// Ignored fields are read so the position advances, but they are not converted.
		if (ignored) {
			// should an error-checking mode be implemented where the value is not converted?
			return Pair.of(label, IgnoredFieldMarker.class);
		}
		Object value;
		// With elements set, the text becomes a list: it is split with the elementSeparator regex,
		// or cut into width-sized pieces, so "00120034" with width 4 gives "0012" and "0034".
		// Guava's fixedLength leaves a shorter final piece when the text is not a multiple of
		// width.
		if (elements > 0) {
			List<String> valueItemStrs;
			if (valueStr == null) {
			   valueItemStrs = Collections.EMPTY_LIST;
			} else if (elementSeparator != null) {
				if (trim) {
					valueStr = valueStr.trim();
				}
				valueItemStrs = Arrays.asList(valueStr.split(elementSeparator));
			} else {
				valueItemStrs = Splitter.fixedLength(width).splitToList(valueStr);
			}
			List<Object> values = new ArrayList<>();
			for (String valueItemStr : valueItemStrs) {
				if (valueItemStr != null && trim) {
					valueItemStr = valueItemStr.trim();
				}
				// With omitNulls, items that StringHelper.isNotEmpty rejects are dropped.
				// Otherwise they are still converted and added, keeping element positions.
				if (StringHelper.isNotEmpty(valueItemStr) || !omitNulls) {
					Object valueItem = convertToValue(state, label, type, valueItemStr, startsWith, optional);
					values.add(valueItem);
				}
			}
			value = values;
		} else {
			if (valueStr != null && trim) {
				valueStr = valueStr.trim();
			}
			value = convertToValue(state, label, type, valueStr, startsWith, optional);
		}
		if (log.isDebugEnabled()) {
			log.debug("field " + label + "@" + buffer.getPosition() + ": value=" + value);
		}
		// ignored is always false here, because ignored fields returned earlier.
		return Pair.of(label, ignored ? null : value); // TODO: marker value if ignored
	}

	/**
	 * Returns null without an error for null input when no prefix is set. With a prefix, for
	 * example "ID=", the input "ID=42" is converted from "42". A missing prefix logs an error only
	 * for non-optional fields. Conversion failures are logged, and null is returned in all failure
	 * cases.
	 */
	private Object convertToValue(ParserState state, String label, Class type, 
			String valueStr, String startsWith, boolean optional) {
		Object value = null;
		try {
			if (startsWith == null) {
				if (valueStr != null) {
					value = ConverterHelper.stringToObject(type, null, null, valueStr);
				}
			} else {
				if (valueStr != null && valueStr.startsWith(startsWith)) {
					valueStr = valueStr.substring(startsWith.length());
					value = ConverterHelper.stringToObject(type, null, null, valueStr);
				} else if (!optional) {
					error(state, "non-optional field " + label + " missing");
				}
				// if optional === true, we could return a marker to indicate the field was missing
			}
		} catch (UnsupportedOperationException | IllegalArgumentException | ParameterNullException ex) {
			error(state, "value conversion failed for input " + valueStr + " for "
					+ "field " + label + " (" + type.getSimpleName() + ")");
		}
		return value;
	}

	/**
	 * Matching ignores case and surrounding blanks. An unknown name throws AssertionError, and a
	 * null type string throws NullPointerException from trim.
	 */
	private Class convertType(String typeStr) {
		switch (typeStr.trim().toLowerCase()) {
			case "string":
				return String.class;
			case "integer":
			case "int":
				return Integer.class;
			case "long":
				return Long.class;
			case "double":
				return Double.class;
			case "boolean":
				return Boolean.class;
			case "enum":
				return Enum.class;
		}
		throw new AssertionError();
	}

	/**
	 * Reports only by logging, prefixed with the current buffer position; parsing goes on.
	 */
	private void error(ParserState state, String message) {
		log.error(state.getBuffer().getPosition() + ": " + message);
	}

	private void error(ParserState state, String message, Throwable ex) {
		log.error(state.getBuffer().getPosition() + ": " + message, ex);
	}

	private void warn(ParserState state, String message) {
		log.warn(state.getBuffer().getPosition() + ": " + message);
	}

	/**
	 * Its Class object, not INSTANCE, is what parseField returns for ignored fields.
	 */
	public static class IgnoredFieldMarker {
		public static final IgnoredFieldMarker INSTANCE = new IgnoredFieldMarker();
		private IgnoredFieldMarker() {
		}
	}

	/**
	 * Per-parser counters for instance names; they are never reset, so numbering continues across
	 * successive parse calls.
	 */
	private final Map<String, Integer> counterMap = new HashMap<>();

	private int getNextCount(String id) {
		// merge stores 1 for a new id and otherwise adds 1, returning the new value: the first
		// call for "rec" gives 1, the next gives 2.
		return counterMap.merge(id, 1, (previous, increment) -> previous + increment);
	}

	private void warn(String message) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
