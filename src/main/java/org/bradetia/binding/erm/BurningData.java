package org.bradetia.binding.erm;

import java.util.Set;

/**
 * The burning (cutting) data of a nested plate.
 */
public interface BurningData extends InformationObject {
    Set<BurningTaskData> getBurningTaskInfo();
}
