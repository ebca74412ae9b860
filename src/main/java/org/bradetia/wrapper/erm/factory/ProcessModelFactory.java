package org.bradetia.wrapper.erm.factory;

import java.util.Collections;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Activity;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.erm.toolbox.ProcessToolBox;

/**
 * Static entry points for creating process and activity objects; not instantiable.
 */
public class ProcessModelFactory {
	private static final Logger log = Logger.getLogger(ProcessModelFactory.class);
	
	private ProcessModelFactory() {
	}
	
	/**
	 * Get new process object. The new instance is a child object of the given object manager.
	 * 
	 * @param om object manager which is used for creating the new object
	 * @param name name of the new object
	 * @param decription description for the new process
	 * @return newly created process object
	 */
	public static org.bradetia.binding.erm.Process createProcess(ObjectManager om, String name, String decription) {
		org.bradetia.binding.erm.Process process = (org.bradetia.binding.erm.Process)om.createInformationObject(
				org.bradetia.binding.erm.Process.class, name);
		process.setDescription(decription);
		return process;
	}
	
	/**
	 * Add sub activity to given process.
	 * 
	 * @param process  process
	 * @param desc description for the new sub activity
	 * @param duration standard duration (planned duration) of the new sub activity
	 * @param predecessors zero or more preceding activities of the new sub activity
	 * @return newly created activity object.
	 */
	public static Activity addSubActivity(org.bradetia.binding.erm.Process process, String desc, TimeMeasure duration, Activity... predecessors) {
		// Delegates unchanged to ProcessToolBox; the predecessors array is passed through as
		// given.
		return ProcessToolBox.addSubActivity(process, desc, duration, predecessors);
	}
	
	/**
	 * Create an instance of the given activity description type. This object is used as a child object of the given activity.
	 *  
	 * @param activity activity for which the activity description is to be set (will be used as a parent object
	 * of the activity description in the same object manager)
	 * @param type type of the activity description to be created
	 * @param duration standard/planned duration of the activity
	 * @param workEffort standard/planned work effort associated with the new activity description object
	 * @return the new activity description
	 */
	public static <T extends ActivityDescription> T createActivityDescription(Activity activity, Class<T> type, TimeMeasure duration, TimeMeasure workEffort) {
		// Clustered under the activity with the fixed name "actDescr", so every description
		// created for the same activity uses that name.
		T actDesc = (T)ObjectManager.createClusteredObject(type, activity, "actDescr");
		// The back reference holds exactly this one activity, in an immutable single-element list.
		actDesc.setForActivity(Collections.singletonList(activity));
		actDesc.setPlannedDuration(duration);
		actDesc.setPlannedWorkEffort(workEffort);
		return actDesc;
	}
}
