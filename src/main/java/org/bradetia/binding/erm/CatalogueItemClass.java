package org.bradetia.binding.erm;

import java.util.List;
import java.util.Set;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.ParameterContext;
import org.bradetia.wrapper.erm.toolbox.CatalogueItemClassToolBox;

/**
 * A class of catalogue items with its property definitions.
 */
public interface CatalogueItemClass extends ErmObject {
    Set<CatalogueProperty> getProperties();

    Boolean getIsDocumentType();

    /** @return the catalogue among the parents of this class */
    default Catalogue getCatalogue() {
        return ToolBox.getInstance(CatalogueItemClassToolBox.class).getCatalogue(this, null);
    }

    /** @return the items of this class */
    default Set<CatalogueItem> getItems() {
        return ToolBox.getInstance(CatalogueItemClassToolBox.class).getItems(this, (ParameterContext) null);
    }

    /** @return the properties of this class and of all its parent classes */
    default Set<CatalogueProperty> getAllProperties() {
        return ToolBox.getInstance(CatalogueItemClassToolBox.class).getAllProperties(this, null);
    }

    /** @return the parent class, its parent class and so on up to the root class */
    default List<CatalogueItemClass> getParentClassPath() {
        return ToolBox.getInstance(CatalogueItemClassToolBox.class).getParentClassPath(this, (ParameterContext) null);
    }
}
