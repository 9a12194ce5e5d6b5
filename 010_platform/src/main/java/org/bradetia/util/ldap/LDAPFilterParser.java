/*
 * A recursive-descent parser: the static entry normalises the text, filter() reads one
 * parenthesised filter and recurses for &, | and !, and item() reads one attribute comparison.
 * Every method advances the shared cursor pos over text, so each instance parses a single string
 * once, and a method leaves pos just after what it consumed.
 */
package org.bradetia.util.ldap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.bradetia.objects.FilterExpression;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.util.text.ParseException;

/** Parses LDAP search filters (RFC 4515) into FilterExpressions. */
public final class LDAPFilterParser
{
    private final String text;
    private int pos;

    private LDAPFilterParser(String text)
    {
        this.text = text;
    }

    /**
     * The expression of {@code filter} (outer parentheses optional): (&(a)(b)(c)) gives AND(AND(a,b),c), (!(a)) NOT
     * with a as op2, (a=*) PRESENT, (a=x*y) LIKE, = >= <= ~= EQUALS, GREATER_OR_EQUAL, LESS_OR_EQUAL, APPROX;
     * attribute names are op1, values (escapes decoded) op2. Extensible matches (:=) are not supported.
     */
    public static FilterExpression convertToFilterExpression(String filter) throws ParseException
    {
        // Null, empty and blank input all fail here with position 0.
        String f = filter == null ? "" : filter.trim();
        if (f.isEmpty())
        {
            throw new ParseException("empty filter", 0);
        }
        // A bare "cn=x" is wrapped as "(cn=x)"; text already starting with '(' is used unchanged.
        LDAPFilterParser parser = new LDAPFilterParser(f.startsWith("(") ? f : "(" + f + ")");
        FilterExpression result = parser.filter();
        // Text left after the outermost filter fails, e.g. "(a=1)(b=2)" stops at pos 5 and throws.
        if (parser.pos != parser.text.length())
        {
            throw new ParseException("unexpected text after filter: " + parser.text.substring(parser.pos), parser.pos);
        }
        return result;
    }

    private FilterExpression filter() throws ParseException
    {
        expect('(');
        FilterExpression result;
        char c = peek();
        if (c == '&' || c == '|')
        {
            pos++;
            LogicalOperator op = c == '&' ? LogicalOperator.AND : LogicalOperator.OR;
            result = filter();
            // Children are folded left: (&(a)(b)(c)) builds AND(a,b), then AND(AND(a,b),c); a
            // single child such as (&(a)) yields that child alone.
            while (peek() == '(')
            {
                result = new FilterExpression(Boolean.class, result, op, filter());
            }
        }
        else if (c == '!')
        {
            pos++;
            result = new FilterExpression(Boolean.class, (Object) null, LogicalOperator.NOT, filter());
        }
        else
        {
            result = item();
        }
        expect(')');
        return result;
    }

    private FilterExpression item() throws ParseException
    {
        int start = pos;
        // The attribute ends at the first operator or parenthesis character and is trimmed, so
        // "(=x)" leaves it empty and fails.
        while (pos < text.length() && "=<>~():".indexOf(text.charAt(pos)) < 0)
        {
            pos++;
        }
        String attribute = text.substring(start, pos).trim();
        if (attribute.isEmpty())
        {
            throw new ParseException("attribute name expected", start);
        }
        LogicalOperator op;
        char c = peek();
        if (c == '=')
        {
            pos++;
            op = LogicalOperator.EQUALS;
        }
        else if ((c == '>' || c == '<' || c == '~') && pos + 1 < text.length() && text.charAt(pos + 1) == '=')
        {
            // Two-character operators consume both characters; a lone '>' or '<' without '=' falls
            // through to "comparison operator expected".
            pos += 2;
            op = c == '>' ? LogicalOperator.GREATER_OR_EQUAL : c == '<' ? LogicalOperator.LESS_OR_EQUAL : LogicalOperator.APPROX;
        }
        else if (c == ':')
        {
            throw new ParseException("extensible match is not supported", pos);
        }
        else
        {
            throw new ParseException("comparison operator expected", pos);
        }
        int valueStart = pos;
        // The value runs to the next parenthesis, so parentheses inside values must be escaped; a
        // missing ')' is then reported by expect in filter().
        while (pos < text.length() && text.charAt(pos) != ')' && text.charAt(pos) != '(')
        {
            pos++;
        }
        String raw = text.substring(valueStart, pos);
        // Only the exact raw value "*" means PRESENT; the test is on raw text, so an escaped star
        // stays a literal and "(a=x\2ay)" remains EQUALS with value "x*y".
        if (op == LogicalOperator.EQUALS && raw.equals("*"))
        {
            return new FilterExpression(Boolean.class, attribute, LogicalOperator.PRESENT, null);
        }
        if (op == LogicalOperator.EQUALS && raw.contains("*"))
        {
            op = LogicalOperator.LIKE;
        }
        return new FilterExpression(Boolean.class, attribute, op, unescape(raw, valueStart));
    }

    /** Decodes RFC 4515 escapes (backslash and two hex digits; runs of them are UTF-8 bytes). */
    private static String unescape(String raw, int offset) throws ParseException
    {
        StringBuilder sb = new StringBuilder();
        // Bytes from consecutive escapes are collected together so multi-byte UTF-8 sequences
        // decode as one character, e.g. \c3\a9 gives é.
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length(); i++)
        {
            char c = raw.charAt(i);
            if (c != '\\')
            {
                // Pending bytes are flushed before each plain character so the output keeps the
                // input order.
                sb.append(new String(pending.toByteArray(), StandardCharsets.UTF_8)).append(c);
                pending.reset();
                continue;
            }
            // A backslash needs exactly two hex digits after it; a trailing "\4" or "\zz" throws,
            // with offset + i giving the position in the whole filter.
            if (i + 2 >= raw.length() || !raw.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}"))
            {
                throw new ParseException("bad escape in " + raw, offset + i);
            }
            pending.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
            i += 2;
        }
        return sb.append(new String(pending.toByteArray(), StandardCharsets.UTF_8)).toString();
    }

    private char peek()
    {
        // The '\0' sentinel at end of text matches none of the expected characters, so expect
        // reports the end position instead of going out of bounds.
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void expect(char c) throws ParseException
    {
        if (peek() != c)
        {
            throw new ParseException("'" + c + "' expected", pos);
        }
        pos++;
    }
}
