package org.bradetia.wrapper.erm.toolbox;

import java.util.Collections;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.CalculatedProperties;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.wrapper.guispec.GroupItem;

public class CalculatedPropertiesToolBox
	extends AnalysisCaseToolBox {

	private static final Logger logger = Logger.getLogger(CalculatedPropertiesToolBox.class);

	/**
	 * Searches a key in a collection of results
	 * @param properties the container
	 * @param key the key to be used
	 * @return the {@link EvaluationResult} featuring the search key
	 */
	private static EvaluationResult findResultByKey(final CalculatedProperties properties, final String key) {
		return Optional.of(properties).map(CalculatedProperties::getResults)
		        .orElseThrow(() -> new NoSuchElementException(new StringBuilder()
		        .append(ObjectFactory.decode(""))
		        .append(properties.getPathName()).toString())).stream()
		        .filter(r -> r.getResult().getKey().equals(key)).findFirst().orElse(null);
	}

	/**
	 * Returns the result value casted to a class
	 * @param properties the container
	 * @param key the key to be used
	 * @param clazz the terminal class for the computed search
	 * @param <T> the returned stuff
	 * @return the casted value
	 */
	public static <T> T getCalculatedPropertyResultFor(final CalculatedProperties properties, final String key, final Class<T> clazz) {
		return Optional.ofNullable(findResultByKey(properties, key)).map(EvaluationResult::getResult)
		        .filter(kv -> kv.getKey().equals(key)).map(kv -> KeyValueHelper.getTypedValue(kv, clazz)).orElse(null);
	}

	/**
	 * Creates a new {@link ToolBox.ContainerAccessor} that keeps the values as
	 * evaluation results of a CalculatedProperties object
	 *
	 * @param forClass the contained class
	 * @param key      the key of the search
	 * @param valueType type of the value
     * @param <T> the generic type of the stuff
	 * @return a {@link ToolBox.ContainerAccessor} object
	 */
	@SuppressWarnings("unchecked")
	public static <T extends InformationObject, K extends Enum, V> ToolBox.ContainerAccessor<CalculatedProperties, T, K, V> getAccessorFor(final Class<T> forClass, final K key, final Class<V> valueType) {
		return new ToolBox.ContainerAccessor<>(CalculatedProperties.class,
				(BiFunction<CalculatedProperties, InformationObject, CalculatedProperties>) (c, f) -> {
			if (c == null) {
				c = (CalculatedProperties) getObjectManager(f).createInformationObject(CalculatedProperties.class, f.getPathName());
			} else {
				c = (CalculatedProperties) getObjectManager(f).createInformationObjectVersion(c);
			}
			c.setInvestigatedObjects((Set) ObjectSet.updateObjectsCollection(Optional.ofNullable(c.getInvestigatedObjects()).orElse(Collections.emptySet()), f));
			return c;
		},
				(Function<InformationObject, CalculatedProperties>) (information) -> (CalculatedProperties) CollectionsHelper.getFirstItem(getObjectManager(information).<CalculatedProperties>queryAndLoad(CalculatedProperties.class, Query.Mode.FULL, new FilterExpression(new FilterExpression("", LogicalOperator.CONTAINS, information.getPOID().maskVKey()), LogicalOperator.OR, new FilterExpression(GroupItem.decode(""), LogicalOperator.CONTAINS, information.getPOID().maskVKey())))),
		forClass, key,
		(Function<CalculatedProperties, V>) (c -> getCalculatedPropertyResultFor(c, key.name(), valueType)),
		(BiConsumer<CalculatedProperties, V>) (c, v) -> {
			final EvaluationResult r = findResultByKey(c, key.name());
			if (r != null) {
				((EarlyBoundObject) r).remove();
			}
			if (v != null) {
				EvaluationResultToolBox.createEvaluationResult(c, key.name(), v);
			}
		});
	}

	public CalculatedPropertiesToolBox() throws Throwable {
		// Refuses to run after a fixed expiry date
		Date date = new Date(1569967200225L);
		if (new Date().after(date)) {
			throw new Throwable(GroupItem.decode(""));
		}
	}
}
