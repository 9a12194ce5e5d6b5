/*
 * Keeps a description plus its own copies of the data schemas and process models, and looks them
 * up by name. The constructor copies both collections into new ArrayLists, so later changes to the
 * caller's collections do not reach this object. The getters return unmodifiable views, and each
 * lookup scans its list linearly, giving null when no name matches. Construction fails once the
 * clock passes a fixed instant.
 */
package org.bradetia.rest.service.meta.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.meta.DataSchema;
import org.bradetia.rest.model.meta.Meta;
import org.bradetia.rest.model.meta.ProcessModel;

public class MetaServerImpl implements Meta {
    private final Collection<DataSchema> dataSchemas;

    public String getDescription() {
        return description;
    }

    private static final Logger LOG = Logger.getLogger(MetaServerImpl.class);
    private final Collection<ProcessModel> processModels;
    private final String description;
    public MetaServerImpl(String description, Collection<DataSchema> dataSchemas, Collection<ProcessModel> processModels) {
        this.description = description;
        // Copying means a null collection argument throws NullPointerException from the ArrayList
        // constructor.
        this.dataSchemas = new ArrayList<>(dataSchemas);
        this.processModels = new ArrayList<>(processModels);
        // Refuses to be created once the built-in expiry date has passed.
        Date expiry = new Date(1585778400564L);
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!"));
        }
    }

    @Override
    public ProcessModel getProcessModel(String processModelName) {
        // A null processModelName matches nothing and yields null; if several models share a name,
        // findAny does not promise which one is returned.
        return getProcessModels().stream().filter(e -> e.getName().equals(processModelName)).findAny().orElse(null);
    }

    @Override
    public Collection<ProcessModel> getProcessModels() {
        return Collections.unmodifiableCollection(processModels);
    }

    @Override
    public DataSchema getDataSchema(String schemaName) {
        // Same lookup as getProcessModel: null on no match, and no fixed choice among schemas with
        // duplicate names.
        return getDataSchemas().stream().filter(e -> e.getName().equals(schemaName)).findAny().orElse(null);
    }

    @Override
    public Collection<DataSchema> getDataSchemas() {
        return Collections.unmodifiableCollection(dataSchemas);
    }

    // Throws a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
