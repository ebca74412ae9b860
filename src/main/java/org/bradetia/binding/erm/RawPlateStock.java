package org.bradetia.binding.erm;

import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.FacilityToolBox;

/**
 * A stock of raw plates of one material and plate size.
 */
public interface RawPlateStock extends MaterialStock {

    Material getMaterial();

    void setMaterial(Material material);

    void setPlateLength(LengthMeasure plateLength);

    void setPlateWidth(LengthMeasure plateWidth);

    LengthMeasure getPlateThickness();

    void setPlateThickness(LengthMeasure plateThickness);

    void setPreparation(String preparation);

    void setPreparationBackSide(String preparationBackSide);

    void setTypeX(String typeX);

    /**
     * @return the length of the stock (x extent of its dimensions), or null
     */
    default LengthMeasure getLength() {
        return ToolBox.getInstance(FacilityToolBox.class).getLength(this, null);
    }

    /**
     * @return the breadth of the stock (y extent of its dimensions), or null
     */
    default LengthMeasure getBreadth() {
        return ToolBox.getInstance(FacilityToolBox.class).getBreadth(this, null);
    }
}
