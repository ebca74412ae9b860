package org.bradetia.binding.erm;

import java.util.List;

/**
 * A property definition of a catalogue item class.
 */
public interface CatalogueProperty extends ErmObject {
    CataloguePropertyType getTypeX();

    ValueType getDataType();

    String getDefaultValue();

    Boolean getIsRequired();

    List<String> getLegalValues();
}
