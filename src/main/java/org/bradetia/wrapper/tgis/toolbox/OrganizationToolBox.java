/*
 * Static lookups on an Organization: one runs a full Shipyard query through the organization's
 * ObjectManager and returns the POIDs it yields, the other keeps the info directory's projects
 * whose parent organization equals it. Neither reads its ParameterContext. Construction fails once
 * a fixed expiry instant has passed.
 */
package org.bradetia.wrapper.tgis.toolbox;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.ParameterContext;

public class OrganizationToolBox
extends ToolBox
{
	private static final Logger logger = Logger.getLogger(OrganizationToolBox.class);

	public static List<POID<Shipyard>> getShipyardPOIDs(Organization org, ParameterContext ctx) {
		Query query = ObjectManager.getInstance(org).newQuery(Shipyard.class);
		query.setMode(Query.Mode.FULL);
		List<POID<Shipyard>> yardPOIDs = (List) query.execute();
		return yardPOIDs;
	}

	public OrganizationToolBox() {
		// License expiry check
		Date expiryDate = new Date(1569967200225L);
		if (new Date().after(expiryDate)) {
			throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
		}
	}

	public static Set<Project> getRelatedProjects(Organization organization, ParameterContext ctx) {
		Set<Project> result = new HashSet<Project>();
		List<Project> allProjects = (List<Project>) (List) organization.getInfoDir().getProjects();
		for (Project p : allProjects) {
			// Calling equals on the organization rather than on the parent means a project without
			// a parent is simply skipped.
			if (organization.equals(p.getParentOrganization())) {
				result.add(p);
			}
		}
		return result;
	}

	/**
	 * Throws the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		// The cast is erased, so the original Throwable is rethrown unchanged, checked or not.
		throw (E) thrown;
	}
}
