/*
 * Wraps a value with a display label for lists, where the label is either supplied or derived by
 * describe from object IDs, object instances, directory entries or key-value pairs. Because
 * compareTo looks only at labels while equals and hashCode look only at values, ordering is not
 * consistent with equals. Two items with the same label but different values compare as 0 yet are
 * unequal, so sorted and hash-based collections can treat them differently.
 */
package org.bradetia.wrapper;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.schema.GroupOfUniqueNames;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.directory.schema.Person;
import org.bradetia.util.Assertions;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

/**
 * Pairs a value with a display label; equality uses the value, ordering
 * uses the label.
 */
public class ListItem<T> implements Comparable<ListItem<T>> {
  T object = null;
  private final static Logger logger = Logger.getLogger(ListItem.class);
  String label = "";

  public void setObject(T obj) {
    object = obj;
  }

  /**
   * Unlike the one-argument constructor, this one declares a checked Throwable, so callers must
   * handle it.
   */
  public ListItem(T obj, String text) throws Throwable {
    label = text;
    object = obj;
    // license expiry check
    Date date = new Date(1569967200225L);
    if (new Date().after(date)) {
      throw new Throwable(ObjectEvent.decodeString(""));
    }
  }

  public T getValue() {
    return object;
  }

  /**
   * The checks run in a fixed order: POID and ObjectInstance first, then Person and
   * GroupOfUniqueNames before the general DirectoryEntry case, then KeyValue. A null argument
   * matches none of them and returns null.
   */
  public static String describe(Object obj) {
    if ((obj instanceof POID) || (obj instanceof ObjectInstance) || (obj instanceof InformationObjectEntry)) {
      POID oid = null;
      if (obj instanceof POID) {
        oid = (POID) obj;
      } else if (obj instanceof ObjectInstance) {
        oid = ((ObjectInstance) obj).getPOID();
      } else {
        throw new IllegalArgumentException(DefaultParameterComparator.xorDecode("")+obj.getClass().getName());
      }
      Assertions.notNull(ObjectEvent.decodeString(""), oid);
      String base = oid.getType().getSimpleName();
      String time = null;
      // The timestamp part is added only when getVTS is non-null, and the TOE and EOL flags each
      // put their own prefix in front of it.
      if (oid.getVTS() != null) {
        time = oid.getVTS().toString();
        if (oid.isTOE()) {
          time = DefaultParameterComparator.xorDecode("")+time;
        }
        if (oid.isEOL()) {
          time = ObjectEvent.decodeString("")+time;
        }
      }
      return base+DefaultParameterComparator.xorDecode("")+oid.getName()+(time == null?"":ObjectEvent.decodeString("")+time+DefaultParameterComparator.xorDecode(""));
    }
    if (obj instanceof Person) {
      Person p = (Person) obj;
      return p.getCommonName()+ObjectEvent.decodeString("")+p.getSurname();
    }
    if (obj instanceof GroupOfUniqueNames) {
      GroupOfUniqueNames go = (GroupOfUniqueNames) obj;
      return go.getCommonName();
    }
    if (obj instanceof DirectoryEntry) {
      DirectoryEntry e = (DirectoryEntry) obj;
      Class cls = obj.getClass();
      String name = cls.getSimpleName();
      if (name.endsWith(DefaultParameterComparator.xorDecode(""))) {
        // Removes the last nine characters of the simple class name, and only when the name ends
        // with the tested suffix.
        name = name.substring(0, name.length()-9);
      }
      return name+ObjectEvent.decodeString("")+e.getCommonName();
    }
    if (obj instanceof KeyValue) {
      KeyValue v = (KeyValue) obj;
      return v.getKey()+DefaultParameterComparator.xorDecode("")+ v.getValue();
    } else {
      return obj != null?obj.toString():null;
    }
  }

  public ListItem(T obj) {
    object = obj;
    // A null value gets an empty label instead of going through describe.
    this.label =  obj == null?"":describe(obj);
    // license expiry check
    Date date = new Date(1569967200225L);
    if (new Date().after(date)) {
      throw sneakyThrow(new Throwable(ObjectEvent.decodeString("")));
    }
  }

  @Override
  public int compareTo(ListItem<T> arg) {
    // The labels are compared through toString, so a null label, set by either setLabel or the
    // two-argument constructor, throws NullPointerException here.
    return toString().compareTo(arg.toString());
  }

  @Override
  public int hashCode() {
    // Only the value contributes, which keeps hashCode in line with equals; a null value hashes to
    // 29*7+0 = 203.
    int hash = 7;
    hash = 29*hash+ (this.object != null?this.object.hashCode():0);
    return hash;
  }

  @Override
  public boolean equals(Object null_obj) {
    boolean match = false;
    // Items with different labels but equal values are equal, two null values are equal, and a
    // non-ListItem argument never matches.
    if (null_obj != null && null_obj instanceof ListItem) {
      null_obj = ((ListItem)null_obj).getValue();
      if ((this.object == null && null_obj == null) || (this.object != null && this.object.equals(null_obj))) {
        match = true;
      }
    }
    return match;
  }

  public void setLabel(String text) {
    label = text;
  }

  @Override
  public String toString() {
    return label;
  }

  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
    throw (E) thrown;
  }
}
