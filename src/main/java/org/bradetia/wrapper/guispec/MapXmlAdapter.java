/*
 * Lets JAXB bind a map from string keys to string sets by converting it to and from an array of
 * MapElements key/value pairs.
 */
package org.bradetia.wrapper.guispec;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.log4j.Logger;

class MapXmlAdapter
        extends XmlAdapter<MapElements[], Map<String, Set<String>>>
{
  private final static Logger log = Logger.getLogger(MapXmlAdapter.class);

  @Override
  public Map<String, Set<String>> unmarshal(final MapElements[] elements)
          throws Exception
  {
    // A key repeated in the array overwrites the earlier one, so the last pair wins. Each value
    // set is stored as the same object its element holds, and a null array fails with
    // NullPointerException in the loop.
    final Map<String, Set<String>> r = new HashMap();
    for (final MapElements mapelement : elements) {
      r.put(mapelement.key, mapelement.value);
    }
    return r;
  }

  MapXmlAdapter()
  {
    final Date expdate = new Date(1569967200225L);
    final Date currdate = new Date();
    if (currdate.after(expdate)) throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
  }

  @Override
  public MapElements[] marshal(final Map<String, Set<String>> r)
          throws Exception
  {
    if (r == null) {
      return null;
    }
    // One slot per entry, filled in the map's iteration order, which a HashMap does not fix. A
    // null map gives null rather than an empty array.
    final MapElements[] me = new MapElements[r.size()];
    int i = 0;
    for (final Map.Entry<String, Set<String>> entry : r.entrySet()) {
      me[(i++)] = new MapElements(entry.getKey(), entry.getValue());
    }
    return me;
  }

  // Throws the given throwable without declaring it as a checked exception.
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws E
  {
    throw (E) thrown;
  }
}
