package org.bradetia.binding.erm;

/**
 * A stand-alone (1st-class) information object: it is stored in an ObjectSet of its own as the
 * key object. Information objects that are not Instances are clustered (2nd-class) objects that
 * live in the ObjectSet of their owner.
 */
public interface Instance extends InformationObject {
}
