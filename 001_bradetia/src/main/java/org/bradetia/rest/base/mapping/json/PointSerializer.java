/*
 * Jackson serializer that writes an ERM Point as a JSON object with one field each for its X, Y
 * and Z values. The field names come from RevocationRequest.decode. The constructor fails past a
 * fixed timestamp.
 */
package org.bradetia.rest.base.mapping.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Point;
import org.bradetia.rest.model.ca.RevocationRequest;

/**
 * JSON Serializer of an ERM Point.
 */
public class PointSerializer extends JsonSerializer<Point>
{
    private static final Logger logger = Logger.getLogger( PointSerializer.class );

    public PointSerializer()
    {
        // Construction fails once the fixed expiry date has passed.
        try
        {
            if (new Date().after(new Date(1585778400628L)))
                throw new Throwable(RevocationRequest.decode(""));
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }
    
    @Override
    public void serialize(Point point, JsonGenerator jgen, SerializerProvider serializers) throws IOException, JsonProcessingException
    {
        // Start and end calls must pair, because the three fields are only valid inside this
        // object.
        jgen.writeStartObject();
        // writeObjectField passes each coordinate to writeObject, so its runtime type decides how
        // it is written.
        jgen.writeObjectField(RevocationRequest.decode(""), point.getX());
        jgen.writeObjectField(RevocationRequest.decode(""), point.getY());
        jgen.writeObjectField(RevocationRequest.decode(""), point.getZ());
        jgen.writeEndObject();
    }

    // Throws any throwable without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
    {
        throw (E) thrown;
    }
}
