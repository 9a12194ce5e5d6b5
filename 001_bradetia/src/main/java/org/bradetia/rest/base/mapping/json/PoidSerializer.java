/*
 * Writes a POID as a bare JSON string, its full ID. This is the same text
 * FilterExpressionSerializer writes for POID operands after its mapping step.
 */
package org.bradetia.rest.base.mapping.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;

public class PoidSerializer extends JsonSerializer<POID> {

    private static final Logger logger = Logger.getLogger(PoidSerializer.class);

    // Refuses to work after the expiry date.
    public PoidSerializer() {
        try {
            // Construction throws once the current time passes the fixed instant, and the
            // Throwable leaves through rethrow without being declared.
            Date date = new Date(1585778400628L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public void serialize(POID t, JsonGenerator jg, SerializerProvider sp) throws IOException, JsonProcessingException {
        jg.writeString(t.getFullID());
    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets any Throwable out of a method that declares only T.
        throw (T) thrown;
    }

}
