package org.bradetia.component.document;

/** Output formats of the document builder. */
public enum Format
{
    /** AsciiDoc text. */
    ASCIIDOC,
    /** A plain PDF: the document's lines on A4 pages, headings in bold. */
    SIMPLE_PDF
}
