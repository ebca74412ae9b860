/*
 * Adds to an activity description the ordered list of part handling items to install.
 */
package org.bradetia.binding.erm;

import java.util.List;

/**
 * Describes an installation activity.
 */
public interface InstallationActivityDescription extends ActivityDescription {
    List<PartHandlingItem> getPartsToInstall();

    void setPartsToInstall(List<PartHandlingItem> partsToInstall);
}
