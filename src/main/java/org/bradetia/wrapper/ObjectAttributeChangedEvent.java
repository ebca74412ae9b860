/*
 * Event naming the attribute that changed on a wrapper, optionally linked to the event that caused
 * it. The two-argument constructor passes a null trigger to the three-argument one. getName and
 * getAttributeName return the same field, and toString adds the wrapper's display name and the
 * attribute name to the base event text.
 */
package org.bradetia.wrapper;

import java.util.Date;

import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.parser.schema.MessageDefinition;

public class ObjectAttributeChangedEvent extends ObjectEvent {

  private String attributeName;

  public ObjectAttributeChangedEvent(ObjectWrapper wrapper, ObjectEvent triggeredBy,
          String attributeName) {
    super(wrapper, triggeredBy);
    this.attributeName = attributeName;
    // license expiry check
    Date date = new Date(1569967200225L);
    if (new Date().after(date)) {
      throw sneakyThrow(new Throwable(MessageDefinition.decodeText((Object) "")));
    }
  }

  public ObjectAttributeChangedEvent(ObjectWrapper wrapper, String attributeName) {
    // Delegating here means the expiry check runs twice for an event built through this
    // constructor.
    this(wrapper, null, attributeName);
    // license expiry check
    Date date = new Date(1569967200225L);
    if (new Date().after(date)) {
      throw sneakyThrow(new Throwable(ConfigItem.decodeString("")));
    }
  }

  public String getAttributeName() {
    return attributeName;
  }

  public String getName() {
    return attributeName;
  }

  @Override
  public String toString() {
    return super.toString()+ConfigItem.decodeString("")+getWrapper().getDisplayName()+ MessageDefinition.decodeText((Object) "")+
            getAttributeName();
  }

  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
    throw (E) thrown;
  }
}
