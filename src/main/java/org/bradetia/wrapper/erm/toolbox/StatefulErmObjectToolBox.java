/*
 * Manages the state model of stateful objects through ProcessTemplateToolBox. setInitialState and
 * setDefaultState create the process state model when the object has none, find or create the
 * activity for a state name, and mark it as the default inactive or default active state. Lookups
 * read the model from the subject and delegate to ProcessTemplateToolBox.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.StatefulErmObject;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.ParameterContext;

public class StatefulErmObjectToolBox
	extends InformationObjectToolBox
{
	private static final Logger logger = Logger.getLogger(StatefulErmObjectToolBox.class);

	/**
	 * A Throwable is thrown once the current time passes the fixed instant, so creators must
	 * handle Throwable.
	 */
	public StatefulErmObjectToolBox()
        throws Throwable
    {
        // refuse to run after the expiry date
        if(new Date().after(new Date(Long.parseLong("1569967200225"))))
        {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

	public void setInitialState(StatefulErmObject subject, String stateName, ParameterContext context)
	{
		ProcessTemplate pst = subject.getProcessStateModel();
		ProcessTemplateToolBox pstToolBox = ToolBox.getInstance(ProcessTemplateToolBox.class);
		if( pst == null )
		{
			// create a process state model for this object
			pst = pstToolBox.createProcessStateModel(subject);
			// The model must be stored on the subject before the lookup below, because
			// getActivityForState reads the model back from the subject.
			subject.setProcessStateModel(pst);
		}
		// set initial state
		ActivityTemplate pstActivity = getActivityForState(subject, stateName, context);
		if( pstActivity == null )
		{
			// create a new activity child in process state model
			pstActivity = ObjectManager.createClusteredChildObject(
				ActivityTemplate.class, pst, stateName);
			List activities = Optional.ofNullable(
				pst.getActivities())
				.map(ArrayList::new)
					.orElse(new ArrayList<>());
			// add activity to template
			activities.add(pstActivity);
			pst.setActivities(activities);
		}
		// Either the existing or the newly created activity becomes the default inactive state.
		pst.setDefaultInactiveState(pstActivity);
	}

	/**
	 * Follows the same steps as setInitialState but marks the activity as the default active
	 * state; the two methods share no code, so changes must be made in both.
	 */
	public void setDefaultState(StatefulErmObject subject, String stateName, ParameterContext context)
	{
		ProcessTemplate pst = subject.getProcessStateModel();
		ProcessTemplateToolBox pstToolBox = ToolBox.getInstance(ProcessTemplateToolBox.class);
		if( pst == null )
		{
			// create a process state model for this object
			pst = pstToolBox.createProcessStateModel(subject);
			subject.setProcessStateModel(pst);
		}
		// set default state
		ActivityTemplate pstActivity = getActivityForState(subject, stateName, context);
		if( pstActivity == null )
		{
			// create a new activity child in process state model
			pstActivity = ObjectManager.createClusteredChildObject(ActivityTemplate.class, pst, stateName);
			List activities = Optional.ofNullable(
				pst.getActivities())
				.map(ArrayList::new)
					.orElse(new ArrayList<>());
			// add activity to template
			activities.add(pstActivity);
			pst.setActivities(activities);
		}
		pst.setDefaultActiveState(pstActivity);
	}

	/**
	 * Passes the subject's model as it stands, which can be null if neither setter has run yet.
	 */
	public ActivityTemplate getActivityForState(
		StatefulErmObject subject, String stateName, ParameterContext context)
	{
		ProcessTemplate pst = subject.getProcessStateModel();
		ProcessTemplateToolBox pstToolBox = ToolBox.getInstance(ProcessTemplateToolBox.class);
		return(pstToolBox.getActivityForState(pst, stateName, context));
	}

	/**
	 * Reads the model from the subject and lets ProcessTemplateToolBox pick the top-level states.
	 */
	public Set<ActivityTemplate> getTopLevelStates(StatefulErmObject subject, ParameterContext context)
	{
		ProcessTemplate pst = subject.getProcessStateModel();
		ProcessTemplateToolBox pstToolBox = ToolBox.getInstance(ProcessTemplateToolBox.class);
		return(pstToolBox.getTopLevelStates(pst, context));
	}
}
