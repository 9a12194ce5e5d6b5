package org.bradetia.directory.event.changeset;

/** States of the system event category tracking change sets of a context. */
public enum TGChangeSetState
{
    OPEN, COMMITTED, ABORTED
}
