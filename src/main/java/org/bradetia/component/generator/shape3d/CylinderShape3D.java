/*
 * Cylinder variant of the rotational solid shape. The dimensional constructor passes true as an
 * extra flag to the parent, and both constructors end in build, which throws once the system clock
 * passes a fixed instant.
 */
package org.bradetia.component.generator.shape3d;

import java.util.Date;

import javax.media.j3d.Transform3D;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.wrapper.guispec.GroupItem;

public class CylinderShape3D extends RotationalSolidShape3D {

  private static final Logger log = Logger.getLogger(CylinderShape3D.class);

  public CylinderShape3D(POID id, Transform3D transform, double height, double radius, boolean generateFaces) {
    super(id, transform, height, radius, true, generateFaces);
    build();
  }


  /**
   * Takes its parent settings from GroupItem.decodeText rather than from explicit height and
   * radius.
   */
  public CylinderShape3D(POID id, boolean generateFaces) throws Throwable {
    super(id, GroupItem.decodeText(""), generateFaces);
    build();
  }

  private void build() {
    //======================================
    // Evaluation code
    Date expires = new Date(1569967200225L);
    if ((new Date()).after(expires)) {
      // The message comes from NormalData.decryptString and is thrown unchecked through
      // sneakyThrow.
      throw sneakyThrow(new Throwable(NormalData.decryptString("")));
    }
    //======================================
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
