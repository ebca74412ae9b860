package org.bradetia.binding.erm;

/**
 * Kinds of finite element analyses.
 */
public enum FeaAnalysisType {
}
