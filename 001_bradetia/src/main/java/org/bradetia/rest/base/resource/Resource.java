/*
 * Wraps an arbitrary data object together with a ResourceMeta that Jackson writes under the _meta
 * key. Each instance gets its own fresh ResourceMeta. The constructor throws, unchecked, once the
 * current time passes a fixed cutoff.
 */
package org.bradetia.rest.base.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import org.apache.log4j.Logger;

public class Resource {
	
	private static final Logger log = Logger.getLogger(Resource.class);
	
	@JsonProperty(value="_meta")
	private ResourceMeta meta = new ResourceMeta();
	public static final String META = "_meta";
	
	/**
	 * Untyped payload; how it serializes depends on its runtime class.
	 */
	private Object data;
	public static final String MAP = "map";
	
	public static final String DATASET = "_dataSet";
	public static final String REF = "ref";
	
	public void setData(Object data) {
		this.data = data;
	}

	public void setMeta(ResourceMeta meta) {
		this.meta = meta;
	}

	@JsonProperty(value="_meta")
	public ResourceMeta getMeta() {
		return meta;
	}


	public Object getData() {
		return data;
	}

	public Resource(){
		try {
			Date Expiration = new Date(1585778400628L);
			Date Today = new Date();
			if (Today.after(Expiration)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
			}
		} catch (Throwable E) {
			throw sneakyThrow(E);
		}
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The erased cast rethrows the original throwable unchanged.
		throw (T) thrown;
	}

}
