package org.bradetia.component.toolbox;

import org.bradetia.binding.BoundObjectInstance;

/**
 * An object whose methods are carried out by toolboxes: a DAO made by
 * {@link ToolBoxHandler#handleObject(BoundObjectInstance, Class)} for an entity, the bound object.
 */
public interface ToolBoxObject {

    /**
     * @return the entity this object stands for
     */
    BoundObjectInstance getBoundObject();
}
