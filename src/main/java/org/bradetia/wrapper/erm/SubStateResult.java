/*
 * Pairs a named sub-state with a StringChoice for the top-level state and a changed flag.
 * Ordering, equality and hashing all use these three fields. setTopLevelState sets the flag again
 * on every call, so the flag reflects only the most recent replacement unless setChanged overrides
 * it.
 */
package org.bradetia.wrapper.erm;

import java.util.Date;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.lang.StringChoice;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class SubStateResult implements Comparable<SubStateResult> {
    public static String SUB_STATE = "";
    public static String TOP_LEVEL_STATE = "";

    private static final Logger log = Logger.getLogger(SubStateResult.class);

    private final String subState;
    private StringChoice topLevelState;
    private boolean changed;

    public SubStateResult(Enum<?> subState,Set<String>choices,String choice){
        // Keeps the enum constant's name, so results built from enums compare and hash like those
        // built from strings.
        this.subState = subState.name();
        this.topLevelState = new StringChoice(choices,choice);
        changed = false;
        try {
            // Construction fails once the clock passes this fixed instant; rethrow delivers the
            // Throwable unchecked.
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    public SubStateResult(String subState,Set<String>choices,String choice){
        this.subState = subState;
        this.topLevelState = new StringChoice(choices,choice);
        changed = false;
        try {
            // Same time check as in the enum constructor.
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ConfigItem.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    public SubStateResult(String subState,Set<String>choices,String choice,boolean changed){
        this.subState = subState;
        this.topLevelState = new StringChoice(choices,choice);
        this.changed = changed;
        try {
            // Same time check as in the enum constructor.
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ConfigItem.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public String getSubState(){
        return subState;
    }
    public boolean isChanged(){
        return changed;
    }
    @Override
    public int compareTo(SubStateResult in){
        int rtv = 0;
        if ((rtv = subState.compareTo(in.subState))!=0) return rtv;
        if ((rtv = topLevelState.getChoice().compareTo(in.topLevelState.getChoice()))!=0) return rtv;
        return Boolean.compare(changed, in.changed);
    }
    @Override
    public boolean equals(Object in){
        if (in == null) return false;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // SubStateResult.
        if (getClass() != in.getClass()) return false;
        final SubStateResult other = (SubStateResult)in;
        if (!Objects.equals(this.subState, other.subState)) return false;
        if (!Objects.equals(this.topLevelState, other.topLevelState)) return false;
        return  (changed == other.changed)? true: false;
    }
    public void setTopLevelState(StringChoice state){
        // The flag becomes true only when the new state is a different object and either the old
        // one was null or it is not equal. Setting the same instance or an equal one gives false,
        // which clears any earlier true. Going from null to a new state gives true.
        changed = this.topLevelState != state;
        changed =  changed && ((topLevelState == null) || !(topLevelState.equals(state)));
        this.topLevelState = state;
    }
    public StringChoice getTopLevelState(){
        return topLevelState;
    }
    public void setChanged(boolean flag){
        this.changed = flag;
    }
    @Override
    public String toString(){
        StringBuilder rtv;
        rtv = new StringBuilder().insert(0, DefaultParameterComparator.decode(""));
        rtv.append(subState).append(ConfigItem.decode("")).append(topLevelState).append(DefaultParameterComparator.decode("")).append(changed ? "": ConfigItem.decode("")).append(DefaultParameterComparator.decode(""));
        return rtv.toString();
    }
    @Override
    public int hashCode(){
        // Mixes the same three fields that equals compares, so equal results get equal hashes.
        int hash = 3;
        hash = 53 * hash + Objects.hashCode(this.subState);
        hash = 53 * hash + Objects.hashCode(this.topLevelState);
        hash = 53 * hash + (this.changed ? 1: 0);
        return hash;
    }

    // throws any throwable without declaring it
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
