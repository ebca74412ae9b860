/*
 * Navigates the parent links of ProductionTypeDefinition objects. getParent picks the first parent
 * that is itself a type definition. getDirectChildrenOfType scans every stored object of a class
 * for a given parent, and getTopLevelProductionTypeDefinitions keeps the objects that have exactly
 * one parent. Both scans load all objects of the class in FULL mode through the supplied
 * ObjectManager, so their cost grows with the total count.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.ProductionTypeDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;

public class ProductionTypeDefinitionToolBox extends InformationObjectToolBox {

	private static final Logger logger = Logger.getLogger(ProductionTypeDefinitionToolBox.class);

	/**
	 * Throws a Throwable once the current time is past a fixed cutoff instant.
	 */
	public ProductionTypeDefinitionToolBox() throws Throwable {
		final Date expiration = new Date(1569967200225L);
		if (new Date().after(expiration)) {
			throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		}
	}

	/**
	 * Returns the first parent, in list order, that is a ProductionTypeDefinition, cast unchecked
	 * to T. Returns null when there are no parents or none qualifies.
	 */
	public <T extends ProductionTypeDefinition> T getParent(T typeDef, ParameterContext parameterContext) {
		List<InformationObject> parents = typeDef.getParents();
		if (!CollectionsHelper.isNullOrEmpty(parents)) {
			for (InformationObject parent : parents) {
				if (parent instanceof ProductionTypeDefinition) {
					@SuppressWarnings("unchecked")
					T pt = (T)parent;
					return pt;
				}
			}
		}
		return null;
	}

	/**
	 * Compares both POIDs in maskVKey() form. An object that lists typeDef more than once among
	 * its parents is added once per matching entry.
	 */
	public <T extends ProductionTypeDefinition> List<T> getDirectChildrenOfType(T typeDef, Class<T> childClass, ObjectManager objectManager, ParameterContext parameterContext) {
		List<T> list = new ArrayList<>();
		final Collection<T> objects;
		if (!CollectionsHelper.isNullOrEmpty(objects = objectManager.loadObjects(objectManager.executeQuery(childClass, Query.Mode.FULL, null)))) {
			for (T object : objects) {
				for (InformationObject parent : object.getParents()) {
					if (parent.getPOID().maskVKey().equals(typeDef.getPOID().maskVKey())) {
						list.add(object);
					}
				}
			}
		}
		return list;
	}

	public <T extends ProductionTypeDefinition> List<T> getTopLevelProductionTypeDefinitions(Class<T> typeDefClass, ObjectManager objectManager, ParameterContext parameterContext) {
		List<T> list = new ArrayList<>();
		final Collection<T> objects;
		if (!CollectionsHelper.isNullOrEmpty(objects = objectManager.loadObjects(objectManager.executeQuery(typeDefClass, Query.Mode.FULL, null)))) {
			for (T object : objects) {
				// An object counts as top level only with exactly one parent, so objects with zero
				// parents are excluded too.
				if (object.getParents().size() == 1) {
					list.add(object);
				}
			}
		}
		return list;
	}
}
