/*
 * Wraps a transition object that links two activity templates. It exposes each endpoint both as a
 * raw ActivityTemplate and as an ActivityTemplateWrapper sub-wrapper. A static block registers how
 * the two endpoint attributes are processed, and the accessors read and write them through the
 * inherited attribute methods. Every constructor delegates to the superclass and then runs the
 * same time check. In the second save phase the parent wrapper's object is attached as the
 * transition's single parent, and the root object type depends on whether the object manager's
 * context is a Project.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.binding.erm.Transition;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * Wrapper of the {@link org.bradetia.binding.erm.Transition} interface. 
 * 
 * <p>A transition is a child of the process wrapper and links two activity templates.</p>
 */
public class TransitionWrapper<T extends Transition> extends AbstractInformationObjectWrapper<T> {

	private static final Logger log = Logger.getLogger(TransitionWrapper.class);

	static {
		// The inherited processors are copied first. The two calls below then set both endpoint
		// attributes to SUB_WRAP_SHARED handling, with ActivityTemplateWrapper as the sub-wrapper
		// class.
		inheritAttributeProcessors(TransitionWrapper.class);
		setAttributeProcessor(TransitionWrapper.class, "from", AttributeProcessingType.SUB_WRAP_SHARED,
				ActivityTemplateWrapper.class);
		setAttributeProcessor(TransitionWrapper.class, "", AttributeProcessingType.SUB_WRAP_SHARED,
				ActivityTemplateWrapper.class);
	}

	/**
	 * Static initializers run in textual order, so these keys are computed after the static block
	 * above has registered processors for the same attributes. The wrapper getters and setters use
	 * these keys, while getTo and getFrom use the raw attribute names.
	 */
	public static final String FROM_WRAPPER = wrappedAttrName(TransitionWrapper.class, "from");
	public static final String TO_WRAPPER = wrappedAttrName(TransitionWrapper.class, "");

	public TransitionWrapper(Class<T> wrappedClass, AbstractInformationObjectWrapper parentWrapper,
			ObjectManager objectManager, String preferredName, Object... constructorOptionalArgs) {
		
		super(wrappedClass, parentWrapper, objectManager, preferredName, constructorOptionalArgs);
		// Runs only after the superclass constructor has finished. If the current time is past the
		// fixed instant given in milliseconds, a Throwable is built and caught, and sneakyThrow
		// rethrows it unchecked, so the constructor fails without declaring a checked exception.
		// The same block follows the super call in every constructor of this class.
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public TransitionWrapper(Class<T> wrappedClass,	ObjectManager objectManager, POID identifier, String preferredName, Object... constructorOptionalArgs) {
		super(wrappedClass, objectManager, identifier, preferredName, constructorOptionalArgs);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public TransitionWrapper(Class<T> wrappedClass, ObjectManager objectManager, String preferredName, Object... constructorOptionalArgs) {
		super(wrappedClass, objectManager, (POID) null, preferredName, constructorOptionalArgs);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public TransitionWrapper(T inboundObject, boolean fromBackup, Object... constructorOptionalArgs) {
		super(inboundObject, fromBackup, constructorOptionalArgs);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public TransitionWrapper(T inboundObject, ObjectManager objectManager, Object... constructorOptionalArgs) {
		super(inboundObject, objectManager, constructorOptionalArgs);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public TransitionWrapper(T inboundObject, Class<T> wrappedClass, boolean isNew, PersistentObjectWrapper parentWrapper2,
			ObjectManager objectManager, Object... constructorOptionalArgs) {
		super(inboundObject, wrappedClass, isNew, parentWrapper2, objectManager, constructorOptionalArgs);
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * The cast is unchecked: a parent of another type gives a ClassCastException, and a missing
	 * parent gives null.
	 */
	public ProcessWrapper getProcessWrapper() {
		return (ProcessWrapper) getParentWrapper();
	}

	@Override
	public T getObject() {
		return (T) super.getObject();
	}
	
	/**
	 * Returns the raw ActivityTemplate endpoint; getToWrapper reads the wrapped form stored under
	 * TO_WRAPPER.
	 */
	public ActivityTemplate getTo() {
		return getAttributeValueOfType("", ActivityTemplate.class);
	}

	public ActivityTemplate getFrom() {
		return getAttributeValueOfType("from", ActivityTemplate.class);
	}

	public void setToWrapper(ActivityTemplateWrapper<?> activityWrapper) {
		setAttributeValue(TO_WRAPPER, activityWrapper);
	}

	public ActivityTemplateWrapper getToWrapper() {
		return getAttributeValueOfType(TO_WRAPPER, ActivityTemplateWrapper.class);
	}

	public void setFromWrapper(ActivityTemplateWrapper<?> activityWrapper) {
		setAttributeValue(FROM_WRAPPER, activityWrapper);
	}
	
	public ActivityTemplateWrapper getFromWrapper() {
		return getAttributeValueOfType(FROM_WRAPPER, ActivityTemplateWrapper.class);
	}


	@Override
	protected T prepareForSave(Set<String> protectedAttributes, SaveContext saveContext) throws IOException {
		// Runs only in phase 2, and only when a parent wrapper exists and the prepared object has
		// no parents list at all. A non-null list, even an empty one, is left untouched. The
		// parent's new object is linked when the parent was saved to a new object; otherwise its
		// current object is linked.
		T t = (T) super.prepareForSave(protectedAttributes, saveContext);
		if(saveContext.getPhase() == 2) {
			if(getParentWrapper() != null && t.getParents() == null) {
				t.setParents(Collections.singletonList(getParentWrapper().isSavedToNewObject() ? getParentWrapper().getNewObject() : getParentWrapper().getObject()));
			}
		}
		return t;
	}

	@Override
	public Class getRootObjType() {
		// Example: an object manager whose context is a Project gives Ship.class. A null manager,
		// a null context, or any other context type falls through to Shipyard.class.
		return Optional.ofNullable(getObjectManager())
				.map(ObjectManager::getContext)
				.filter(ctx-> ctx instanceof Project)
				.<Class>map(ctx->Ship.class)
				.orElse(Shipyard.class);
	}

	/**
	 * The generic cast is erased at runtime, so the original Throwable propagates unchanged while
	 * the compiler treats it as unchecked. The RuntimeException return type only lets callers
	 * write "throw sneakyThrow(...)".
	 */
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
	
}
