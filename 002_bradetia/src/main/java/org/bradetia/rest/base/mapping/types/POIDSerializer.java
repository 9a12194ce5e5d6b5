/*
 * Writes a POID as a bare JSON string of its full ID, with no mapping. Inside filter expressions,
 * FilterExpressionSerializer writes POIDs itself after mapping them to their data-type form.
 */
package org.bradetia.rest.base.mapping.types;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;

public class POIDSerializer
        extends JsonSerializer<POID> {

    private static final Logger log
            = Logger.getLogger(POIDSerializer.class);

    @Override
    public void serialize(POID poid, JsonGenerator jg, SerializerProvider sp)
            throws IOException, JsonProcessingException {
        jg.writeString(poid.getFullID());
    }
}
