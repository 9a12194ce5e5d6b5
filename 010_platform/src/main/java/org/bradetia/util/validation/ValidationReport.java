package org.bradetia.util.validation;

import java.util.ArrayList;
import java.util.List;

/** Errors found while validating, each tied to the subject it concerns. */
public class ValidationReport<T>
{
    private final List<String> errors = new ArrayList<>();

    public void addError(T subject, String message)
    {
        // The subject is turned into text now, so later changes to it do not alter the report. A
        // null subject prints as "null".
        errors.add(subject + ": " + message);
    }

    public boolean hasErrors()
    {
        return !errors.isEmpty();
    }

    @Override
    public String toString()
    {
        return errors.isEmpty() ? "no errors" : String.join("; ", errors);
    }
}
