package org.bradetia.util.text;

/** A syntax error in a parsed text, with the offset where it was found. */
public class ParseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ParseException(String message, int errorOffset)
    {
        // The offset is kept only in the message text, as " (at offset 12)"; there is no getter
        // for it.
        super(message + " (at offset " + errorOffset + ")");
    }
}
