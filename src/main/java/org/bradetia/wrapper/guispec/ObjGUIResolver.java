package org.bradetia.wrapper.guispec;

import java.util.Map;

/** Interface to create resolver for objects {@link ObjGUI} */
public interface ObjGUIResolver {
	/**
	 * Method to return a {@link ObjGUI} by name
	 * 
	 * @param name
	 * @return the {@link ObjGUI}
	 */
	ObjGUI loadObjGUI(String name);

	/**
	 * Method to return a {@link Map} of {@link Class} and {@link ObjGUI} by name
	 * 
	 * @param name
	 * @return the {@link Map} of {@link ObjGUI}s by {@link Class}
	 */
	Map<Class<?>, ObjGUI> loadObjGUIs(String name);
}
