/*
 * Orders the children of an assembly: assembly nodes before parts, plates before profiles among
 * parts, and other pairs by name through the inherited patternBasedComparator.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.Profile;
import org.bradetia.util.InformationObjectOrPOIDComparator;

public class AssemblyChildrenComparator
	extends InformationObjectOrPOIDComparator
{
	/**
	 * The constructor throws once the current time is past a fixed timestamp; sneakyThrow lets
	 * that checked Throwable leave a constructor that declares none.
	 */
	public AssemblyChildrenComparator() {
	try {
	Date ___update_time = new Date (1569967200225L);
if (new Date( ).after( ___update_time ) )throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
	} catch (Throwable thrown) {
		throw sneakyThrow (thrown);
	}
	}

	/** rethrows the given throwable without declaring it **/
	@SuppressWarnings ("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	public int compare (Object ph1, Object ph2)
	{
		// Arguments may be objects or POIDs; both are turned into POIDs first. For example, a Part
		// POID compared with an AssemblyNode POID gives 1, so the part sorts after the node.
		ph1 = getPOID (ph1);
		ph2 = getPOID (ph2);
		if (((POID) ph1).isA (AssemblyNode.class))
		{
			if (((POID) ph2).isA (Part.class))
				return -1;
		}
		else if (((POID) ph1).isA (Part.class))
		{
			if (((POID) ph2).isA (AssemblyNode.class))
				return 1;
			else if ((((POID) ph1).isA (Plate.class)) && (((POID) ph2).isA (Profile.class)))
				return -1;
			else if ((((POID) ph1).isA (Profile.class)) && (((POID) ph2).isA (Plate.class)))
				return 1;
		}			
		
		return patternBasedComparator.compare (
			((POID) ph1).getName (),
			((POID) ph2).getName ());
	}
}
