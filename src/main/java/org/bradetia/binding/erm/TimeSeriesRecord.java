package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A time series of recorded data items of one parameter observed on some objects.
 */
public interface TimeSeriesRecord extends InformationObject {

    Parameter getObservedParameter();

    void setObservedParameter(Parameter observedParameter);

    Set<InformationObject> getObservedObjects();

    /** Sets the observed objects, given as the objects or as their keys (POIDs). */
    void setObservedObjects(Collection<?> observedObjects);

    List<AbstractRecordedDataItem> getData();

    void setData(Collection<? extends AbstractRecordedDataItem> data);
}
