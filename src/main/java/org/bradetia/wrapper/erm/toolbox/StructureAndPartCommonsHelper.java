package org.bradetia.wrapper.erm.toolbox;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Profile;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.ParameterContext;
import org.bradetia.wrapper.ObjectEvent;

public class StructureAndPartCommonsHelper
{
	private static final Logger logger = Logger.getLogger(StructureAndPartCommonsHelper.class);

	private StructureAndPartCommonsHelper()
        throws Throwable
    {
        // refuse to run after the expiry date
        if(new Date().after(new Date(Long.parseLong("1569967200225"))))
        {
            throw new Throwable(ObjectEvent.decode(""));
        }
    }
	
	public static Vector3d calculateStiffenersDirection(
		ObjectManager objectManager, Collection<POID<? extends Profile>> profileIds, 
		double minLength, ParameterContext params)
	{
		// sum up the main directions of all stiffener profiles that are not shorter than the threshold
		Vector3d average = new Vector3d();
		for(Iterator<POID<? extends Profile>> iStiffeners = profileIds.iterator(); iStiffeners.hasNext();)
		{
			POID<? extends Profile> poid = iStiffeners.next();
			Profile profile = objectManager.getObjectById(poid);
			if( profile.getLength() != null )
			{
				double length = profile.getLength().doubleValue();
				if( length < minLength )
					continue;
			}
			// get primary direction
			ProfileToolBox profileToolBox = ToolBox.getInstance(ProfileToolBox.class);
			Vector3d profileDirection = profileToolBox.getPrimaryDirection(profile, params);
			if( profileDirection == null )
				continue;
			
			// transform into global coordinates
			Transform3D transformation = profileToolBox.getLocalToGlobalTransformation(profile, params);
			if( transformation != null )
			{
				// map profile direction: local --> global
				transformation.transform(profileDirection);
			}
			// add up profile direction vectors
			average.add(profileDirection);
		}
		return(average);
	}
	
	/**
	 * <p>Convenience method that returns all IDs from the passed ID container whose name
	 * matches the passed regular expression (see {@link java.util.regex.Pattern}).
	 * </p>
	 */
	public static <T extends POID> Set<T> selectPartsByPattern(
		Collection<T> parts, String pattern, ParameterContext params)
	{
		if( pattern == null )
		{
			throw new ParameterNullException(ObjectFactory.decodeText(""));
		}
		Set<T> result = new HashSet<>();
		Matcher matcher = Pattern.compile(pattern).matcher("");
		for(T next : parts)
		{
			matcher.reset(next.getName());
			if( matcher.matches() )
			{
				result.add(next);
			}
		}
		return(result);
	}	
}
