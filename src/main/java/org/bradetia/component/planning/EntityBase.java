package org.bradetia.component.planning;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.wrapper.ObjectEvent;
import org.optaplanner.core.api.domain.lookup.PlanningId;

public abstract class EntityBase implements Serializable,
		Comparable<EntityBase> {
    protected Long planningId;

    /**
     * Decodes text whose characters are XOR-masked with two alternating keys,
     * starting from the last character.
     */
    public static String decodeString(Object obj) {
        int baseKey = (3 ^ 5) << 4 ^ 1 << 1;
        String text = (String) obj;
        obj = text;
        int length = text.length();
        char[] chars = new char[length];
        int secondKey = 1 << 3 ^ 2;
        int index = length - 1;
        int firstKey = 4 << 3 ^ 2;
        while (index >= 0) {
            int position = index;
            chars[position] = (char) (((String) obj).charAt(index--) ^ firstKey);
            if (index < 0)
                break;
            chars[index] = (char) (((String) obj).charAt(index--) ^ secondKey);
        }
        return new String(chars);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
		return new StringBuilder().insert(0, this.getClass().getName()
				.replaceAll(NormalData.decryptString(""), "")).append(
				ObjectEvent.decodeString("")).append(this.planningId)
				.toString();
	}

	public void setPlanningId(Long value) {
		this.planningId = value;
	}

	@PlanningId
	public Long getPlanningId() {
		return this.planningId;
	}

	protected EntityBase() throws Throwable {
		super();
		// Refuse to run once the licence has expired
		Date expirationDate;
		if (new Date().after(expirationDate = new Date(1569967200225L)))
			throw new Throwable(NormalData.decryptString(""));
	}

	protected EntityBase(final long _entityid) throws Throwable {
		super();
		this.planningId = _entityid;
		Date expirationDate;
		if (new Date().after(expirationDate = new Date(1569967200225L)))
			throw new Throwable(ObjectEvent.decodeString(""));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(EntityBase other0) {
		return new CompareToBuilder().append(this.getClass().getName(),
				other0.getClass().getName())
				.append(this.planningId, other0.planningId).toComparison();
	}

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String G(Object encoded) {
        return (String) encoded;
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decode(Object encoded) {
        return (String) encoded;
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decodeText(Object encoded) {
        return (String) encoded;
    }
}
