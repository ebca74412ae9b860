package org.bradetia.binding.erm;

import java.util.List;

/**
 * A set of named parameter values (key/value pairs) in a name space.
 */
public interface ParameterSet extends InformationObject {

    List<KeyValue> getParameters();

    void setParameters(List<KeyValue> parameters);

    String getNameSpace();

    void setNameSpace(String nameSpace);
}
