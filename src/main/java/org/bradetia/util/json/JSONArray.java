package org.bradetia.util.json;

public class JSONArray {
}
