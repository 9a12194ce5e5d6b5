/*
 * Top-level response body that holds a metadata object, serialized under the _meta key, and a data
 * payload of any type. A metadata object is created with each instance, so getMeta returns null
 * only after setMeta(null). REF and MAP name output styles.
 */
package org.bradetia.rest.base.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.log4j.Logger;

/**
 *
 * @brief top level hateoas resource holding meta information and data
 *
 */
public class Resource {

    private static final Logger log = Logger.getLogger(Resource.class);

    public static final String META = "_meta";
    public static final String DATASET = "_dataSet";

    //Output styles
    public static final String REF = "ref";
    public static final String MAP = "map";

    @JsonProperty("_meta")
    private ResourceMeta _meta = new ResourceMeta();

    private Object data;

    @JsonProperty("_meta")
	public ResourceMeta getMeta() {
		return _meta;
	}

	public void setMeta(ResourceMeta meta){
        _meta = meta;
	}

	public Object getData(){
		return data;
	}

	public void setData(Object data){
		this.data = data;
	}

}
