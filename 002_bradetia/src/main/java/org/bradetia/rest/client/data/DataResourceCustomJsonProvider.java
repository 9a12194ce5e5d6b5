/*
 * Registers custom Jackson handlers on the module inherited from CustomJsonProvider, so that
 * resource JSON maps onto the client model. Priority values travel as plain JSON strings: they are
 * written from toString and read back through Priority.valueOf, so both sides depend on the same
 * text form.
 */
package org.bradetia.rest.client.data;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.StateDefinition;
import org.bradetia.rest.base.mapping.CustomJsonProvider;

/**
 * These custom {@link JsonSerializer}' and {@link JsonDeserializer}' handle
 * the serialization/deserialization of the Resources into the rest client
 * model classes.
 *
 */
public class DataResourceCustomJsonProvider extends CustomJsonProvider {

    /**
     * Static so the nested static (de)serializer classes can share it.
     */
    private static final Logger log = Logger.getLogger(DataResourceCustomJsonProvider.class);

    public DataResourceCustomJsonProvider() {
        // Registration happens in the constructor, so each new provider instance adds these
        // handlers to its own custom module.
        getCustomModule().addDeserializer(DataResource.class, new DataResourceDeserializer());
        getCustomModule().addSerializer(Priority.class, new PrioritySerializer());
        getCustomModule().addDeserializer(Priority.class, new PriorityDeserializer());
    }

    /**
     * (De)serialize Priority
     */
    private static class PrioritySerializer extends JsonSerializer<Priority> {

        PrioritySerializer() {
        }

        @Override
        public void serialize(Priority value, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
            // Emits the priority as a bare JSON string, which PriorityDeserializer passes to
            // valueOf when reading it back.
            gen.writeString(value.toString());
        }
    };

    private static class PriorityDeserializer extends JsonDeserializer<Priority> {
        PriorityDeserializer() {
        }

        @Override
        public Priority deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {

            // Reads the current token as a String, so a JSON string such as "HIGH" arrives as the
            // text HIGH.
            String priorityValueStr = p.readValueAs(String.class);
            if (log.isDebugEnabled()) log.debug("Priority: " + priorityValueStr);
            // Any exception valueOf throws for unmatched text propagates out of deserialize.
            return Priority.valueOf(priorityValueStr);
        }
    };

    private static class StateDefinitionDeserializer extends JsonDeserializer<StateDefinition> {
        StateDefinitionDeserializer() {
        }

        @Override
        public StateDefinition deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {

            // Reads the whole object as a tree so fields can be looked up by name regardless of
            // their order in the input.
            TreeNode tree = p.readValueAsTree();
            log.info("StateDefinition: tree=" + tree);

            // An absent field yields null through the Optional; a field holding JSON null is
            // present, and its asText gives "null". For example, {"name":"Open"} gives name "Open"
            // and description null.
            String name = (String) Optional.ofNullable(tree.get("name"))
                .map(n -> ((JsonNode) n).asText())
                .orElse(null);

            String description = (String) Optional.ofNullable(tree.get("description"))
                    .map(n -> ((JsonNode) n).asText())
                    .orElse(null);

            EventCategory ec = null;

            return new StateDefinition(ec, name, description);
        }
    };

}
