/*
 * Concrete value descriptor that keeps a collection and a required flag in the fields it inherits,
 * with plain getters and setters for both. Its constructor runs the base constructor and then
 * repeats the same time check, so an instance can only be made before a fixed timestamp.
 */
package org.bradetia.component.config;

import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.wrapper.ObjectEvent;

public class CollectionDescriptor<T> extends ValueDescriptor<T> {

  private static final Logger logger4 = Logger.getLogger( CollectionDescriptor.class );

  public CollectionDescriptor( Class<T> type ) {
    super( type );
    // The Throwable built here is caught by the catch below and rethrown unchecked, so callers
    // receive a bare Throwable even though the constructor declares none.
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

  @Override
  public void setCollection( Collection collection ) {
    this.collection = collection;
  }
  @Override
  public Collection getCollection() {
    return collection;
  }

  /**	(non-Javadoc)	 * @see java.lang.Object#toString() */
  @Override
  public String toString() {
    // Joins decoded labels with type, header, unit, description, name, index, value, options,
    // group, required, default value, data and collection, and closes with a brace.
    return ObjectEvent.decodeString( (Object) "" ) + type + ObjectEvent.decodeString( "" ) + header + ObjectEvent.decodeString( (Object) "" ) + unit + ObjectEvent.decodeString( "" )
        + description + ObjectEvent.decodeString( (Object) "" ) + name + ObjectEvent.decodeString( "" ) + index + ObjectEvent.decodeString( (Object) "" ) + value + ObjectEvent.decodeString( "" ) 
        + options + ObjectEvent.decodeString( (Object) "" ) + group + ObjectEvent.decodeString( "" ) + required + ObjectEvent.decodeString( (Object) "" ) + defaultValue 
        + ObjectEvent.decodeString( "" ) + data + ObjectEvent.decodeString( (Object) "" ) + collection + '}';
  }

  @Override
  public void setRequired( boolean required ) {
    this.required = required;
  }

  @Override
  public boolean isRequired() {
    return required;
  }

  /** Rethrows a checked throwable without declaring it. */
  @SuppressWarnings( "unchecked" )
  private static <E extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws E {
    // The cast to the inferred type parameter lets a checked throwable escape. The method never
    // returns; its RuntimeException return type only lets callers write throw sneakyThrow(...).
    throw (E) thrown;
  }

}
