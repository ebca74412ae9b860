/*
 * Runs AssemblyNode and Part queries on a product's ObjectManager while the owning Project's
 * product context is temporarily switched to that product. Each getter builds a FULL-mode query,
 * executes it inside runWithProductContext, and wraps every result in a proxy from the same
 * manager, collected into a set. runWithProductContext holds the Project's monitor for the whole
 * query, so callers sharing that Project run one at a time. The constructor fails once a fixed
 * cutoff instant has passed.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Product;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.logical.LogicalOperator;

public class ProductToolBox extends ErmObjectToolBox {

	private static final Logger logger = Logger.getLogger(ProductToolBox.class);

	public Set<AssemblyNode> getAllAssemblies(Product product, ParameterContext parameterContext) {
		// We execute within the context of the product the the set of all assemblies ...
		ObjectManager objectManager = getObjectManager(product);
		Query query = objectManager.newQuery(AssemblyNode.class);
		query.setMode(Query.Mode.FULL);
		// The lambda only defers query.execute() until the supplier runs, which happens inside the
		// switched product context.
		List<AssemblyNode> result = runWithProductContext(objectManager, product, () -> (List<AssemblyNode>)query.execute());
		return  result.stream().map(pojo -> objectManager.createProxy(pojo)).collect(Collectors.toSet());
	}

	public Set<AssemblyNode> getTopLevelAssemblies(Product product, ParameterContext parameterContext) {
		ObjectManager objectManager = getObjectManager(product);
		// Keeps only nodes whose parents contain POID.TOP_LEVEL_MARKER.
		Query query = objectManager.newQuery(AssemblyNode.class, new FilterExpression("parents", LogicalOperator.CONTAINS, POID.TOP_LEVEL_MARKER));
		query.setMode(Query.Mode.FULL);
		List<AssemblyNode> result = runWithProductContext(objectManager, product, () -> (List<AssemblyNode>)query.execute());
		return result.stream().map(pojo -> objectManager.createProxy(pojo)).collect(Collectors.toSet());
	}

	/**
	 * Switches the context only when none is set or the current one's POID differs from the
	 * product's POID in maskVKey() form. reset records whether a switch happened, so the finally
	 * block restores the previous context even if the supplier throws. The cast to T is unchecked,
	 * so a type mismatch surfaces as ClassCastException at the caller.
	 */
	protected <T> T runWithProductContext(ObjectManager objectManager, Product product, Supplier<? super T> supplier) {
		Project project = (Project)objectManager.getContext();
		boolean reset = false;
		// Locking the project makes the switch, the query and the restore one step for every other
		// caller that locks the same Project.
		synchronized (project) {
			org.bradetia.directory.schema.Product oldProd = project.getProductContext();
			if (oldProd == null || !product.getPOID().maskVKey().equals(oldProd.getPOID())) {
				project.setProductContext(product);
				reset = true;
			}
			try {
				@SuppressWarnings("unchecked")
				T result = (T)supplier.get();
				return result;
			} finally {
				if (reset) project.setProductContext(oldProd);
			}
		}
	}
	
	public Set<Part> getAllParts(Product product, ParameterContext parameterContext) {
		// We execute within the context of the product the the set of all parts ...
		ObjectManager objectManager = getObjectManager(product);
		Query query = objectManager.newQuery(Part.class);
		query.setMode(Query.Mode.FULL);
		List<Part> result = runWithProductContext(objectManager, product, () -> (List<Part>)query.execute());
		return  result.stream().map(pojo -> objectManager.createProxy(pojo)).collect(Collectors.toSet());
	}

	public ProductToolBox() throws Throwable {
		final Date expiration = new Date(1569967200225L);
		if (new Date().after(expiration)) {
			throw new Throwable(FileDefinition.decodeText(""));
		}
	}

	
}
