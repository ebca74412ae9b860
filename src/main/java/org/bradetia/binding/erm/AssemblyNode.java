package org.bradetia.binding.erm;

import java.util.Set;
import org.bradetia.binding.POID;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.AssemblyDescriptionToolBox;
import org.bradetia.wrapper.erm.toolbox.AssemblyNodeToolBox;

/**
 * A node of the assembly structure of a product.
 */
public interface AssemblyNode extends ProductStructureNode, AssemblyDescription {
    AssemblyLevelDefinition getAssemblyLevel();

    void setAssemblyLevel(AssemblyLevelDefinition assemblyLevel);

    /** @param assemblyLevel the (version independent) POID of the assembly level */
    void setAssemblyLevel(POID<? extends AssemblyLevelDefinition> assemblyLevel);

    /** @return the name of the assembly level */
    String getLevel();

    void setPosition(CoordinateSystem position);

    MassMeasure getEstimatedMass();

    AreaMeasure getEstimatedSurfaceArea();

    VolumeMeasure getEstimatedVolume();

    LengthMeasure getEstimatedWeldLength();

    LengthMeasure getEstimatedTotalWeldLength();

    /** @return the weld length of the assembly and its sub-assemblies, calculated or estimated */
    default LengthMeasure getTotalWeldLength() {
        return ToolBox.getInstance(AssemblyNodeToolBox.class).getTotalWeldLength(this, null);
    }

    FabricationMethod getFabricationMethod();

    /** @return the assemblies whose parent this assembly is */
    default Set<AssemblyNode> getSubAssemblies() {
        return ToolBox.getInstance(AssemblyNodeToolBox.class).getSubAssemblies(this, null);
    }

    /** @return the capabilities assembling needs */
    @Override
    default Set<ResourceCapabilityType> getRequiredCapabilityTypes() {
        return ToolBox.getInstance(AssemblyDescriptionToolBox.class).getRequiredCapabilityTypes(this, null);
    }

    /** @param fabricationMethod the (version independent) POID of the fabrication method */
    void setFabricationMethod(POID<? extends FabricationMethod> fabricationMethod);
}
