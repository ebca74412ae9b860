/*
 * Parses JSON text with one shared Jackson mapper into a tree, keeps it only if the root is an
 * array, and hands out its elements as JSONObject wrappers. The static toValue turns any node into
 * a plain Java value or a wrapper, and JSONObject.get uses it too. A nested array is written back
 * to text and parsed again, because the constructor only takes text.
 */
package org.bradetia.util.json;

import java.io.IOException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A JSON array read with Jackson from its text.
 */
public class JSONArray {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode node;

    /**
     * Reads the array.
     *
     * @throws IllegalArgumentException when the text is no JSON array
     */
    public JSONArray(String json) {
        JsonNode n;
        try {
            // A null text is not parsed and fails the array check below.
            n = json == null ? null : MAPPER.readTree(json);
        } catch (IOException e) {
            throw new IllegalArgumentException("not valid JSON: " + e.getMessage(), e);
        }
        // Valid JSON that is not an array is rejected here, for example "{}" or "5".
        if (n == null || !n.isArray()) {
            throw new IllegalArgumentException("not a JSON array: " + json);
        }
        this.node = n;
    }

    public int length() {
        return node.size();
    }

    public JSONObject getJSONObject(int index) {
        // Jackson's get returns null for an index out of range, so the range is checked first to
        // give a clearer error.
        if (index < 0 || index >= node.size()) {
            throw new IndexOutOfBoundsException("index " + index + " of JSON array of length " + node.size());
        }
        return new JSONObject(node.get(index));
    }

    static Object toValue(JsonNode n) {
        if (n == null || n.isNull()) {
            return null;
        }
        if (n.isObject()) {
            return new JSONObject(n);
        }
        if (n.isArray()) {
            try {
                return new JSONArray(MAPPER.writeValueAsString(n));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        if (n.isBoolean()) {
            return n.booleanValue();
        }
        if (n.isNumber()) {
            return n.numberValue();
        }
        // Text nodes, and any node type not matched above, come back as their text.
        return n.asText();
    }

    @Override
    public String toString() {
        return node.toString();
    }
}
