/*
 * Descriptor for a pair of string lists, included and excluded names, rather than a single value.
 * The collection and required operations all throw UnsupportedOperationException. The constructor
 * discards its type argument, so getType returns null.
 */
package org.bradetia.component.config;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.wrapper.ObjectEvent;

public class ListDescriptor<T> extends ValueDescriptor<T> {

  @Override
  public Collection getCollection() {
    throw new UnsupportedOperationException( ObjectEvent.decodeString( "" ) );
  }
  @Override
  public void setCollection( Collection unused ) {
    throw new UnsupportedOperationException( ObjectEvent.decodeString( (Object) "" ) );
  }

  /**
   * Stores the caller's list reference as it is, so later changes to that list show through
   * getIncludes and toString.
   */
  public void setIncludes( List<String> includes ) {
    this.includes = includes;
  }
  public void setExcludes( List<String> excludes ) {
    this.excludes = excludes;
  }

  public List<String> getExcludes() {
    return excludes;
  }

  @Override
  public boolean isRequired() {
    throw new UnsupportedOperationException( ObjectEvent.decodeString( "" ) );
  }

  public ListDescriptor( Class<T> type ) {
    // The type argument is not used; null goes to the base constructor, which also runs the time
    // check before this one does.
    super( null );
    try {
      // Refuses construction once the licence date has passed
      Date expiry = new Date( 1569967200225L );
      if( new Date().after( expiry ) ) {
        throw new Throwable( ObjectEvent.decodeString( (Object) "" ) );
      }
    } catch( Throwable thrown ) {
      throw sneakyThrow( thrown );
    }
  }

  private static final Logger logger3 = Logger.getLogger( ListDescriptor.class );

  @Override
  public void setRequired( boolean required ) {
    throw new UnsupportedOperationException( ObjectEvent.decodeString( "" ) );
  }

  public List<String> getIncludes() {
    return includes;
  }

  private List<String> includes;

  private List<String> excludes;

  /**	 @see java.lang.Object#toString() */
  @Override
  public String toString() {
    // Prints the name followed by both lists, joined by decoded separators. The name prints as
    // null unless setName was called.
    return name + ObjectEvent.decodeString( (Object) "" ) + includes + ObjectEvent.decodeString( "" ) + excludes;
  }

  /** Rethrows a checked throwable without declaring it. */
  @SuppressWarnings( "unchecked" )
  private static <E extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws E {
    throw (E) thrown;
  }

}
