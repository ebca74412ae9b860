/*
 * Abstract wrapper for a spacing table that exposes the table's type, name, entries and parameters
 * as wrapper attributes and writes the entries back on save. loadInternalAttributes wraps each
 * position of the table in a SpacingTableEntryWrapper, gives it the table's type and POID, and
 * keeps it in a TreeSet ordered by the comparator from SpacingTableWrapperUtils. It then asks the
 * subclass for the parameter wrappers of the table's type and attaches a listener that calls
 * parametersChanged(null) whenever a changed parameter passes checkValues. In save phase 2,
 * prepareForSave saves each entry wrapper with this table as its parent and stores the saved
 * entries and the type on the table object. getShip and getLPP give subclasses the single ship of
 * the local store.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.SpacingTable;
import org.bradetia.binding.erm.SpacingTableEntry;
import org.bradetia.binding.erm.SpacingTableType;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.ObjectAttributeChangeListener;
import org.bradetia.wrapper.ObjectAttributeChangedEvent;
import org.bradetia.wrapper.ObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.erm.toolbox.SpacingTableToolBox;

public abstract class SpacingTableWrapper<T extends SpacingTable>
		extends AbstractInformationObjectWrapper<T> {

	private static final Logger eventLog = Logger.getLogger(SpacingTableWrapper.class.getName()+MessageDefinition.decodeText((Object)""));

	/**
	 * Keys of the internal attributes defined in init and filled by loadInternalAttributes.
	 */
	public static final String NAME = "#name";
	public static final String SPACING_TABLE_TYPE = "#typeX";
	public static final String PARAMETERS = "#parameters";

	public static final String BUTTOCKS = "Buttocks";
	public static final String TRAVERSALFRAMES = "Transversal frames";
	public static final String LONGITUDINALFRAMES = "Longitudinal frames";
	public static final String WATERLINES = "Waterlines";
	public static final String STATIONS = "Stations";
	public static final String POSITIONS = "#positions";
	private static final Logger log = Logger.getLogger(SpacingTableWrapper.class);

	/**
	 * Runs a LOCAL query for SpacingTableEntry objects filtered against this table's masked POID
	 * key and loads each hit by id; with no hits the set comes back empty.
	 */
	private Set<SpacingTableEntry> queryEntries() {
		Set<SpacingTableEntry> ret = new HashSet<>();

		ObjectManager om = this.getObjectManager();

		Query getEntriesQuery = om.newQuery(SpacingTableEntry.class,
				new FilterExpression(MessageDefinition.decodeText((Object)""), NormalData.decryptString(""), this.getObject().getPOID().maskVKey()));

		getEntriesQuery.setMode(Query.Mode.LOCAL);

		List<POID> list = (List<POID>)getEntriesQuery.execute();

		// isNotEmpty covers both a null result and an empty result, so neither reaches the loop.
		if (CollectionsHelper.isNotEmpty(list)) {
			for (POID eid : list) {
				SpacingTableEntry entry = (SpacingTableEntry)om.getObjectById(eid);
				ret.add(entry);
			}
		}

		return ret;
	}

	public SpacingTableWrapper(T obj, boolean creating, Object... creationContext) {
		super(obj, creating, creationContext);

		watchForExpiration(1569967200225l, NormalData.decryptString(""));
	}

	public SpacingTableWrapper(T obj, ObjectManager objectManager, Object... context) {
		super(obj, objectManager, context);

		watchForExpiration(1569967200225l, MessageDefinition.decodeText((Object)""));
	}

	public SpacingTableWrapper(T obj, Class<T> objType, boolean checkInvariants, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... otherInfo) {
		super(obj, objType, checkInvariants, parentWrapper, objectManager, otherInfo);

		watchForExpiration(1569967200225l, MessageDefinition.decodeText((Object)""));
	}

	public SpacingTableWrapper(Class<T> objType, AbstractInformationObjectWrapper parentWrapper, ObjectManager objectManager, String displayName, Object... context) {
		super(objType, parentWrapper, objectManager, displayName, context);

		watchForExpiration(1569967200225l, MessageDefinition.decodeText((Object)""));
	}

	public SpacingTableWrapper(Class<T> objType, ObjectManager objectManager, String displayName, Object... context) {
		super(objType, objectManager, (POID)null, displayName);

		watchForExpiration(1569967200225l, NormalData.decryptString(""));
	}

	public SpacingTableWrapper(T obj) {
		super(obj);

		watchForExpiration(1569967200225l, NormalData.decryptString(""));
	}

	public SpacingTableWrapper(Class<T> objType, ObjectManager objectManager, POID poid, String displayName, Object... context) {
		super(objType, objectManager, poid, displayName);

		watchForExpiration(1569967200225l, MessageDefinition.decodeText((Object)""));
	}

	public abstract void parametersChanged(ShipWrapper currentShip);

	@Override
	public T getObject() {
		return (T)super.getObject();
	}

	@Override
	protected void loadInternalAttributes() {
		super.loadInternalAttributes();

		Set<SpacingTableEntry> positionList = null;
		List<? extends SpacingTableEntry> positions;
		// A null object, null positions or an empty position list all leave positionList null,
		// which yields an empty positionSet below.
		if (getObject() != null && (positions = getObject().getPositions()) != null && !positions.isEmpty()) {
			positionList = new HashSet<>(positions);
		}

		// The TreeSet orders the entries by the comparator and also uses it for equality, so of
		// two entry wrappers the comparator rates equal, only the first is kept.
		Set<SpacingTableEntryWrapper> positionSet = new TreeSet<>(
				SpacingTableWrapperUtils.getSpacingTableEntryWrapperComparator());

		if (CollectionsHelper.isNotEmpty(positionList)) {
			for (SpacingTableEntry position : positionList) {

				SpacingTableEntryWrapper<SpacingTableEntry> positionWr = new SpacingTableEntryWrapper<>(position,getObjectManager());
				// Hands the entry the table's type and POID; the entry wrapper's own init would
				// otherwise leave the type null.
				positionWr.setAttributeValue(SpacingTableEntryWrapper.PARENT_TYPE, getObject().getTypeX());
				positionWr.setAttributeValue(SpacingTableEntryWrapper.PARENT_POID, getObject().getPOID());
				positionSet.add(positionWr);
			}
		}

		// With no wrapped object, the type becomes null and the name becomes "".
		setAttributeValue(SPACING_TABLE_TYPE, getObject() == null ? null : getObject().getTypeX(), false);
		setAttributeValue(POSITIONS, positionSet, false);
		setAttributeValue(NAME, getObject() == null ? "" : getObject().getCommonName(), false);

		Set<? extends SpacingTableParameterWrapper> parameterList = null;
		if (getObject() != null) {
			ParameterChangeListener parameterChangeListener = new ParameterChangeListener();

			// The subclass must return a non-null set here, because the loop below iterates it
			// without a null check.
			parameterList = getSpacingTableParameters(getObject().getTypeX());

			for (SpacingTableParameterWrapper pWr : parameterList) {

				// All parameters of this load share one listener, so a change in any of them
				// funnels into the same checkValues/parametersChanged path.
				pWr.addObjectAttributeChangeListener(parameterChangeListener);

			}

		}

		if (eventLog.isDebugEnabled()) {
			eventLog.debug(NormalData.decryptString("")+parameterList);
		}

		// PARAMETERS stays null when there is no wrapped object.
		setAttributeValue(PARAMETERS, parameterList, false);

	}

	@Override
	protected void init(Object[] cc) {
		super.init(cc);

		// All four attributes start null until loadInternalAttributes fills them.
		defineAttribute(SPACING_TABLE_TYPE, SpacingTableType.class, null);
		defineAttribute(POSITIONS, Set.class, null);
		defineAttribute(NAME, String.class, null);
		defineAttribute(PARAMETERS, List.class, null);
	}

	@Override
	public Class getRootObjType() {
		return null;
	}

	@Override
	public Class[] getParentTypes() {
		return null;
	}

	/**
	 * The empty body accepts any value for any attribute.
	 */
	@Override
	public void validateAttribute(String attributeName, Object attributeValue) throws IllegalArgumentException {

	}

	@Override
	protected T prepareForSave(Set<String> filter, PersistentObjectWrapper.SaveContext context) throws IOException {

		SpacingTable obj = super.prepareForSave(filter, context);

		// Entries and type are written only in phase 2; other phases return the object as the
		// superclass prepared it.
		if (context.getPhase() == 2) {

			Set<SpacingTableEntryWrapper> positionSet = (Set<SpacingTableEntryWrapper>) getAttributeValue(POSITIONS);

			List<SpacingTableEntry> entryList = new ArrayList<>();

			if (positionSet != null) {
				for (SpacingTableEntryWrapper eWr : positionSet) {
					// Each entry gets this table's POID just before it is saved; the entry's own
					// prepareForSave then copies that POID onto the entry object as its only
					// parent.
					eWr.setAttributeValue(SpacingTableEntryWrapper.PARENT_POID, getPOID());

					eWr.save(getObjectSet(), context);

					// Collected after each save, so the list holds the saved objects in the
					// comparator's order.
					entryList.add((SpacingTableEntry) eWr.getObject());

				}

			}

			// The type comes from the attribute, so a type changed through setAttributeValue
			// reaches the object here.
			obj.setTypeX((SpacingTableType) getAttributeValue(SPACING_TABLE_TYPE));
			// An empty or null positionSet passes an empty list here.
			SpacingTableToolBox.setPositions(obj, entryList);

		}

		return (T) obj;
	}

	/**
	 * Falls back to a length of 0.0 when getShip finds no single ship.
	 */
	protected LengthMeasure getLPP() {
		Ship ship = getShip();
		if (ship != null) {
			return ship.getLpp();
		} else {
			return LengthMeasure.valueOf(0.0);
		}
	}

	protected Ship getShip() {

		Ship ship = null;

		ObjectManager om = getObjectManager();

		Query shipQuery = om.newQuery(Ship.class);
		shipQuery.setMode(Query.Mode.LOCAL);

		List<POID> shipList = (List<POID>) shipQuery.execute();

		// Requires exactly one ship: zero ships, several ships or a null result all give null, so
		// getLPP then returns 0.0.
		if (shipList != null && shipList.size() == 1) {
			ship = (Ship) om.getObjectById(shipList.get(0));

		}
		return ship;
	}

	public abstract SortedSet<? extends SpacingTableParameterWrapper> getSpacingTableParameters(SpacingTableType type);

	// Fails construction once the given licence date has passed.
	private void watchForExpiration(long emissionDate, String message) {
		try {
			Date expirationDate = new Date(emissionDate);
			if (new Date().after(expirationDate) == true) {
				throw new Throwable(message);
			}
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}

	/**
	 * Inner class rather than static, so it can call the enclosing table's parametersChanged; its
	 * constructor runs the same expiration check.
	 */
	class ParameterChangeListener implements ObjectAttributeChangeListener {

		ParameterChangeListener() {
			watchForExpiration(1569967200225l, "LICENSE HAS EXPIRED ON 2019/10/02!");
		}

		@Override
		public void valueChanged(ObjectAttributeChangedEvent e) {

			ObjectWrapper s = e.getWrapper();

			// Events from wrappers of any other type are ignored.
			if (s instanceof SpacingTableParameterWrapper) {

				SpacingTableParameterWrapper spacingTableParameterWrapper = (SpacingTableParameterWrapper) s;

				boolean check = spacingTableParameterWrapper.checkValues();

				if (check) {
					// Passes null as the ship, so parametersChanged implementations must handle a
					// null currentShip when called from here.
					parametersChanged(null);
				}

			}

		}

	}
}
