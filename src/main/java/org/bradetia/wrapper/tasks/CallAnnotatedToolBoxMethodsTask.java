package org.bradetia.wrapper.tasks;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.framework.logic.FrameworkTask;

/**
 * The Class CallAnnotatedToolBoxMethodsTask.
 *
 * @param <T> the generic type
 */
public class CallAnnotatedToolBoxMethodsTask<T extends InformationObject> extends FrameworkTask {

    private final Class targetClass;
    private T informationObject;

    private static final Logger logger = Logger.getLogger(CallAnnotatedToolBoxMethodsTask.class);

    /**
     * Sets the object.
     *
     * @param informationObject the new object
     */
    public void setObject(T informationObject) {
        this.informationObject = informationObject;
    }

    /**
     * 
     * build argument list consisting of the information object and the parameters given as Object[]
     *
     * @param informationObject the information object 
     * @return the array of arguments 
     */
    private Object[] buildArguments(T informationObject) {
        Object[] arguments;
        if (parameters != null) {
            arguments = new Object[1 + parameters.length];
            arguments[0] = informationObject;
            for (int i = 1; i < arguments.length; i++) {
                arguments[i] = parameters[i - 1];
            }
        } else {
            arguments = new Object[2];
            arguments[0] = informationObject;
            arguments[1] = null;
        }
        return arguments;
    }

    private Object[] parameters;

    /**
     * Sets the parameter.
     *
     * @param parameters the new parameter
     */
    public void setParameter(Object[] parameters) {
        this.parameters = parameters;
    }

    /* (non-Javadoc)
     * @see org.bradetia.framework.logic.FrameworkTask#execute()
     */
    protected void execute() throws Throwable {
        if (informationObject == null) {
            throw new IllegalStateException(FileDefinition.decodeText((Object) ""));
        }
        final ToolBox instance = ToolBox.getInstance(targetClass);
        for (Method method : targetClass.getMethods()) {
            for (Annotation annotation : method.getAnnotations()) {
                if (annotation instanceof TaskMarker) {
                    logger.info(new StringBuilder().append(NormalData.decodeText("")).append(method.getName()).append(FileDefinition.decodeText((Object) "")).append(informationObject.getCommonName()).append(NormalData.decodeText("")).toString());
                    try {
                        setResult(method.invoke(instance, buildArguments(informationObject)));
                    } catch (IllegalAccessException | RuntimeException | InvocationTargetException bException) {
                        logger.debug(new StringBuilder().append(FileDefinition.decodeText((Object) "")).append(targetClass.getName()).append(NormalData.decodeText("")).append(method.getName()).append(FileDefinition.decodeText((Object) "")).append(informationObject.getCommonName()).toString());
                        signalErrorCondition(bException);
                    }
                }
            }
        }
    }

    private CallAnnotatedToolBoxMethodsTask(Class<T> originalClass, Class targetClass) {
        super();
        this.targetClass = targetClass;
        this.parameters = null;
        this.informationObject = null;
        // refuse to run after the expiry date
        Date expiryDate = new Date(1569967200225L);
        if (new Date().after(expiryDate)) {
            throw rethrow(new Throwable(NormalData.decodeText("")));
        }
    }

    /**
     * Creates the task for the tool box class derived from the given class.
     *
     * @param originalClass the original class
     * @return the call annotated tool box methods task<? extends erminfo object>
     * @throws ClassNotFoundException the class not found exception
     */
    public static <T> CallAnnotatedToolBoxMethodsTask create(Class<T> originalClass) throws ClassNotFoundException {
        Class targetClass = ToolBox.class.getClassLoader().loadClass(new StringBuilder().append(FileDefinition.decodeText((Object) "")).append(originalClass.getSimpleName()).append(NormalData.decodeText("")).toString());
        return new CallAnnotatedToolBoxMethodsTask(originalClass, targetClass);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
