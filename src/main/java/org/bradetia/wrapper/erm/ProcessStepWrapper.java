package org.bradetia.wrapper.erm;


import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * Wraps a step of a process description: an activity template of the process description that
 * carries the step parameters (its sequence number, asset and labor); the process description
 * links its steps by transitions in the order of their sequence numbers.
 */
public class ProcessStepWrapper extends ActivityTemplateWrapper<ActivityTemplate> {

    private static final Logger log = Logger.getLogger(ProcessStepWrapper.class);

    static {
        inheritAttributeProcessors(ProcessStepWrapper.class);
    }

    public ProcessStepWrapper(ActivityTemplate step, Class<ActivityTemplate> type, boolean editable, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... args) {
        super(step, type, editable, parentWrapper, objectManager, args);
    }

    public ProcessStepWrapper(Class<ActivityTemplate> type, AbstractInformationObjectWrapper parentWrapper, ObjectManager objectManager, String commonName, Object... args) {
        super(type, parentWrapper, objectManager, commonName, args);
    }

    public ProcessStepWrapper(Class<ActivityTemplate> type, ObjectManager objectManager, POID parentPOID, String commonName, Object... args) {
        super(type, objectManager, parentPOID, commonName, args);
    }

    public ProcessStepWrapper(Class<ActivityTemplate> type, ObjectManager objectManager, String commonName, Object... args) {
        super(type, objectManager, commonName, args);
    }

    public ProcessStepWrapper(ActivityTemplate step, ObjectManager objectManager, Object... args) {
        super(step, objectManager, args);
    }

    public ProcessStepWrapper(ActivityTemplate step, boolean editable, Object... args) {
        super(step, editable, args);
    }

    public ProcessStepWrapper(ActivityTemplate step) {
        super(step);
    }
}
