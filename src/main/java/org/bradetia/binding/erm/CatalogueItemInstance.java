package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.Set;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.CatalogueItemInstanceToolBox;

/**
 * An instance of a catalogue item class.
 */
public interface CatalogueItemInstance extends ErmObject {
    /** @return the item class among the parents of this instance */
    default CatalogueItemClass getItemClass() {
        return ToolBox.getInstance(CatalogueItemInstanceToolBox.class).getItemClass(this, null);
    }

    Set<KeyValue> getProperties();

    void setProperties(Collection<? extends KeyValue> properties);
}
