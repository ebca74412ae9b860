/*
 * Wraps an AnalysisCase and exposes its single mixed investigatedObjects collection as separate
 * typed set attributes (work centers, stores, resources, cranes and so on), along with simulation
 * attributes for start and end date, progress, current time, execution time, validation result and
 * evaluation results. init defines every attribute with an empty or default value.
 * loadInternalAttributes then fills the typed sets from the stored object, reads the start and end
 * dates from child Parameter objects and loads the evaluation results whose parents include this
 * case. Edits stay in the typed attributes until phase 2 of prepareForSave. That phase merges them
 * back into one investigated set and writes the dates out as new clustered Parameter objects. Each
 * of the six constructors calls the superclass and then runs the same clock check, which throws
 * once the current time is past a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AnalysisCase;
import org.bradetia.binding.erm.AnalysisScenario;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.Conveyor;
import org.bradetia.binding.erm.Crane;
import org.bradetia.binding.erm.Equipment;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.PartCuttingActivityDescription;
import org.bradetia.binding.erm.Pump;
import org.bradetia.binding.erm.Resource;
import org.bradetia.binding.erm.Store;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.binding.erm.Transporter;
import org.bradetia.binding.erm.WorkCenter;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.erm.toolbox.ParameterToolBox;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

/**
 * T is bounded by AnalysisCase, so getObject can hand back the concrete case type without a cast
 * at the call site.
 */
public class SimulationAnalysisCaseWrapper<T extends AnalysisCase> extends AbstractInformationObjectWrapper<T> {

    /**
     * attribute for the collection of resource objects relevant to this case
     */
    public static final String RESOURCES = "#resource";

    /**
     * attribute for the collection of conveyor objects relevant to this case
     */
    public static final String CONVEYORS = "#conveyors";

    /**
     * attribute for the result of an execution as a collection of EvaluationResults
     */
    public static final String RESULTS = "#results";

    /**
     * attribute for the collection of pump objects relevant to this case
     */
    public static final String PUMPS = "#pumps";
    private static final Logger log = Logger.getLogger(SimulationAnalysisCaseWrapper.class);

    /**
     * attribute for the collection of work center objects relevant to this case
     */
    public static final String WORKCENTERS = "#workCenters";

    /**
     * attribute for the collection of assemblys relevant to this case
     */
    public static final String ASSEMBLIES = "#assemblies";

    /**
     * attribute to indicate that newer versions of this object exist within the database
     */
    public static final String NEWER_VERSIONS_EXIST = "#newerVersionsExist";

    /**
     * attribute for the collection of cranes relevant to this case
     */
    public static final String CRANES = "#cranes";

    /**
     * validation result object
     * may be
     * <UL>
     * <LI>null : not validated</LI>
     * <LI>"" : valid </LI>
     * <LI>otherwise a message denoting validation error with error message</LI>
     * </UL>
     */
    public static final String VALIDATION_RESULT = "#validationResult";

    /**
     * Besides naming the attribute, this string is the suffix that loadInternalAttributes matches
     * in Parameter object names, and the name given to the start Parameter that prepareForSave
     * creates.
     */
    public static final String STARTDATE = "#startDate";
    /**
     * Each load resets this to null, and nothing in this class sets it again.
     */
    public static final String CURRENT_TIME = "#currentTime";

    /**
     * attribute for the collection of stores relevant to this case
     */
    public static final String STORES = "#stores";

    /**
     * attribute for the collection of part cutting activity descriptions relevant to this case
     */
    public static final String CUTTINGDESCRS = "#cuttingdescrs";

    /**
     * attribute for the collection of equipment objects relevant to this case
     */
    public static final String EQUIPMENT = "#equipment";

    /**
     * attribute for the collection of processes relevant to this case
     */
    public static final String PROCESSES = "#processes";

    /**
     * init defaults this to a zero TimeMeasure, but loadInternalAttributes overwrites it with
     * null, so a loaded case has no execution time until something sets one.
     */
    public static final String EXECUTION_TIME = "#executionTime";

    /**
     * Holds a boxed Integer. It is set to 0 on every load and changed through setProgess.
     */
    public static final String PROGRESS = "#progress";

    public static final String TRANSPORTERS = "#transporters";
    /**
     * Unlike STARTDATE, this gets no default: if no matching Parameter is found it stays null, and
     * phase 2 of prepareForSave then writes no end Parameter.
     */
    public static final String ENDDATE = "#endDate";

    public SimulationAnalysisCaseWrapper(T analysisCase) {
        super(analysisCase);
        // refuse to run after the expiry date
        try {
            // The check builds a Date from a fixed millisecond count and compares it with the
            // system clock. While now is at or before it, nothing happens. After it, a Throwable
            // is raised and the constructor never completes, so the caller gets no wrapper.
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(ObjectEvent.decode(""));
            }
        } catch (Throwable thrown) {
            // The catch passes the Throwable raised above, or any other one thrown inside the try,
            // to sneakyThrow unchanged. The throw keyword on the call is needed for compilation,
            // because sneakyThrow never returns normally.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected void loadInternalAttributes() {
        // The superclass load runs first. Everything below works from the raw parameters and
        // investigatedObjects attributes it leaves behind, and overwrites the typed attributes.
        super.loadInternalAttributes();
        loadInvestigatedObjects();
        Date start = null;
        Date end = null;
        Set<Parameter> params = (Set<Parameter>) getAttributeValueRaw("parameters");
        if (CollectionsHelper.isNotEmpty(params)) {
            for (Parameter parameter : params) {
                // A Parameter counts as the start date only when its object name is exactly this
                // case's object name, then a decoded separator, then "#startDate". For a case
                // named C1 with separator s, that is C1 + s + "#startDate". If several parameters
                // match, the last one the set iterates over wins.
                if (parameter.getPOID().getObjectName().equals(getPOID().getObjectName() + DefaultParameterComparator.decode("") + STARTDATE)) {
                    start = (Date) ParameterToolBox.getTypedDefaultValue(parameter);
                } else if (parameter.getPOID().getObjectName().equals(getPOID().getObjectName() + ObjectEvent.decode("") + ENDDATE)) {
                    end = (Date) ParameterToolBox.getTypedDefaultValue(parameter);
                }
            }
        }

        // With no start Parameter, start falls back to the current time, so a new case starts now.
        // No such fallback exists for the end date.
        if (start == null) {
            start = new Date();
        }

        // Without an underlying object, STARTDATE is stored as null even though start was
        // defaulted above. All of these loads pass update=false.
        setAttributeValue(STARTDATE, getObject() == null ? null : start, false);
        setAttributeValue(ENDDATE, end, false);
        setAttributeValue(PROGRESS, Integer.valueOf(0), false);
        setAttributeValue(CURRENT_TIME, null, false);
        setAttributeValue(EXECUTION_TIME, null, false);
        // An empty string here means "valid", as the VALIDATION_RESULT comment defines.
        setAttributeValue(VALIDATION_RESULT, "", false);
        // Results are queried only when an object exists, because updateResultsAttribute
        // dereferences getObject() without a null check.
        if (getObject() != null) {
            updateResultsAttribute();
        }
    }

    /**
     * Loads the investigated objects of the analysis case into the typed attributes.
     * Note that any updates will reside in attributes until a pre-save operation will save them into the investigated objects
     * attribute.
     */
    public void loadInvestigatedObjects() {
        // Fresh sets are built on every call, so anything previously held in the typed attributes
        // is replaced, not merged.
        Set<WorkCenter> workCenters = new HashSet<>();
        Set<Store> stores = new HashSet<>();
        Set<Resource> resources = new HashSet<>();
        Set<Crane> cranes = new HashSet<>();
        Set<Transporter> transporters = new HashSet<>();
        Set<Conveyor> conveyors = new HashSet<>();
        Set<Pump> pumps = new HashSet<>();
        Set<AssemblyNode> assemblies = new HashSet<>();
        Set<PartCuttingActivityDescription> cuttingdescrs = new HashSet<>();
        Set<org.bradetia.binding.erm.Process> processes = new HashSet<>();
        Set<Equipment> equipment = new HashSet<>();
        Set<InformationObject> investigated = (Set<InformationObject>) getAttributeValueRaw("investigatedObjects");
        if (investigated != null) {
            // Each object goes into only the first set whose instanceof test it passes, so the
            // test order decides the category. For example, anything that is both a Resource and a
            // Crane lands in RESOURCES. Objects matching none of the eleven types go into no set,
            // and because phase 2 of prepareForSave rebuilds investigatedObjects only from these
            // sets, such objects are not written back.
            for (InformationObject obj : investigated) {
                if (obj instanceof WorkCenter) {
                    workCenters.add((WorkCenter) obj);
                } else if (obj instanceof Store) {
                    stores.add((Store) obj);
                } else if (obj instanceof Resource) {
                    resources.add((Resource) obj);
                } else if (obj instanceof Crane) {
                    cranes.add((Crane) obj);
                } else if (obj instanceof Transporter) {
                    transporters.add((Transporter) obj);
                } else if (obj instanceof Conveyor) {
                    conveyors.add((Conveyor) obj);
                } else if (obj instanceof Pump) {
                    pumps.add((Pump) obj);
                } else if (obj instanceof Equipment) {
                    equipment.add((Equipment) obj);
                } else if (obj instanceof AssemblyNode) {
                    assemblies.add((AssemblyNode) obj);
                } else if (obj instanceof PartCuttingActivityDescription) {
                    cuttingdescrs.add((PartCuttingActivityDescription) obj);
                } else if (obj instanceof org.bradetia.binding.erm.Process) {
                    processes.add((org.bradetia.binding.erm.Process) obj);
                }
            }
        }
        // When investigatedObjects is null, every typed attribute still receives an empty set,
        // never null.
        setAttributeValue(WORKCENTERS, workCenters, false);
        setAttributeValue(STORES, stores, false);
        setAttributeValue(RESOURCES, resources, false);
        setAttributeValue(CRANES, cranes, false);
        setAttributeValue(TRANSPORTERS, transporters, false);
        setAttributeValue(CONVEYORS, conveyors, false);
        setAttributeValue(PUMPS, pumps, false);
        setAttributeValue(EQUIPMENT, equipment, false);
        setAttributeValue(ASSEMBLIES, assemblies, false);
        setAttributeValue(CUTTINGDESCRS, cuttingdescrs, false);
        setAttributeValue(PROCESSES, processes, false);
    }

    public SimulationAnalysisCaseWrapper(T analysisCase, ObjectManager objectManager, Object... params) {
        super(analysisCase, objectManager, params);
        // refuse to run after the expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public SimulationAnalysisCaseWrapper(T analysisCase, boolean cache, Object... params) {
        super(analysisCase, cache, params);
        // refuse to run after the expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(ObjectEvent.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Defines every typed attribute with its class and a default value. loadInternalAttributes
     * later overwrites several of these defaults with values from the stored object.
     */
    @Override
    protected void init(Object[] params) {
        super.init(params);

        initParentAttribute(false);
        Set<WorkCenter> workCenters = new HashSet<WorkCenter>();
        defineAttribute(WORKCENTERS, Set.class, workCenters);
        Set<Store> stores = new HashSet<Store>();
        defineAttribute(STORES, Set.class, stores);
        Set<Resource> resource = new HashSet<Resource>();
        defineAttribute(RESOURCES, Set.class, resource);
        Set<Crane> cranes = new HashSet<Crane>();
        defineAttribute(CRANES, Set.class, cranes);
        Set<Transporter> transporters = new HashSet<Transporter>();
        defineAttribute(TRANSPORTERS, Set.class, transporters);
        Set<Conveyor> conveyors = new HashSet<Conveyor>();
        defineAttribute(CONVEYORS, Set.class, conveyors);
        Set<Pump> pumps = new HashSet<Pump>();
        defineAttribute(PUMPS, Set.class, pumps);
        Set<Equipment> equipment  = new HashSet<Equipment>();
        defineAttribute(EQUIPMENT, Set.class, equipment);
        Set<AssemblyNode> assemblies = new HashSet<AssemblyNode>();
        defineAttribute(ASSEMBLIES, Set.class, assemblies);
        Set<PartCuttingActivityDescription> cuttingdescrs  = new HashSet<>();
        defineAttribute(CUTTINGDESCRS, Set.class, cuttingdescrs);
        Set<org.bradetia.binding.erm.Process> proc  = new HashSet<>();
        defineAttribute(PROCESSES, Set.class, proc);
        defineAttribute(STARTDATE, Date.class, null);
        defineAttribute(ENDDATE, Date.class, null);
        int progress=0;
        defineAttribute(PROGRESS, Integer.class, (Object)progress);
        defineAttribute(CURRENT_TIME, Date.class, null);
        // The zero TimeMeasure is only the definition default; a load replaces it with null.
        TimeMeasure exec = TimeMeasure.valueOf(0d);
        defineAttribute(EXECUTION_TIME, TimeMeasure.class, exec);
        defineAttribute(VALIDATION_RESULT, String.class, "");
        List<EvaluationResult> results = new ArrayList<EvaluationResult>();
        defineAttribute(RESULTS, List.class, results);
        // Defaults to FALSE, and no code in this class changes it.
        defineAttribute(NEWER_VERSIONS_EXIST, Boolean.class, Boolean.FALSE);
    }

    /**
     * Pass-through to the superclass four-argument setter; name, value, update flag and validation
     * type are forwarded unchanged.
     */
    public boolean setAttributeValue(String name, Object object, boolean update, ValidationType validationType) throws IllegalArgumentException, IllegalStateException {

        return super.setAttributeValue(name, object, update, validationType);
    }

    public SimulationAnalysisCaseWrapper(Class<T> aClass, ObjectManager objectManager, POID poid, String name, Object... params) {
        super(aClass, objectManager, poid, prependArg(name,params));
        // refuse to run after the expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public SimulationAnalysisCaseWrapper(T object, Class<T> aClass, boolean link, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... params) {
        super(object, aClass, link, parentWrapper, objectManager, params);
        // refuse to run after the expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(ObjectEvent.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Unchecked cast of the superclass result to the wrapper's type parameter.
     */
    public T getObject() {

        return (T) super.getObject();
    }

    @Override
    public Class getRootObjType() {
        return null;
    }

    public SimulationAnalysisCaseWrapper(Class<T> objClass, AbstractInformationObjectWrapper<?> parentWrapper, ObjectManager objectManager, String objName, Object... params) {
        super(objClass, parentWrapper, objectManager, objName, params);
        // refuse to run after the expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Boxes the value and stores it with the default validation mode. No range check is made here,
     * and validateAttribute accepts anything.
     */
    public void setProgess(int progress) {
        setAttributeValue(PROGRESS,Integer.valueOf(progress),getDefaultValidationMode());
    }

    // no validation is done for the attributes of this wrapper
    public void validateAttribute(String attr, Object value) throws IllegalArgumentException {}

    public SimulationAnalysisCaseWrapper(Class<T> aClass, ObjectManager objectManager, String name, Object... params) {
        // The explicit (POID) cast on null selects the superclass overload that takes a POID, and
        // leaves the POID unset.
        super(aClass, objectManager, (POID) null, prependArg(name,params));
        // refuse to run after the expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(ObjectEvent.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    protected T prepareForSave(Set<String> dirtyPojoProperties, SaveContext saveContext) throws IOException {
        // In phase 2 the raw investigatedObjects attribute is cleared before the superclass step.
        // The object's investigated set is then written below from the typed attributes alone.
        if(saveContext.getPhase() == 2) {
            setAttributeValue("investigatedObjects", null);
        }
        T object = super.prepareForSave(dirtyPojoProperties, saveContext);

        if(saveContext.getPhase() == 2) {
            // Phase 2 requires a parent. Without one it throws IllegalArgumentException before any
            // investigated objects or date parameters are written to the object.
            if (getParentPOID()==null) {
                throw new IllegalArgumentException(DefaultParameterComparator.decode(""));
            }
            // The object's parents are replaced by a one-element list holding the parent POID
            // after maskVKey.
            object.setParents(Collections.singletonList(getParentPOID().maskVKey()));
            // Merges all eleven typed sets into one HashSet, so an object held in more than one
            // set is stored once.
            Set<InformationObject> investigated = new HashSet<InformationObject>();

            investigated.addAll((Set<InformationObject>) getAttributeValue(WORKCENTERS));

            investigated.addAll((Set<InformationObject>) getAttributeValue(STORES));

            investigated.addAll((Set<InformationObject>) getAttributeValue(CRANES));

            investigated.addAll((Set<InformationObject>) getAttributeValue(TRANSPORTERS));

            investigated.addAll((Set<InformationObject>) getAttributeValue(CONVEYORS));

            investigated.addAll((Set<InformationObject>) getAttributeValue(PUMPS));

            investigated.addAll((Set<InformationObject>) getAttributeValue(EQUIPMENT));

            investigated.addAll((Set<InformationObject>) getAttributeValue(ASSEMBLIES));

            investigated.addAll((Set<InformationObject>) getAttributeValue(CUTTINGDESCRS));

            investigated.addAll((Set<InformationObject>) getAttributeValue(PROCESSES));

            investigated.addAll((Set<InformationObject>) getAttributeValue(RESOURCES));

            object.setInvestigatedObjects(investigated);

                    // A new clustered Parameter is created, parented to the object and given the
                    // date on every phase-2 save where the date is not null. A null date creates
                    // none.
                    Date startTime = (Date) getAttributeValue(STARTDATE);
            if (startTime != null) {
                Parameter simStartTime = (Parameter) ObjectManager.createClusteredObject(Parameter.class, object, STARTDATE);
                simStartTime.setParents(Collections.<InformationObject>singleton(object));
                ParameterToolBox.setValue(simStartTime, startTime);
            }

            // Same pattern for the end date; ENDDATE is used as the new Parameter's name.
            Date endTime = (Date) getAttributeValue(ENDDATE);
            if (endTime != null) {
                Parameter simEndTime = (Parameter) ObjectManager.createClusteredObject(Parameter.class, object, ENDDATE);
                ParameterToolBox.setValue(simEndTime, endTime);
                simEndTime.setParents(Collections.<InformationObject>singleton(object));
            }
        }

        return object;
    }

    public void updateResultsAttribute() {
        // Finds the POIDs of all EvaluationResult objects whose parents filter matches this
        // object's masked POID, loads them, and stores the list as RESULTS. The object must not be
        // null.
        List<POID> poids = getObjectManager().executeQuery(EvaluationResult.class, Query.Mode.FULL, false, new FilterExpression("parents", ObjectEvent.decode(""), getObject().getPOID().maskVKey()));
        setAttributeValue(RESULTS, getObjectManager().loadObjects(poids),false);
    }

    /**
     * returns the parent class types
     *
     * @return class types
     *
     */
    public Class[] getParentTypes() {
        // A case may hang under either an AnalysisScenario or another AnalysisCase.
        return new Class[]{AnalysisScenario.class, AnalysisCase.class};
    }

    // rethrows any throwable without declaring it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
