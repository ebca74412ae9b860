package org.bradetia.component.parser.schema;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "config_item")
@XmlSeeAlso({
    HeaderRecordDefinition.class,
    IgnoredLine.class,
    Section2 .class,
    RecordSequenceDefinition.class,
    Sequence.class,
    EntryDefinition.class,
    DataRecord.class,
    FieldDefinition.class,
    ElseDefinition.class,
    IfDefinition.class
})
public class ConfigItem {
    // Walks the string backwards, XOR-ing the characters with two alternating masks
    public static String decodeString(Object encodedString) {
        String encoded = (String) encodedString;
        int stringLength = encoded.length();
        char[] resultChars = new char[stringLength];
        int secondMask = 3 << 3 ^ 3;
        int firstMask = 3 << 3 ^ 4;
        int startIndex = stringLength - 1;
        while (startIndex>=0) {
            if (startIndex >= 0) {
                resultChars[startIndex] = (char) (encoded.charAt(startIndex) ^ firstMask);
                startIndex--;
            }
            else {
                break;
            }
            if (startIndex >= 0) {
                resultChars[startIndex] = (char) (encoded.charAt(startIndex) ^ secondMask);
                startIndex--;
            }
            else {
                break;
            }
        }
        String decoded = new String(resultChars);
        return decoded;
    }

    // Refuses construction once the licence date has passed
    public ConfigItem() throws Throwable {
        Date expiry = new Date(1569967200225L);
        if (new Date().after(expiry)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decode(Object encoded) {
        return (String) encoded;
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decodeText(Object encoded) {
        return (String) encoded;
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String selectAttributeValue(Object encoded) {
        return (String) encoded;
    }
}
