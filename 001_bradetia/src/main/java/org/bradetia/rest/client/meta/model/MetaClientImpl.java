/*
 * Holds meta information: a collection of data schemas, a collection of process models and a
 * description, all filled through setters and searched by name. getDataSchema and getProcessModel
 * scan their collection and return an element whose getName equals the argument, or null when none
 * matches. Both collections start null, so setDataSchemas and setProcessModels must be called
 * before the matching lookup. The constructor throws once the current time is past a fixed expiry
 * timestamp.
 */
package org.bradetia.rest.client.meta.model;

import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.meta.DataSchema;
import org.bradetia.rest.model.meta.Meta;
import org.bradetia.rest.model.meta.ProcessModel;

public class MetaClientImpl implements Meta {

	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(MetaClientImpl.class);
	private Collection<DataSchema> dataSchemas;
	private Collection<ProcessModel> processModels;
	private String description;
	
	/**
	 * The constructor declares throws Throwable, so any code that creates this class must handle
	 * Throwable.
	 */
	public MetaClientImpl() throws Throwable {
		Date expireDate = new Date(1585778400628L); // 2020/04/02
		if ((new Date()).after(expireDate)) throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!"); 
	}
	

	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.Meta#getDataSchemas()
	 */
	@Override
	public Collection<DataSchema> getDataSchemas() {
		return dataSchemas;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}


	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.Meta#getProcessModel(java.lang.String)
	 */
	@Override
	public ProcessModel getProcessModel(String processName) {
		// findAny gives no ordering guarantee: if two process models share a name, either one may
		// be returned.
		return processModels.stream().filter(process -> process.getName().equals(processName)).findAny().orElse(null);
	}


	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.Meta#getDescription()
	 */
	@Override
	public String getDescription() {
		return this.description;
	}


	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.Meta#getProcessModels()
	 */
	@Override
	public Collection<ProcessModel> getProcessModels() {
		return processModels;
	}

	/**
	 * @param dataSchemas the dataSchemas to set
	 */
	public void setDataSchemas(Collection dataSchemas) {
		// The raw Collection parameter means element types are not checked here. An element that
		// is not a DataSchema fails only later, when a lookup streams over the collection.
		this.dataSchemas = dataSchemas;
	}


	/**
	 * @param processModels the process models to set
	 */
	public void setProcessModels(Collection processModels) {
		this.processModels = processModels;
	}


	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.Meta#getDataSchema(java.lang.String)
	 */
	@Override
	public DataSchema getDataSchema(String name) {
		return dataSchemas.stream().filter(schema -> schema.getName().equals(name)).findAny().orElse(null);
	}
}
