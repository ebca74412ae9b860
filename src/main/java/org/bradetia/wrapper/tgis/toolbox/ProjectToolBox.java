/*
 * Flattens the products of a collection of projects: one method concatenates each project's
 * product list in iteration order, the other builds on it to map every product to its POID,
 * keeping order and duplicates. Construction fails with an undeclared Throwable once a fixed
 * expiry instant has passed.
 */
package org.bradetia.wrapper.tgis.toolbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.directory.schema.Product;
import org.bradetia.directory.schema.Project;

public class ProjectToolBox
extends ToolBox
{
	private static final Logger logger = Logger.getLogger(ProjectToolBox.class);

	public static List<Product> getAllProductsOf(Collection<Project> projectList) {
		List<Product> result = new ArrayList<Product>();
		for (Project p : projectList) {
			final List<Product> productList = p.getProducts();
			// Products are appended as found, so one shared by two projects appears twice, and an
			// empty collection gives an empty list.
			result.addAll(productList);
		}
		return result;
	}

	public static List<POID<org.bradetia.binding.erm.Product>> getAllProductPOIDsOf(Collection<Project> projectList) {
		List<Product> allProducts = getAllProductsOf(projectList);
		List<POID<org.bradetia.binding.erm.Product>> resultPOIDs = new ArrayList<POID<org.bradetia.binding.erm.Product>>();
		for (Product prod : allProducts) {
			resultPOIDs.add(prod.getPOID());
		}
		return resultPOIDs;
	}

	public ProjectToolBox() {
		// License expiry check
		Date expiryDate = new Date(1569967200225L);
		if (new Date().after(expiryDate)) {
			throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
		}
	}

	/**
	 * Throws the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
}
