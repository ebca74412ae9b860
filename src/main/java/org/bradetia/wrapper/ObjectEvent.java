package org.bradetia.wrapper;

import java.util.Date;
import java.util.EventObject;

import org.bradetia.wrapper.guispec.GroupItem;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class ObjectEvent
    extends EventObject
{
    protected final ObjectEvent triggeredBy;

    private static final long serialVersionUID = 1L;

    public ObjectEvent(ObjectWrapper source)
    {
        this(source, null);
        Date expiration = new Date(1569967200225L);
        if (new Date().after(expiration)){
            try{
                throw new Throwable(GroupItem.decodeString(""));
            } catch (Throwable ex){
             throw sneakyThrow(ex);
            }
        }
    }

    public ObjectEvent(ObjectWrapper source, ObjectEvent triggeredBy)
    {
        super(source);
        this.triggeredBy = triggeredBy;
       Date expiration = new Date(1569967200225L);
        if (new Date().after(expiration)){
            try{
                throw new Throwable(DefaultParameterComparator.xorDecode(""));
            } catch (Throwable ex){
             throw sneakyThrow(ex);
            }
        }
    }

    public ObjectWrapper getWrapper()
    {
        return (ObjectWrapper)getSource();
    }

    /**
     * Decodes an encoded string: walking from the last character backwards,
     * characters are XOR-ed alternately with 125 and 39.
     */
    public static String decodeString(Object encoded)
    {
        String text = (String)encoded;
        int length = text.length();
        char[] decoded = new char[length];
        for (int i = length - 1; i >= 0; i--)
        {
            int key = ((length - 1 - i) % 2 == 0) ? 125 : 39;
            decoded[i] = (char)(text.charAt(i) ^ key);
        }
        return new String(decoded);
    }

    public ObjectEvent getTriggeredBy()
    {
        return triggeredBy;
    }

    public String toString()
    {
        StringBuilder S = new StringBuilder();
        S.append(getClass().getSimpleName());
        S.append(DefaultParameterComparator.xorDecode(""));
        ObjectWrapper W = source == null ? null : getWrapper();
        S.append(W == null ? GroupItem.decodeString("") : W.key());
        return S.toString();
    }

    // Rethrows the throwable unchanged, even when it is a checked one
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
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
    public static String decodeMessage(Object encoded) {
        return (String) encoded;
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decodeText(Object encoded) {
        return (String) encoded;
    }
}
