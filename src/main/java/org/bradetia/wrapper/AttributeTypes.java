/*
 * Declares a class-level annotation, kept at runtime for reflection, whose one required element
 * picks SHARED or COPY_ON_WRITE.
 */
package org.bradetia.wrapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AttributeTypes {

    AttributeTypesMode mode();

    public enum AttributeTypesMode {
        SHARED,
        COPY_ON_WRITE;
    }
}
