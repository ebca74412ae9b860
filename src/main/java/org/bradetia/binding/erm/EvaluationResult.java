package org.bradetia.binding.erm;

public class EvaluationResult {
}
