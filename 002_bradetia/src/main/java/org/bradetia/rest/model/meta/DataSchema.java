/*
 * Read-only description of a named, versioned schema whose types are listed together and fetched
 * by id.
 */
package org.bradetia.rest.model.meta;

import java.util.Set;

public interface DataSchema 
{
    public String getName();
    public String getVersion();
    public String getDescription();
    
    public Set<org.bradetia.jdict.Class> getTypes();
    org.bradetia.jdict.Class getType(String aId);

}
