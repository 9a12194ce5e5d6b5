/*
 * Top-level catalogue with a description that lists data schemas and process models and looks each
 * up by id.
 */
package org.bradetia.rest.model.meta;

import java.util.Collection;

public interface Meta
{
    public String getDescription();
    
    public Collection <DataSchema> getDataSchemas();
    public DataSchema getDataSchema(String aId);
    
    public Collection <ProcessModel> getProcessModels();
    public ProcessModel getProcessModel(String aId);
}
