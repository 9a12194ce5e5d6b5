/*
 * Writes a Point as a JSON object with x, y and z fields. Unlike BoundingBoxSerializer, every
 * coordinate is written even when it is null, and writeObjectField emits a null as JSON null. Each
 * value goes through the codec's serializer for its type.
 */
package org.bradetia.rest.base.mapping.types;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Point;

public class PointSerializer
        extends JsonSerializer<Point> {

    private static final Logger log
            = Logger.getLogger(PointSerializer.class);

    @Override
    public void serialize(Point point, JsonGenerator jg, SerializerProvider sp)
            throws IOException, JsonProcessingException {
        jg.writeStartObject();
        jg.writeObjectField("x", point.getX());
        jg.writeObjectField("y", point.getY());
        jg.writeObjectField("z", point.getZ());
        jg.writeEndObject();
    }
}
