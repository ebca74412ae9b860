package org.bradetia.binding.erm;

public class InfoObjLinkType {
}
