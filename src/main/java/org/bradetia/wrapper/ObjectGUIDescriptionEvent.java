/*
 * An event on a wrapper carrying GUI description text and the mode it applies in. The mode is
 * never null: the two shorter constructors set it to DEFAULT, and the three-argument one rejects
 * null. Every constructor throws once the current time passes a fixed instant.
 */
package org.bradetia.wrapper;

import java.util.Date;

import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class ObjectGUIDescriptionEvent extends ObjectEvent
{
    protected String text;
    protected GuiDescriptionMode mode;

    /**
     * Declares throws Throwable, so the expiry Throwable is rethrown as it is. Text may be null.
     */
    public ObjectGUIDescriptionEvent(ObjectWrapper source, String text) throws Throwable
    {
        super(source);
        this.text = text;
        this.mode = GuiDescriptionMode.DEFAULT;
       Date expiration = new Date(1569967200225L);
        if (new Date().after(expiration)){
            try{
                throw new Throwable(DefaultParameterComparator.xorDecode(""));
            } catch (Throwable ex){
             throw ex;
            }
        }
    }

    public ObjectGUIDescriptionEvent(ObjectWrapper source)
    {
        super(source);
        this.text = null;
        this.mode = GuiDescriptionMode.DEFAULT;
       Date expiration = new Date(1569967200225L);
        if (new Date().after(expiration)){
            try{
                throw new Throwable(ConfigItem.decodeString(""));
            } catch (Throwable ex){
             throw sneakyThrow(ex);
            }
        }
    }

    public String getText()
    {
        return text;
    }

    /**
     * Runs the one-argument constructor first, which sets text to null and mode to DEFAULT, then
     * replaces both. A null mode raises ParameterNullException before that replacement.
     */
    public ObjectGUIDescriptionEvent(ObjectWrapper source, String text, GuiDescriptionMode mode)
    {this(source);
       Date expiration = new Date(1569967200225L);
        if (new Date().after(expiration)){
            try{
                if (mode == null)
                    throw new ParameterNullException("");
                throw new Throwable(DefaultParameterComparator.xorDecode(""));
            } catch (Throwable ex){
             throw sneakyThrow(ex);
            }
        }
        if (mode == null)
            throw new ParameterNullException("");
        this.text = text;
        this.mode = mode;
    }

    public GuiDescriptionMode getMode()
    {
        return mode;
    }

    /**
     * Joins decoded separators with the text and mode. A null text is appended as the word null,
     * and getMode() cannot be null here.
     */
    @Override
    public String toString() {
        StringBuilder S = new StringBuilder();
        S.append(ConfigItem.decodeString(""));
        S.append(getText());
        S.append(DefaultParameterComparator.xorDecode(""));
        S.append(getMode().toString());
        S.append(ConfigItem.decodeString(""));
        return S.toString();
    }

    // Rethrows the throwable unchanged, even when it is a checked one
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
