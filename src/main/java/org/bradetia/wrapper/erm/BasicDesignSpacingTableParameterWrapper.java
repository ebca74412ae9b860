/*
 * Holds one spacing-table row: a from value, a to value and a factor. Each is first kept in a
 * plain field and copied into a named attribute when internal attributes load. init defines the
 * three attributes as Integer, Integer and Double with null defaults, and the getters and setters
 * work on those attributes rather than on the fields. checkValues accepts a row only if all three
 * are set, from differs from to, and the factor is positive; compareTo orders rows by from. save
 * and validateAttribute always throw UnsupportedOperationException, and both constructors refuse
 * to build once the clock passes a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.guispec.ObjGUI;

public class BasicDesignSpacingTableParameterWrapper extends SpacingTableParameterWrapper implements Comparable<BasicDesignSpacingTableParameterWrapper> {

    /**
     * Holds the constructor argument until loadInternalAttributes copies it into the FROM
     * attribute. Later setFrom calls change only the attribute, not this field.
     */
    private Integer fromValue;
    
    /** Attribute unique identifier {@value}. */
    public static final String FROM = "from";
    /** Attribute unique identifier {@value}. */
    public static final String TO = "";
    /** Attribute unique identifier {@value}. */
    public static final String FACTOR = "factor";
    
    private final static Logger log = Logger.getLogger(BasicDesignSpacingTableParameterWrapper.class);
    private Integer toValue;
    private Double factorValue;

    /**
     * className and gui are ignored, and the call delegates with three nulls, so checkValues
     * returns false until from, to and factor are all set. The delegated constructor runs the same
     * time check first, so the check here is reached only if that one passed.
     */
    public BasicDesignSpacingTableParameterWrapper(final String className, final ObjGUI gui) {
        this(null,null,null);
        try {
            if (new Date().after(new Date(1569967200225L))) {
                throw new Throwable(MessageDefinition.decodeString((Object) ""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    

    /**
     * The time check runs before the fields are assigned. Past the fixed instant the constructor
     * throws and no field is set.
     */
    public BasicDesignSpacingTableParameterWrapper(final Integer from, final Integer to, final Double factor) {
        try {
            if (new Date().after(new Date(1569967200225L))) {
                throw new Throwable(MessageDefinition.decodeString((Object) ""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
        
        this.fromValue = from;
        this.toValue = to;
        this.factorValue = factor;
    }
    
    @Override
    protected void loadInternalAttributes() {
        super.loadInternalAttributes();
        // Passes false as the validation argument, while the public setters pass
        // getDefaultValidationMode.
        setAttributeValue(FROM, fromValue, false);
        setAttributeValue(TO, toValue, false);
        setAttributeValue(FACTOR, factorValue, false);
    }

    @Override
    public void save() throws IllegalStateException, IllegalArgumentException, IOException {
        throw new UnsupportedOperationException(ObjectEvent.decodeString(""));
    }

    @Override
    protected void init(final Object[] ctorArgs) {
        super.init(ctorArgs);
        // The declared classes match the casts in getFrom, getTo and getFactor.
        defineAttribute(FROM, Integer.class, null);
        defineAttribute(TO, Integer.class, null);
        defineAttribute(FACTOR, Double.class, null);
    }

    public void setFrom(final Integer from) {
        this.setAttributeValue(FROM, from, this.getDefaultValidationMode());
    }
    
    public void setTo(final Integer to) {
        this.setAttributeValue(TO, to, this.getDefaultValidationMode());
    }
    
    public Integer getFrom() {
        return (Integer) this.getAttributeValue(FROM );
    }

    @Override
    public String getDisplayName() {
        return ObjectEvent.decodeString("");
    }
    
    public Integer getTo() {
        return (Integer) this.getAttributeValue(TO );
    }
    
    public void setFactor(final Double factor) {
        this.setAttributeValue(FACTOR, factor, this.getDefaultValidationMode());
    }
    
    public Double getFactor() {
        return (Double) this.getAttributeValue(FACTOR );
    }
    
    /**
     * For example, from 3, to 7 and factor 1.5 pass. From 5 with to 5 fails, and so does a factor
     * of 0.0 or below, since the test is strictly greater than zero. A NaN factor also fails,
     * because NaN > 0.0 is false.
     */
    @Override
    public boolean checkValues() {
        if ((null == this.getFrom()) || (null == this.getTo())) {
            return false;
        }
        
        if (null == this.getFactor()) {
            return false;
        }

        if (this.getFrom().equals(this.getTo())) {
            return false;
        }
        
        if (!(this.getFactor() > 0.0)) {
            return false;
        }
        
        return true;
    }

    /**
     * Only from decides the order, so rows with equal from compare as 0 even when their to values
     * differ. If this row's from and to are both null, it compares equal to anything. A null from
     * alone sorts it first, and a null to alone sorts it last.
     */
    @Override
    public int compareTo(BasicDesignSpacingTableParameterWrapper o) {
        if ((null == this.getFrom()) && (null == this.getTo())) {
            return 0;
        }
        
        if (null == this.getFrom()) {
            return -1;
        }
        
        if (null == this.getTo()) {
            return 1;
        }

        // Both ints are widened to double before the comparison. For example, from 4 against from
        // 10 returns -1.
        double thisValue = this.getFrom().intValue();
        double compareValue = o.getFrom().intValue();

        if (thisValue > compareValue) {
            return 1;
        }
        else if (thisValue < compareValue) {
            return -1;
        }
        else {
            return 0;
        }
    }

    @Override
    public void validateAttribute(String attributeName, Object value) throws IllegalArgumentException {
        // Every call throws, whatever the attribute name or value.
        throw new UnsupportedOperationException(ObjectEvent.decodeString(""));
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // Throws the given Throwable unchecked. The return type only lets callers write throw
        // rethrow(e).
        throw (E) thrown;
    }
}
