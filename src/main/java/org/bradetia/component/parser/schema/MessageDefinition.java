package org.bradetia.component.parser.schema;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "message")
@XmlSeeAlso({
        ErrorDefinition.class,
        WarnDefinition.class,
        InfoDefinition.class
})
public class MessageDefinition {

    @XmlAttribute(name = "msg", required = true)
    protected String message;

    /**
     * Gets the value of the message property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     *
     * @param value allowed object is
     *                {@link String }
     */
    public void setMessage(String value) {
        this.message = value;
    }

    public MessageDefinition() throws Throwable {
    	final Date date = new Date(1569967200225L);
    	if (new Date().after(date)) {
    		throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
    	}
    }

    public static String decodeText(Object encoded) {
        int spare = (3 ^ 5) << 4;
        String text = (String) encoded;
        encoded = text;
        int length = text.length();
        char[] decoded = new char[length];
        int secondKey = 5 << 3 ^ (2 ^ 5);
        int index;
        int next = index = length - 1;
        int firstKey = 4 << 4 ^ (3 ^ 5) << 1;
        for (; next >= 0; next = index) {
            int position = index;
            char current = ((String) encoded).charAt(position);
            index--;
            decoded[position] = (char) (current ^ firstKey);
            if (index < 0) {
                break;
            }
            int otherPosition = index;
            index--;
            decoded[otherPosition] = (char) (((String) encoded).charAt(otherPosition) ^ secondKey);
        }
        return new String(decoded);
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String G(Object encoded) {
        return (String) encoded;
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decode(Object encoded) {
        return (String) encoded;
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decodeObject(Object encoded) {
        return (String) encoded;
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decodeString(Object encoded) {
        return (String) encoded;
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decryptMessage(Object encoded) {
        return (String) encoded;
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String getDigitalSignatureScheme(Object encoded) {
        return (String) encoded;
    }
}
