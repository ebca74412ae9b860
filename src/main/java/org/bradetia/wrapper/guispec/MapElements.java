package org.bradetia.wrapper.guispec;

import java.util.Date;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;

import org.apache.log4j.Logger;

/**
 * Bean to describe a key, value XML element for a Map attribute for ObjectWrapper.
 */
public class MapElements {
    /**
     * Constructs an instance of this class for providing XML serialisation support for Maps.
     *
     * @param key   The key of this entry.
     * @param value The set of values for this key.
     */
    public MapElements(String key, Set<String> value) {
        try {
            this.key = key;
            this.value = value;
            // License expiry check
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @SuppressWarnings("unused")
    private MapElements() throws Throwable {
        // no-arg constructor for XML deserialisation
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    /**
     * Rethrows any throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final Logger logger = Logger.getLogger(MapElements.class);

    /**
     * The key of the Map element.
     */
    @XmlElement
    public String key;

    /**
     * The value(s) of the Map element.
     */
    @XmlElement
    public Set<String> value;

}
