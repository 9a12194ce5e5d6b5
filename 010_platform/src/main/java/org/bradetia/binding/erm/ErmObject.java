package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.List;

/** ERM object with names, description, aliases and extended attributes. */
public interface ErmObject extends Instance
{
    String getCommonName();

    void setCommonName( String commonName );

    String getDescription();

    List<KeyValue> getAliases();

    /**
     * Takes a raw Collection, so element types are not checked when compiling.
     */
    void setAliases( Collection aliases );

    void setExtendedAttributes( Collection extendedAttributes );
}
