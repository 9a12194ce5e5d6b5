package org.bradetia.directory.event;

import java.util.Map;

/** A named state of an event category's state machine, with its values. */
public interface State
{
    String getName();

    Map<String, Object> getValues();
}
