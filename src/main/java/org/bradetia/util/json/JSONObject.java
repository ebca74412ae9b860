package org.bradetia.util.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;

/**
 * A JSON object read with Jackson; the getters throw {@link IllegalArgumentException} for a
 * missing member or one of another type.
 */
public class JSONObject {

    private final JsonNode node;

    JSONObject(JsonNode node) {
        if (node == null || !node.isObject()) {
            throw new IllegalArgumentException("not a JSON object: " + node);
        }
        this.node = node;
    }

    private JsonNode member(String key) {
        JsonNode m = node.get(key);
        if (m == null) {
            throw new IllegalArgumentException("JSON object has no member '" + key + "'");
        }
        return m;
    }

    /** The member as Java value: String, Number, Boolean, JSONObject, JSONArray or null. */
    public Object get(String key) {
        return JSONArray.toValue(member(key));
    }

    public String getString(String key) {
        JsonNode m = member(key);
        if (m.getNodeType() != JsonNodeType.STRING) {
            throw new IllegalArgumentException("member '" + key + "' is no string: " + m);
        }
        return m.asText();
    }

    /** The member as int; a number or a text holding an integer. */
    public int getInt(String key) {
        JsonNode m = member(key);
        if (m.isNumber()) {
            return m.asInt();
        }
        try {
            return Integer.parseInt(m.asText().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("member '" + key + "' is no int: " + m, e);
        }
    }

    public JSONObject getJSONObject(String key) {
        return new JSONObject(member(key));
    }

    @Override
    public String toString() {
        return node.toString();
    }
}
