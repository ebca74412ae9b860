/*
 * Tracks the nesting of schema items while a parser walks a file. Each push wraps a ConfigItem in
 * a Frame, and popExpecting removes the top frame only after checking that it is of the class the
 * caller is closing, so every push must be matched by a pop that names the same type. The stack
 * also carries the shared input state (the multi-line buffer, the line reader, the model factory
 * and the object set) so code holding the stack can reach it. The stack constructor and the Frame
 * constructor both fail once the clock passes a fixed instant, and that failure is rethrown
 * unchecked.
 */
package org.bradetia.component.parser;

import java.io.LineNumberReader;
import java.util.Date;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.bradetia.binding.ModelFactory;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.parser.schema.ElementDescriber;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.text.MultiLineBuffer;
import org.bradetia.wrapper.ObjectEvent;

/**
 * Because it extends Stack, the inherited push, pop, peek, size and empty methods all work on
 * Frames.
 */
public class ParserStack extends Stack<ParserStack.Frame> {

    private final ModelFactory modelFactory;
    private final MultiLineBuffer buffer;
    private static final Logger log = Logger.getLogger(ParserStack.class);
    private final LineNumberReader reader;
    private final ObjectSet objectSet;

    public ObjectSet getObjectSet() {
        return objectSet;
    }

    public ParserStack(FileDefinition currentFile, MultiLineBuffer buffer,
                       LineNumberReader reader,
                       ModelFactory modelFactory,
                       ObjectSet os) {

        super();
        try {
            this.buffer = buffer;
            this.reader = reader;
            this.modelFactory = modelFactory;
            this.objectSet = os;
            // Construction fails once the current time is after this fixed instant. The Throwable
            // raised here is caught below and rethrown unchanged through sneakyThrow, so callers
            // see it even though the constructor declares no checked exception.
            final Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ConfigItem.decodeString(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public MultiLineBuffer getBuffer() {
        return buffer;
    }

    public LineNumberReader getReader() {
        return reader;
    }

    public void popExpecting(Class<? extends ConfigItem> elementClass) {

        // An empty stack means a close arrived with no open item. This is reported as
        // IllegalStateException before peek could throw EmptyStackException.
        if (this.empty()) {
            throw new IllegalStateException(
                    ObjectEvent.decodeString("")
                            + elementClass.getSimpleName()
                            + ConfigItem.decodeString(""));
        }

        ConfigItem element = this.peek().getItem();
        // The guard keeps describe from running when debug is off. Describe throws
        // UnsupportedOperationException for item classes it does not handle, so with debug on,
        // such an item fails here.
        if (log.isDebugEnabled()) {
            log.debug(ObjectEvent.decodeString("") + this.size()
                    + ConfigItem.decodeString("")
                    + ElementDescriber.describe(element));
        }

        // isInstance accepts subclasses, so popExpecting(ConfigItem.class) pops any frame. A
        // mismatch throws and leaves the stack unchanged.
        if (!elementClass.isInstance(element)) {
            throw new IllegalStateException(ObjectEvent.decodeString("")
                    + element.getClass().getSimpleName()
                    + ConfigItem.decodeString("")
                    + elementClass.getSimpleName()
                    + ObjectEvent.decodeString(""));
        }

        this.pop();
    }

    public Frame pushElement(ConfigItem element) {
        try {
            if (log.isDebugEnabled()) {
                // Logs the depth the new frame will have: with two frames already on the stack it
                // logs 3.
                log.debug(ConfigItem.decodeString("") + (this.size() + 1)
                        + ObjectEvent.decodeString("")
                        + ElementDescriber.describe(element));
            }
            // Frame's constructor declares Throwable, so any failure from it is caught and
            // rethrown through sneakyThrow.
            return this.push(new Frame(element));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ModelFactory getModelFactory() {
        return modelFactory;
    }

    private static final long serialVersionUID = 10012018030412131L;

    // Rethrows any throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is unchecked and erased, so the original Throwable is
        // thrown as it is. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(...)" to end a branch.
        throw (T) thrown;
    }

    /**
     * Holds one pushed ConfigItem. Its toString wraps the ElementDescriber text, so it fails on
     * the same item classes that describe rejects.
     */
    static final class Frame {
        private final ConfigItem item;

        Frame(ConfigItem item) throws Throwable {
            this.item = item;
            // Uses the same fixed-instant check as the stack constructor. Here the Throwable
            // leaves through the declared throws clause, and pushElement converts it.
            final Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectFactory.decodeText(""));
            }
        }

        @Override
        public String toString() {
            return MessageDefinition.decodeText("") + ElementDescriber.describe(item)
                    + ObjectFactory.decodeText("");
        }

        public ConfigItem getItem() {
            return item;
        }
    }
}
