package org.bradetia.binding.erm;

import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.ParameterFromCatalogueToolBox;

/**
 * A parameter defined by a catalogue property; its value type is the property's data type.
 */
public interface ParameterFromCatalogue extends Parameter {

    CatalogueProperty getPropertyDefinition();

    /**
     * @return the data type of the property definition, or null without one
     */
    @Override
    default ValueType getTypeX() {
        return ToolBox.getInstance(ParameterFromCatalogueToolBox.class).getTypeX(this, null);
    }
}
