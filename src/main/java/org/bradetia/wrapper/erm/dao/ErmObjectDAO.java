/*
 * Base contract for ERM objects: information-object access plus string extended attributes stored
 * and read by key.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.ErmObject;

public interface ErmObjectDAO extends ErmObject, InformationObjectDAO {

    void setExtendedAttr(String key, String value);
    
    String getExtendedAttr(String key);

}
