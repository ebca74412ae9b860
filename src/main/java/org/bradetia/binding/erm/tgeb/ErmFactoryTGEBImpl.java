package org.bradetia.binding.erm.tgeb;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ModelFactory;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.tgeb.EarlyBoundObjectTGEBImpl;

/**
 * The model factory of the entity model on the TGEB object store implementation. Its first
 * interface is {@link ErmFactory}, so the parsers find the entity types in its package.
 */
public final class ErmFactoryTGEBImpl extends ModelFactory implements ErmFactory {

    public static final ErmFactoryTGEBImpl INSTANCE = new ErmFactoryTGEBImpl();

    private ErmFactoryTGEBImpl() {
    }

    @Override
    public String getImplementationName() {
        return EarlyBoundObjectTGEBImpl.IMPLEMENTATION_NAME;
    }

    @Override
    @SuppressWarnings("unchecked")
    public BoundObjectInstance create(Class<?> type, ObjectSet os, String name) {
        if (!BoundObjectInstance.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(type.getName() + " is no type of the entity model");
        }
        return ErmFactory.create((Class<? extends BoundObjectInstance>) type, os, name);
    }
}
