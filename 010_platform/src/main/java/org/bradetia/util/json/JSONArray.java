/*
 * Wraps a Jackson ArrayNode; each getter goes through require, which turns a missing index or JSON
 * null into IllegalArgumentException, then checks the node kind before converting.
 */
package org.bradetia.util.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

/** A read view of a JSON array (org.json style), backed by Jackson's tree model. */
public class JSONArray
{
    private final ArrayNode node;

    JSONArray(JsonNode node)
    {
        // The cast throws ClassCastException for a non-array node, so callers such as
        // JSONObject.optJSONArray test isArray before constructing.
        this.node = (ArrayNode) node;
    }

    public int length()
    {
        return node.size();
    }

    private JsonNode require(int index)
    {
        // Jackson gives null for an index outside 0..length()-1, so negative and too-large indexes
        // both report not found.
        JsonNode value = node.get(index);
        if (value == null || value.isNull())
        {
            throw new IllegalArgumentException("JSONArray[" + index + "] not found");
        }
        return value;
    }

    public String getString(int index)
    {
        JsonNode value = require(index);
        if (value.isContainerNode())
        {
            throw new IllegalArgumentException("JSONArray[" + index + "] is not a string");
        }
        // Numbers and booleans come back as their written text; arrays and objects were rejected
        // just above.
        return value.asText();
    }

    public JSONObject getJSONObject(int index)
    {
        JsonNode value = require(index);
        if (!value.isObject())
        {
            throw new IllegalArgumentException("JSONArray[" + index + "] is not a JSONObject");
        }
        return new JSONObject(value);
    }

    @Override
    public String toString()
    {
        return node.toString();
    }
}
