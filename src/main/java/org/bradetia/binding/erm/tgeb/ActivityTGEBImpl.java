package org.bradetia.binding.erm.tgeb;

import org.bradetia.binding.erm.Activity;
import org.bradetia.jeb.tgeb.EarlyBoundObjectTGEBImpl;

/**
 * Base of the implementation of {@link Activity} and its subtypes; the accessors are generated
 * (see {@link EarlyBoundObjectTGEBImpl}).
 */
public abstract class ActivityTGEBImpl extends EarlyBoundObjectTGEBImpl implements Activity {

    protected ActivityTGEBImpl() {
    }
}
