/*
 * Represents a filter as a tree and evaluates it against one candidate. A node holds a result
 * type, two operands and a logical operator: AND, OR and NOT combine child filters or truth
 * values, TYPE_ATTRIBUTE tests the candidate's class, and other operators compare an attribute
 * value with a literal. Attribute values come from a caller-supplied function; string operands are
 * attribute names, other operands literals.
 */
package org.bradetia.objects;

import java.io.Serializable;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.bradetia.util.logical.LogicalOperator;

/** A filter tree: leaves compare an attribute with a value, inner nodes combine filters with a logical operator. */
public class FilterExpression implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Pseudo attribute naming the type of the candidate (value: a class or class name). */
    public static final String TYPE_ATTRIBUTE = "tgisErmType";

    /**
     * Boolean.class, also stored for a null argument, means no type restriction; any other class
     * makes matches reject candidates that are not instances of it.
     */
    private final Class<?> resultType;
    private final Object op1;
    private final LogicalOperator operator;
    private final Object op2;
    private final Object parameter;

    /** A filter that selects every object of the given type. */
    public FilterExpression(Class<?> resultType)
    {
        this(resultType, null, null, null, null);
    }

    public FilterExpression(Object op1, LogicalOperator operator, Object op2)
    {
        this(Boolean.class, op1, operator, op2, null);
    }

    /** A leaf over objects of resultType, operator first: attribute operator value. */
    public FilterExpression(Class<?> resultType, LogicalOperator operator, String attribute, String value)
    {
        // Unlike the other constructors, this one takes the operator before the attribute; the
        // attribute becomes op1 and the value op2.
        this(resultType, attribute, operator, value, null);
    }

    public FilterExpression(Class<?> resultType, Object op1, LogicalOperator operator, Object op2)
    {
        this(resultType, op1, operator, op2, null);
    }

    public FilterExpression(Class<?> resultType, Object op1, LogicalOperator operator, Object op2, Object parameter)
    {
        this.resultType = resultType == null ? Boolean.class : resultType;
        this.op1 = op1;
        this.operator = operator;
        this.op2 = op2;
        this.parameter = parameter;
    }

    public Class<?> getResultType()
    {
        return resultType;
    }

    public Object getOp1()
    {
        return op1;
    }

    public LogicalOperator getOperator()
    {
        return operator;
    }

    public Object getOp2()
    {
        return op2;
    }

    public Object getParameter()
    {
        return parameter;
    }

    /**
     * Evaluates this filter for a candidate; attributes resolves an attribute name to the candidate's value.
     * A non-boolean result type also requires the candidate to be an instance of that type.
     */
    public boolean matches(Object candidate, Function<String, Object> attributes)
    {
        // Example: with result type String, an Integer candidate or a null candidate gives false
        // before the operator is looked at.
        if (!Boolean.class.equals(resultType) && (candidate == null || !resultType.isInstance(candidate)))
        {
            return false;
        }
        if (operator == null)
        {
            // With no operator the node selects everything when op1 is null, else takes the truth
            // of op1, such as a nested filter or a boolean attribute.
            return op1 == null || truth(op1, candidate, attributes);
        }
        switch (operator)
        {
            case AND:
                // AND and OR short-circuit, so once op1 decides, op2 is not evaluated and its
                // attributes are not read.
                return truth(op1, candidate, attributes) && truth(op2, candidate, attributes);
            case OR:
                return truth(op1, candidate, attributes) || truth(op2, candidate, attributes);
            case NOT:
                return !truth(op1 != null ? op1 : op2, candidate, attributes);
            default:
                break;
        }
        // The type test accepts the pseudo attribute on either side; a Class value is tested with
        // isInstance, anything else by name through isTypeNamed.
        if (TYPE_ATTRIBUTE.equals(op1) || TYPE_ATTRIBUTE.equals(op2))
        {
            Object type = TYPE_ATTRIBUTE.equals(op1) ? op2 : op1;
            return candidate != null && (type instanceof Class
                    ? ((Class<?>) type).isInstance(candidate)
                    : isTypeNamed(candidate.getClass(), String.valueOf(type)));
        }
        // Only op1 is resolved as an attribute; op2 stays a literal even when it is a string.
        // Example: op1 "age", EQUALS, op2 "42" reads the candidate's age, say Integer 42, which
        // equal matches through its text.
        return compare(operator, value(op1, attributes), op2);
    }

    private static boolean truth(Object operand, Object candidate, Function<String, Object> attributes)
    {
        if (operand instanceof FilterExpression)
        {
            return ((FilterExpression) operand).matches(candidate, attributes);
        }
        Object value = value(operand, attributes);
        // A plain operand is true if it resolves to Boolean.TRUE or to anything whose text is
        // "true" in any case; null and all else are false.
        return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value));
    }

    /** A string operand names an attribute of the candidate; other operands (POIDs, classes, numbers) are literals. */
    private static Object value(Object operand, Function<String, Object> attributes)
    {
        return operand instanceof String ? attributes.apply((String) operand) : operand;
    }

    private static boolean isTypeNamed(Class<?> type, String name)
    {
        // Walks the superclass chain and, recursively, each interface, so a candidate matches the
        // qualified or simple name of any supertype.
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            if (c.getName().equals(name) || c.getSimpleName().equals(name))
            {
                return true;
            }
            for (Class<?> i : c.getInterfaces())
            {
                if (isTypeNamed(i, name))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean compare(LogicalOperator op, Object left, Object right)
    {
        // A collection attribute matches if any element does, e.g. tags ["red", "blue"] EQUALS
        // "blue" is true; PRESENT only asks whether the collection is non-null, so even an empty
        // one is present.
        if (left instanceof Collection && op != LogicalOperator.PRESENT)
        {
            for (Object element : (Collection<?>) left)
            {
                if (compare(op, element, right))
                {
                    return true;
                }
            }
            return false;
        }
        switch (op)
        {
            case EQUALS:
                return equal(left, right);
            case PRESENT:
                return left != null;
            case LIKE:
            case APPROX:
                return left != null && right != null && like(left.toString(), right.toString());
            case LESS_OR_EQUAL:
                // Ordering operators are false when either side is null; AFTER is strict, while
                // LESS_OR_EQUAL and GREATER_OR_EQUAL include equality.
                return left != null && right != null && order(left, right) <= 0;
            case GREATER_OR_EQUAL:
                return left != null && right != null && order(left, right) >= 0;
            case AFTER:
                return left != null && right != null && order(left, right) > 0;
            default:
                // AND, OR and NOT return in matches before compare is reached, so only operators
                // without comparison meaning end here.
                throw new IllegalArgumentException("operator " + op + " does not compare values");
        }
    }

    private static boolean equal(Object left, Object right)
    {
        if (Objects.equals(left, right))
        {
            return true;
        }
        if (left == null || right == null)
        {
            return false;
        }
        String r = right.toString();
        // A right side containing * is a wildcard pattern; otherwise both sides are compared as
        // text ignoring case, so 42 equals "42" and "ABC" equals "abc".
        return r.contains("*") ? like(left.toString(), r) : left.toString().equalsIgnoreCase(r);
    }

    private static boolean like(String value, String pattern)
    {
        StringBuilder regex = new StringBuilder();
        // Each literal part is quoted and the parts are joined with .*, limit -1 keeping empty end
        // parts. Example: "a*c" becomes \Qa\E.*\Qc\E, which matches all of "ABBC" but not "abcd".
        for (String part : pattern.split("\\*", -1))
        {
            if (regex.length() > 0)
            {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object left, Object right)
    {
        // A Date compared with a non-Date value parses that value as an ISO-8601 instant with a
        // zone such as Z; other text throws DateTimeParseException.
        if (left instanceof Date && !(right instanceof Date))
        {
            return ((Date) left).toInstant().compareTo(Instant.parse(right.toString()));
        }
        if (left instanceof Number && right instanceof Number)
        {
            return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
        }
        // A number against a non-number parses the right side as a double, so text such as "abc"
        // throws NumberFormatException.
        if (left instanceof Number)
        {
            return Double.compare(((Number) left).doubleValue(), Double.parseDouble(right.toString()));
        }
        if (left instanceof Comparable && left.getClass().isInstance(right))
        {
            return ((Comparable) left).compareTo(right);
        }
        // The last resort compares text lexicographically, so "10" sorts before "9".
        return left.toString().compareTo(right.toString());
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof FilterExpression))
        {
            return false;
        }
        FilterExpression f = (FilterExpression) o;
        return Objects.equals(resultType, f.resultType) && Objects.equals(op1, f.op1)
                && operator == f.operator && Objects.equals(op2, f.op2) && Objects.equals(parameter, f.parameter);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(resultType, op1, operator, op2, parameter);
    }

    @Override
    public String toString()
    {
        if (operator == null)
        {
            return op1 == null ? "(" + resultType.getSimpleName() + ")" : "(" + op1 + ")";
        }
        return "(" + (op1 == null ? "" : op1 + " ") + operator.name() + (op2 == null ? "" : " " + op2) + ")";
    }
}
