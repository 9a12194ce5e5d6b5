/*
 * Checks that ASCIIDOC output at lineLength 10 cuts an overlong word into chunks and finishes
 * within ten seconds.
 */
package org.bradetia.component.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Report text wrapped to the "lineLength" property. */
class DocumentBuilderTest
{
    @Test
    void wordsLongerThanALineAreCutAtTheLineLength()
    {
        String text = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> DocumentBuilder.formatAsString(Format.ASCIIDOC, "see " + "x".repeat(30), Map.of("lineLength", 10)));
        // Continuation lines have a two-space indent, leaving 8 characters each: 8+8+8+6 covers
        // the 30 x's.
        assertEquals("see\n  xxxxxxxx\n  xxxxxxxx\n  xxxxxxxx\n  xxxxxx\n", text);
    }
}
