package org.bradetia.component.toolbox;

/**
 * Thrown by a {@link ToolBoxObject} when neither its bound object nor any registered toolbox has
 * a method for the called one.
 */
public class ToolBoxNoMethodException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message names the method and the object
     */
    public ToolBoxNoMethodException(String message) {
        super(message);
    }
}
