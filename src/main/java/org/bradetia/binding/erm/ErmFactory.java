package org.bradetia.binding.erm;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectNotFoundException;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.tgeb.EarlyBoundObjectTGEBImpl;
import org.bradetia.util.TimeStamp;

/**
 * Creates the objects of the entity model. Every entity is created here (or by the object
 * manager, which comes here): the objects are instances of the one generic implementation
 * {@link EarlyBoundObjectTGEBImpl}.
 * <p>
 * An interface of static methods, so that its implementation on the object store
 * ({@code tgeb.ErmFactoryTGEBImpl}) is a model factory whose first interface lies in this package.
 */
public interface ErmFactory {

    /**
     * Creates a new object in the ObjectSet.
     *
     * @param type    entity interface
     * @param rcid    RCID of the object
     * @param name    (structured) name of the object
     * @param version version string (may be empty)
     * @throws IllegalStateException if the ObjectSet holds an object with this POID already
     */
    static <T extends BoundObjectInstance> T create(Class<T> type, ObjectSet os, String rcid, String name, String version) {
        return EarlyBoundObjectTGEBImpl.create(type, os, new POID<T>(rcid, type, name, version));
    }

    /**
     * Creates a new object in the ObjectSet with the set's RCID and the current time as version.
     */
    static <T extends BoundObjectInstance> T create(Class<T> type, ObjectSet os, String name) {
        return create(type, os, os.getRCID(), name, TimeStamp.currentTimeVersionString());
    }

    /**
     * Gives the object with the POID in the ObjectSet: the set's own object with this POID; else a
     * proxy in the set if the object exists (in the registry or the store); else a new object
     * with this POID.
     */
    static <T extends BoundObjectInstance> T create(Class<T> type, ObjectSet os, POID poid) {
        POID key = poid.getTypeName().isEmpty() ? new POID(poid.getRCID(), type, poid.getName(), poid.getVersion()) : poid;
        EarlyBoundObject own = os.getObject(key);
        if (own != null && type.isInstance(own)) {
            return type.cast(own);
        }
        try {
            if (os.getObjectLoader().loadObject(key, null) != null) {
                return type.cast(EarlyBoundObjectTGEBImpl.newProxy(os, key, type));
            }
        } catch (ObjectNotFoundException ex) {
            // not stored anywhere: a new object
        }
        return create(type, os, poid.getRCID(), poid.getName(), poid.getVersion());
    }

    static AnalysisCase newAnalysisCase(ObjectSet os, POID poid) {
        return create(AnalysisCase.class, os, poid);
    }

    static Buffer newBuffer(ObjectSet os, String rcid, String name, String version) {
        return create(Buffer.class, os, rcid, name, version);
    }

    static Contour newContour(ObjectSet os, String name) {
        return create(Contour.class, os, name);
    }

    static CurveGeometry newCurveGeometry(ObjectSet os, String name) {
        return create(CurveGeometry.class, os, name);
    }

    static EvaluationResult newEvaluationResult(ObjectSet os, POID poid) {
        return create(EvaluationResult.class, os, poid);
    }

    static KeyValue newKeyValue(ObjectSet os, String rcid, String name, String version) {
        return create(KeyValue.class, os, rcid, name, version);
    }

    static MaximumObject newMaximumObject(ObjectSet os, String rcid, String name, String version) {
        return create(MaximumObject.class, os, rcid, name, version);
    }

    static NestedKeyValue newNestedKeyValue(ObjectSet os, String rcid, String name, String version) {
        return create(NestedKeyValue.class, os, rcid, name, version);
    }

    static Parameter newParameter(ObjectSet os, String rcid, String name, String version) {
        return create(Parameter.class, os, rcid, name, version);
    }

    static ParameterSet newParameterSet(ObjectSet os, String rcid, String name, String version) {
        return create(ParameterSet.class, os, rcid, name, version);
    }

    static ParameterTable newParameterTable(ObjectSet os, String rcid, String name, String version) {
        return create(ParameterTable.class, os, rcid, name, version);
    }

    static PipingPort newPipingPort(ObjectSet os, String rcid, String name, String version) {
        return create(PipingPort.class, os, rcid, name, version);
    }

    static Point newPoint(ObjectSet os, String rcid, String name, String version) {
        return create(Point.class, os, rcid, name, version);
    }

    static Point newPoint(ObjectSet os, String name) {
        return create(Point.class, os, name);
    }

    static Vector newVector(ObjectSet os, String rcid, String name, String version) {
        return create(Vector.class, os, rcid, name, version);
    }

    static VoyageEvent newVoyageEvent(ObjectSet os, POID poid) {
        return create(VoyageEvent.class, os, poid);
    }
}
