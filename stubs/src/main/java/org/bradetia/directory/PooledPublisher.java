package org.bradetia.directory;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.bradetia.directory.schema.Context;

/**
 * Stand-in for the information server: the publisher that objects and events of a context are
 * published under. Its RCID is the repository code id of the context; new objects of the context
 * get it in their POIDs.
 */
public final class PooledPublisher {

    private static final Map<String, PooledPublisher> INSTANCES = new ConcurrentHashMap<>();

    private final String rcid;

    private PooledPublisher(String rcid) {
        this.rcid = rcid;
    }

    /**
     * @return the publisher of the context (one per RCID)
     */
    public static PooledPublisher getInstance(Context context) {
        Objects.requireNonNull(context, "context");
        return INSTANCES.computeIfAbsent(context.getRCID(), PooledPublisher::new);
    }

    public String getRCID() {
        return rcid;
    }

    @Override
    public String toString() {
        return "PooledPublisher[" + rcid + "]";
    }
}
