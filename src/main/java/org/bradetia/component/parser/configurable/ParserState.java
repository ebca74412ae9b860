/*
 * Tracks how configuration items nest while a file is parsed, as a stack in which each entry wraps
 * one ConfigItem. It also carries the buffer, line reader, model factory and object set that the
 * parsing steps share. Entering an item pushes it. Leaving checks that the top entry has the
 * expected class before popping, so enter and leave calls must pair up in nested order.
 */
package org.bradetia.component.parser.configurable;

import java.io.LineNumberReader;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.bradetia.binding.ModelFactory;
import org.bradetia.component.parser.configurable.model.ConfigItem;
import org.bradetia.component.parser.configurable.model.FileParserConfig;
import org.bradetia.component.parser.configurable.model.ModelPrinter;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.text.MultiLineBuffer;

public class ParserState extends Stack<ParserState.StateEntry> {
	private static final Logger log = Logger.getLogger(ParserState.class);
	private static final long serialVersionUID = 10012018030412131L;
	private final MultiLineBuffer buffer;
	private final LineNumberReader reader;
	private final ModelFactory modelFactory;
	private final ObjectSet objectSet;
	
	public ParserState(FileParserConfig config, MultiLineBuffer buffer,
			LineNumberReader reader, ModelFactory modelFactory, ObjectSet objectSet) {
		this.buffer = buffer;
		this.reader = reader;
		this.modelFactory = modelFactory;
		this.objectSet = objectSet;
	}

	public MultiLineBuffer getBuffer() {
		return buffer;
	}

	public LineNumberReader getReader() {
		return reader;
	}

	public ModelFactory getModelFactory() {
		return modelFactory;
	}

	public ObjectSet getObjectSet() {
		return objectSet;
	}
	
	public StateEntry push(ConfigItem configItem) {
		if (log.isDebugEnabled()) {
			// Depth is logged as size()+1 because the entry is not pushed yet.
			log.debug("enter >>>> [" + (size() + 1) + "]: "	+ ModelPrinter.format(configItem));
		}
		return push(new StateEntry(configItem));
	}

	/**
	 * Throws IllegalStateException when the stack is empty or the top item is not an instance of
	 * configClass, and in both cases nothing is removed; a superclass such as ConfigItem matches
	 * any top item.
	 */
	public void pop(Class<? extends ConfigItem> configClass) {
		if (empty()) {
			throw new IllegalStateException("parse stack is empty, cannot leave " + configClass.getSimpleName() + " level");
		}
		ConfigItem configItem = peek().getConfigItem();
		if (log.isDebugEnabled()) {
			log.debug("leave <<<< [" + size() + "]: " + ModelPrinter.format(configItem));			
		}
		if (!configClass.isInstance(configItem)) {
			throw new IllegalStateException("parse stack is at level "
					+ configItem.getClass().getSimpleName()
					+ ", cannot leave " + configClass.getSimpleName()
					+ " level");
		}
		// This is the inherited no-argument Stack.pop, not a recursive call.
		pop();
	}
	
	public static class StateEntry {
		private final ConfigItem configItem;

		public StateEntry(ConfigItem configItem) {
			this.configItem = configItem;
		}

		public ConfigItem getConfigItem() {
			return configItem;
		}

		@Override
		public String toString() {
			return "state (" + ModelPrinter.format(configItem) + ")";
		}
	}
}
