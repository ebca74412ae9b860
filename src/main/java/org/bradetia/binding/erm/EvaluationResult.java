package org.bradetia.binding.erm;

import java.util.List;
import java.util.Set;

/**
 * Result of an evaluation.
 */
public interface EvaluationResult extends ErmObject {
    /** @return the result value (a NestedKeyValue for structured results) */
    KeyValue getResult();

    void setResult(KeyValue result);

    List<KeyValue> getParameters();

    /** @return the objects the result was evaluated for */
    Set<Instance> getTargets();
}
