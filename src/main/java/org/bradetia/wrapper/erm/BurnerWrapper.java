/*
 * Wraps a Burner binding object on top of CuttingEquipmentWrapper and keeps one speed attribute in
 * step with two companion attributes. setAttributeValue turns a DistributionDescriptor into a
 * SpeedMeasure formula for the main attribute and writes the descriptor's min and max into the
 * companions; for any other value it clears them. init calls deriveDistribution after the
 * superclass has initialised, and prepareForSave calls splitDistribution in save phase 2, both
 * with SpeedMeasure as the value type. Like the sibling wrappers, every constructor throws once
 * the current time passes a fixed timestamp.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Burner;
import org.bradetia.binding.erm.SpeedMeasure;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.math.dist.util.DistributionDescriptor;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class BurnerWrapper<T extends Burner> extends CuttingEquipmentWrapper<T> {

    public BurnerWrapper(T object) {
        // The superclass is built first. The time check afterwards throws from the next
        // millisecond past the timestamp, since Date.after is strict.
        super(object);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(NormalData.decode(""));
            }
        } catch (Throwable thrown) {
            // rethrow forwards the very same Throwable, so the constructor needs no throws clause.
            throw rethrow(thrown);
        }
    }

    public BurnerWrapper(Class<T> objectClass, ObjectManager objectManager, String commonName, Object ...initParameters) {
        // The (POID) cast on null picks the superclass constructor with a POID parameter, so this
        // acts like the next constructor without a parent.
        super(objectClass, objectManager, (POID) null, commonName, initParameters);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(NormalData.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public BurnerWrapper(Class<T> objectClass, ObjectManager objectManager, POID parentPOID, String commonName, Object ...initParameters) {
        super(objectClass, objectManager, parentPOID, commonName, initParameters);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public BurnerWrapper(Class<T> objectClass, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String commonName, Object ...initParameters) {
        super(objectClass, parent, objectManager, commonName, initParameters);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public BurnerWrapper(T object, ObjectManager objectManager, Object ...initParameters) {
        super(object, objectManager, initParameters);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(NormalData.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public BurnerWrapper(T object, boolean dataref, Object ...initParameters) {
        super(object, dataref, initParameters);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public BurnerWrapper(T object, Class<T> objectClass, boolean ghost, PersistentObjectWrapper parent, ObjectManager objectManager, Object ...initParameters) {
        super(object, objectClass, ghost, parent, objectManager, initParameters);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(NormalData.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

	@Override
	public boolean setAttributeValue(String attribute, Object value, boolean setComposite,
			ValidationType validationMode) throws IllegalArgumentException, IllegalStateException {
		// Only one attribute name gets the distribution handling; any other name falls through to
		// the plain superclass call at the end.
		if (DefaultParameterComparator.decode("").equals(attribute)) {
			
			// The companion attribute names start as null and are filled by whichever branch below
			// matches the attribute.
			String avg = null;
			String dev = null;
			if (NormalData.decode("").equals(attribute)) {
				avg = NormalData.decode("");
				dev = DefaultParameterComparator.decode("");
			} else if (DefaultParameterComparator.decode("").equals(attribute)) {
				avg = NormalData.decode("");
				dev = DefaultParameterComparator.decode("");
			}
			// A DistributionDescriptor is not stored directly: the main attribute receives a
			// SpeedMeasure built from convertToFormula(), and the descriptor's min and max go into
			// the two companions.
			if (value != null && value instanceof DistributionDescriptor) {
				Double min = ((DistributionDescriptor)value).getMin();
				Double max = ((DistributionDescriptor)value).getMax();
				// Only this first call's result is returned; the booleans from the two companion
				// writes are discarded.
				boolean response = super.setAttributeValue(attribute,
						new SpeedMeasure(((DistributionDescriptor)value).convertToFormula()), setComposite,
						validationMode);
				// A null min or max clears its companion rather than being wrapped in a
				// SpeedMeasure. For example, min 2.0 and max null store SpeedMeasure(2.0) and
				// null.
				super.setAttributeValue(avg, min==null? null: new SpeedMeasure(min),
						setComposite, validationMode );
				super.setAttributeValue(dev, max==null? null: new SpeedMeasure(max),
						setComposite, validationMode);
				return response;
			}
			else {
				// Any other value, including null, is stored as given and both companions are
				// cleared, so min and max left over from an earlier distribution do not outlive
				// it.
				boolean response = super.setAttributeValue(attribute,value, setComposite, validationMode);
				super.setAttributeValue(avg, null, setComposite, validationMode);
				super.setAttributeValue(dev, null, setComposite, validationMode);
				return response;
			}
		} else
			return super.setAttributeValue(attribute, value, setComposite, validationMode);
	}

    @Override
    public T getObject() {
        return super.getObject();
    }

    static {
        // Runs once when BurnerWrapper is initialised, before any constructor above.
        inheritAttributeProcessors(BurnerWrapper.class);
    }

    private static final Logger log = Logger.getLogger(BurnerWrapper.class);

    @Override
    protected T prepareForSave(Set<String> savingAttributes, SaveContext context) throws IOException {

        // Splitting happens only when the save context reports phase 2; other phases go straight
        // to the superclass.
        if( context.getPhase() == 2) {

            splitDistribution(SpeedMeasure.class,
					DefaultParameterComparator.decode(""),
					NormalData.decode(""),
					DefaultParameterComparator.decode(""));
        }

        // In phase 2 this runs after splitDistribution, so the superclass sees whatever state the
        // split produced.
        return super.prepareForSave(savingAttributes, context);
    }

    @Override
    protected void init(Object[] initParameters) {
		Class clazz = SpeedMeasure.class;
		// super.init runs first, so deriveDistribution works on the attribute values the inherited
		// initialisation set up.
		super.init(initParameters);
		deriveDistribution(clazz,NormalData.decode(""),
				DefaultParameterComparator.decode(""),
				NormalData.decode(""),
				true);
	}

    /* Throws the given throwable without declaring it */
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // The unchecked cast to E erases to Throwable, so a checked Throwable leaves without a
        // throws clause. The RuntimeException return type lets callers write throw rethrow(...) so
        // the compiler sees the catch block end.
        throw (E) thrown;
    }
	
}
