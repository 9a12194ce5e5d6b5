package org.bradetia.binding.erm;

import java.util.Collection;

/** ERM object that is published as an information object of a context. */
public interface InformationObject extends ErmObject
{
    String getPathName();

    /**
     * Raw Collection: parent element types are not checked when compiling.
     */
    void setParents( Collection parents );
}
