/*
 * Looks up the process template or the process that encloses a transition, each through the
 * inherited getParent with the wanted parent type. Creating an instance fails once the current
 * time is past a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.Transition;
import org.bradetia.util.ParameterContext;

public class TransitionToolBox extends ErmObjectToolBox {

    private static final Logger logger = Logger.getLogger(TransitionToolBox.class);

    /**
     * The check runs on each construction, so every new instance is refused once the current time
     * is after expDat.
     */
    public TransitionToolBox() throws Throwable {
        Date expDat = new Date(1569967200225L);
        if (new Date().after(expDat)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }


    /**
     * The two lookups differ only in the parent class passed to getParent; parameterContext is not
     * used.
     */
    public ProcessTemplate getProcessTemplate(Transition object, ParameterContext parameterContext) {
        return getParent(object, ProcessTemplate.class);
    }

    public org.bradetia.binding.erm.Process getProcess(Transition object, ParameterContext parameterContext) {
        return getParent(object, org.bradetia.binding.erm.Process.class);
    }

}
