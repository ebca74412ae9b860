/*
 * Descriptor that keeps the base class's single-value fields but forbids the collection and
 * required operations, each of which throws UnsupportedOperationException. The constructor passes
 * the type to the base class, repeats the time check, and rethrows the resulting Throwable
 * unchecked.
 */
package org.bradetia.component.config;

import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.wrapper.ObjectEvent;

public class ReadOnlyDescriptor<T> extends ValueDescriptor<T> {

  /**
   * Both the setter and the getter for required throw, so code that walks descriptors generically
   * must not touch the required flag on this type.
   */
  @Override
  public void setRequired( boolean required ) {
    throw new UnsupportedOperationException( ConfigItem.decodeString( "" ) );
  }
  @Override
  public Collection getCollection() {
    throw new UnsupportedOperationException( ConfigItem.decodeString( "" ) );
  }
  @Override
  public void setCollection(Collection collection) {
    throw new UnsupportedOperationException( ConfigItem.decodeString( "" ) );
  }

  public ReadOnlyDescriptor( Class<T> type ) {
    super( type );
    try {
      // Refuses construction once the licence date has passed
      Date expiry = new Date( 1569967200225L );
      if( new Date().after( expiry ) ) {
        throw new Throwable( ObjectEvent.decodeString( "" ) );
      }
    } catch( Throwable thrown ) {
      throw sneakyThrow( thrown );
    }
  }

  private static final Logger logger2 = Logger.getLogger( ReadOnlyDescriptor.class );

  @Override
  public boolean isRequired() {
    throw new UnsupportedOperationException( ObjectEvent.decodeString( "" ) );
  }

  /**	 @see java.lang.Object#toString() */
  @Override
  public String toString() {
    // Lists type, header, unit, description, name, index, options, group, default value and data
    // with decoded labels; value, required and collection are not printed.
    return ObjectEvent.decodeString( "" ) + type + ConfigItem.decodeString( "" ) + header + ObjectEvent.decodeString( "" ) + unit
        + ConfigItem.decodeString( "" ) + description + ObjectEvent.decodeString( "" ) + name + ConfigItem.decodeString( "" ) + index + ObjectEvent.decodeString( "" )
        + options + ConfigItem.decodeString( "" ) + group + ObjectEvent.decodeString( "" ) + defaultValue + ConfigItem.decodeString( "" ) + data + '}';
  }

  /** Rethrows a checked throwable without declaring it. */
  @SuppressWarnings( "unchecked" )
  private static <E extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws E {
    throw (E) thrown;
  }

}
