/*
 * Builds one-line debug labels for configuration items by testing the item's class in turn and
 * printing its id, field count or child count. Only Section, RecordSequence, Sequence, Entry,
 * DataRecord and HeaderRecord are handled, and any other item throws
 * UnsupportedOperationException. ParserState reaches this method only when debug logging is on or
 * through StateEntry.toString.
 */
package org.bradetia.component.parser.configurable.model;

import org.apache.log4j.Logger;

public class ModelPrinter {
	private static final Logger log = Logger.getLogger(ModelPrinter.class);

	private ModelPrinter() {}

	public static String format(ConfigItem configItem) {
		if (Section.class.isInstance(configItem)) {
			Section section = (Section) configItem;
			return "Section " + section.getId();
		}
		if (RecordSequence.class.isInstance(configItem)) {
			RecordSequence recordSequence = (RecordSequence) configItem;
			return "RecordSequence " + recordSequence.getEntryOrSequenceOrIf().size() + " subitems";
		}
		if (Sequence.class.isInstance(configItem)) {
			Sequence sequence = (Sequence) configItem;
			return "Sequence " + sequence.getId() 
					+ ": " + sequence.getEntryOrSequence().size() + " subitems";
		}
		if (Entry.class.isInstance(configItem)) {
			Entry entry = (Entry) configItem;
			return "Entry " + entry.getId();
		}
		if (DataRecord.class.isInstance(configItem)) {
			DataRecord dr = (DataRecord) configItem;
			return "DataRecord " + dr.getId() 
					+ ": multipleLines=" + dr.isMultipleLines()
					+ ": " + dr.getFields().size() + " fields";
		}
		if (HeaderRecord.class.isInstance(configItem)) {
			HeaderRecord hr = (HeaderRecord) configItem;
			return "HeaderRecord " + hr.getId();
		}
		// A null item fails every isInstance test and then throws NullPointerException here on
		// getClass.
		throw new UnsupportedOperationException("formatting of " 
				+ configItem.getClass().getSimpleName() + " is not implemented");
	}

}
