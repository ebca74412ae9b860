/*
 * Wraps a process template so that its activity templates, transitions and process instances can
 * be read, created and removed as sub-wrapped attributes. A static initializer registers a custom
 * sub-wrap processor and binds three attribute names to wrapper classes. It then resolves the
 * activity and transition attribute keys into ACTIVITIES_WRAPPER and TRANSITIONS_WRAPPER, which
 * the activity and transition accessors need. getStarters and getFinalizers combine the activity
 * set with the transition set to find activities that no transition enters or leaves. Every
 * constructor delegates to its superclass and then throws once the current time passes a fixed
 * instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.Transition;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.ObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.PersistentSubWrapAttributeProcessor;
import org.bradetia.wrapper.guispec.GroupItem;

public class ProcessTemplateWrapper<T extends ProcessTemplate> extends ActivityTemplateWrapper<T> {
    private static final Logger log = Logger.getLogger(ProcessTemplateWrapper.class);
    /**
     * Assigned only in the static initializer, and read by the activity getter, creators and
     * remover, and by newProcessTemplateWrapper.
     */
    public static final String ACTIVITIES_WRAPPER;
    public static final String TRANSITIONS_WRAPPER;

    /**
     * Starts from every activity and, for each transition, removes the first activity whose POID
     * equals the transition's target POID; what remains has no incoming transition. For activities
     * A, B, C with transitions A→B and B→C, B and then C are removed, leaving {A}. With no
     * transitions, every activity is returned.
     */
    public Set<ActivityTemplateWrapper> getStarters() {
        HashSet<ActivityTemplateWrapper> starters = new HashSet<>();
        starters.addAll(getActivityWrappers());
        for (TransitionWrapper transitionWrapper : getTransitionWrappers()) {
            ActivityTemplateWrapper atw = (ActivityTemplateWrapper) transitionWrapper.getToWrapper();
            Iterator it = starters.iterator();
            while (true) {
                if (it.hasNext()) {
                    // Matching is by POID rather than wrapper identity, so a target wrapper that
                    // is a different object for the same stored activity still counts.
                    if (((ActivityTemplateWrapper) it.next()).getPOID().equals(atw.getPOID())) {
                        it.remove();
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        return starters;
    }

    public Set<ActivityTemplateWrapper> getActivityWrappers() {
        // Builds a fresh sorted set from the attribute's list on each call, so the elements must
        // be mutually comparable and edits to the result don't touch the attribute.
        return new TreeSet((List) getAttributeValue(ACTIVITIES_WRAPPER));
    }

    public Set<ProcessInstanceWrapper<?>> getProcessInstanceWrappers() {
        Set<ProcessInstanceWrapper<?>> aiw = (Set) getAttributeValueRaw(ACTIVITYINSTANCES_WRAPPER);
        // A null raw value yields an empty set; otherwise the caller gets a sorted copy, not the
        // stored collection.
        if (aiw == null) {
            return new TreeSet<>();
        }
        return new TreeSet<>(aiw);
    }

    static {
        try {
            // For one specific attribute name, a ProcessTemplate candidate is forced to get a
            // ProcessTemplateWrapper, so nested templates are wrapped with this class whatever
            // wrapper classes were registered. Every other case goes straight to the superclass
            // lookup.
            getProcessorMap(ProcessTemplateWrapper.class).put(AttributeProcessingType.SUB_WRAP, new PersistentSubWrapAttributeProcessor(AttributeProcessingType.SUB_WRAP) {
                private static final Logger logger = Logger.getLogger(MethodHandles.lookup().lookupClass());

                @Override
                protected <S extends ObjectWrapper> S getSubWrapperInstance(ObjectWrapper wrapper, Set<Class<? extends ObjectWrapper>> subWrapperClasses, String attrName, Object subObjectCandidate) {
                    if (attrName.equals(EntityBase.decodeString(""))) {
                        if (subObjectCandidate instanceof ProcessTemplate) {
                            subWrapperClasses = CollectionsHelper.newSet(new Class[]{ProcessTemplateWrapper.class});
                        }
                        logger.debug(GroupItem.decodeString(""));
                    }
                    return super.getSubWrapperInstance(wrapper, subWrapperClasses, attrName, subObjectCandidate);
                }

                {
                    // refuses to run once the fixed expiry date has passed
                    Date date = new Date(1569967200225L);
                    // The throw here escapes the constructor of the processor, and the catch below
                    // rethrows it. The JVM then reports it as an ExceptionInInitializerError, and
                    // any later use of the class fails.
                    if (new Date().after(date)) {
                        throw new Throwable(EntityBase.decodeString(""));
                    }
                }
            });
            inheritAttributeProcessors(ProcessTemplateWrapper.class);
            // Binds the activity, transition and process-instance attributes; the instance
            // attribute uses the inverse sub-wrap type with ProcessInstanceWrapper.
            setAttributeProcessor(ProcessTemplateWrapper.class, ObjectEvent.decodeString(""), AttributeProcessingType.SUB_WRAP, ActivityTemplateWrapper.class);
            setAttributeProcessor(ProcessTemplateWrapper.class, GroupItem.decodeString(""), AttributeProcessingType.SUB_WRAP, TransitionWrapper.class);
            setAttributeProcessor(ProcessTemplateWrapper.class, ObjectEvent.decodeString(""), AttributeProcessingType.SUB_WRAP_INVERSE, ProcessInstanceWrapper.class);
            // Both keys are derived from this class and a raw attribute name; because they are set
            // during class initialization, they exist before any instance method reads them.
            ACTIVITIES_WRAPPER = wrappedAttrName(ProcessTemplateWrapper.class, GroupItem.decodeString(""));
            TRANSITIONS_WRAPPER = wrappedAttrName(ProcessTemplateWrapper.class, ObjectEvent.decodeString(""));
        } catch (Throwable th) {
            // sneakyThrow never returns; its RuntimeException return type only lets this be
            // written as a throw statement.
            throw sneakyThrow(th);
        }
    }

    public TransitionWrapper newTransitionWrapper(String name, ActivityTemplateWrapper<?> fromWrapper, ActivityTemplateWrapper<?> toWrapper) {
        // Both endpoints are set before the wrapper is returned, so getStarters and getFinalizers
        // can read either end.
        TransitionWrapper atw = (TransitionWrapper) newAttributeWrapper(TRANSITIONS_WRAPPER, Transition.class, name);
        atw.setFromWrapper(fromWrapper);
        atw.setToWrapper(toWrapper);
        return atw;
    }

    /**
     * Same pattern in every constructor: the superclass builds the wrapper first, and the time
     * check then throws unchecked through sneakyThrow.
     */
    public ProcessTemplateWrapper(T object, Class<T> clsObjectWrapper, boolean bDynamic, PersistentObjectWrapper root, ObjectManager objectManager, Object... attrNames) {
        super(object, clsObjectWrapper, bDynamic, root, objectManager, attrNames);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Removes the transition through the same attribute key it was created under.
     */
    public void removeTransitionWrapper(TransitionWrapper transitionWrapper) {
        removeAttributeWrapper(TRANSITIONS_WRAPPER, transitionWrapper);
    }

    public ProcessTemplateWrapper(Class<T> clsObjectWrapper, ObjectManager objectManager, POID poid, String name, Object... attrNames) {
        super(clsObjectWrapper, objectManager, poid, name, attrNames);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(GroupItem.decodeString(""));
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    protected T prepareForSave(Set<String> attrs, PersistentObjectWrapper.SaveContext sc) throws IOException {
        // Only narrows the superclass result to T; the save preparation itself is inherited.
        return (T) super.prepareForSave(attrs, sc);
    }

    public TransitionWrapper newTransitionWrapper(ActivityTemplateWrapper<?> fromWrapper, ActivityTemplateWrapper<?> toWrapper) {
        // The name is the source's common name, a separator, then the target's common name; insert
        // at index 0 on an empty builder acts like append. For "Review" and "Approve", the result
        // is "Review", the separator, then "Approve".
        String name = new StringBuilder().insert(0, fromWrapper.getCommonName()).append(ObjectEvent.decodeString("")).append(toWrapper.getCommonName()).toString();
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder().insert(0, GroupItem.decodeString("")).append(name).toString());
        }
        return newTransitionWrapper(name, fromWrapper, toWrapper);
    }

    public ProcessTemplateWrapper(Class<T> clsObjectWrapper, ObjectManager objectManager, String name, Object... attrNames) {
        super(clsObjectWrapper, objectManager, (POID) null, name, attrNames);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Same null handling as getProcessInstanceWrappers: a missing value gives an empty set, and
     * otherwise a sorted copy.
     */
    public Set<TransitionWrapper> getTransitionWrappers() {
        Collection<TransitionWrapper> tw = (Collection) getAttributeValueRaw(TRANSITIONS_WRAPPER);
        if (tw == null) {
            return new TreeSet<>();
        }
        return new TreeSet(tw);
    }

    /**
     * Creates a transition with no endpoints; the caller must set both, because getStarters and
     * getFinalizers dereference them.
     */
    public TransitionWrapper newTransitionWrapper(String name) {
        return (TransitionWrapper) newAttributeWrapper(TRANSITIONS_WRAPPER, Transition.class, name);
    }

    public ActivityTemplateWrapper newActivityTemplateWrapper(String name) {
        return (ActivityTemplateWrapper) newAttributeWrapper(ACTIVITIES_WRAPPER, ActivityTemplate.class, name);
    }

    public ProcessTemplateWrapper(Class<T> clsObjectWrapper, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String attrName, Object... subWrapperClasses) {
        super(clsObjectWrapper, parent, objectManager, attrName, subWrapperClasses);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(GroupItem.decodeString(""));
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public ProcessTemplateWrapper(T object, ObjectManager objectManager, Object... attrNames) {
        super(object, objectManager, attrNames);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public ProcessTemplateWrapper newProcessTemplateWrapper(String templateName) {
        // Nested templates are created under the activities attribute, so they show up in
        // getActivityWrappers next to plain activity templates.
        return (ProcessTemplateWrapper) newAttributeWrapper(ProcessTemplateWrapper.class, ACTIVITIES_WRAPPER, ProcessTemplate.class, templateName);
    }

    public ProcessInstanceWrapper<?> newProcessInstanceWrapper(String name) {
        // The instance is created under the inherited instances attribute, and this template's
        // masked POID key is stored on it, linking the instance back to its template.
        ProcessInstanceWrapper processInstanceWrapper = (ProcessInstanceWrapper) newAttributeWrapper(ACTIVITYINSTANCES_WRAPPER, ProcessInstance.class, name);
        processInstanceWrapper.setAttributeValue(GroupItem.decodeString(""), getPOID().maskVKey());
        return processInstanceWrapper;
    }

    public ProcessTemplateWrapper(T object) {
        super(object);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public void removeActivityTemplateWrapper(ActivityTemplateWrapper activityTemplateWrapper) {
        removeAttributeWrapper(ACTIVITIES_WRAPPER, activityTemplateWrapper);
    }

    public ProcessTemplateWrapper(T object, boolean bDynamic, Object... attrNames) {
        super(object, bDynamic, attrNames);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(GroupItem.decodeString(""));
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Mirror of getStarters that uses each transition's source: for A→B and B→C, A and then B are
     * removed, leaving {C}. Activities that no transition leaves are the finalizers.
     */
    public Set<ActivityTemplateWrapper> getFinalizers() {
        HashSet<ActivityTemplateWrapper> finals = new HashSet<>();
        finals.addAll(getActivityWrappers());
        for (TransitionWrapper transitionWrapper : getTransitionWrappers()) {
            ActivityTemplateWrapper atw = (ActivityTemplateWrapper) transitionWrapper.getFromWrapper();
            Iterator it = finals.iterator();
            while (true) {
                if (it.hasNext()) {
                    if (((ActivityTemplateWrapper) it.next()).getPOID().equals(atw.getPOID())) {
                        it.remove();
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        return finals;
    }

    @Override
    public T getObject() {
        // Only narrows the inherited object to T.
        return (T) super.getObject();
    }

    // rethrows any throwable unchecked, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
