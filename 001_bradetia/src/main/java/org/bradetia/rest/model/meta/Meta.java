/*
 * Looks up data schemas and process models by id, or lists all of them, and gives a description.
 */
package org.bradetia.rest.model.meta;

import java.util.Collection;

public interface Meta {

	DataSchema getDataSchema(String id);

	Collection<DataSchema> getDataSchemas();

	ProcessModel getProcessModel(String id);

	Collection<ProcessModel> getProcessModels();

	String getDescription();
}
