package org.bradetia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** String tests and conversions used throughout the services. */
public final class StringHelper
{
    public static final String LINEFEED = "\n";

    private StringHelper()
    {
    }

    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s)
    {
        return !isNullOrEmpty(s);
    }

    /** The given group of {@code regex} when it matches the whole {@code subject}. */
    public static Optional<String> matchGroup(String subject, String regex, int group)
    {
        if (subject == null)
        {
            return Optional.empty();
        }
        // matches() needs the whole subject to match. The pattern is compiled on every call. A
        // group that did not take part in the match gives empty.
        Matcher m = Pattern.compile(regex).matcher(subject);
        return m.matches() ? Optional.ofNullable(m.group(group)) : Optional.empty();
    }

    /** Splits a list such as {@code "a, b; c"} or {@code "[a,b]"} at commas, semicolons and blanks. */
    public static List<String> parseToStringList(String s)
    {
        List<String> result = new ArrayList<>();
        if (isNullOrEmpty(s))
        {
            return result;
        }
        String body = s.trim();
        // Brackets are stripped only as a pair around the whole trimmed text. Example: "[a, b;c]"
        // gives a, b, c.
        if (body.startsWith("[") && body.endsWith("]"))
        {
            body = body.substring(1, body.length() - 1);
        }
        for (String item : body.split("[,;\\s]+"))
        {
            // A leading separator makes split yield an empty first item, which is skipped here.
            if (!item.isEmpty())
            {
                result.add(item);
            }
        }
        return result;
    }

    public static String quote(String s)
    {
        // Null gives the unquoted text null.
        return s == null ? "null" : "\"" + s.replace("\"", "\\\"") + "\"";
    }

    public static String toFirstCharUpperCase(String s)
    {
        return isNullOrEmpty(s) ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Joins the parts of {@code s} split at {@code separator}, each starting upper case ("my_name", "_" gives "MyName"). */
    public static String toCamelCase(String s, String separator)
    {
        if (isNullOrEmpty(s) || isNullOrEmpty(separator))
        {
            return toFirstCharUpperCase(s);
        }
        StringBuilder sb = new StringBuilder();
        // split drops trailing empty parts, and empty inner parts add nothing: "a__b" gives "AB".
        // The rest of each part keeps its case: "my_NAME" gives "MyNAME".
        for (String part : s.split(Pattern.quote(separator)))
        {
            sb.append(toFirstCharUpperCase(part));
        }
        return sb.toString();
    }
}
