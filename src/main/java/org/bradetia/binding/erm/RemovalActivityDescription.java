package org.bradetia.binding.erm;

import java.util.List;

/**
 * The description of an activity that removes parts.
 */
public interface RemovalActivityDescription extends ActivityDescription {

    List<PartHandlingItem> getPartsToRemove();
}
