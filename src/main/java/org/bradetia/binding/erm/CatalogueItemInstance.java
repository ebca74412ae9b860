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

    /** @return the catalogue among the parents, else the catalogue of the item class among the parents */
    default Catalogue getCatalogue() {
        return ToolBox.getInstance(CatalogueItemInstanceToolBox.class).getCatalogue(this, null);
    }

    /** @return all property definitions of the item class and its parent classes */
    default Set<CatalogueProperty> getAllPropertyDefinitions() {
        return ToolBox.getInstance(CatalogueItemInstanceToolBox.class).getAllPropertyDefinitions(this, null);
    }

    Set<KeyValue> getProperties();

    void setProperties(Collection<? extends KeyValue> properties);
}
