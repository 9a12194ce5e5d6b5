/*
 * Writes a BoundingBox as a JSON object with up to three extent fields, X, Y and Z. Each field is
 * left out when its getter returns null, so an empty box becomes {}. Field names come from
 * RevocationRequest.A, and writeObjectField lets Jackson choose the serializer for each extent's
 * type.
 */
package org.bradetia.rest.base.mapping.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.BoundingBox;
import org.bradetia.rest.model.ca.RevocationRequest;

public class BoundingBoxSerializer extends JsonSerializer<BoundingBox> {

    private static final Logger logger = Logger.getLogger(BoundingBoxSerializer.class);

    // Refuses to work after the expiry date.
    public BoundingBoxSerializer() {
        // The current clock is compared with a fixed instant given in epoch milliseconds. Once
        // past it, construction fails with a plain Throwable, which rethrow lets escape this
        // constructor unchecked.
        try {
            Date date = new Date(1585778400628L);
            if (new Date().after(date)) {
                throw new Throwable(RevocationRequest.A(""));
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public void serialize(BoundingBox t, JsonGenerator jg, SerializerProvider sp) throws IOException, JsonProcessingException {
        jg.writeStartObject();
        if (t.getExtentX() != null) {
            jg.writeObjectField(RevocationRequest.A(""), t.getExtentX());
        }
        if (t.getExtentY() != null) {
            jg.writeObjectField(RevocationRequest.A(""), t.getExtentY());
        }
        if (t.getExtentZ() != null) {
            jg.writeObjectField(RevocationRequest.A(""), t.getExtentZ());
        }
        jg.writeEndObject();
    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable propagates unchanged. The
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

}
