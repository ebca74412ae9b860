/*
 * Sheet processor whose only addition is to make each value descriptor an InputValueDescriptor.
 * Its constructor hands the sheet to the base class and then applies the time check.
 */
package org.bradetia.component.config;

import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Sheet;

public class InputSheetProcessor extends ValueSpecSheetProcessor {

  @Override
  protected AbstractValueDescriptor newValueDescriptor( Class type ) {
    // Overrides the base factory method so that every descriptor it makes is a new
    // InputValueDescriptor for the given type.
    return new InputValueDescriptor( type );
  }

  public InputSheetProcessor (Sheet in) {
    super( in );
    try {
      // Refuses construction once the licence date has passed
      Date expiry = new Date( 1569967200225L );
      if( new Date().after( expiry ) ) {
        throw new Throwable( "LICENSE HAS EXPIRED ON 2019/10/02!" );
      }
    } catch( Throwable thrown ) {
      throw sneakyThrow( thrown );
    }
  }

  private static final Logger log = Logger.getLogger( InputSheetProcessor.class );

  /** Rethrows a checked throwable without declaring it. */
  @SuppressWarnings( "unchecked" )
  private static <E extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws E {
    throw (E) thrown;
  }

}
