package org.bradetia.binding.erm.tgeb;

public class ActivityTGEBImpl {
}
