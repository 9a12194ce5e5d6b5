/*
 * Holds the client's top-level metadata: a description, plus collections of data schemas and
 * process models, each with a lookup that scans the collection by name.
 */
package org.bradetia.rest.client.meta.model;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.meta.DataSchema;
import org.bradetia.rest.model.meta.Meta;
import org.bradetia.rest.model.meta.ProcessModel;

public class MetaClientImpl implements Meta {

    static private final Logger log = Logger.getLogger(MetaClientImpl.class);
    private String description;
    private Collection<DataSchema> dataSchemas;
    private Collection<ProcessModel> processModels;

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Collection<DataSchema> getDataSchemas() {
        return this.dataSchemas;
    }

    @Override
    public DataSchema getDataSchema(String id) {
        // Scans the schemas one by one, comparing each name to id, and returns null when none
        // matches; findAny guarantees no particular pick when several share a name. setDataSchemas
        // must have been called first, since stream() on a null field throws NullPointerException.
        return this.dataSchemas.stream().filter(ds -> ds.getName().equals(id)).findAny().orElse(null);
    }

    public void setDataSchemas(Collection dataSchemas) {
        // Stores the given collection itself, so later changes made by the caller show through the
        // getters.
        this.dataSchemas = dataSchemas;
    }

    @Override
    public Collection<ProcessModel> getProcessModels() {
        return processModels;
    }

    @Override
    public ProcessModel getProcessModel(String id) {
        // Same name scan and null result as getDataSchema, over the process models.
        return processModels.stream().filter(pm -> pm.getName().equals(id)).findAny().orElse(null);
    }

    public void setProcessModels(Collection processModels) {
        this.processModels = processModels;
    }

}
