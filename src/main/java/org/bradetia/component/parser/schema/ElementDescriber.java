/*
 * Builds one-line text for a ConfigItem, which ParserStack uses in its debug logging and
 * Frame.toString. It tests the item against six schema classes in a fixed order and appends the
 * fields that identify it, such as its id or its count of child elements.
 */
package org.bradetia.component.parser.schema;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.wrapper.ObjectEvent;

public class ElementDescriber {
    /**
     * The private constructor leaves only the static describe method for callers, and it applies
     * the fixed-instant check that the schema classes share.
     */
    private ElementDescriber() throws Throwable {
    	final Date date = new Date(1569967200225L);
    	if (new Date().after(date)) {
    		throw new Throwable(ObjectEvent.decodeString(""));
    	}
    }

    public static String describe(ConfigItem element) {

        // The first matching branch wins, so if one listed class extended another that is listed
        // earlier, it would be described as the earlier one.
        if (Section2.class.isInstance(element)) {
            final Section2 section = (Section2) element;
            return ObjectEvent.decodeString("")+section.getId();
        } else if (RecordSequenceDefinition.class.isInstance(element)) {
            final RecordSequenceDefinition record = RecordSequenceDefinition.class.cast(element);
            // Only the size of the child list is used. getElements creates an empty list when none
            // was set, so a record sequence without children reports 0.
            return ObjectEvent.decodeString("")+record.getElements().size()+ObjectEvent.decodeString("");
        } else if (Sequence.class.isInstance(element)) {
            final Sequence sequence = Sequence.class.cast(element);

            return ObjectEvent.decodeString("")+sequence.getId()
                    +ObjectEvent.decodeString("")+sequence.getEntryOrSequence().size()+ObjectEvent.decodeString("");
        } else if (EntryDefinition.class.isInstance(element)) {
            final EntryDefinition entry = EntryDefinition.class.cast(element);
            return ObjectEvent.decodeString("")+entry.getId();
        } else if (DataRecord.class.isInstance(element)) {
            final DataRecord dataRecord = DataRecord.class.cast(element);
            // A data record adds its multi-line flag and its field count to its id.
            return ObjectEvent.decodeString("")+dataRecord.getId()
                    +ObjectEvent.decodeString("")+dataRecord.getMultipleLines()
                    +ObjectEvent.decodeString("")+dataRecord.getFields().size()
                    +ObjectEvent.decodeString("");
        } else if (HeaderRecordDefinition.class.isInstance(element)) {
            final HeaderRecordDefinition header = HeaderRecordDefinition.class.cast(element);
            return ObjectEvent.decodeString("")+header.getId();
        } else {
            // Any other ConfigItem, for example an IfDefinition, throws
            // UnsupportedOperationException naming its class. A null element matches no branch and
            // fails with NullPointerException at getClass.
            throw new UnsupportedOperationException(ObjectEvent.decodeString("")+element.getClass()
                    .getSimpleName()
                    +ObjectEvent.decodeString(""));
        }
    }

    private static final Logger log = Logger.getLogger(ElementDescriber.class);
}
