package org.bradetia.binding.erm;

import java.util.List;

/**
 * A key value that holds sub key values.
 */
public interface NestedKeyValue extends KeyValue {
    List<KeyValue> getSubParams();

    void setSubParams(List<? extends KeyValue> subParams);
}
