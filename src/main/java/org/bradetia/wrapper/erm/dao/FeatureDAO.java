/*
 * Feature binding with toolbox support, adding a parent lookup that returns an untyped
 * InformationObject.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.Feature;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.component.toolbox.ToolBoxObject;

public interface FeatureDAO extends Feature, ToolBoxObject{

    InformationObject getParent();
}
