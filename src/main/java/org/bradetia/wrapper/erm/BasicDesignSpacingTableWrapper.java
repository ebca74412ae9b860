/*
 * Manages a basic-design spacing table by rebuilding its position entries from its parameters and
 * reading them back by type. parametersChanged sorts the stored parameters and works out an offset
 * and a buttocks flag from the table type. It then writes the entries built by
 * SpacingTableWrapperUtils to the positions attribute. getSpacingTableParameters reads that same
 * attribute back as a sorted parameter set for a given type. Each constructor declares throws
 * Throwable and throws one once the clock passes a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.SpacingTable;
import org.bradetia.binding.erm.SpacingTableType;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class BasicDesignSpacingTableWrapper extends SpacingTableWrapper {
    
    private static final Logger log = Logger.getLogger(BasicDesignSpacingTableWrapper.class);    
   
    
    /**
     * These constructors declare Throwable directly instead of using a rethrow helper, so every
     * caller must catch or declare it.
     */
    public BasicDesignSpacingTableWrapper(final SpacingTable obj) throws Throwable {
        super(obj);
        if (new Date().after(new Date(1569967200225L))) {
            throw new Throwable(DefaultParameterComparator.decodeString(""));
        }
    }
    
    public BasicDesignSpacingTableWrapper(final SpacingTable obj, final ObjectManager om) throws Throwable {
        super(obj, om, new Object[0]);
        if (new Date().after(new Date(1569967200225L))) {
            throw new Throwable(ConfigItem.decodeString(""));
        }
    }
    
    public BasicDesignSpacingTableWrapper(final Class<? extends SpacingTable> clazz, final ObjectManager om, final String attrName) throws Throwable {
        // With no parent given, a null POID is passed to the superclass.
        super(clazz, om, (POID) null, attrName);
        if (new Date().after(new Date(1569967200225L))) {
            throw new Throwable(ConfigItem.decodeString(""));
        }
    }
    
    public BasicDesignSpacingTableWrapper(final Class<? extends SpacingTable> clazz, final ObjectManager om, final POID parentPoid, final String attrName) throws Throwable {
        super(clazz, om, parentPoid, attrName);
        if (new Date().after(new Date(1569967200225L))) {
            throw new Throwable(DefaultParameterComparator.decodeString(""));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public SortedSet<? extends SpacingTableParameterWrapper> getSpacingTableParameters(SpacingTableType type) {
        // The positions attribute must hold a Set, or the raw cast raises ClassCastException.
        SortedSet<? extends SpacingTableParameterWrapper> result = SpacingTableWrapperUtils.getBasicDesignSpacingTableParameter((Set) this.getAttributeValue("#positions"), type);
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void parametersChanged(ShipWrapper ship) {
        SortedSet params = SpacingTableWrapperUtils.sortBasicDesignSpacingTableParameters((Collection) this.getAttributeValue("#parameters"));
        // offset stays null for every type except STATIONS, and isForButtocks becomes true only
        // for BUTTOCKS. Any other type gets neither.
        LengthMeasure offset = null;
        boolean isForButtocks = false;
        SpacingTableType type = (SpacingTableType) this.getAttributeValue("#typeX");
        
        if (SpacingTableType.STATIONS == type) {
            // With a ship, the offset is read from one of the ship's attributes. Without one, the
            // table's own getLPP is used.
            if (null != ship) {
                offset = (LengthMeasure) ship.getAttributeValue(DefaultParameterComparator.decodeString(""));                
            }
            else {
                offset = this.getLPP();
            }
        }
        
        if (SpacingTableType.BUTTOCKS == type) {
            isForButtocks = true;
        }
        
        // Writes the newly built entries to the same positions attribute that
        // getSpacingTableParameters reads, so later reads reflect the current parameters.
        this.setAttributeValue("#positions", SpacingTableWrapperUtils.createBasicSpacingTableEntries(this.getObjectManager(), type, offset, params, isForButtocks), true, this.getDefaultValidationMode());
    }

}
