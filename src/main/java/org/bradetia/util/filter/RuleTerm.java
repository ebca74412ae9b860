package org.bradetia.util.filter;

public class RuleTerm {
}
