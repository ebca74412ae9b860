/*
 * Static helpers that create process objects. createProcess makes a top-level Process on an
 * ObjectManager, createActivityDescription attaches a typed description clustered under an
 * activity, and addSubActivity hands its arguments to ProcessToolBox.
 */
package org.bradetia.wrapper.erm.factory;

import java.util.Collections;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Activity;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.Process;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.erm.toolbox.ProcessToolBox;

public class ProcessFactory {

	private static final Logger logger = Logger.getLogger(ProcessFactory.class);

	/**
	 * Pure delegation: any checks or object creation for the sub-activity happen in
	 * ProcessToolBox.addSubActivity.
	 */
	public static Activity addSubActivity(final Process process, final String activityContextName,  final TimeMeasure duration, final Activity... underlyingActivities) {
        return ProcessToolBox.addSubActivity(process, activityContextName, duration, underlyingActivities);
    }

    private ProcessFactory() throws Throwable {
        final Date end = new Date(1569967200225L);
        if (new Date().after(end)) {
            throw new Throwable(FileDefinition.decodeText(""));
        }

    }

	/**
	 * The description is set after the Process is created, and the value is passed to
	 * setDescription as given.
	 */
	public static Process createProcess(final ObjectManager parentInfoObject, final String name, final String description)  {
        final Process process = parentInfoObject.createInformationObject(Process.class, name);
        process.setDescription(description);

        return process;
	}

	/**
	 * The cast to T is unchecked because createClusteredObject is called with a Class object; the
	 * description links back to exactly this one activity.
	 */
	public static <T extends ActivityDescription> T createActivityDescription(final Activity activity, final Class<T> clazz,
            final TimeMeasure plannedTime, final TimeMeasure plannedWork) {
        @SuppressWarnings("unchecked")
        final T description = (T) ObjectManager.createClusteredObject(clazz, activity, MessageDefinition.decodeObject((Object) ""));
        description.setForActivity(Collections.singletonList(activity));
        description.setPlannedDuration(plannedTime);
        description.setPlannedWorkEffort(plannedWork);
        return description;
	}
}
