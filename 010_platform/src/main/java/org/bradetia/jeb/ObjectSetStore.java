/*
 * Turns an object set into one JSON document and back. write emits the set's type and name, the
 * full POIDs of its key objects and, per object, its POID, API class name and stored bean
 * attributes, with each bound object written as {"$ref": POID}. read fills the named set of a
 * registry in two passes: it creates every object through the binding factory, then sets
 * attributes, resolving each $ref through the registry's lookup, and finally rebuilds the key set.
 */
package org.bradetia.jeb;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.log4j.Logger;
import org.bradetia.binding.BindingFactory;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.util.TimeStamp;

/** Reads and writes object sets as JSON: key POIDs and objects with their bean attributes; references are written as POIDs. */
final class ObjectSetStore
{
    private static final Logger log = Logger.getLogger(ObjectSetStore.class);
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Field name of the one-field JSON object that stands for a reference; decode treats any
     * object node holding this field as a reference.
     */
    private static final String REF = "$ref";

    private ObjectSetStore()
    {
    }

    static void write(ObjectSet os, OutputStream out) throws IOException
    {
        ObjectNode root = mapper.createObjectNode();
        root.put("type", os.type);
        root.put("name", os.name);
        ArrayNode keys = root.putArray("keys");
        // Each key is cast to BoundObjectInstance, so a key of any other kind makes write fail
        // with ClassCastException.
        for (Object key : os.getKeySet())
        {
            keys.add(((BoundObjectInstance) key).getPOID().getFullID());
        }
        ArrayNode objects = root.putArray("objects");
        for (EarlyBoundObject o : os.getContent())
        {
            ObjectNode node = objects.addObject();
            node.put("poid", o.getPOID().getFullID());
            node.put("class", o.getAPIClass().getName());
            ObjectNode attrs = node.putObject("attributes");
            for (AttributeDescriptor d : descriptors(o.getAPIClass()).values())
            {
                // Only attributes that can be read and also written back, and that the descriptor
                // does not report as transient for this object, are stored, so the document holds
                // just what read can set again.
                if (d.getReadMethod() == null || !d.isWritable() || d.isTransient(o))
                {
                    continue;
                }
                try
                {
                    Object value = d.getReadMethod().invoke(o);
                    // A null value leaves the attribute out; read then never sets it, so the
                    // object keeps the value it was created with.
                    if (value != null)
                    {
                        attrs.set(d.getName(), encode(value));
                    }
                }
                catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException ex)
                {
                    log.warn("attribute " + d.getName() + " of " + o.getPOID() + " not written: " + ex);
                }
            }
        }
        // With AUTO_CLOSE_TARGET off, the caller's stream stays open after writing and closing it
        // remains the caller's job.
        mapper.writerWithDefaultPrettyPrinter().without(JsonGenerator.Feature.AUTO_CLOSE_TARGET).writeValue(out, root);
    }

    private static JsonNode encode(Object value)
    {
        // References are tested first, so a bound object is always written as its POID and never
        // expanded, and objects that refer to each other do not make encoding recurse.
        if (value instanceof BoundObjectInstance)
        {
            return mapper.createObjectNode().put(REF, ((BoundObjectInstance) value).getPOID().getFullID());
        }
        if (value instanceof Collection)
        {
            ArrayNode array = mapper.createArrayNode();
            ((Collection<?>) value).forEach(v -> array.add(encode(v)));
            return array;
        }
        // Dates are stored as epoch milliseconds; decode turns a number back into a date only when
        // the property type is a Date type.
        if (value instanceof Date)
        {
            return mapper.getNodeFactory().numberNode(((Date) value).getTime());
        }
        return mapper.valueToTree(value);
    }

    static ObjectSet read(ObjectSetRegistry registry, String type, InputStream in, ObjectSet.OpMode opMode,
            ObjectSet.VersioningModel versioningModel, String rcid) throws IOException
    {
        JsonNode root = mapper.readTree(in);
        // A missing name falls back to the type. If the registry already holds a set of that name,
        // that set is returned and the given mode, versioning and RCID are not applied.
        ObjectSet os = registry.getInstance(type, root.path("name").asText(type), opMode, versioningModel, rcid);
        record Created(Object obj, Class<?> apiClass, JsonNode attributes)
        {
        }
        List<Created> created = new ArrayList<>();
        // First pass: every object of the document is created before any attribute is set, so a
        // $ref to an object listed later is decoded only after that object has been created.
        for (JsonNode node : root.path("objects"))
        {
            Class<?> apiClass;
            try
            {
                apiClass = Class.forName(node.path("class").asText());
            }
            catch (ClassNotFoundException ex)
            {
                throw new IOException("unknown object type " + node.path("class").asText(), ex);
            }
            Object obj = BindingFactory.create((Class) apiClass, os, new POID(node.path("poid").asText()));
            created.add(new Created(obj, apiClass, node.path("attributes")));
        }
        for (Created c : created)
        {
            JsonNode values = c.attributes();
            for (AttributeDescriptor d : descriptors(c.apiClass()).values())
            {
                if (d.isWritable() && values.has(d.getName()))
                {
                    try
                    {
                        d.getWriteMethod().invoke(c.obj(), decode(registry, values.get(d.getName()), d.getPropertyType()));
                    }
                    catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException ex)
                    {
                        // Unlike write, where a failing getter only skips one attribute, a failing
                        // setter aborts the whole read; objects created in the first pass are not
                        // removed.
                        throw new IOException("cannot set " + d.getName() + " of " + c.obj(), ex);
                    }
                }
            }
        }
        Set<Object> keys = new LinkedHashSet<>();
        // Keys are resolved by full POID through the registry's lookup, and whatever it returns,
        // including null for an unknown POID, goes into the key set.
        for (JsonNode key : root.path("keys"))
        {
            keys.add(registry.lookup(new POID(key.asText())));
        }
        os.setKeySet(keys);
        return os;
    }

    private static Object decode(ObjectSetRegistry registry, JsonNode node, Class<?> type)
    {
        if (node.has(REF))
        {
            return registry.lookup(new POID(node.get(REF).asText()));
        }
        if (node.isArray() && Collection.class.isAssignableFrom(type))
        {
            // A Set-typed property gets an insertion-ordered LinkedHashSet, any other collection
            // type an ArrayList.
            Collection<Object> values = Set.class.isAssignableFrom(type) ? new LinkedHashSet<>() : new ArrayList<>();
            for (JsonNode element : node)
            {
                // Elements without $ref are converted to plain Jackson types, not the collection's
                // declared element type; for example [1, 2.5] yields an Integer 1 and a Double
                // 2.5.
                values.add(element.has(REF) ? decode(registry, element, Object.class) : mapper.convertValue(element, Object.class));
            }
            return values;
        }
        if (Date.class.isAssignableFrom(type) && node.isNumber())
        {
            Date date = mapper.convertValue(node, Date.class);
            // A property typed exactly Date gets the parsed Date; a Date subclass gets it wrapped
            // as a TimeStamp.
            return type.isInstance(date) ? date : new TimeStamp(date);
        }
        return mapper.convertValue(node, type);
    }

    private static Map<String, AttributeDescriptor> descriptors(Class<?> apiClass) throws IOException
    {
        try
        {
            return AttributeExtractor.getAttributesViaBeanInfo(apiClass, BoundObjectInstance.class);
        }
        catch (IntrospectionException ex)
        {
            throw new IOException("cannot introspect " + apiClass.getName(), ex);
        }
    }
}
