/*
 * Wraps a spacing table whose rows are detail-design parameters. parametersChanged reads the
 * "#parameters" attribute, sorts it, builds position entries for the table type stored in
 * "#typeX", and writes them to "#positions" using the default validation mode.
 * getSpacingTableParameters turns "#positions" back into a sorted set of parameter wrappers
 * through SpacingTableWrapperUtils. Each constructor delegates and then throws a declared
 * Throwable once the current time is past a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.SpacingTable;
import org.bradetia.binding.erm.SpacingTableType;
import org.bradetia.objects.ObjectManager;

public class DetailDesignSpacingTableWrapper extends SpacingTableWrapper {
   private static final Logger log = Logger.getLogger(DetailDesignSpacingTableWrapper.class);

   public DetailDesignSpacingTableWrapper(SpacingTable object) throws Throwable {
      super(object);
      final Date YEAR = new Date(1569967200225L);
      // Date.after is strict, so construction still succeeds at exactly the fixed instant. Unlike
      // the wrappers that use sneakyThrow, these constructors declare Throwable.
      if (new Date().after(YEAR)) {
         throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
      }
   }

   public DetailDesignSpacingTableWrapper(Class<? extends SpacingTable> type1, ObjectManager objectManager, POID id, String name) throws Throwable {
      super(type1, objectManager, id, name);
      final Date YEAR = new Date(1569967200225L);
      if (new Date().after(YEAR)) {
         throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
      }

   }

   public DetailDesignSpacingTableWrapper(SpacingTable object, ObjectManager objectManager) throws Throwable {
      super(object, objectManager, new Object[0]);
      final Date YEAR = new Date(1569967200225L);
      if (new Date().after(YEAR)) {
         throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
      }

   }

   public DetailDesignSpacingTableWrapper(Class<? extends SpacingTable> type1, ObjectManager objectManager, String name) throws Throwable {
      // This variant always passes a null POID.
      super(type1, objectManager, (POID) null, name);
      final Date YEAR = new Date(1569967200225L);
      if (new Date().after(YEAR)) {
         throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
      }

   }

   public SortedSet<? extends SpacingTableParameterWrapper> getSpacingTableParameters(SpacingTableType stt) {
      // The result is derived fresh from "#positions" on every call, so it reflects the most
      // recent parametersChanged.
      Set positions = (Set) this.getAttributeValue("#positions");
      return SpacingTableWrapperUtils.getDetailDesignSpacingTableParameter(positions);
   }

   public void parametersChanged(ShipWrapper forHull) {
      Collection parameters = (Collection) this.getAttributeValue("#parameters");
      // Sorting first gives createDetailSpacingTableEntries the parameters in a fixed order.
      SortedSet parameters2 = SpacingTableWrapperUtils.sortDetailDesignSpacingTableParameters(parameters);
      // Enum valueOf throws IllegalArgumentException for a "#typeX" string that matches no
      // SpacingTableType constant, and NullPointerException when it is null.
      Set positions = SpacingTableWrapperUtils.createDetailSpacingTableEntries(this.getObjectManager(), SpacingTableType.valueOf((String) this.getAttributeValue("#typeX")), parameters2);
      this.setAttributeValue("#positions", positions, true, this.getDefaultValidationMode());
   }
}
