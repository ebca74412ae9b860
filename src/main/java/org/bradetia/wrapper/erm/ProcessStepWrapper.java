package org.bradetia.wrapper.erm;

public class ProcessStepWrapper {
}
