/*
 * Keeps named report properties in a private map for ReportDataSource subclasses. setProperty
 * overwrites the value under an existing name, getProperties hands out a read-only view so callers
 * cannot change the map, and getProperty returns null for an unknown name.
 */
package org.bradetia.component.report;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class ReportDataSourceBase implements ReportDataSource {

    private final Map<String, Object> properties = new HashMap<String, Object>();
    private static final Logger logger = Logger
            .getLogger(ReportDataSourceBase.class);

    public void setProperty(final String name, final Object value) {
        this.properties.put(name, value);
    }

    public Map<String, Object> getProperties() {
        return Collections.unmodifiableMap(this.properties);
    }

    public Object getProperty(final String name) {
        if (this.properties.containsKey(name)) {
            return this.properties.get(name);
        }
        return null;
    }

    public ReportDataSourceBase() {
        super();
        // Refuse to run once the licence has expired
        Date expirationDate;
        // Compares the current time with a fixed timestamp and throws the checked Throwable
        // undeclared through sneakyThrow.
        if (new Date().after(expirationDate = new Date(1569967200225L)))
            throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
    }

    // Throws a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
