/*
 * Writes a FilterExpression tree as nested JSON objects with optional typeFilter, op1, operator
 * and op2 fields, the shape FilterExpressionDeserializer reads. serialize only logs and delegates
 * to doSerialize, which walks the tree with an explicit stack. serializeOperand writes each
 * operand that is not a nested expression, turning POIDs, classes and strings that contain "?"
 * into their REST data-type forms through IOTypeExtentRESTBased. The "tgisErmType" marker is
 * written back as a "type" operand with a Class on the other side.
 */
package org.bradetia.rest.base.mapping.types;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Objects;
import java.util.Stack;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.rest.schema.IOTypeExtentRESTBased;
import org.bradetia.objects.FilterExpression;
import org.bradetia.util.logical.LogicalOperator;

public class FilterExpressionSerializer
        extends JsonSerializer<FilterExpression> {

    private static final Logger log
            = Logger.getLogger(FilterExpressionSerializer.class);

    @Override
    public void serialize(FilterExpression filterExpr, JsonGenerator jg, SerializerProvider sp)
            throws IOException, JsonProcessingException {
        if (log.isDebugEnabled()) {
            log.debug("start serialization of " + filterExpr);
        }
        doSerialize(filterExpr, jg, sp);
    }

    // Iterative state machine instead of recursion; the stack holds the state to resume
    // the parent expression with.
    // invariant FilterExpr != null
    private void doSerialize(FilterExpression rootFilterExpr, JsonGenerator jg, SerializerProvider sp) throws IOException, JsonProcessingException {
        // Each entry holds the state to resume at and the parent expression. State 2 means the
        // parent's op1 is done and its operator comes next. State 4 means the parent's op2 is done
        // and only its closing brace remains.
        Stack<Pair<Integer, FilterExpression>> exprStack = new Stack<>();
        FilterExpression filterExpr = rootFilterExpr;
        // States: 0 means the object is not opened yet, 1 opened with typeFilter written, 2 op1
        // written, 3 operator written, 4 op2 written, 5 object closed.
        int state = 0;
        do {
            // Operands are read again on every pass, but the tgisErmType rewriting runs only in
            // the state-0 branch. A parent is resumed only when one of its operands is a nested
            // expression, and none of the rewriting branches match that case.
            Object op1 = filterExpr.getOp1();
            Object op2 = filterExpr.getOp2();
            LogicalOperator operator = filterExpr.getOperator();

            if (state < 1) {
                if (log.isDebugEnabled()) {
                    log.debug("{");
                }
                jg.writeStartObject();
                state = 1;
                // check if result is not a boolean
                if (filterExpr.getResultType() != null
                        && !Boolean.class.isAssignableFrom(filterExpr.getResultType())) {
                    if (log.isDebugEnabled()) {
                        log.debug("typeFilter : "+IOTypeExtentRESTBased.mapToDataType(filterExpr.getResultType().getName()));
                    }

                    jg.writeStringField("typeFilter", IOTypeExtentRESTBased.mapToDataType(filterExpr.getResultType().getName()));
                }

                // When the marker sits on either side, it is renamed to "type" and the opposite
                // operand becomes a Class, loaded with Class.forName if it is still a String. A
                // class that cannot be loaded aborts with IllegalArgumentException.
                if (Objects.equals(op1, "tgisErmType") && op2 instanceof String) {

                    try {
                        op1 = "type";
                        op2 = Class.forName(op2.toString());
                    } catch (ClassNotFoundException ex) {
                        throw new IllegalArgumentException("cannot serialize type " + op2, ex);
                    }
                } else if (Objects.equals(op1, "tgisErmType") && op2 instanceof Class) {
                    op1 = "type";
                } else if (Objects.equals(op2, "tgisErmType") && op1 instanceof Class) {
                    op2 = "type";
                } else if (Objects.equals(op2, "tgisErmType") && op1 instanceof String) {
                    try {
                        op1 = Class.forName(op1.toString());
                        op2 = "type";
                    } catch (ClassNotFoundException ex) {
                        throw new IllegalArgumentException("cannot serialize type " + op1, ex);
                    }
                }
                if (op1 instanceof FilterExpression) {
                    if (log.isDebugEnabled()) {
                        log.debug("op1 : ");
                    }
                    jg.writeFieldName("op1");
                    // Trace for a root whose op1 is a child expression and whose op2 is "x": the
                    // root writes "{" and "op1", pushes (2, root) and restarts at state 0 on the
                    // child. The child writes its whole object and pops (2, root). The root then
                    // goes straight to its operator and op2 and closes.
                    exprStack.push(
                            Pair.of(2, filterExpr));
                    filterExpr = (FilterExpression) op1;
                    state = 0;
                    // continue recursion on left side
                    continue;
                }
            }
            if (state < 2) {
                if (op1 != null) {
                    serializeOperand(op1, "op1", jg, sp);
                }
                state = 2;

            }
            // A null operator is left out and state stays at 2. The state-below-4 step still runs
            // and writes op2.
            if (state < 3 && operator != null) {
                if (log.isDebugEnabled()) {
                    log.debug("operator : " + operator.name());
                }
                jg.writeStringField("operator", operator.name());
                state = 3;
            }
            if (state < 4) {
                if (op2 instanceof FilterExpression) {
                    if (log.isDebugEnabled()) {
                        log.debug("op2 : ");
                    }
                    jg.writeFieldName("op2");
                    exprStack.push(
                            Pair.of(4, filterExpr));
                    filterExpr = (FilterExpression) op2;
                    state = 0;
                    // continue recursion on right side
                    continue;
                } else {
                    if (op2 != null) {
                        serializeOperand(op2, "op2", jg, sp);
                    }
                    state = 4;
                }
            }
            // Pushing the parent before descending and popping it here take the place of returning
            // from a recursive call.
            if (state < 5) {
                if (log.isDebugEnabled()) {
                    log.debug("}");
                }
                jg.writeEndObject();
                state = 5;
                // The loop ends only when the root's own object is closed, that is, when state is
                // 5 and the stack is empty. filterExpr is then reset to the root.
                if (exprStack.isEmpty() == false) {
                    Pair<Integer, FilterExpression> lastState
                            = exprStack.pop();
                    state = lastState.getKey();
                    filterExpr = (FilterExpression) lastState.getValue();
                } else {
                    // else leave while loop with filterExpr == rootFilterExpr
                    filterExpr = rootFilterExpr;
                }
            }

        } while (state < 5 || exprStack.isEmpty() == false);
    }

    /**
     * Writes one operand as a string field. FilterExpression operands are skipped because
     * doSerialize writes them as nested objects. A POID is replaced by its data-type-based form
     * when a mapping exists, and a class by its mapped data type name or else its simple name. Any
     * other value is written via toString, after first being mapped as a POID if its text contains
     * "?".
     */
    private void serializeOperand(
            Object op,
            String fieldName,
            JsonGenerator jg,
            SerializerProvider sp
    ) throws IllegalArgumentException, IOException {
        if (op instanceof FilterExpression) {
            // nested expressions are handled by doSerialize
        } else if (op instanceof POID) {
            POID poid = (POID) op;
            POID mappedPOID = IOTypeExtentRESTBased.mapToDataTypeBasedPOID(poid);
            if (mappedPOID != null) {
                poid = mappedPOID;
            }
            if (log.isDebugEnabled()) {
                log.debug(fieldName + ": " + poid.getFullID());
            }
            jg.writeStringField(fieldName, poid.getFullID());
        } else if (op instanceof Class) {
            Class clazz = (Class) op;
            String mappedDataType = IOTypeExtentRESTBased.mapToDataType(clazz);
            if (mappedDataType == null) {
                mappedDataType = clazz.getSimpleName();
            }
            if (log.isDebugEnabled()) {
                log.debug(fieldName + ": " + mappedDataType);
            }
            jg.writeStringField(fieldName, mappedDataType);
        } else if (op != null) {
            if (op.toString().contains("?")) {
                POID mappedPOID = IOTypeExtentRESTBased.mapToDataTypeBasedPOID(op);
                if (mappedPOID != null) {
                    op = mappedPOID.getFullID();

                }
            }

            if (log.isDebugEnabled()) {
                log.debug(fieldName + ": " + op.toString());
            }

            jg.writeStringField(fieldName, op.toString());
        }
    }
}
