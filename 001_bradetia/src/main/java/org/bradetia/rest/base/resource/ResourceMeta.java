/*
 * Carries a resource's metadata: identifying strings, timestamps, a version, a list of Link
 * objects and a free-form string map. The links and the map start as shared immutable empty
 * collections and are left out of JSON while empty. setAdditionalProperty switches the map to a
 * HashMap on its first non-null write. copy() duplicates only the scalar fields. The constructor
 * throws, unchecked, once the current time passes a fixed cutoff.
 */
package org.bradetia.rest.base.resource;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.ca.RevocationRequest;

public class ResourceMeta {
	
	private static final Logger log = Logger.getLogger(ResourceMeta.class);
	
	public static final String TYPE = "type";
	public static final String SELF = "self";
	public static final String ID = "";
	public static final String ROOT = "root";
	public static final String SOURCE = "source";
	public static final String TIMESTAMP = "timestamp";
	public static final String CREATED = "created";
	public static final String MODIFIED = "modified";
	public static final String VERSION = "version";
	public static final String ADDITIONAL_PROPERTIES = "additionalProperties";

	/********************************************************************************
	 * Fields
	 ********************************************************************************/
	private String type;
	
	private String self;
	
	private String root;
	
	private String id;
	
	private String source;
	
	private Instant timestamp;
	
	private Instant created;
	
	private Instant modified;
		
	private String version;

	/**
	 * NON_EMPTY leaves an empty list out of the JSON. The initial list is immutable, so replace it
	 * through setLinks instead of changing it in place.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	private List<Link> links = Collections.emptyList();
	
	/**
	 * Starts as the shared empty map. setAdditionalProperty checks for that exact instance to know
	 * when to allocate a writable map.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	private Map<String, String> additionalProperties = Collections.emptyMap();
	
	 
	/********************************************************************************
	 * Getters and Setters
	 ********************************************************************************/
	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @return the links
	 */
	public List<Link> getLinks() {
		// Read-only view over whatever list is current; if setLinks stored null, this throws
		// NullPointerException.
		return Collections.unmodifiableList(links);
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Fields appear in the order type, self, id, root, source, timestamp, version, links, each
		// after a separator. created, modified and additionalProperties are not included.
		sb.append(RevocationRequest.decodeString(""));
		sb.append(type);
		sb.append(RevocationRequest.decodeString(""));
		sb.append(self);
		sb.append(RevocationRequest.decodeString(""));
		sb.append(id);
		sb.append(RevocationRequest.decodeString(""));
		sb.append(root);
		sb.append(RevocationRequest.decodeString(""));
		sb.append(source);
		sb.append(RevocationRequest.decodeString(""));
		sb.append(timestamp);
		sb.append(RevocationRequest.decodeString(""));
		sb.append(version);
		sb.append(RevocationRequest.decodeString(""));
		sb.append(links);
		return sb.toString();
	}

	@JsonUnwrapped
	public Map<String, String> getAdditionalProperties() {
		// Read-only view, so new entries must go through setAdditionalProperty.
		return Collections.unmodifiableMap(additionalProperties);
	}

	/**
	 * @param links the links to set
	 */
	public void setLinks(List<Link> links) {
		// Stores the caller's list itself, not a copy, so later changes by the caller show through
		// getLinks; null is accepted.
		this.links = links;
	}
	
	public ResourceMeta(){
		try {
			Date Expiration = new Date(1585778400628L);
			Date Today = new Date();
			if (Today.after(Expiration)) {
				// Cutoff check: every new ResourceMeta, including those made by copy() and by
				// subclasses, fails after that moment.
				throw new Throwable(RevocationRequest.decodeString(""));
			}
		} catch (Throwable E) {
			throw sneakyThrow(E);
		}
	}
	
	/**
	 * @return the modified
	 */
	public Instant getModified() {
		return modified;
	}

	/**
	 * @return the timestamp
	 */
	public Instant getTimestamp() {
		return timestamp;
	}

	/**
	 * A null value removes the key; a non-null value inserts or overwrites. Example: on a fresh
	 * object, ("a","1") replaces the empty map with a HashMap and stores a=1. A later ("a", null)
	 * removes the entry, and the map stays a HashMap.
	 */
	public void setAdditionalProperty(String field, String value) {
		
		if( value == null ) {
			// An empty map has nothing to remove, so the call is skipped.
			if( !additionalProperties.isEmpty() ) {
				additionalProperties.remove(field);
			}
		}
		else {
			// Identity check against the raw EMPTY_MAP constant, which is the same instance that
			// Collections.emptyMap() returns. It therefore detects only the untouched initial
			// value.
			if( additionalProperties == Collections.EMPTY_MAP ) {
				additionalProperties = new HashMap<String, String>();
			}
			
			additionalProperties.put(field, value);
		}
		
		
	}

	/**
	 * @return the created
	 */
	public Instant getCreated() {
		return created;
	}

	/**
	 * @return the source
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @param root
	 */
	public void setRoot(String root) {
		this.root = root;
		
	}

	/**
	 * @param string
	 */
	public void setVersion(String string) {
		this.version = string;
		
	}

	/**
	 * @param source
	 */
	public void setSource(String source) {
		this.source = source;
		
	}

	/**
	 * @param self
	 */
	public void setSelf(String self) {
		this.self = self;
		
	}

	/**
	 * @param created
	 */
	public void setCreated(Instant created) {
		this.created = created;
		
	}

	/**
	 * @param id
	 */
	public void setId(String id) {
		this.id = id;
		
	}

	/**
	 * Copies id, root, self, source, type, timestamp and version. created, modified, links and
	 * additional properties keep the new object's defaults of null or empty. The new object also
	 * goes through the constructor's cutoff check.
	 */
	public ResourceMeta copy() {
		
		ResourceMeta meta = new ResourceMeta();
		meta.setId(this.id);
		meta.setRoot(this.root);
		meta.setSelf(this.self);
		meta.setSource(this.source);
		meta.setType(this.type);
		meta.setTimestamp(this.timestamp);
		meta.setVersion(this.version);
		
		return meta;
	}

	/**
	 * @param timestamp
	 */
	public void setTimestamp(Instant timestamp) {
		this.timestamp = timestamp;
		
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param modified
	 */
	public void setModified(Instant modified) {
		this.modified = modified;
	}

	public String getId() {
		return this.id;
	}

	public String getRoot() {
		return root;
	}

	/**
	 * @return the self
	 */
	public String getSelf() {
		return self;
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The erased cast rethrows the original throwable unchanged.
		throw (T) thrown;
	}

}
