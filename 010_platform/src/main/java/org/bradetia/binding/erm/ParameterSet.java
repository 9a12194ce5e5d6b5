/*
 * Information object holding an ordered list of key/value pairs as its parameters.
 */
package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.List;

/** Set of parameters. */
public interface ParameterSet extends InformationObject
{
    List<KeyValue> getParameters();

    void setParameters( Collection parameters );
}
