/*
 * Turns a JSON tree into a FilterExpression made of a result type, two operands and an optional
 * logical operator. Either operand may itself be a nested object, which is parsed the same way by
 * recursion. String operands are then normalized: a string holding a certain substring becomes a
 * POID when IOTypeExtentRESTBased can map it, and in one paired string case the other operand
 * becomes a Java type. FilterExpressionSerializer writes the shape this reads.
 */
package org.bradetia.rest.base.mapping.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Date;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.rest.schema.IOTypeExtentRESTBased;
import org.bradetia.objects.FilterExpression;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.util.logical.LogicalOperator;

/**
 * A JSON deserializer for objects of type {@link FilterExpression}.
 */
public class FilterExpressionDeserializer extends JsonDeserializer<FilterExpression> {

    private static final Logger logger = Logger.getLogger(FilterExpressionDeserializer.class);

    // Refuses to work after the expiry date.
    public FilterExpressionDeserializer() {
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
    public FilterExpression deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException {
        // The whole value is read into a tree first, because fields are looked up by name in any
        // order and nested objects are handed back to parseFilterExpression.
        return parseFilterExpression(jp.readValueAsTree());
    }

    /**
     *
     * @param node JsonNode object that represents a filter expression.
     * @return The filter expression object.
     */
    private FilterExpression parseFilterExpression(JsonNode node) {

        Object value;

        Object dataType;

        final JsonNode resultTypeNode = node.path(RevocationRequest.A(""));

        String resultTypeString = resultTypeNode.asText(null);

        // Boolean is the default when the field is missing or null, since asText(null) then gives
        // null. FilterExpressionSerializer leaves the field out for Boolean results, so the two
        // sides match.
        Class<?> resultType = Boolean.class;

        if (resultTypeString != null) {

            try {

                resultType = IOTypeExtentRESTBased.mapToJavaType(resultTypeString);

            } catch (final ClassNotFoundException ex) {

                // An unknown type name fails the whole parse here rather than falling back to
                // Boolean.
                throw new IllegalStateException(RevocationRequest.A("") + resultTypeString);
            }
        }

        final JsonNode dataTypeNode = node.path(RevocationRequest.A(""));
        // An object here is a nested expression and is parsed recursively. Any other node,
        // including a missing one, yields its text or null.
        if (dataTypeNode.isObject()) {

            dataType = parseFilterExpression(node.get(RevocationRequest.A("")));

        } else {

            dataType = dataTypeNode.asText(null);
        }

        final JsonNode logicalOperatorTypeNode = node.path(RevocationRequest.A(""));

        final String logicalOperator = logicalOperatorTypeNode.asText(null);

        final JsonNode valueNode = node.path(RevocationRequest.A(""));

        if (valueNode.isObject()) {

            value = parseFilterExpression(node.get(RevocationRequest.A("")));

        } else {

            value = valueNode.asText(null);
        }

        // The dataType operand is normalized before value. When this block turns value into a
        // Class, the value block below is skipped because value is no longer a String.
        if (dataType instanceof String) {

            if (!Optional.ofNullable(dataType).filter(string -> string.toString().contains(RevocationRequest.A(""))).isPresent()) {

                if (dataType.equals("") && (value instanceof String)) {

                    dataType = RevocationRequest.A("");

                    try {

                        value = IOTypeExtentRESTBased.mapToJavaType(value.toString());

                    } catch (final ClassNotFoundException ex) {

                        throw new IllegalArgumentException(RevocationRequest.A("") + value, ex);
                    }

                }
            } else {

                // A null from the mapping keeps the original string as the operand.
                final POID poid = IOTypeExtentRESTBased.mapToJavaClassBasedPOID(dataType);

                if (poid != null) {

                    dataType = poid;
                }

            }

        }

        if (value instanceof String) {

            if (!Optional.ofNullable(value).filter(string -> string.toString().contains(RevocationRequest.A(""))).isPresent()) {

                if (value.equals("") && (dataType instanceof String)) {

                    value = RevocationRequest.A("");

                    try {

                        dataType = IOTypeExtentRESTBased.mapToJavaType(dataType.toString());

                    } catch (final ClassNotFoundException ex) {

                        throw new IllegalArgumentException(RevocationRequest.A("") + dataType, ex);
                    }

                }
            } else {

                final POID poid = IOTypeExtentRESTBased.mapToJavaClassBasedPOID(value);

                if (poid != null) {

                    value = poid;
                }

            }

        }

        // A missing operator stays null. A name that is not a LogicalOperator constant makes
        // Enum.valueOf throw IllegalArgumentException.
        return new FilterExpression(resultType, dataType, Optional.ofNullable(logicalOperator).map(LogicalOperator::valueOf).orElse(null), value);
    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
