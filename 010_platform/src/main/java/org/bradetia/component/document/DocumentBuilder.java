/*
 * Turns AsciiDoc text into wrapped AsciiDoc or a one-column PDF. lines splits and wraps the text,
 * and pdf lays the lines out 60 to a page. pdf writes the catalog, page tree, fonts, content
 * streams and cross-reference table by hand. The wrap width comes from the lineLength property.
 */
package org.bradetia.component.document;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Renders an AsciiDoc document as AsciiDoc text (lines wrapped to "lineLength") or as a simple PDF. */
public final class DocumentBuilder
{
    /**
     * At 12-point leading from y=800, 60 lines end near y=80, inside the 842-point page height.
     */
    private static final int LINES_PER_PAGE = 60;

    private DocumentBuilder()
    {
    }

    public static String formatAsString(Format format, String document, Map<String, Object> properties)
    {
        if (format != Format.ASCIIDOC)
        {
            throw new IllegalArgumentException(format + " is a binary format");
        }
        return String.join("\n", lines(document, lineLength(properties))) + "\n";
    }

    public static byte[] formatAsBytes(Format format, String document, Map<String, Object> properties)
    {
        if (format == Format.ASCIIDOC)
        {
            return formatAsString(format, document, properties).getBytes(StandardCharsets.UTF_8);
        }
        // Any format other than ASCIIDOC becomes PDF. PDF lines are capped at 110 characters, so
        // lineLength 150 wraps at 110 and lineLength 80 wraps at 80.
        return pdf(lines(document, Math.min(lineLength(properties), 110)));
    }

    private static int lineLength(Map<String, Object> properties)
    {
        Object v = properties == null ? null : properties.get("lineLength");
        // A missing map or key gives 100; a non-numeric value throws NumberFormatException.
        return v == null ? 100 : Integer.parseInt(v.toString());
    }

    /** The document's lines, text lines longer than max wrapped at blanks (headings are kept whole). */
    static List<String> lines(String document, int max)
    {
        List<String> result = new ArrayList<>();
        // Limit -1 keeps trailing empty lines, and the optional carriage return accepts both
        // line-ending styles.
        for (String line : document.split("\r?\n", -1))
        {
            while (line.length() > max && !line.startsWith("="))
            {
                int cut = line.lastIndexOf(' ', max);
                // Example with max 10: "alpha beta gamma" cuts at index 10, giving "alpha beta"
                // and then "  gamma". With no usable blank it cuts hard at max. The blank-prefix
                // check stops a continuation such as "  xxxxxxxxxxxx" from cutting just after its
                // indent and looping forever.
                cut = cut < 0 || line.substring(0, cut).trim().isEmpty() ? max : cut;
                result.add(line.substring(0, cut));
                line = "  " + line.substring(cut).trim();
            }
            result.add(line);
        }
        return result;
    }

    private static byte[] pdf(List<String> lines)
    {
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        // The slot keeps the page tree as object 2, which the catalog and every page already point
        // to.
        objects.add(null); // page tree, written when the pages are known
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold >>");
        StringBuilder kids = new StringBuilder();
        int pages = 0;
        // Math.max makes an empty line list still produce one blank page.
        for (int start = 0; start < Math.max(lines.size(), 1); start += LINES_PER_PAGE)
        {
            StringBuilder content = new StringBuilder("BT 12 TL 50 800 Td\n");
            for (String line : lines.subList(start, Math.min(lines.size(), start + LINES_PER_PAGE)))
            {
                boolean heading = line.startsWith("=");
                content.append(heading ? "/F2 11 Tf" : "/F1 9 Tf").append(" (").append(escape(heading ? line.replaceFirst("^=+\\s*", "") : line))
                        .append(") Tj T*\n");
            }
            content.append("ET");
            // Length counts characters, which equals bytes because escape keeps the text ASCII and
            // write encodes ISO-8859-1.
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
            // objects.size() here is the 1-based number of the content stream just added; on the
            // first page, content is object 5 and the page is object 6.
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents "
                    + objects.size() + " 0 R >>");
            kids.append(objects.size()).append(" 0 R ");
            pages++;
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++)
        {
            // Each entry is exactly 20 bytes, and out.size() before writing is the object's byte
            // offset.
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xrefStart = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xrefStart + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static String escape(String text)
    {
        StringBuilder s = new StringBuilder();
        for (char c : text.toCharArray())
        {
            if (c == '(' || c == ')' || c == '\\')
            {
                s.append('\\');
            }
            // Characters outside printable ASCII, including tabs and accented letters, become '?'.
            s.append(c < 32 || c > 126 ? '?' : c);
        }
        return s.toString();
    }

    private static void write(ByteArrayOutputStream out, String s)
    {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
