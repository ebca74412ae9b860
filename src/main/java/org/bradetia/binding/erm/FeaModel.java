package org.bradetia.binding.erm;

public class FeaModel {
}
