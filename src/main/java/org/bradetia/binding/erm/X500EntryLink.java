package org.bradetia.binding.erm;

public class X500EntryLink {
}
