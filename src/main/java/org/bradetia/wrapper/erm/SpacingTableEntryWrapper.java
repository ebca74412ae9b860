/*
 * Wraps one spacing-table entry so that its coordinate and its owning table can be edited as
 * wrapper attributes and then written back on save. init defines two internal attributes, the
 * parent POID and the parent table type. loadInternalAttributes resets them from the wrapped
 * object's parent POID, and SpacingTableWrapper overwrites both for each entry it wraps. In save
 * phase 2, prepareForSave copies the stored parent POID onto the entry object as its only parent.
 * Each constructor runs the expiration check after the superclass constructor, so construction
 * aborts with the thrown Throwable once the time has passed.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.SpacingTable;
import org.bradetia.binding.erm.SpacingTableEntry;
import org.bradetia.binding.erm.SpacingTableType;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class SpacingTableEntryWrapper<T extends SpacingTableEntry> extends AbstractInformationObjectWrapper<T> {

	/**
	 * Keys of the two internal attributes defined in init; SpacingTableWrapper sets both when it
	 * builds an entry wrapper for each position of a table.
	 */
	public static final String PARENT_POID = "#parentpoid";
	public static final String PARENT_TYPE = "#parenttype";
	private static final Logger log = Logger.getLogger(SpacingTableEntryWrapper.class);

	public SpacingTableEntryWrapper(Class<T> objType,
			ObjectManager objectManager, POID poid, String displayName, Object... context) {
		super(objType, objectManager, poid, prependArg(displayName, context));

		// The check throws out of the constructor, so the caller gets no instance at all once the
		// current time is past the given epoch milliseconds.
		watchForExpiration(1569967200225L);
	}

	@Override
	public T getObject() {
		return (T) super.getObject();
	}

	@Override
	public Class getRootObjType() {
		return SpacingTable.class;
	}

	@Override
	public Class[] getParentTypes() {
		return new Class[]{SpacingTable.class};
	}

	@Override
	protected T prepareForSave(Set<String> filter,
			PersistentObjectWrapper.SaveContext context) throws IOException {

		T obj = super.prepareForSave(filter, context);

		// Parents are set only in phase 2; in any other phase the object is returned exactly as
		// the superclass prepared it.
		if (context.getPhase() == 2) {

			POID parentPOID = (POID) getAttributeValue(PARENT_POID);
			// Replaces the parent list with a one-element list; if PARENT_POID was never set this
			// list holds a single null, since singletonList accepts null.
			obj.setParents(Collections.singletonList(parentPOID));

		}

		return obj;
	}

	@Override
	protected void init(Object[] context) {

		super.init(context);

		// The parent POID starts from the superclass's getParentPOID(), while the type stays null
		// until a table wrapper supplies it.
		defineAttribute(PARENT_POID, POID.class, getParentPOID());
		defineAttribute(PARENT_TYPE, SpacingTableType.class, null);

	}

	public SpacingTableEntryWrapper(Class<T> objType,
			AbstractInformationObjectWrapper parentWrapper,
			ObjectManager objectManager, String displayName, Object... context) {

		super(objType, parentWrapper, objectManager, displayName, context);

		watchForExpiration(1569967200225L);
	}

	public SpacingTableEntryWrapper(Class<T> objType,
			ObjectManager objectManager, String displayName, Object... context) {
		super(objType, objectManager, (POID) null, prependArg(displayName, context));

		watchForExpiration(1569967200225L);
	}

	public SpacingTableEntryWrapper(T obj, ObjectManager objectManager,
			Object... context) {
		super(obj, objectManager, context);

		watchForExpiration(1569967200225L);
	}

	public SpacingTableEntryWrapper(T obj) {

		super(obj);
		watchForExpiration(1569967200225L);
	}

	public SpacingTableEntryWrapper(T obj, boolean creating,
			Object... creationContext) {
		super(obj, creating, creationContext);
		watchForExpiration(1569967200225L);
	}

	public SpacingTableEntryWrapper(T obj, Class<T> objType,
			boolean checkInvariants, PersistentObjectWrapper parentWrapper,
			ObjectManager objectManager, Object... otherInfo) {
		super(obj, objType, checkInvariants, parentWrapper, objectManager,
				otherInfo);
		watchForExpiration(1569967200225L);
	}

	@Override
	public void setCommonName(String name) {
		this.setAttributeChanged("commonName", true);
		super.setCommonName(name);
	}

	/**
	 * @return the coordinate
	 */
	public LengthMeasure getCoordinate() {
		// Returns whatever was last stored under "coordinate"; a value of another type stored
		// there fails this cast with ClassCastException.
		return (LengthMeasure) getAttributeValue("coordinate");
	}

	/**
	 * @param x the coordinate to set
	 */
	public void setCoordinate(LengthMeasure x) {
		setAttributeValue("coordinate", x, true,
				getDefaultValidationMode());
	}

	@Override
	protected void loadInternalAttributes() {
		super.loadInternalAttributes();

		// Reloading discards parent values set earlier, so the POID goes back to getParentPOID()
		// and the type goes back to null.
		setAttributeValue(PARENT_POID, getParentPOID(), false);
		setAttributeValue(PARENT_TYPE, null, false);

	}

	@Override
	public String getCommonName() {
		return super.getCommonName();
	}

	// Fails construction once the given licence date has passed.
	private void watchForExpiration(long emissionDate) {
		try {
			Date expirationDate = new Date(emissionDate);
			// Compares epoch milliseconds; after() is strict, so a current time equal to the limit
			// still passes.
			if (new Date().after(expirationDate) == true) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable ex) {
			// Catches the Throwable raised just above and rethrows it unchanged as an undeclared
			// exception.
			throw sneakyThrow(ex);
		}
	}

	/**
	 * At the call site E is inferred as RuntimeException, so the compiler requires no throws
	 * clause, and the erased cast lets the original Throwable propagate; the return type exists
	 * only so callers can write throw sneakyThrow(ex), and the method never returns.
	 */
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}

}
