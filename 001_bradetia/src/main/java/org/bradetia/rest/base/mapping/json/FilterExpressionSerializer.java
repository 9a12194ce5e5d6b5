/*
 * Writes a FilterExpression tree as nested JSON objects, walking it with an explicit stack rather
 * than by recursion. Each object may carry a result type, the first operand, the operator and the
 * second operand. Nested operands become nested objects, and other operands are written as strings
 * by writeValue, which maps POIDs and classes to names through IOTypeExtentRESTBased.
 * FilterExpressionDeserializer reads this shape back.
 */
package org.bradetia.rest.base.mapping.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.rest.schema.IOTypeExtentRESTBased;
import org.bradetia.objects.FilterExpression;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.util.logical.LogicalOperator;

/**
 * A JSON serializer for objects of type {@link FilterExpression}.
 */
public class FilterExpressionSerializer extends JsonSerializer<FilterExpression> {

    private static final Logger logger = Logger.getLogger(FilterExpressionSerializer.class);

    // Refuses to work after the expiry date.
    public FilterExpressionSerializer() {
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
    public void serialize(FilterExpression t, JsonGenerator jg, SerializerProvider sp) throws IOException, JsonProcessingException {

        if (logger.isDebugEnabled()) {

            logger.debug(RevocationRequest.A("") + t);
        }

        writeFilterExpression(t, jg, sp);
    }

    /**
     * Writes one non-expression operand as a string field: a POID as its full ID, a Class as its
     * data type name, and anything else as its toString.
     */
    private void writeValue(Object value, String property, JsonGenerator jg, SerializerProvider sp) throws IllegalArgumentException, IOException {

        if (value instanceof FilterExpression) {

            // Is handled in loop.
        } else if (value instanceof POID) {

            final POID simplePoid = (POID) value;

            // A POID that the mapping does not know is written with its own full ID.
            final POID poid = Optional.ofNullable(IOTypeExtentRESTBased.mapToDataTypeBasedPOID(simplePoid)).orElse(simplePoid);

            if (logger.isDebugEnabled()) {

                logger.debug(property + RevocationRequest.A("") + poid.getFullID());
            }

            jg.writeStringField(property, poid.getFullID());

        } else if (value instanceof Class) {

            final Class javaClass = (Class) value;

            // With no mapped data type, the class falls back to its simple name, for example
            // String for java.lang.String.
            String dataType = Optional.ofNullable(IOTypeExtentRESTBased.mapToDataType(javaClass)).orElse(javaClass.getSimpleName());

            if (logger.isDebugEnabled()) {

                logger.debug(property + RevocationRequest.A("") + dataType);
            }

            jg.writeStringField(property, dataType);
        } else {

            if (value != null) {

                // Only values whose text holds a certain substring are tried as POIDs. When the
                // mapping returns null, the plain text is written.
                if (value.toString().contains(RevocationRequest.A(""))) {

                    final POID simplePoid = IOTypeExtentRESTBased.mapToDataTypeBasedPOID(value);

                    if (simplePoid != null) {
                        value = simplePoid.getFullID();
                    }
                }

                if (logger.isDebugEnabled()) {

                    logger.debug(property + RevocationRequest.A("") + value.toString());
                }

                jg.writeStringField(property, value.toString());

            } else {

                // The writing of "NULL" values is skipped. This implicitely
                // represents the "NULL" value.
            }

        }
    }

    /**
     * lastState records how far the current object has been written: 0 not opened, 1 opened with
     * its result type, 2 first operand done, 3 operator done, 4 second operand done, 5 closed. A
     * nested operand pushes its parent with the state to resume at and restarts at 0 on the child.
     * Closing the child pops the parent back.
     */
    private void writeFilterExpression(FilterExpression t, JsonGenerator jg, SerializerProvider sp) throws IOException, JsonProcessingException {

        final Stack<Pair<Integer, FilterExpression>> stack = new Stack<Pair<Integer, FilterExpression>>();

        int lastState = 0;

        FilterExpression filterExpression = t;

        do {

            Object dt = filterExpression.getOp1();

            Object value = filterExpression.getOp2();

            LogicalOperator lo = filterExpression.getOperator();

            if (lastState < 1) {

                if (logger.isDebugEnabled()) {

                    logger.debug(RevocationRequest.A(""));
                }

                jg.writeStartObject();

                lastState = 1;

                // Boolean is the result type FilterExpressionDeserializer assumes when the field
                // is absent, so it is not written.
                if (filterExpression.getResultType() != null && !(Boolean.class.isAssignableFrom(filterExpression.getResultType()))) {

                    if (logger.isDebugEnabled()) {

                        logger.debug(RevocationRequest.A("") + IOTypeExtentRESTBased.mapToDataType(filterExpression.getResultType().getName()));
                    }

                    jg.writeStringField(RevocationRequest.A(""), IOTypeExtentRESTBased.mapToDataType(filterExpression.getResultType().getName()));
                }

                // An operand equal to the marker string turns the class name on the other side into a class.
                if (Objects.equals(dt, RevocationRequest.A("")) && (value instanceof String)) {

                    try {

                        // In this paired case, value becomes the Class it names and dt becomes a
                        // literal, so writeValue prints a type name. An unknown class name stops
                        // serialization with IllegalArgumentException.
                        final Class<?> clazz = Class.forName(value.toString());

                        dt = "";
                        value = clazz;

                    } catch (final ClassNotFoundException ex) {

                        throw new IllegalArgumentException(RevocationRequest.A("") + value, ex);
                    }

                } else if (Objects.equals(value, RevocationRequest.A("")) && (dt instanceof String)) {

                    try {

                        final Class<?> clazz = Class.forName(dt.toString());

                        dt = clazz;
                        value = "";

                    } catch (final ClassNotFoundException ex) {

                        throw new IllegalArgumentException(RevocationRequest.A("") + dt, ex);
                    }

                }

                // The field name is written before descending, so the child's writeStartObject
                // supplies its value. Pushing state 2 makes the parent resume after its first
                // operand once the child is closed.
                if (dt instanceof FilterExpression) {

                    if (logger.isDebugEnabled()) {

                        logger.debug(RevocationRequest.A(""));
                    }

                    jg.writeFieldName(RevocationRequest.A(""));

                    stack.push(Pair.of(2, filterExpression));
                    filterExpression = (FilterExpression) dt;
                    lastState = 0;

                    continue;
                }

            }

            // On resume the operand locals are read again from the parent, but the states below
            // the resume point are skipped, so nothing is written twice.
            if (lastState < 2) {

                if (dt != null) {

                    writeValue(dt, RevocationRequest.A(""), jg, sp);
                }

                lastState = 2;
            }

            // With no operator the state stays at 2, which still passes the next check, so an
            // operator-less expression goes straight to its second operand.
            if (lastState < 3) {

                if (lo != null) {

                    if (logger.isDebugEnabled()) {

                        logger.debug(RevocationRequest.A("") + lo.name());
                    }

                    jg.writeStringField(RevocationRequest.A(""), lo.name());
                    lastState = 3;
                }
            }

            if (lastState < 4) {

                if (value instanceof FilterExpression) {

                    if (logger.isDebugEnabled()) {

                        logger.debug(RevocationRequest.A(""));
                    }

                    jg.writeFieldName(RevocationRequest.A(""));

                    // Resuming at 4 means the parent only needs closing after the child ends.
                    stack.push(Pair.of(4, filterExpression));
                    filterExpression = (FilterExpression) value;
                    lastState = 0;

                    continue;
                } else {

                    if (value != null) {

                        writeValue(value, RevocationRequest.A(""), jg, sp);
                    }

                    lastState = 4;
                }

            }

            if (lastState < 5) {

                if (logger.isDebugEnabled()) {

                    logger.debug(RevocationRequest.A(""));
                }

                jg.writeEndObject();

                lastState = 5;

                // A continue in a do-while jumps to the loop condition, and after a pop lastState
                // is 2 or 4, so the loop goes on with the parent. For example, take A with a
                // nested first operand B and a plain second operand. A opens and pushes (2, A),
                // then B is written and closed. A is popped at state 2, writes its operator and
                // second operand, and closes. State 5 with an empty stack then ends the loop.
                if (!stack.isEmpty()) {

                    final Pair<Integer, FilterExpression> pop = stack.pop();

                    lastState = pop.getKey();
                    filterExpression = pop.getValue();

                    continue;
                } else {

                    // The stack is empty: the root expression is done.
                    filterExpression = t;
                }

            }


        } while (!((lastState == 5) && stack.isEmpty()));

    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
