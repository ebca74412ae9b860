/*
 * Holds one Drools stateful session built from a knowledge base, feeds it facts, fires its rules
 * and reads back what it holds. Callers compile DRL text with buildKnowledgeBase, pass the KieBase
 * to the constructor, insert facts (preferably through guardedInsert), call execute, then read
 * results with getObjects; reset throws the session away and starts an empty one. guardedInsert
 * wraps bound domain objects in DAO objects chosen by makeDAO, first from the static erm2dao table
 * and then by a subtype chain, and skips objects whose POID is already present. Globals are set on
 * the session and also recorded in a static map that all instances share.
 */
package org.bradetia.component.rules;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.Bead;
import org.bradetia.binding.erm.Bevel;
import org.bradetia.binding.erm.Boundary;
import org.bradetia.binding.erm.Catalogue;
import org.bradetia.binding.erm.CatalogueItem;
import org.bradetia.binding.erm.CatalogueItemClass;
import org.bradetia.binding.erm.CatalogueItemInstance;
import org.bradetia.binding.erm.Chamfer;
import org.bradetia.binding.erm.CornerCutout;
import org.bradetia.binding.erm.Cutout;
import org.bradetia.binding.erm.EdgeCutout;
import org.bradetia.binding.erm.Endcut;
import org.bradetia.binding.erm.ErmObject;
import org.bradetia.binding.erm.FabricationMethod;
import org.bradetia.binding.erm.Feature;
import org.bradetia.binding.erm.HullDesignStructureNode;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.InteriorCutout;
import org.bradetia.binding.erm.Knuckle;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.ParametricFunction;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.ProductionLocation;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.Rule;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.Seam;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.binding.erm.SteelDesignStructureNode;
import org.bradetia.binding.erm.SteelFeature;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.component.toolbox.ToolBoxHandler;
import org.bradetia.component.toolbox.ToolBoxObject;
import org.bradetia.util.StringHelper;
import org.bradetia.wrapper.erm.dao.AssemblyNodeDAO;
import org.bradetia.wrapper.erm.dao.BeadDAO;
import org.bradetia.wrapper.erm.dao.BevelDAO;
import org.bradetia.wrapper.erm.dao.BoundaryDAO;
import org.bradetia.wrapper.erm.dao.CatalogueDAO;
import org.bradetia.wrapper.erm.dao.CatalogueItemClassDAO;
import org.bradetia.wrapper.erm.dao.CatalogueItemInstanceDAO;
import org.bradetia.wrapper.erm.dao.ChamferDAO;
import org.bradetia.wrapper.erm.dao.CornerCutoutDAO;
import org.bradetia.wrapper.erm.dao.CutoutDAO;
import org.bradetia.wrapper.erm.dao.EdgeCutoutDAO;
import org.bradetia.wrapper.erm.dao.EndcutDAO;
import org.bradetia.wrapper.erm.dao.ErmObjectDAO;
import org.bradetia.wrapper.erm.dao.FabricationMethodDAO;
import org.bradetia.wrapper.erm.dao.FeatureDAO;
import org.bradetia.wrapper.erm.dao.HullDesignStructureNodeDAO;
import org.bradetia.wrapper.erm.dao.InformationObjectDAO;
import org.bradetia.wrapper.erm.dao.InteriorCutoutDAO;
import org.bradetia.wrapper.erm.dao.KnuckleDAO;
import org.bradetia.wrapper.erm.dao.ParameterDAO;
import org.bradetia.wrapper.erm.dao.ParametricFunctionDAO;
import org.bradetia.wrapper.erm.dao.PartDAO;
import org.bradetia.wrapper.erm.dao.PlateDAO;
import org.bradetia.wrapper.erm.dao.ProductionLocationDAO;
import org.bradetia.wrapper.erm.dao.ProfileDAO;
import org.bradetia.wrapper.erm.dao.RuleDAO;
import org.bradetia.wrapper.erm.dao.RuleSetDAO;
import org.bradetia.wrapper.erm.dao.SeamDAO;
import org.bradetia.wrapper.erm.dao.ShipyardDAO;
import org.bradetia.wrapper.erm.dao.SteelFeatureDAO;
import org.bradetia.wrapper.erm.dao.SteelPartDAO;
import org.drools.core.event.DebugRuleRuntimeEventListener;
import org.kie.api.KieBase;
import org.kie.api.event.rule.AgendaGroupPoppedEvent;
import org.kie.api.event.rule.AgendaGroupPushedEvent;
import org.kie.api.event.rule.DebugAgendaEventListener;
import org.kie.api.event.rule.ObjectInsertedEvent;
import org.kie.api.event.rule.ObjectUpdatedEvent;
import org.kie.api.event.rule.RuleFlowGroupActivatedEvent;
import org.kie.api.event.rule.RuleFlowGroupDeactivatedEvent;
import org.kie.api.io.ResourceType;
import org.kie.api.runtime.ClassObjectFilter;
import org.kie.api.runtime.KieSession;
import org.kie.internal.builder.KnowledgeBuilder;
import org.kie.internal.builder.KnowledgeBuilderFactory;
import org.kie.internal.io.ResourceFactory;

public class RuleProcessor {

	private static final Logger log = Logger.getLogger(RuleProcessor.class);

	private KieBase knowledgeBase;

	private KieSession statefulSession;

	/**
	 * Shared by every RuleProcessor in the JVM. getGlobal returns the last value any instance
	 * stored under a name, even after the session that received it was reset.
	 */
	private static final Map<String, Object> GLOBAL_MAP;

	/**
	 * Exact-class lookup from a domain API class to its DAO class, consulted before the subtype
	 * chain in makeDAO. Some entries share a DAO: CatalogueItem uses CatalogueItemInstanceDAO, and
	 * SteelDesignStructureNode uses HullDesignStructureNodeDAO.
	 */
	private static final Map<Class, Class> erm2dao;

	static {
		// publish the jar version as a system property
		System.setProperty(RuleProcessor.class.getPackage().getName()
				+ ".version", "#JARVERSION#");
		GLOBAL_MAP = new HashMap();
		erm2dao = new HashMap();
		
		erm2dao.put(AssemblyNode.class, AssemblyNodeDAO.class);
		erm2dao.put(Boundary.class, BoundaryDAO.class);
		erm2dao.put(Catalogue.class, CatalogueDAO.class);
		erm2dao.put(CatalogueItemClass.class, CatalogueItemClassDAO.class);
		erm2dao.put(CatalogueItemInstance.class, CatalogueItemInstanceDAO.class);
		erm2dao.put(CatalogueItem.class, CatalogueItemInstanceDAO.class);
		erm2dao.put(FabricationMethod.class, FabricationMethodDAO.class);
		erm2dao.put(Feature.class, FeatureDAO.class);
		erm2dao.put(HullDesignStructureNode.class, HullDesignStructureNodeDAO.class);
		erm2dao.put(SteelDesignStructureNode.class, HullDesignStructureNodeDAO.class);
		erm2dao.put(Parameter.class, ParameterDAO.class);
		erm2dao.put(ParametricFunction.class, ParametricFunctionDAO.class);
 		erm2dao.put(Plate.class, PlateDAO.class);
		erm2dao.put(ProductionLocation.class, ProductionLocationDAO.class);
		erm2dao.put(Profile.class, ProfileDAO.class);
		erm2dao.put(Rule.class, RuleDAO.class);
		erm2dao.put(RuleSet.class, RuleSetDAO.class);
		erm2dao.put(Shipyard.class, ShipyardDAO.class);
	}

	/**
	 * Passes each agenda and rule-flow event to the Drools debug listener unchanged. It is
	 * attached only when debug logging is enabled.
	 */
	private class AgendaEventListener extends DebugAgendaEventListener {

		public void afterRuleFlowGroupDeactivated(
				RuleFlowGroupDeactivatedEvent event) {
			super.afterRuleFlowGroupDeactivated(event);
		}

		public void beforeRuleFlowGroupDeactivated(
				RuleFlowGroupDeactivatedEvent event) {
			super.beforeRuleFlowGroupDeactivated(event);
		}

		public void afterRuleFlowGroupActivated(
				RuleFlowGroupActivatedEvent event) {
			super.afterRuleFlowGroupActivated(event);
		}

		public void beforeRuleFlowGroupActivated(
				RuleFlowGroupActivatedEvent event) {
			super.beforeRuleFlowGroupActivated(event);
		}

		public void agendaGroupPushed(AgendaGroupPushedEvent event) {
			super.agendaGroupPushed(event);
		}

		public void agendaGroupPopped(AgendaGroupPoppedEvent event) {
			super.agendaGroupPopped(event);
		}

	}

	/**
	 * Passes insert and update events to the Drools debug listener unchanged, and is attached
	 * together with AgendaEventListener.
	 */
	private class WorkingMemoryEventListener extends
			DebugRuleRuntimeEventListener {

		public void objectInserted(ObjectInsertedEvent event) {
			super.objectInserted(event);
		}

		public void objectUpdated(ObjectUpdatedEvent event) {
			super.objectUpdated(event);
		}

	}

	/**
	 * The session is created here, so a null knowledge base fails at construction with
	 * IllegalStateException.
	 */
	protected RuleProcessor(KieBase kb) {
		knowledgeBase = kb;
		initStatefulSession();
	}

	/**
	 * The previous session is disposed before it is replaced. The new session starts without the
	 * old facts or globals, while GLOBAL_MAP keeps its entries. Whether the debug listeners are
	 * attached depends on the log level at the moment the session is created.
	 */
	private final void initStatefulSession() {
		if (knowledgeBase == null)
			throw new IllegalStateException("no knowledge base defined");

		if (statefulSession != null)
			statefulSession.dispose();

		statefulSession = knowledgeBase.newKieSession();

		if (log.isDebugEnabled()) {
			statefulSession.addEventListener(new WorkingMemoryEventListener());
			statefulSession.addEventListener(new AgendaEventListener());
		}

	}

	/**
	 * Compiles the DRL text in one pass, turning it into bytes with the platform default charset.
	 * Any compile error aborts with IllegalArgumentException, whose message lists the builder
	 * errors after a line feed, so a partly built knowledge base is never returned.
	 */
	protected static final KieBase buildKnowledgeBase(String drl)
			throws IOException, Exception {

		KnowledgeBuilder kbuilder = KnowledgeBuilderFactory
				.newKnowledgeBuilder();

		kbuilder.add(ResourceFactory.newByteArrayResource(drl.getBytes()),
				ResourceType.DRL);
		if (kbuilder.hasErrors()) {

			throw new IllegalArgumentException("DRL rule creation failed"
					+ StringHelper.LINEFEED + kbuilder.getErrors());
		}
		return kbuilder.newKieBase();
	}

	/**
	 * The session global is set first, so if that call throws, the shared map is left unchanged.
	 */
	public void setGlobal(String globalVarName, Object globalVar) {
		statefulSession.setGlobal(globalVarName, globalVar);
		GLOBAL_MAP.put(globalVarName, globalVar);
	}

	public static Object getGlobal(String globalVarName) {
		return GLOBAL_MAP.get(globalVarName);
	}

	public void insert(Object obj) {
		statefulSession.insert(obj);
	}

	/**
	 * update and retract look up the fact handle of obj in the session. obj must therefore be the
	 * object that was actually inserted, not a bound object that guardedInsert replaced with a
	 * DAO.
	 */
	public void update(Object obj) {
		statefulSession.update(statefulSession.getFactHandle(obj), obj);
	}

	public void retract(Object obj) {
		statefulSession.delete(statefulSession.getFactHandle(obj));
	}

	/**
	 * Checks by fact handle only. The private overloads below compare POIDs instead, and
	 * guardedInsert relies on them for ToolBoxObject arguments.
	 */
	public boolean isInWorkingMemory(Object obj) {
		return statefulSession.getFactHandle(obj) != null;
	}

	/**
	 * Order of the checks matters: Iterable is tested first, so an object that is both a
	 * collection and a ToolBoxObject is flattened, not inserted. Nested iterables are flattened
	 * recursively, and a null element throws partway through, leaving earlier elements inserted.
	 * Objects of any other type are inserted with no duplicate check.
	 */
	public void guardedInsert(Object object) {
		if (object == null) {
			throw new IllegalArgumentException("object must not be null");
		} else if (object instanceof Iterable) {
			for (Object item : (Iterable) object) {
				guardedInsert(item);
			}
			return;
		} else if (object instanceof ToolBoxObject) {
			ToolBoxObject dao = (ToolBoxObject) object;
			// Resolves to the private ToolBoxObject overload, which treats two distinct objects
			// with equal bound POIDs as the same fact.
			if (isInWorkingMemory(dao)) {
				log.info(object + " is already in the workingMemory");
				return;
			}
			statefulSession.insert(dao);
			return;
		} else if (object instanceof BoundObjectInstance) {
			BoundObjectInstance bo = (BoundObjectInstance) object;
			if (isInWorkingMemory(bo)) {
				log.info(object + " is already in the workingMemory");
			} else {
				// When no DAO class fits, the bound object itself is inserted, so rules may see
				// both wrapped and unwrapped facts.
				ToolBoxObject dao = makeDAO(bo);
				if (dao == null) {
					statefulSession.insert(bo);
				} else {
					statefulSession.insert(dao);
				}
			}
			return;
		}
		statefulSession.insert(object);
	}

	/**
	 * use guardedInsert instead
	 */
	public void assertObject(Object obj){
		statefulSession.insert(obj);
	}

	/**
	 * Fires activations until none remain. Rules may insert or change facts along the way, so
	 * getObjects afterwards reflects their effects.
	 */
	public void execute() {
		statefulSession.fireAllRules();
	}

	public void reset() {
		initStatefulSession();
	}

	/**
	 * Returns a snapshot copy, so later inserts or retracts do not change the list, and the caller
	 * may modify it.
	 */
	public List getObjects() {
		return new ArrayList(statefulSession.getObjects());
		
	}

	/**
	 * ClassObjectFilter matches instances of objectClass and of its subtypes. The raw copy is
	 * unchecked but holds only matching facts.
	 */
	public <T> List<T> getObjects(Class<T> objectClass) {
		ClassObjectFilter classObjectFilter = new ClassObjectFilter(objectClass);
		return new ArrayList(statefulSession.getObjects(classObjectFilter));
	}

	/**
	 * Linear scan over every ToolBoxObject fact, comparing the POIDs of their bound objects. Each
	 * guarded insert of a ToolBoxObject therefore takes time proportional to the number of facts
	 * held.
	 */
	private boolean isInWorkingMemory(ToolBoxObject io) {
		for (ToolBoxObject tbObject : this.getObjects(ToolBoxObject.class)) {
			if (io.getBoundObject().getPOID().equals(tbObject.getBoundObject().getPOID())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans only facts of the instance's own API class and its subtypes, and matches by POID
	 * equality rather than identity.
	 */
	private boolean isInWorkingMemory(ObjectInstance ebo) {
		Class<? extends ObjectInstance> javaClass = ebo.getAPIClass();
		for (ObjectInstance ob : this.getObjects(javaClass)) {
			if (ebo.getPOID().equals(ob.getPOID())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For example, an object whose API class is exactly Plate gets PlateDAO from the table, a
	 * SteelPart gets SteelPartDAO from the chain, and a class matching neither returns null. For a
	 * wildcard POID the object is reloaded through its object set's loader and the DAO wraps the
	 * loaded object, but the DAO class is still chosen from the original object's API class.
	 */
	private ToolBoxObject makeDAO(BoundObjectInstance ebo) {
		POID poid = ebo.getPOID();
		BoundObjectInstance toMakeDao = ebo;
		if (poid.isWildcard()) {
			toMakeDao = ebo.getObjectSet().getObjectLoader().loadObject(poid, null);
		}
		Class javaClass = ebo.getAPIClass();
		// A table hit skips the chain entirely. A listed class such as Boundary uses its table
		// entry, and only its unlisted subtypes reach the chain.
		Class daoClass = erm2dao.get(javaClass);
		if (daoClass == null) {
			// isAssignableFrom is true when javaClass is the listed class or one of its subtypes.
			// The first match wins, so a subtype is tested before its supertypes: SteelPart before
			// Part, the features before Feature, and ErmObject and InformationObject last.
			if (SteelPart.class.isAssignableFrom(javaClass)) {
				daoClass = SteelPartDAO.class;
			} else if (Part.class.isAssignableFrom(javaClass)) {
				daoClass = PartDAO.class;
			} else if (Bead.class.isAssignableFrom(javaClass)) {
				daoClass = BeadDAO.class;
			} else if (Boundary.class.isAssignableFrom(javaClass)) {
				daoClass = BoundaryDAO.class;
			} else if (Bevel.class.isAssignableFrom(javaClass)) {
				daoClass = BevelDAO.class;
			} else if (Chamfer.class.isAssignableFrom(javaClass)) {
				daoClass = ChamferDAO.class;
			} else if (CornerCutout.class.isAssignableFrom(javaClass)) {
				daoClass = CornerCutoutDAO.class;
			} else if (Cutout.class.isAssignableFrom(javaClass)) {
				daoClass = CutoutDAO.class;
			} else if (EdgeCutout.class.isAssignableFrom(javaClass)) {
				daoClass = EdgeCutoutDAO.class;
			} else if (Endcut.class.isAssignableFrom(javaClass)) {
				daoClass = EndcutDAO.class;
			} else if (InteriorCutout.class.isAssignableFrom(javaClass)) {
				daoClass = InteriorCutoutDAO.class;
			} else if (Knuckle.class.isAssignableFrom(javaClass)) {
				daoClass = KnuckleDAO.class;
			} else if (Seam.class.isAssignableFrom(javaClass)) {
				daoClass = SeamDAO.class;
			} else if (SteelFeature.class.isAssignableFrom(javaClass)) {
				daoClass = SteelFeatureDAO.class;
			} else if (Feature.class.isAssignableFrom(javaClass)) {
				daoClass = FeatureDAO.class;
			} else if (ErmObject.class.isAssignableFrom(javaClass)) {
				daoClass = ErmObjectDAO.class;
			} else if (InformationObject.class.isAssignableFrom(javaClass)) {
				daoClass = InformationObjectDAO.class;
			} else {
				return null;
			}
		}
		return ToolBoxHandler.handleObject(toMakeDao, daoClass);
	}

}
