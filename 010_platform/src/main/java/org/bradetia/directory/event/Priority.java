package org.bradetia.directory.event;

/** Priority of a directory event. */
public enum Priority
{
    /**
     * Declaration order is the ordinal and compareTo order, from LOW up to CRITICAL. Reordering
     * the constants changes comparisons.
     */
    LOW, NORMAL, HIGH, CRITICAL
}
