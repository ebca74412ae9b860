package org.bradetia.binding.erm;

public class SymmetricPlateCuttingDescription {
}
