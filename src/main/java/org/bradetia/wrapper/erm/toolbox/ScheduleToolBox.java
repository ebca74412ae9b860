/*
 * Finds the process instances that list a given schedule among their parents. It runs a FULL-mode
 * query on the schedule's object manager, then resolves each hit again by id and returns them as a
 * set.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.binding.erm.Schedule;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.wrapper.ObjectEvent;

public class ScheduleToolBox extends ErmObjectToolBox {

    public Set<ProcessInstance> getProcessInstances(Schedule schedule, ParameterContext context) {
        List<ProcessInstance> result = new ArrayList<>();

        ObjectManager om = getObjectManager(schedule);
        Query query = om.newQuery(ProcessInstance.class,
                new FilterExpression("parents", LogicalOperator.CONTAINS, schedule)
        );
        query.setMode(Query.Mode.FULL);
        List proc = (List) query.execute();
        result.addAll(proc);

        // Each query hit is mapped through om.getObjectById and collected into a Set, so duplicate
        // objects collapse; the raw casts bypass generic checks.
        return (Set) result.stream().map(om::getObjectById).collect(Collectors.toSet());
    }

    /**
     * Declares throws Throwable, so every caller that constructs this class directly must handle
     * Throwable.
     */
    public ScheduleToolBox() throws Throwable {
        // Refuses construction once the fixed expiry date has passed
        Date expiryDate = new Date(1569967200225L);
        if (new Date().after(expiryDate)) {
            throw new Throwable(ObjectEvent.decode(""));
        }
    }

    private static final Logger scheduleToolBoxLogger = Logger.getLogger(ScheduleToolBox.class);

}
