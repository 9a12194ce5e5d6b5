/*
 * Writes a BoundingBox as a JSON object that holds only its non-null extents, under the fields
 * extentX, extentY and extentZ.
 */
package org.bradetia.rest.base.mapping.types;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.BoundingBox;

public class BoundingBoxSerializer
        extends JsonSerializer<BoundingBox> {

    private static final Logger log
            = Logger.getLogger(BoundingBoxSerializer.class);

    @Override
    public void serialize(BoundingBox boundingBox, JsonGenerator jg, SerializerProvider sp)
            throws IOException, JsonProcessingException {
        jg.writeStartObject();
        
        // writeObjectField passes each extent to the generator's codec, so its JSON form follows
        // whatever serializer is registered for that value's type. A box whose three extents are
        // all null comes out as an empty object {}.
        if (boundingBox.getExtentX()!=null) jg.writeObjectField("extentX", boundingBox.getExtentX());
        if (boundingBox.getExtentY()!=null) jg.writeObjectField("extentY", boundingBox.getExtentY());
        if (boundingBox.getExtentZ()!=null) jg.writeObjectField("extentZ", boundingBox.getExtentZ());
        jg.writeEndObject();
    }
}
