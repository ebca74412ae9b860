package org.bradetia.jeb.tgeb;

public class EarlyBoundObjectTGEBImpl {

    public static class ProxyPOID {
    }
}
