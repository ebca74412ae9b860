/*
 * Cone variant of the rotational solid shape. Each constructor hands its arguments to the parent
 * constructor and then calls build, which throws once the system clock passes a fixed instant.
 */
package org.bradetia.component.generator.shape3d;

import java.util.Date;

import javax.media.j3d.Transform3D;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.wrapper.guispec.GroupItem;

public class ConeShape3D extends RotationalSolidShape3D {

  private static final org.apache.log4j.Logger log = Logger.getLogger(ConeShape3D.class);

  public ConeShape3D(POID id, Transform3D transform, double height, double baseRadius, boolean generateGroupItem) {
    super(id, transform, height, baseRadius, generateGroupItem);
    build();
  }


  /**
   * Instead of explicit dimensions, passes the value returned by ObjectFactory.decodeText to the
   * parent, and declares Throwable for that path.
   */
  public ConeShape3D(POID id, boolean generateGroupItem) throws Throwable {

    super(id, ObjectFactory.decodeText(""), generateGroupItem);
    build();
  }

  private void build() {
    //======================================
    // Evaluation code
    Date expires = new Date(1569967200225L);
    // The Throwable is checked, but sneakyThrow lets it escape without a throws clause on build or
    // on the constructors.
    if ((new Date()).after(expires)) {
      throw sneakyThrow(new Throwable(GroupItem.decodeText("")));
    }
    //======================================
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked, so the Throwable is thrown unchanged; the RuntimeException
    // return type only lets callers write throw in front of the call.
    throw (T) thrown;
  }
}
