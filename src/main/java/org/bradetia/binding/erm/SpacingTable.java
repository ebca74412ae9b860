package org.bradetia.binding.erm;

import java.util.List;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.SpacingTableToolBox;

/**
 * A spacing table (frames, buttocks, stations...) with its position entries as children.
 */
public interface SpacingTable extends StructureNode {

    SpacingTableType getTypeX();

    void setTypeX(SpacingTableType typeX);

    /**
     * @return the entries of this table
     */
    default List<SpacingTableEntry> getPositions() {
        return ToolBox.getInstance(SpacingTableToolBox.class).getPositions(this, null);
    }
}
