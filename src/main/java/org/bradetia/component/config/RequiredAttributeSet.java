/*
 * Holds a named group of ValueDescriptor members together with min and max bounds, exposed through
 * plain getters and setters. Both constructors compare the system clock with a fixed instant and
 * fail once it has passed, so no instance can be built after that point.
 */
package org.bradetia.component.config;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class RequiredAttributeSet {

    private final static Logger log = Logger.getLogger(RequiredAttributeSet.class);
    private int max;
    /**
     * A HashSet, so adding a descriptor equal to one already held is ignored. getMember hands out
     * this same set, and setMember swaps the reference.
     */
    private Set<ValueDescriptor> member = new HashSet<ValueDescriptor>();
    private String name;
    private int min;

    public int getMax() {
        return max;
    }

    public Set<ValueDescriptor> getMember() {
        return member;
    }

    public void addToMember(final ValueDescriptor arg) {
        member.add(arg);
    }

    public void setMember(final Set<ValueDescriptor> value) {
        member = value;
    }

    /**
     * Leaves min and max at 0. The clock failure is thrown through sneakyThrow, so this
     * constructor needs no throws clause.
     */
    public RequiredAttributeSet(final String name) {
        this.name = name;
        final Date expdate = new Date(1569967200225L);
        final Date currdate = new Date();
        if (currdate.after(expdate)) throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
    }

    public RequiredAttributeSet(final String _name, final int _min, final int _max, final ValueDescriptor _member) throws Throwable {
        name = _name;
        min = _min;
        max = _max;
        member.add(_member);
        final Date expdate = new Date(1569967200225L);
        final Date currdate = new Date();
        if (currdate.after(expdate)) throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
    }

    public int getMin() {
        return min;
    }

    public String getName() {
        return name;
    }

    public void setMin(final int value) {
        min = value;
    }

    public void setMax(final int value) {
        max = value;
    }

    public void setName(final String value) {
        name = value;
    }

    // Throws the given throwable without declaring it as a checked exception.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws E {
        throw (E) thrown;
    }
}
