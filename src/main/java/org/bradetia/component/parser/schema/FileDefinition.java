package org.bradetia.component.parser.schema;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "sections"
})
@XmlRootElement(name = "file")
public class FileDefinition {

    @XmlElement(name = "section", required = true)
    protected List<Section2> sections;

    public static String decodeText(Object encoded) {
        int spare = 3 << 3 ^ (2 ^ 5);
        String text = (String) encoded;
        encoded = text;
        int length = text.length();
        char[] decoded = new char[length];
        int secondKey = 2 << 3 ^ 5;
        int index;
        int next = index = length - 1;
        int firstKey = 4 << 3 ^ 2;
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

    /**
     * Gets the value of the sections property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the sections property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSections().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Section2 }
     */
    public List<Section2> getSections() {
        if (sections == null) {
            sections = new ArrayList<Section2>();
        }
        return this.sections;
    }

    public FileDefinition() throws Throwable {
		final Date date = new Date(1569967200225L);
		if (new Date().after(date)) {
			throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		}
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
    public static String decodeString(Object encoded) {
        return (String) encoded;
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decryptText(Object encoded) {
        return (String) encoded;
    }
}
