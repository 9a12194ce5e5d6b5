/*
 * Rebuilds a FilterExpression tree from JSON. readFE reads one node and calls itself for op1 and
 * op2 when they are objects. It maps REST-side names back to Java-side forms through
 * IOTypeExtentRESTBased: a string containing "?" becomes a class-based POID, and a "type" operand
 * paired with a string becomes the marker "tgisErmType" plus the Java class that the other string
 * names. FilterExpressionSerializer performs the reverse mapping.
 */
package org.bradetia.rest.base.mapping.types;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.rest.schema.IOTypeExtentRESTBased;
import org.bradetia.objects.FilterExpression;
import org.bradetia.util.logical.LogicalOperator;

public class FilterExpressionDeserializer
        extends JsonDeserializer<FilterExpression> {

    private static final Logger log
            = Logger.getLogger(FilterExpressionDeserializer.class);

    @Override
    public FilterExpression deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonNode node = p.readValueAsTree();
        return readFE(node);
    }

    private FilterExpression readFE(JsonNode node) {
        // path followed by asText(null) yields null both for a missing field and for an explicit
        // JSON null, so an absent field never throws here.
        String typeFilterValue = node.path("typeFilter").asText(null);
        // Without a typeFilter the result type defaults to Boolean. The serializer leaves out
        // typeFilter for null or Boolean result types, so those round-trip to Boolean.class.
        Class typeFilterClass = Boolean.class;
        if (typeFilterValue != null) {
            try {
                typeFilterClass = IOTypeExtentRESTBased.mapToJavaType(typeFilterValue);
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException("cannot lookup class type information for " + typeFilterValue);
            }
        }
        Object op1Value = null;
        if (node.path("op1").isObject()) {
            op1Value = readFE((JsonNode) node.get("op1"));
        } else {
            op1Value = node.path("op1").asText(null);
        }
        String operandValue = node.path("operator").asText(null);
        Object op2Value = null;
        if (node.path("op2").isObject()) {
            op2Value = readFE((JsonNode) node.get("op2"));
        } else {
            op2Value = node.path("op2").asText(null);
        }
        
        // op1 is rewritten first. For example, op1 "type" with op2 a data type name gives op1
        // "tgisErmType" and op2 the mapped Class; the op2 block below then does not match, because
        // op2 is no longer a String. A POID-mapped op1 likewise blocks the op2 "type" branch.
        if (op1Value instanceof String) {
            if (Optional.ofNullable(op1Value).filter(o -> o.toString().contains("?")).isPresent()) {
                // When the mapping returns null, the original string is kept as the operand.
                POID javaBasedPOID = IOTypeExtentRESTBased.mapToJavaClassBasedPOID(op1Value);
                if (javaBasedPOID != null) {
                    op1Value = javaBasedPOID;
                }
            } else if (op1Value.equals("type") && op2Value instanceof String) {
                op1Value = "tgisErmType";
                try {
                    op2Value = IOTypeExtentRESTBased.mapToJavaType(op2Value.toString());
                } catch (ClassNotFoundException ex) {
                    throw new IllegalArgumentException("cannot map data type "+op2Value, ex);
                }
            }
        }
        if (op2Value instanceof String) {
            if (Optional.ofNullable(op2Value).filter(o -> o.toString().contains("?")).isPresent()) {
                POID javaBasedPOID = IOTypeExtentRESTBased.mapToJavaClassBasedPOID(op2Value);
                if (javaBasedPOID != null) {
                    op2Value = javaBasedPOID;
                }
            } else if (op2Value.equals("type") && op1Value instanceof String) {
                op2Value = "tgisErmType";
                try {
                    op1Value = IOTypeExtentRESTBased.mapToJavaType(op1Value.toString());
                } catch (ClassNotFoundException ex) {
                    throw new IllegalArgumentException("cannot map data type "+op1Value, ex);
                }
            }
        }
        // The operator text must equal a LogicalOperator constant name exactly, because
        // Enum.valueOf throws IllegalArgumentException otherwise. A missing operator gives null.
        return new FilterExpression(
                typeFilterClass,
                op1Value,
                Optional
                .ofNullable(operandValue)
                .map(LogicalOperator::valueOf)
                .orElse(null),
                op2Value);
    }
}
