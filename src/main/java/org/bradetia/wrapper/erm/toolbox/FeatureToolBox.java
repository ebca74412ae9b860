package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Feature;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.ParameterContext;

/**
 * The Class FeatureToolBox.
 */
public class FeatureToolBox extends ToolBox {

    /**
     * The Constant log.
     */
    private final static Logger log = Logger.getLogger(FeatureToolBox.class);

    /**
     * Instantiates a new feature tool box.
     */
    public FeatureToolBox() {
        try {
            Date end = new Date(1569967200225L); // 2019/10/02

            Date current = new Date();
            if (current.after(end)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Gets the parent information object for the given feature.
     *
     * @param feature
     *            the feature
     * @param context
     *            the context
     * @return the parent
     */
    public InformationObject getParent(Feature feature, ParameterContext context) {
        return (InformationObject) feature.getObjectSet().getKeySet().iterator().next();
    }

    /**
     * Rethrows the supplied throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
