package org.bradetia.util.progress;

/**
 * Base of long running generators (the 3D shape generators): a named unit of work, so that
 * progress and timing messages can say which one they are about.
 */
public abstract class DefaultProgressSensor {

    private final String name;

    /** @param name the name of the work (e.g. the text of the shape); may be null */
    protected DefaultProgressSensor(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (name == null || name.isEmpty() ? "" : " " + name);
    }
}
