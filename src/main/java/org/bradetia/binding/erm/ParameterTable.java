package org.bradetia.binding.erm;

import java.util.List;

/**
 * A table of parameter values: the column parameters and the rows.
 */
public interface ParameterTable extends InformationObject {

    List<KeyValue> getParameters();

    void setParameters(List<KeyValue> parameters);

    List<NestedKeyValue> getRows();

    void setRows(List<NestedKeyValue> rows);
}
