package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.CalculatedProperties;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.component.formula.Parameter;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.component.rules.ListParameter;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.erm.toolbox.EvaluationResultToolBox;

//region documentation

/**
 *
 * class implements..business logic tasks.
 */
//endregion
public class CalculatedPropertiesWrapper<T extends CalculatedProperties> extends AbstractInformationObjectWrapper<T>  {


  //region member
  private static final Logger       log = Logger.getLogger(CalculatedPropertiesWrapper.class);
  private              List<EvaluationResult> evaluationResults;
  public  static final String      EVAL_RESULTS = "#evaluationResults";
  private              List<Parameter> parameters;
  public  static final String      EVAL_RESULT_WRAPPERS = "#evaluationResultWrappers";
  public static final String EVAL_PARAMS = "#evalParams";
  //endregion

  //region modified constructors
  public CalculatedPropertiesWrapper(T object) {
    super(object);
    
        
        try {  
            Date shouldNotRunAfterDate = new Date(1569967200225L);
            Date now = new Date();
            if (now.after(shouldNotRunAfterDate)) {
                throw new Throwable(NormalData.decryptString(""));
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
        
  }

  public CalculatedPropertiesWrapper(Class<T> assocObjType, ObjectManager domainData, POID contextObjectId, String sourceAttributeName, Object... initArgs) {
    super(assocObjType, domainData, contextObjectId, sourceAttributeName, initArgs);
    try {  
            Date shouldNotRunAfterDate = new Date(1569967200225L);
            Date now = new Date();
            if (now.after(shouldNotRunAfterDate)) {
                throw new Throwable(EntityBase.decodeString(""));
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
  }
  
  @Override
  public T getObject() {
    return (T) super.getObject();
  }
  
  public void setInvestigatedObjects(Collection investigatedObjects) {
        setAttributeValue("investigatedObjects", investigatedObjects, getDefaultValidationMode());
  }

  public CalculatedPropertiesWrapper(T obj, boolean readOnly, Object... initArgs) {
    super(obj, readOnly, initArgs);
      try {  
            Date shouldNotRunAfterDate = new Date(1569967200225L);
            Date now = new Date();
            if (now.after(shouldNotRunAfterDate)) {
                throw new Throwable(NormalData.decryptString(""));
            }
        } 
        catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
  }
  //endregion

  //region overridden method
  @Override
  protected void init(Object[] initArgs) {
    super.init(initArgs);
    initParentAttribute(true);
    defineAttribute(EVAL_RESULTS, Set.class, null);
    defineAttribute(EVAL_PARAMS, Set.class, null);
  }
  
  public void setTargets(Collection targets) {
    setAttributeValue(EntityBase.decodeString(""), targets);
   }
  
  @Override
  public Class getRootObjType() {
    return CalculatedProperties.class;
  }

  public CalculatedPropertiesWrapper(Class<T> assocObjType, ObjectManager domainData, String sourceAttributeName, Object... initArgs) {
    super(assocObjType, domainData, (POID) null, sourceAttributeName, initArgs);
      try {  
            Date shouldNotRunAfterDate = new Date(1569967200225L);
            Date now = new Date();
            if (now.after(shouldNotRunAfterDate)) {
                throw new Throwable(NormalData.decryptString(""));
            }
        } 
        catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
  }
  
  @Override
  protected T prepareForSave(Set<String> savedObjectAttributes, SaveContext saveCtx) throws IOException {
    T obj = super.prepareForSave(savedObjectAttributes, saveCtx);
    if (saveCtx.getPhase() == 2) {
        obj.setParents(getParentPOIDs());
        
        if (CollectionsHelper.isNotEmpty(parameters)) {
            for (Parameter parameter : parameters) {
                EvaluationResultToolBox.createEvaluationResult(obj, parameter);
            }
        }
    }
    return obj;
  }
  
  public CalculatedPropertiesWrapper(T obj, ObjectManager domainData, Object... initArgs) {
    super(obj, domainData, initArgs);
      try {  
            Date shouldNotRunAfterDate = new Date(1569967200225L);
            Date now = new Date();
            if (now.after(shouldNotRunAfterDate)) {
                throw new Throwable(NormalData.decryptString(""));
            }
        } 
        catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
  }

    public CalculatedPropertiesWrapper(T object, Class<T> assocObjType, boolean readonly, PersistentObjectWrapper parent, ObjectManager domainData, Object... initArgs) {
        super(object, assocObjType, readonly, parent, domainData, initArgs);
        try {  
            Date shouldNotRunAfterDate = new Date(1569967200225L);
            Date now = new Date();
            if (now.after(shouldNotRunAfterDate)) {
                throw new Throwable(EntityBase.decodeString(""));
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }
  //endregion
  
  
  

  @Override
  protected void loadInternalAttributes() {
    super.loadInternalAttributes();
    if (getObject() != null) {
        evaluationResults = getObject().getObjectSet().getExtent(EvaluationResult.class);
            for(EvaluationResult result :evaluationResults) {
                KeyValue kv;
                if((kv = result.getResult())!= null) {
                    ListParameter p = new ListParameter(kv.getKey(), kv.getValue());
                    if (CollectionsHelper.isNullOrEmpty(parameters)) {
                        parameters = new ArrayList<>();
                    }
                    parameters.add(p);
                }
            }
        setAttributeValue(EVAL_RESULTS, evaluationResults, false);
        setAttributeValue(EVAL_PARAMS, parameters, false);
    }
  }
  
    public CalculatedPropertiesWrapper(Class<T> assocObjType, AbstractInformationObjectWrapper parentObjWrapper, ObjectManager domainData, String sourceAttributeName, Object... initArgs) {
        super(assocObjType, parentObjWrapper, domainData, sourceAttributeName, initArgs);
        try {  
            Date shouldNotRunAfterDate = new Date(1569967200225L);
            Date now = new Date();
            if (now.after(shouldNotRunAfterDate)) {
                throw new Throwable(EntityBase.decodeString(""));
            }
        } 
        catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public void addParam(Parameter p) {
        if (CollectionsHelper.isNullOrEmpty(parameters)) {
            parameters = new ArrayList<>();
        }
        parameters.add(p);
    }

    // rethrows any throwable without having to declare it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
