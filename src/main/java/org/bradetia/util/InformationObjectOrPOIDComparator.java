package org.bradetia.util;

public class InformationObjectOrPOIDComparator {
}
