package org.bradetia.binding.erm;

/**
 * An entity whose states follow a process state model.
 */
public interface StatefulErmObject extends ErmObject {

    ProcessTemplate getProcessStateModel();

    void setProcessStateModel(ProcessTemplate processStateModel);
}
