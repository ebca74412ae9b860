package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.SteelPartToolBox;

/**
 * A part cut from steel (plate or profile): it carries its steel features, its designed and
 * manufacturing boundaries, surface area and corrosion allowance.
 */
public interface SteelPart extends Part {

    Set<Feature> getFeatures();

    void setFeatures(Set<? extends Feature> features);

    List<InfoObjOrCurveGeometry> getBoundary();

    void setBoundary(Collection<? extends InfoObjOrCurveGeometry> boundary);

    List<CurveGeometry> getManufacturingBoundary();

    void setManufacturingBoundary(Collection<? extends CurveGeometry> manufacturingBoundary);

    AreaMeasure getSurfaceArea();

    void setSurfaceArea(AreaMeasure surfaceArea);

    LengthMeasure getCorrosionAllowance();

    /**
     * @return the nearest steel design structure node of type BLOCK among the parents of this part,
     *         or null
     */
    default SteelDesignStructureNode getBlock() {
        HullDesignStructureNode node = SteelPartToolBox.getHSDNOfType(this, SteelDesignStructureType.BLOCK);
        return node instanceof SteelDesignStructureNode ? (SteelDesignStructureNode) node : null;
    }

    /**
     * @return the nearest hull design structure node of type PANEL among the parents of this part,
     *         or null
     */
    default HullDesignStructureNode getPanel() {
        return ToolBox.getInstance(SteelPartToolBox.class).getPanel(this, null);
    }
}
