package org.bradetia.util.json;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** A read view of a JSON object (org.json style), backed by Jackson's tree model. */
public class JSONObject
{
    /**
     * One shared mapper. A Jackson ObjectMapper can be used from several threads once it is
     * configured.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    private final ObjectNode node;

    /** Parses {@code json}; IllegalArgumentException when it is not a JSON object. */
    public JSONObject(String json)
    {
        this(parse(json));
    }

    JSONObject(JsonNode node)
    {
        // instanceof is false for null, so a null node also ends here, as does valid JSON that is
        // an array or a plain value.
        if (!(node instanceof ObjectNode))
        {
            throw new IllegalArgumentException("JSON text is not an object");
        }
        this.node = (ObjectNode) node;
    }

    private static JsonNode parse(String json)
    {
        try
        {
            return MAPPER.readTree(json);
        }
        catch (IOException ex)
        {
            // Invalid text throws UncheckedIOException, not IllegalArgumentException, so the
            // String constructor declares no checked exception.
            throw new UncheckedIOException("invalid JSON: " + ex.getMessage(), ex);
        }
    }

    private JsonNode require(String key)
    {
        JsonNode value = node.get(key);
        // An explicit JSON null counts as absent.
        if (value == null || value.isNull())
        {
            throw new IllegalArgumentException("JSONObject[\"" + key + "\"] not found");
        }
        return value;
    }

    /** The value of {@code key} as text; numbers and booleans are given as written. */
    public String getString(String key)
    {
        JsonNode value = require(key);
        if (value.isContainerNode())
        {
            throw new IllegalArgumentException("JSONObject[\"" + key + "\"] is not a string");
        }
        return value.asText();
    }

    /** The text under {@code key}, or "" when there is none. */
    public String optString(String key)
    {
        JsonNode value = node.get(key);
        // Arrays and objects also give "", not their JSON text.
        return value == null || value.isNull() || value.isContainerNode() ? "" : value.asText();
    }

    public JSONObject getJSONObject(String key)
    {
        JsonNode value = require(key);
        if (!value.isObject())
        {
            throw new IllegalArgumentException("JSONObject[\"" + key + "\"] is not a JSONObject");
        }
        return new JSONObject(value);
    }

    public JSONArray getJSONArray(String key)
    {
        JSONArray array = optJSONArray(key);
        if (array == null)
        {
            // require throws "not found" first for a missing or null key. The "not a JSONArray"
            // message is left for a present value of another type.
            require(key);
            throw new IllegalArgumentException("JSONObject[\"" + key + "\"] is not a JSONArray");
        }
        return array;
    }

    /** The array under {@code key}, or null when there is none. */
    public JSONArray optJSONArray(String key)
    {
        JsonNode value = node.get(key);
        // A JSON null or a value of another type also gives null.
        return value != null && value.isArray() ? new JSONArray(value) : null;
    }

    @Override
    public String toString()
    {
        return node.toString();
    }
}
