package org.bradetia.component.report.process;

/** A generated report on a process: its document as AsciiDoc text. */
public class ProcessReport
{
    /**
     * Stored as given, with no null check.
     */
    private final String document;

    public ProcessReport(String document)
    {
        this.document = document;
    }

    /** The report document (AsciiDoc), for {@link org.bradetia.component.document.DocumentBuilder}. */
    public String getDocument()
    {
        return document;
    }
}
