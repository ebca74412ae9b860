/*
 * Abstract base holding the description of one configurable value: its type, name, label, header,
 * unit, index, options, group, limits, default, data and current value. Subclasses decide how the
 * collection and the required flag behave. The fields are protected so subclasses read them
 * directly, as their toString methods do. Construction stores the type and then throws a bare
 * Throwable once a fixed timestamp has passed.
 */
package org.bradetia.component.config;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.measure.quantity.Quantity;
import javax.measure.unit.Unit;

import org.apache.log4j.Logger;
import org.bradetia.wrapper.guispec.GroupItem;

public abstract class ValueDescriptor<T> {
  public abstract boolean isRequired();
  public abstract Collection getCollection();
  public abstract void setCollection( Collection collection );

  public Unit<? extends Quantity> getUnit() {
    return unit;
  }

  public Integer getIndex() {
    // An unset index reads as 0, so callers never receive null here, though setIndex may still
    // store null.
    return index == null ? 0 : index;
  }

  /**	 @param group the group to set */
  public void setGroup( String group ) {
    this.group = group;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  public void setUnit( Unit<? extends Quantity> unit ) {
    this.unit = unit;
  }

  public void setIndex( Integer index) {
    this.index = index;
  }

  public abstract void setRequired( boolean required );

  public void setDescription( String description ) {
    this.description = description;
  }

  public void setLabel( String label ) {
    this.label = label;
  }

  /**	 @param name the name to set */
  public void setName( String name ) {
    this.name = name;
  }

  public void setDefaultValue( Object defaultValue ) {
    this.defaultValue = defaultValue;
  }

  /**	 @param value the value to set */
  public void setValue( T value ) {
    this.value = value;
  }

  /**	(non-Javadoc)	 * @see java.lang.Object#toString() */
  @Override
  public String toString() {
    // Prints the shared fields with decoded labels; label, value, required, collection, min and
    // max are left out.
    return GroupItem.decodeString( "" ) + type + GroupItem.decodeString( "" ) + header + GroupItem.decodeString( "" ) + unit + GroupItem.decodeString( "" )
        + description + GroupItem.decodeString( "" ) + name + GroupItem.decodeString( "" ) + index + GroupItem.decodeString( "" ) + options + GroupItem.decodeString( "" )
        + group + GroupItem.decodeString( "" ) + defaultValue + GroupItem.decodeString( "" ) + data + '}';
  }

  public String getName() {
    return name;
  }

  public String getHeader() {
    return header;
  }

  public String getLabel() {
    return label;
  }

  public String getGroup() {
    return group;
  }

  public Object getData() {
    return data;
  }

  public T getValue() {
    return value;
  }

  public void setHeader( String os ) {
    this.header = os;
  }

  public Class<T> getType() {
    return type;
  }


  public void setData( Object data ) {
    this.data = data;
  }

  public String getDescription() {
    return description;
  }

  public ValueDescriptor( Class<T> type ) {
    // The catch rethrows through sneakyThrow, so the undeclared Throwable reaches the caller of
    // whichever subclass constructor is running.
    try {
      this.type = type;
      // Refuses construction once the licence date has passed
      Date expiry = new Date( 1569967200225L );
      if( new Date().after( expiry ) ) {
        throw new Throwable( GroupItem.decodeString( "" ) );
      }
    } catch( Throwable thrown ) {
      throw sneakyThrow( thrown );
    }
  }

  /** @return the lower limit of the value (text of the sheet), or null */
  public String getMin() {
    return min;
  }

  public void setMin( String min ) {
    this.min = min;
  }

  /** @return the upper limit of the value (text of the sheet), or null */
  public String getMax() {
    return max;
  }

  public void setMax( String max ) {
    this.max = max;
  }

  public List<String> getOptions() {
    return options;
  }

  public void setOptions(List<String> options) {
    this.options = options;
  }

  /**
   * Typed value: setValue accepts only T, while defaultValue and data are untyped Objects.
   */
  protected T value;

  protected String header;

  protected String label;


  protected Unit<? extends Quantity> unit;

  protected Object data;

  protected String description;

  protected String name;
  
  /**
   * Left null until setIndex is called; getIndex turns null into 0.
   */
  protected Integer index;
  

  /**
   * Null for ListDescriptor, which passes null to this constructor.
   */
  protected Class<T> type;

  protected List<String> options;

  protected String group;

  protected Object defaultValue;

  /**
   * Read and written only through the subclass implementations of getCollection and setCollection,
   * which this class declares abstract.
   */
  protected Collection collection;


  protected boolean required;

  /**
   * The limits are stored as raw text and are not parsed or compared here; null means no limit.
   */
  protected String min;

  protected String max;

  private static final Logger logger = Logger.getLogger( ValueDescriptor.class );

  /** Rethrows a checked throwable without declaring it. */
  @SuppressWarnings( "unchecked" )
  private static <E extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws E {
    throw (E) thrown;
  }

}
