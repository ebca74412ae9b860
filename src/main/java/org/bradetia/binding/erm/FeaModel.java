package org.bradetia.binding.erm;

import java.util.Set;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.FeaModelToolBox;

/**
 * A finite element model.
 */
public interface FeaModel extends StructureNode {
    /** @return the elements of the model */
    default Set<FeaElement> getElements() {
        return ToolBox.getInstance(FeaModelToolBox.class).getElements(this, null);
    }

    void setTypeX(FeaAnalysisType typeX);
}
