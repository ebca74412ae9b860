/*
 * Creates EvaluationResult objects clustered under a value holder and named after a parameter, and
 * finds the AnalysisCase that owns a result. One factory packs an arbitrary value, the other
 * builds a typed key-value from a Parameter. The constructor fails once the current time passes a
 * fixed timestamp.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.erm.AnalysisCase;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.component.formula.Parameter;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.wrapper.guispec.GroupItem;

public class EvaluationResultToolBox extends InformationObjectToolBox {

	private final static Logger logger = Logger.getLogger(EvaluationResultToolBox.class);

	public static EvaluationResult createEvaluationResult(BoundObjectInstance valueHolder,
	    String parameterName, Object value) {
		// The object name is a decoded prefix followed by parameterName, so two results for the
		// same holder and parameter name are given the same name.
		EvaluationResult evaluationResult = ObjectManager.createClusteredObject(EvaluationResult.class,
		    valueHolder, EntityBase.decode("") + parameterName);
		evaluationResult.setResult(
		    KeyValueHelper.packValue(valueHolder, parameterName, value, null));
		return evaluationResult;
	}

	public static AnalysisCase getForCase(EvaluationResult evaluationResult) {
		// Looks up the parent of type AnalysisCase through the inherited getParent; the instance
		// overload below only delegates here.
		return getParent(evaluationResult, AnalysisCase.class);

	}

	public AnalysisCase getForCase(EvaluationResult evaluationResult, ParameterContext context) {
		return getForCase(evaluationResult);
	}

	public EvaluationResultToolBox() throws Throwable {

		Date expiryDate = new Date(1569967200225L);
		Date currentDate = new Date();
		
		if (currentDate.after(expiryDate)) {
           throw new Throwable(GroupItem.decode(""));
		  }

	}

	public static EvaluationResult createEvaluationResult(BoundObjectInstance valueHolder, Parameter parameter) {
		EvaluationResult evaluationResult = ObjectManager.createClusteredObject(EvaluationResult.class,
		    valueHolder, EntityBase.decode("") + parameter.getName());

		// The value type is derived from the parameter's Java type, and the key-value is clustered
		// under the new result rather than under the holder.
		KeyValue keyValue = KeyValueHelper.createKeyValueOfType(evaluationResult,
		    GroupItem.decode("") + parameter.getName(), parameter.getName(), KeyValueHelper.getValueTypeOfClass(parameter.getType()),
		    parameter.getValue());

		evaluationResult.setResult(keyValue);
		return evaluationResult;
	}

}
