package org.bradetia.binding.erm;

import java.util.Optional;
import org.bradetia.binding.POID;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.unit.UnitHelper;
import org.bradetia.wrapper.erm.toolbox.PartToolBox;

/**
 * A manufactured part of a product (plate, profile, component...): an entity with its part type,
 * mass, dimensions, position, material and position number.
 */
public interface Part extends ErmObject {

    PartTypeDefinition getPartType();

    void setPartType(PartTypeDefinition partType);

    /** Sets the part type by reference to its key. */
    void setPartType(POID<? extends PartTypeDefinition> partType);

    MassMeasure getMass();

    void setMass(MassMeasure mass);

    /**
     * @return the weight of the part (the gravity force of its mass), or null without a mass
     */
    default WeightMeasure getWeight() {
        return Optional.ofNullable(getMass()).map(UnitHelper::toWeight).orElse(null);
    }

    BoundingBox getDimensions();

    void setDimensions(BoundingBox dimensions);

    CoordinateSystem getPosition();

    void setPosition(CoordinateSystem position);

    Material getMaterialType();

    void setMaterialType(Material materialType);

    String getPositionNumber();

    void setPositionNumber(String positionNumber);

    Point getCog();

    void setCog(Point cog);

    ParameterSet getParameters();

    /**
     * @return the assembly node that holds this part among its parents, or null
     */
    default AssemblyNode getAssembly() {
        return ToolBox.getInstance(PartToolBox.class).getAssembly(this, null);
    }
}
