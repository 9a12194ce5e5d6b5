package org.bradetia.binding.erm;

import java.util.Set;

/** Key/value pair holding further key/value pairs. */
public interface NestedKeyValue extends KeyValue
{
    /**
     * Sub-parameters come as a Set, so none repeats by equals.
     */
    void setSubParams( Set<NestedKeyValue> subParams );
}
