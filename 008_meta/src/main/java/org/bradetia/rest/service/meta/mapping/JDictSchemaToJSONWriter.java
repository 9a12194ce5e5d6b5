package org.bradetia.rest.service.meta.mapping;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.bradetia.jdict.Field;
import org.bradetia.jdict.Package;
import org.bradetia.jdict.TypeDictionary;
import org.bradetia.rest.base.mapping.CustomJsonProvider;
import org.bradetia.rest.base.mapping.ResourceSerializer.FilterExpressionType;
import org.bradetia.rest.base.mapping.serialization.SerializationConfig;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.meta.JdictSerializationConfig;
import org.bradetia.rest.service.meta.model.DataSchemaServerImpl;

/**
 * Class responsible for serializing JDict schema instances to JSON
 */
public class JDictSchemaToJSONWriter {

	  private static final Logger log = Logger.getLogger(JDictSchemaToJSONWriter.class);

	  private final TypeDictionary dictionary;
	  private final Package pkg;
	  
	  private URI baseURI;
	  private URI requestUri;
	  private DataSchemaServerImpl dataSchema;
	  private String schemaName;
	  private final String schemaVersion;
	  private String dataSchemaDescription;
	  private UriInfo context;
	  
	  /**
	   * Each writer builds its own mapper from the ResourceWrapper context of CustomJsonProvider.
	   */
	  ObjectMapper mapper = new CustomJsonProvider().getContext(ResourceWrapper.class);
	  private final SerializationConfig config = new JdictSerializationConfig();

	/**
	 * Standard constructor
	 * @param baseURI the base URI for the schema
	 * @param dataSchema the Data Schema
	 * @param pkg the package defined in JDict
	 * @param schemaName the name for the schema
	 */
	  public JDictSchemaToJSONWriter(URI baseURI, DataSchemaServerImpl dataSchema, Package pkg,
			  						String schemaName) {
		  this.baseURI = baseURI;
		  // pkg must be non-null, since the dictionary, version and description are read from it
		  // here. The version and dictionary are fixed for the writer's lifetime, while the
		  // description can be replaced with setDataSchemaDescription.
		  this.dictionary = pkg.getTypeDictionary();
		  this.pkg = pkg;
		  this.dataSchema = dataSchema;
		  this.schemaName = schemaName;
		  this.schemaVersion = pkg.getSchemaVersion(); 
		  this.dataSchemaDescription = pkg.getStructuredComment();
	  }
	  
	  /**
	   * Retrieves the dictionary
	   * @return {@link TypeDictionary}
	   */
	  public TypeDictionary getDictionary() {
		  return this.dictionary;
	  }
	  
	  /**
	   * Retrieves the package
	   * @return {@link Package}
	   */
	  public Package getPackage() {
		  return this.pkg;
	  }

	  /**
	   * Retrieves the data schema
	   * @return {@link DataSchemaServerImpl}
	   */
	public DataSchemaServerImpl getDataSchema() throws URISyntaxException, MalformedURLException {
			return this.dataSchema;
	}
	
	/**
	 * Sets the base URI used in the serialization process
	 * @param baseURI
	 * @throws URISyntaxException
	 */
	public void setBaseURI(URI baseURI) throws URISyntaxException {
		this.baseURI = baseURI;
	}
	
	/**
	 * Retrieves the Schema name
	 * @return {@link String}
	 */
	public String getSchemaName() {
		return schemaName;
	}

	  /**
	   * Retrieves the Schema version
	   * @return {@link String}
	   */
	public String getSchemaVersion() {
		return schemaVersion;
	}

	/**
	 * Retrieves the schema base URI
	 * @return {@link URI}
	 */
	public URI getBaseURI() {
		return baseURI;
	}
	
	/**
	 * Sets the Data Schema description
	 * @param dataSchemaDescription
	 */
	public void setDataSchemaDescription (String dataSchemaDescription) {
		this.dataSchemaDescription = dataSchemaDescription;
	}

	/**
	 * Gets the Data Schema description
	 * @return {@link String}
	 */
	public String getDataSchemaDescription() {
		return dataSchemaDescription;
	}

	/**
	 * Sets the UriInfo context from HTTP Service
	 * @param context
	 */
	public void setContext(UriInfo context) {
		this.context = context;
	}

	/**
	 * Retrieves the UriInfo object defining JAX-RS context
	 * @return {@link UriInfo}
	 */
	public UriInfo getContext() {
		return context;
	}

	/**
	 * Method to retrieve String representation of JSON object.
	 * @param expand boolean define if sub-objects should be expanded or references plus summary
	 * @param limit Optional parameter defining maximum number of leaf elements to be rendered
	 * @param offset Optional parameter defining offset for starting rendering of leaf elements
	 * @return {@link String} JSON representation of object
	 * @throws URISyntaxException
	 * @throws JsonProcessingException
	 * @throws MalformedURLException
	 */
	public String getSchemaJSON(boolean expand, Optional<Integer> limit, Optional<Integer> offset) 
			throws URISyntaxException, JsonProcessingException, MalformedURLException {


		// requestUri is an instance field overwritten by every call, so after a call it holds the
		// URI of the most recent request. Here the schema is served at the base URI itself.
		requestUri = baseURI;

		ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, dataSchema, config, null);

		MultivaluedMap queryParams = new MultivaluedHashMap();
		// Without expansion the level is 1 and with it the level is -1; the same mapping is used
		// in getTypesJSON.
		if (!expand){
			setExpandParam(queryParams,1);
			wrapper.setQueryParams(queryParams);
		} else {
			setExpandParam(queryParams,-1);
			wrapper.setQueryParams(queryParams);
		}

		if(limit.isPresent()){
			setLimitParam(queryParams, limit.get());
		}
		if(offset.isPresent()){
			setOffsetParam(queryParams, offset.get());
		}

		// The wrapper's context is set only when one was supplied through setContext.
		if (context != null) {
			wrapper.setContext(context);
		}

		// This runs after limit and offset are added, so the wrapper is given the map holding
		// expand and whichever of limit and offset were present.
		wrapper.setQueryParams(queryParams);
		wrapper.setRequestURI(requestUri);
		wrapper.setFilterExpressions(getFilterExpressionsForSchemaAndType());
		wrapper.setForceIgnoreObjectSet(true);

		return mapper.writeValueAsString(wrapper);
    }

	/**
	 * Method to retrieve String representation of JSON object.
	 * @param expand boolean define if sub-objects should be expanded or references plus summary
	 * @param limit Optional parameter defining maximum number of leaf elements to be rendered
	 * @param offset Optional parameter defining offset for starting rendering of leaf elements
	 * @return {@link String} JSON representation of object
	 * @throws URISyntaxException
	 * @throws JsonProcessingException
	 * @throws MalformedURLException
	 */
	public String getTypesJSON(boolean expand, Optional<Integer> limit, Optional<Integer> offset) 
			throws URISyntaxException, JsonProcessingException, MalformedURLException {


		// The type list is served at the base URI, the same URI as the schema.
		requestUri = baseURI;

		ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, dataSchema.getTypes(), config, null);

		MultivaluedMap queryParams = new MultivaluedHashMap();
		if (!expand){
			setExpandParam(queryParams,1);
			wrapper.setQueryParams(queryParams);
		} else {
			setExpandParam(queryParams,-1);
			wrapper.setQueryParams(queryParams);
		}
		
		if(limit.isPresent()){
			setLimitParam(queryParams, limit.get());
		}
		if(offset.isPresent()){
			setOffsetParam(queryParams, offset.get());
		}

		if (context != null) {
			wrapper.setContext(context);
		}

		wrapper.setQueryParams(queryParams);
		wrapper.setRequestURI(requestUri);
		wrapper.setFilterExpressions(getFilterExpressionsForSchemaAndType());
		wrapper.setForceIgnoreObjectSet(true);

		return mapper.writeValueAsString(wrapper);
    }
	

	/**
	 * Method to retrieve String representation of JSON object.
	 * @param typeName {@link String} type to retrieve
	 * @return {@link String} JSON representation of object (empty if not found)
	 * @throws URISyntaxException
	 * @throws JsonProcessingException
	 * @throws MalformedURLException
	 */
	public String getTypeJSON(String typeName) 
			throws URISyntaxException, JsonProcessingException, MalformedURLException {

		String json = "";
		org.bradetia.jdict.Class type = getPackage().findClass(typeName);
		if(type!=null){
			requestUri = new URI(baseURI + "/types/" + typeName);
	
			ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, type, config, null);
	
			MultivaluedMap queryParams = new MultivaluedHashMap();
			// A single type is always rendered at level -1, whatever the list endpoints use.
			setExpandParam(queryParams, -1);
	
			if (context != null) {
				wrapper.setContext(context);
			}
			
			wrapper.setQueryParams(queryParams);
			wrapper.setRequestURI(requestUri);
			wrapper.setFilterExpressions(getFilterExpressionsForSchemaAndType());
			wrapper.setForceIgnoreObjectSet(true);

			json = mapper.writeValueAsString(wrapper);
		}

		return json;
	}
	
	/**
	 * Method to retrieve String representation of JSON object.
	 * @param typeName {@link String} type to retrieve
	 * @return {@link String} JSON representation of object (empty if not found)
	 * @throws URISyntaxException
	 * @throws JsonProcessingException
	 * @throws MalformedURLException
	 */
	public String getPropertiesJSON(String typeName) 
			throws URISyntaxException, JsonProcessingException, MalformedURLException {

		String json = "";
		org.bradetia.jdict.Class type = getPackage().findClass(typeName);
		if(type!=null){
			// The request URI is the type's own URI, not a properties sub-path.
			requestUri = new URI(baseURI + "/types/" + typeName);
	
			// Only the inherited field list of the type is serialized here, with expand level 1.
			ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, type.getInheritedFields(), config, null);
	
			MultivaluedMap queryParams = new MultivaluedHashMap();
			setExpandParam(queryParams, 1);
	
			if (context != null) {
				wrapper.setContext(context);
			}
			
			wrapper.setQueryParams(queryParams);
			wrapper.setRequestURI(requestUri);
			wrapper.setFilterExpressions(getFilterExpressionsForSchemaAndType());
			wrapper.setForceIgnoreObjectSet(true);

			json = mapper.writeValueAsString(wrapper);
		}

		return json;
	}	
	
	
	/**
	 * Method to retrieve String representation of JSON object.
	 * @param typeName {@link String} type owning the property
	 * @param propertyName {@link String} property to retrieve
	 * @return {@link String} JSON representation of object (empty if not found)
	 * @throws URISyntaxException
	 * @throws JsonProcessingException
	 * @throws MalformedURLException
	 */
	public String getPropertyJSON(String typeName, String propertyName) 
			throws URISyntaxException, JsonProcessingException, MalformedURLException {

		String json = "";
		List<Field> fields = new ArrayList<Field>();
		org.bradetia.jdict.Class type = getPackage().findClass(typeName);
		if(type!=null){
			// Declared fields are added before inherited ones, so findFirst returns the declared
			// field when both share a name.
			fields.addAll(Arrays.asList(type.getFields()));
			fields.addAll(type.getInheritedFields());
		}
		// When the type is not found the list is empty, so the lookup misses and the method
		// returns "".
		Optional<Field> optField = fields.stream().filter(f -> f.getName().equals(propertyName)).findFirst();

		if(optField.isPresent()){
			requestUri = new URI(baseURI + "/types/" + typeName + "/properties/" + propertyName);
	
			ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, optField.get(), config, null);
	
			MultivaluedMap queryParams = new MultivaluedHashMap();
			setExpandParam(queryParams, 1);
	
			if (context != null) {
				wrapper.setContext(context);
			}
			
			wrapper.setQueryParams(queryParams);
			wrapper.setRequestURI(requestUri);
			// Properties use a shorter exclusion list than schemas and types and set no
			// IGNORED_CLASSES entry.
			wrapper.setFilterExpressions(getFilterExpressionsForProperty());
			wrapper.setForceIgnoreObjectSet(true);

			json = mapper.writeValueAsString(wrapper);
		}

		return json;
	}

	
	/**
	 * Adds expand list parameter
	 * @param queryParams
	 * @param level
	 */
	public void setExpandParam(MultivaluedMap queryParams,int level) {
		// The value is stored as a one-element string list, the shape a multivalued query map
		// holds, for example level -1 becomes ["-1"].
		List<String> expandParams = new ArrayList<>();
		expandParams.add(String.valueOf(level));
		// put replaces any existing "expand" values, so a second call leaves only the last level.
		queryParams.put("expand", expandParams);
	}

	/**
	 * Adds limit list parameter
	 * @param queryParams
	 * @param limit
	 */
	public void setLimitParam(MultivaluedMap queryParams,int limit) {
		List<String> limitParam = new ArrayList<>();
		limitParam.add(String.valueOf(limit));
		// put replaces any earlier "limit" value rather than appending to it.
		queryParams.put("limit", limitParam);
	}

	/**
	 * Adds offset list parameter
	 * @param queryParams
	 * @param offset
	 */
	public void setOffsetParam(MultivaluedMap queryParams, int offset) {
		List<String> offsetParam = new ArrayList<>();
		offsetParam.add(String.valueOf(offset));
		// put replaces any earlier "offset" value rather than appending to it.
		queryParams.put("offset", offsetParam);
	}
	
	/**
	 * Retrieves list of ignored properties
	 * @return {@link Map<FilterExpressionType, Object>}
	 */
	private Map<FilterExpressionType, Object> getFilterExpressionsForProperty(){
		// Field names listed here are dropped from the serialized property.
		Map<FilterExpressionType, Object> filterExpressions = new HashMap<>();
		List<Class> excludedClasses = new ArrayList<>();
		List<String> excludedIds = new ArrayList<>();
		
		excludedIds.add("modifiers");
		excludedIds.add("uri");
		excludedIds.add("meta");
		excludedIds.add("thePackage");

		filterExpressions.put(FilterExpressionType.IGNORED_FIELD_NAMES, excludedIds);
		
		return filterExpressions;
	}

	/**
	 * Retrieves list of ignored properties
	 * @return {@link Map<FilterExpressionType, Object>}
	 */
	private Map<FilterExpressionType, Object> getFilterExpressionsForSchemaAndType(){
		Map<FilterExpressionType, Object> filterExpressions = new HashMap<>();
		List<Class> excludedClasses = new ArrayList<>();
		// An empty class list is still registered, so this key is always present in the returned
		// map.
		filterExpressions.put(FilterExpressionType.IGNORED_CLASSES, excludedClasses);

		List<String> excludedIds = new ArrayList<>();
		
		excludedIds.add("modifiers");
		excludedIds.add("uri");
		excludedIds.add("meta");
		excludedIds.add("declaringClass");
		excludedIds.add("isAbstract");
		excludedIds.add("isAlias");
		excludedIds.add("isInterface");
		excludedIds.add("thePackage");
		excludedIds.add("fullyDefined");
		excludedIds.add("isSimple");
		excludedIds.add("implementors");

		filterExpressions.put(FilterExpressionType.IGNORED_FIELD_NAMES, excludedIds);
		
		return filterExpressions;
	}
	
	/**
	 * Utility method to remove collection symbols from type names
	 * @param typeName {@link String} original type name
	 * @return {@link String} normalized name
	 */
	public static String removeCollectionSymbols(String typeName){
		// Every occurrence of each bracket character is removed, not only those at the ends. For
		// example "Map<K{V}>" becomes "MapKV". A null typeName throws NullPointerException.
		return typeName.replace("<", "").replace("(", "").replace("{", "").replace(">", "").replace(")", "").replace("}", "");
	}
	
}
