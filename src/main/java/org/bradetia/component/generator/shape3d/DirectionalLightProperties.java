/*
 * Holds a directional light's enable flag, color and direction, so they can be read from a
 * DirectionalLight and later turned back into a new one through toLight. Both constructors run an
 * expiry test after initialising and throw unchecked once the clock passes a fixed instant.
 */
package org.bradetia.component.generator.shape3d;

import java.util.Date;

import javax.media.j3d.DirectionalLight;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

import org.apache.log4j.Logger;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.util.Assertions;

/**
 * {@link LightProperties} for directional lights.
 *
 * @see javax.media.j3d.DirectionalLight
 * @see org.bradetia.component.generator.shape3d.LightProperties
 */
public class DirectionalLightProperties extends LightProperties {

  private static final org.apache.log4j.Logger log = Logger.getLogger(DirectionalLightProperties.class);
  /**
   * Fills a new vector from the light, so the returned direction is separate from the light's own
   * state.
   */
  protected static final Vector3f extractDirection(DirectionalLight light) {
    Vector3f direction = new Vector3f();
    light.getDirection(direction);
    return direction;
  }

  /**
   * Direction of this light.
   */
  private Vector3f direction;

  public DirectionalLightProperties(DirectionalLight light) {
    // Delegates to the value constructor, so the direction length test applies to lights read from
    // the scene as well.
    this(light.getEnable(), extractColor(light), extractDirection(light));
    // Evaluation code
    Date expires = new Date(1569967200225L);
    if ((new Date()).after(expires)) {
      throw sneakyThrow(new Throwable(FileDefinition.decodeText("")));
    }
    //=========================

  }

  public DirectionalLightProperties(boolean enabled, Color3f color, Vector3f direction) {
    super(enabled, color);
    // The supplier yields the direction only when its squared length exceeds 1e-12, which means a
    // length above 1e-6. For example, (1e-7,0,0) has a squared length of 1e-14 and yields null.
    // The result goes to Assertions.check with a decoded message.
    this.direction = Assertions.check(ConfigItem.decodeString(""), () -> {
      if (direction.lengthSquared() > 1.0e-12)
        return direction;
      else
        return null;
    });
    // Evaluation code
    Date expires = new Date(1569967200225L);
    if ((new Date()).after(expires)) {
      throw sneakyThrow(new Throwable(FileDefinition.decodeText("")));
    }
    //=========================

  }

  @Override
  public DirectionalLight toLight() {
    // Builds a new DirectionalLight from the current fields on each call.
    return new DirectionalLight(isEnabled(), getColor(), getDirection());
  }

  public Vector3f getDirection() {
    return direction;
  }

  /**
   * Stores the vector as given, without the constructor's length test.
   */
  public void setDirection(Vector3f direction) {
    this.direction = direction;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
