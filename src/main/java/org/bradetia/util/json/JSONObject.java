package org.bradetia.util.json;

public class JSONObject {
}
