package org.bradetia.wrapper;

/**
 * How external attribute names of the wrapped data model relate to the internal names the wrapper
 * holds; each constant below describes one mapping.
 */
public enum AttributeProcessingType {

    /* External: names of attributes correspond 1:1 to attributes of data model, possibly
     *    using policies to analyze predefined access paths.
     * Internal: names of attributes are obtained by attaching a composition string
     *    (e.g., a fixed set a IDs) to the name of an external attributes
     */
    FLATTEN,


    /* external: name of an attribute correspond to the fixed name of (otherwise internal) attribute.  */
    SUB_WRAP,    
    
    /* external: fixed name of an attribute which may have multiple (otherwise internal) attributes */
    SUB_WRAP_INVERSE,

    SUB_WRAP_SHARED,
    
    SUB_WRAP_INVERSE_SHARED
    
}
