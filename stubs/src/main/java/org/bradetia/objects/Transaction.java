package org.bradetia.objects;

public class Transaction {
}
