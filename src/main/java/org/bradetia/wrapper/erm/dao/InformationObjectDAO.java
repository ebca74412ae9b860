/*
 * Base access contract for information objects. It combines early binding and toolbox support with
 * typed parent lookup, the POID path to a parent of a given class, extension creation, adding a
 * parent by POID, and getting or setting the owning ObjectManager.
 */
package org.bradetia.wrapper.erm.dao;

import java.util.List;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.component.toolbox.ToolBoxObject;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.objects.ObjectManager;

public interface InformationObjectDAO extends InformationObject, EarlyBoundObject, ToolBoxObject {

    <T extends InformationObject> List<POID<T>> getParentPOIDPath(Class<T> clazz);

    <T extends InformationObject> T getParent(Class<T> clazz);

    public InformationObject createExtension();

    void setObjectManager(ObjectManager objectManager);

    /**
     * Takes a raw POID, so the parent's type is not checked at compile time.
     */
    void addParent(POID parent);

    ObjectManager getObjectManager();
}
