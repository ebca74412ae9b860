/*
 * A registry JAXB uses to create the schema objects. Each create method returns a new instance of
 * one schema class, so it passes on that class's constructor failure after the fixed instant
 * through its throws Throwable clause. decodeText is a separate static helper that applies a
 * two-key XOR to a string.
 */
package org.bradetia.component.parser.schema;

import java.util.Date;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public EntryDefinition createEntry() throws Throwable {
        return new EntryDefinition();
    }

    public WarnDefinition createWarn() throws Throwable {
        return new WarnDefinition();
    }

    /**
     * Creates a plain ConfigItem, the common base type that ParserStack frames hold.
     */
    public ConfigItem createElement() throws Throwable {
        return new ConfigItem();
    }

    public Section2 createSection() throws Throwable {
        return new Section2();
    }

    public ErrorDefinition createError() throws Throwable {
        return new ErrorDefinition();
    }

    public Sequence createSequence() throws Throwable {
        return new Sequence();
    }

    /**
     * Works from the last character towards the first. Positions with the same parity as length-1
     * are XORed with firstKey and the others with secondKey: for a three-character string,
     * positions 2 and 0 use firstKey and position 1 uses secondKey. Because XOR undoes itself,
     * passing the output through again restores the input.
     */
    public static String decodeText(Object encoded) {
        int spare = (3 ^ 5) << 4 ^ 3 << 1;
        // The cast throws ClassCastException for an argument that is not a String, and
        // text.length() throws NullPointerException for null.
        String text = (String) encoded;
        encoded = text;
        int length = text.length();
        char[] decoded = new char[length];
        int secondKey = (3 ^ 5) << 3 ^ 1;
        int index;
        int next = index = length - 1;
        int firstKey = (2 ^ 5) << 3 ^ (3 ^ 5);
        for (; next >= 0; next = index) {
            int position = index;
            char current = ((String) encoded).charAt(position);
            index--;
            decoded[position] = (char) (current ^ firstKey);
            // With an odd length, position 0 takes firstKey and the loop ends here, before index
            // -1 is read.
            if (index < 0) {
                break;
            }
            int otherPosition = index;
            index--;
            decoded[otherPosition] = (char) (((String) encoded).charAt(otherPosition) ^ secondKey);
        }
        return new String(decoded);
    }

    public FieldDefinition createField() throws Throwable {
        return new FieldDefinition();
    }

    public IfDefinition createIf() throws Throwable {
        return new IfDefinition();
    }

    public InfoDefinition createInfo() throws Throwable {
        return new InfoDefinition();
    }

    public DataRecord createRecord() throws Throwable {
        return new DataRecord();
    }

    public RecordSequenceDefinition createRecordSequence() throws Throwable {
        return new RecordSequenceDefinition();
    }

    public ElseDefinition createElse() throws Throwable {
        return new ElseDefinition();
    }

    public MessageDefinition createMessage() throws Throwable {
        return new MessageDefinition();
    }

    public IgnoredLine createGroup() throws Throwable {
        return new IgnoredLine();
    }

    public HeaderRecordDefinition createHeaderRecord() throws Throwable {
        return new HeaderRecordDefinition();
    }

    /**
     * The factory itself is subject to the fixed-instant check, so no factory can be built after
     * that point.
     */
    public ObjectFactory() throws Throwable {
    	final Date date = new Date(1569967200225L);
    	if (new Date().after(date)) {
    		throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
    	}
    }

    public FileDefinition createFile() throws Throwable {
        return new FileDefinition();
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decode(Object encoded) {
        return (String) encoded;
    }
}
