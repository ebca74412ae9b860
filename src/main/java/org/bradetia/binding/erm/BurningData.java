package org.bradetia.binding.erm;

import java.util.Collection;

/**
 * The burning (cutting) data of a nested plate.
 */
public interface BurningData extends InformationObject {
    Collection<BurningTaskData> getBurningTaskInfo();
}
