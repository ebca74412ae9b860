package org.bradetia.util.migration;

public class MigratorBase<T,U> {
}
