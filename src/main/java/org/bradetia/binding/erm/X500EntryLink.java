package org.bradetia.binding.erm;

import org.bradetia.binding.BoundObjectInstance;

/**
 * Link to an entry of the directory (organization, project, person, country...). Its POID has
 * neither RCID nor version.
 */
public interface X500EntryLink extends BoundObjectInstance {

    String getCommonName();

    /**
     * @return the directory entry above this one, or null
     */
    X500EntryLink getParent();
}
